/*
 * Drives the playlist manager service directly in Robolectric. Each request is an Intent handed to
 * onHandleIntent on the test thread. Its outcome is read back from the local broadcasts it sends,
 * from the static current playlist and from the status the manager stores. A receiver registered
 * before each test collects every broadcast in order. The stub LocalBroadcastManager posts
 * deliveries to the main looper, so the looper must be idled after a request before its broadcasts
 * appear.
 */
package com.garvevik.toiletflushing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Private app file the requests read and write; the assertFalse checks on it rely on each test
     * starting without it.
     */
    private static final String FILE = "test_playlist.json";
    private final Application application = RuntimeEnvironment.getApplication();
    /**
     * Every broadcast caught by the receiver registered in listen, in delivery order; handle
     * indexes into it to find a request's first reply.
     */
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter(Audio93279_PlaylistManager.BROADCAST_LOADED_PLAYLIST);
        filter.addAction(Audio93279_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
        filter.addAction(Audio93279_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
        filter.addAction(Audio93279_PlaylistManager.BROADCAST_SAVED_PLAYLIST);
        filter.addAction(Audio93279_PlaylistManager.BROADCAST_ERROR);
        // Intents carrying the default category match only because the filter lists it; intents
        // with no category match either way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this.application).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        // The current playlist is static and outlives a test, so it is cleared here; tests that
        // need one set it themselves.
        Audio93279_PlaylistManager.setCurrentPlaylist(null);
    }

    private Audio93279_PlaylistManager manager() {
        // create() runs the service's onCreate; the service is never started, because handle calls
        // onHandleIntent itself.
        return Robolectric.buildService(Audio93279_PlaylistManager.class).create().get();
    }

    /** Runs one request and returns the first broadcast it sent. */
    private Intent handle(Audio93279_PlaylistManager manager, Intent intent) {
        // Remembers how many broadcasts came before, so the returned one belongs to this request;
        // a request that sends none makes get throw IndexOutOfBoundsException.
        int sent = this.broadcasts.size();
        manager.onHandleIntent(intent);
        // The stub broadcast manager posts each delivery to the main looper, so nothing reaches
        // the list until the looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        return this.broadcasts.get(sent);
    }

    private Intent request(String action, String filename) {
        // The action is the manager's prefix, then "action.", then a name such as EXPAND, LOAD,
        // SAVE or CANCEL.
        Intent intent = new Intent(Audio93279_PlaylistManager.getActionPrefix() + "action." + action);
        intent.putExtra(Audio93279_PlaylistManager.EXTRA_FILENAME, filename);
        return intent;
    }

    private Intent expandRequest(String filename) {
        Intent intent = this.request("EXPAND", filename);
        intent.putExtra(Audio93279_PlaylistManager.EXTRA_FILES_RES_ID, R.array.Audio93279_track_files);
        intent.putExtra(Audio93279_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.Audio93279_track_titles);
        intent.putExtra(Audio93279_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio93279_track_descriptions);
        intent.putExtra(Audio93279_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.Audio93279_track_types);
        // With this flag the manager saves right after expanding, which is why an expand sends a
        // second, SAVED broadcast.
        intent.putExtra(Audio93279_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
        return intent;
    }

    /**
     * Its id survives expanding, saving and loading, as the first test checks.
     */
    private static Playlist emptyPlaylist() {
        Playlist.Builder builder = new Playlist.Builder(RuntimeEnvironment.getApplication());
        builder.id = "test/playlist";
        builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        return builder.build();
    }

    private PlaylistStatus status() {
        return Audio93279_PlaylistManager.readStatus(this.application);
    }

    @Test
    public void expandsSavesAndLoadsThePlaylist() throws Exception {
        Audio93279_PlaylistManager manager = this.manager();
        Audio93279_PlaylistManager.setCurrentPlaylist(emptyPlaylist());
        this.handle(manager, this.expandRequest(FILE));
        // Indexes 0 and 1 are this test's own first two broadcasts, since the list is new for each
        // test instance.
        assertEquals(Audio93279_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED, this.broadcasts.get(0).getAction());
        assertEquals(Audio93279_PlaylistManager.BROADCAST_SAVED_PLAYLIST, this.broadcasts.get(1).getAction());
        assertEquals(PlaylistStatus.SAVED, this.status());
        Playlist expanded = Audio93279_PlaylistManager.getCurrentPlaylist();
        assertEquals(4, expanded.size());
        assertEquals("audio", expanded.audioFolder);
        assertEquals("Quick flush", expanded.getItem(1).title);

        // These changes come after the first save, so the reload can only show them if the second
        // save wrote them.
        expanded.setCurrentIndex(2);
        expanded.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        this.handle(manager, this.request("SAVE", FILE));
        Audio93279_PlaylistManager.setCurrentPlaylist(null);
        Intent loaded = this.handle(manager, this.request("LOAD", FILE));
        assertEquals(Audio93279_PlaylistManager.BROADCAST_LOADED_PLAYLIST, loaded.getAction());
        // A successful load records FRESH, replacing the SAVED status left by the save.
        assertEquals(PlaylistStatus.FRESH, this.status());
        Playlist playlist = Audio93279_PlaylistManager.getCurrentPlaylist();
        assertEquals("test/playlist", playlist.id);
        assertEquals(expanded.items, playlist.items);
        assertEquals(2, playlist.getCurrentIndex());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, playlist.repeatMode);
    }

    @Test
    public void loadReportsStaleMissingAndBrokenFiles() throws Exception {
        Audio93279_PlaylistManager manager = this.manager();
        Intent missing = this.handle(manager, this.request("LOAD", FILE));
        assertEquals(Audio93279_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED, missing.getAction());
        assertEquals("NOT_FOUND", missing.getStringExtra(Audio93279_PlaylistManager.EXTRA_STATUS));

        Audio93279_PlaylistManager.setCurrentPlaylist(emptyPlaylist());
        this.handle(manager, this.request("SAVE", FILE));
        // Waits so the file is older than the 1 ms limit set next: about 5 ms old against 1 ms
        // gives STALE.
        Thread.sleep(5);
        Intent old = this.request("LOAD", FILE);
        old.putExtra(Audio93279_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 1L);
        assertEquals("STALE", this.handle(manager, old).getStringExtra(Audio93279_PlaylistManager.EXTRA_STATUS));
        // A maximum age of 0 takes a playlist of any age.
        Intent anyAge = Audio93279_PlaylistManager.createLoadIntent(this.application, FILE);
        assertEquals(Audio93279_PlaylistManager.BROADCAST_LOADED_PLAYLIST, this.handle(manager, anyAge).getAction());

        // Overwrites the saved playlist with text that can't be parsed; the stream is closed
        // before the load runs.
        try (FileOutputStream out = this.application.openFileOutput(FILE, Context.MODE_PRIVATE)) {
            out.write("not a playlist".getBytes());
        }
        Intent broken = this.handle(manager, this.request("LOAD", FILE));
        assertEquals("ERROR_LOADING", broken.getStringExtra(Audio93279_PlaylistManager.EXTRA_STATUS));
    }

    @Test
    public void saveNeedsAPlaylistAndAFileName() {
        Audio93279_PlaylistManager manager = this.manager();
        // With the current playlist left null by listen, a save has nothing to write: it
        // broadcasts an error and stores ERROR_SAVING.
        assertEquals(Audio93279_PlaylistManager.BROADCAST_ERROR, this.handle(manager, this.request("SAVE", FILE)).getAction());
        assertEquals(PlaylistStatus.ERROR_SAVING, this.status());
        Audio93279_PlaylistManager.setCurrentPlaylist(emptyPlaylist());
        // An empty file name is refused too, and neither refused save creates the file.
        assertEquals(Audio93279_PlaylistManager.BROADCAST_ERROR, this.handle(manager, this.request("SAVE", "")).getAction());
        assertFalse(this.application.getFileStreamPath(FILE).exists());
    }

    @Test
    public void cancelStopsLoadingAndExpanding() {
        Audio93279_PlaylistManager loading = this.manager();
        // The CANCEL reaches this manager through onStartCommand before the load is handled, so
        // the load reports CANCELLED_LOADING.
        loading.onStartCommand(this.request("CANCEL", null), 0, 1);
        Intent load = this.handle(loading, this.request("LOAD", FILE));
        assertEquals("CANCELLED_LOADING", load.getStringExtra(Audio93279_PlaylistManager.EXTRA_STATUS));

        // A second manager takes the second CANCEL, so each half checks cancellation on its own
        // instance.
        Audio93279_PlaylistManager expanding = this.manager();
        Playlist before = emptyPlaylist();
        Audio93279_PlaylistManager.setCurrentPlaylist(before);
        expanding.onStartCommand(this.request("CANCEL", null), 0, 1);
        Intent expand = this.handle(expanding, this.expandRequest(FILE));
        assertEquals("CANCELLED_EXPANDING", expand.getStringExtra(Audio93279_PlaylistManager.EXTRA_STATUS));
        // Identity check: a cancelled expand leaves the very same playlist current and, despite
        // the save flag, writes no file.
        assertTrue(before == Audio93279_PlaylistManager.getCurrentPlaylist());
        assertFalse(this.application.getFileStreamPath(FILE).exists());
    }

    @Test
    public void aReloadedPlaylistFollowsTheSoundThatPlays() {
        AppHost host = new AppHost();
        Audio93279_PlaylistManager manager = this.manager();
        Audio93279_PlaylistManager.setCurrentPlaylist(emptyPlaylist());
        this.handle(manager, this.expandRequest(FILE));
        host.player.setPlaylist(Audio93279_PlaylistManager.getCurrentPlaylist());
        // Plays index 1; playing doesn't save, so the file still holds index -1 from the save made
        // right after expanding.
        Intent play = new Intent(host.player.getPlayAction()).putExtra(AudioService.EXTRA_TRACK_INDEX, 1);
        host.player.onStartCommand(play, 0, 1);
        this.handle(manager, Audio93279_PlaylistManager.createLoadIntent(this.application, FILE));
        Playlist reloaded = Audio93279_PlaylistManager.getCurrentPlaylist();
        assertEquals(-1, reloaded.getCurrentIndex());
        // Handing the reloaded playlist to the player moves its index to the track the player is
        // on: -1 becomes 1.
        host.player.setPlaylist(reloaded);
        assertEquals(1, reloaded.getCurrentIndex());
    }
}
