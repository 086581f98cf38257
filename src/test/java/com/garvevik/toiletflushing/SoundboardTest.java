/*
 * Exercises the soundboard screen end to end through AppHost, which launches it with its services
 * and whose pump lets queued work finish before each check. Helpers find a list row by position,
 * read the toolbar menu, click and pump, and report which title is playing. The tests follow a
 * launch through the playlist manager, tapping rows, the transport and repeat controls, and
 * completion under each repeat mode. They also cover a sound that won't open, the options menu,
 * rotation and leaving, and restoring state with a lookup still pending. Repeat mode, the playlist
 * file and scroll position are shown to carry over to a second AppHost in the same test.
 */
package com.garvevik.toiletflushing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.view.Menu;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SoundboardTest {
    private final AppHost host = new AppHost();

    private static View row(Audio93279 screen, int position) {
        // The rows sit one level down, inside the recycler's first child, and position indexes
        // those children.
        return ((ViewGroup) ((ViewGroup) screen.findViewById(R.id.recycler)).getChildAt(0)).getChildAt(position);
    }

    private static String rowTitle(Audio93279 screen, int position) {
        return ((TextView) row(screen, position).findViewById(R.id.item_title)).getText().toString();
    }

    private static Menu menu(Audio93279 screen) {
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
    }

    private void click(Audio93279 screen, int id) {
        screen.findViewById(id).performClick();
        // Pumps so whatever the click set off is handled before the caller asserts.
        this.host.pump();
    }

    private void selectMenuItem(Audio93279 screen, int id) {
        Menu menu = menu(screen);
        // findItem on the toolbar menu also finds submenu items, so an item of repeat_mode gives
        // the same object both ways and is performed through that submenu. A top-level item such
        // as refresh gets null from the submenu, so the two lookups differ.
        if (menu.findItem(id) == menu.findItem(R.id.repeat_mode).getSubMenu().findItem(id)) {
            menu = menu.findItem(R.id.repeat_mode).getSubMenu();
        }
        menu.performIdentifierAction(id, 0);
    }

    private String playing() {
        // Null unless the player is playing, so a paused or stopped player never reports a title.
        return this.host.player.isPlaying() ? this.host.player.getCurrentItem().title : null;
    }

    @Test
    public void opensTheSoundboardThroughThePlaylistManager() {
        Audio93279 screen = this.host.launch();
        assertEquals("Toilet Flushing Sounds", screen.getActionBar().getTitle());
        assertEquals("Classic flush", rowTitle(screen, 0));
        assertEquals("Tank refill", rowTitle(screen, 3));
        assertTrue(this.host.actions.contains(Audio93279_PlaylistManager.getActionPrefix() + "action.EXPAND"));
        assertTrue(screen.getFileStreamPath("Audio93279_playlist.json").exists());
        assertEquals(PlaylistStatus.SAVED, Audio93279_PlaylistManager.readStatus(screen));
        // Destroys the first screen before the second launch below.
        this.host.controller.pause().stop().destroy();

        // A later start within a day loads the saved playlist instead of expanding it again.
        AppHost second = new AppHost();
        Audio93279 again = second.launch();
        assertEquals("Tank refill", rowTitle(again, 3));
        String prefix = Audio93279_PlaylistManager.getActionPrefix();
        assertTrue(second.actions.contains(prefix + "action.LOAD"));
        assertFalse(second.actions.contains(prefix + "action.EXPAND"));
    }

    @Test
    public void tappingASoundPlaysItAndMarksItsRow() {
        Audio93279 screen = this.host.launch();
        row(screen, 1).performClick();
        this.host.pump();
        assertEquals("Quick flush", this.playing());
        assertTrue(row(screen, 1).isActivated());
        assertFalse(row(screen, 0).isActivated());
    }

    @Test
    public void transportButtonsDriveThePlayer() {
        Audio93279 screen = this.host.launch();
        // Play with nothing chosen starts the first sound, and play after pause resumes that same
        // sound.
        this.click(screen, R.id.play);
        assertEquals("Classic flush", this.playing());
        this.click(screen, R.id.pause);
        assertTrue(this.host.player.isPaused());
        this.click(screen, R.id.play);
        assertEquals("Classic flush", this.playing());
        this.click(screen, R.id.next);
        assertEquals("Quick flush", this.playing());
        this.click(screen, R.id.prev);
        assertEquals("Classic flush", this.playing());
        this.click(screen, R.id.stop);
        assertTrue(this.host.player.isStopped());
        // Stop also drops the current track, not just the sound.
        assertFalse(this.host.player.hasTrack());
        // Stopped, next only moves the marked row.
        this.click(screen, R.id.next);
        assertTrue(this.host.player.isStopped());
        assertTrue(row(screen, 1).isActivated());
    }

    @Test
    public void playlistStepsStopAtTheEndsUnlessRepeatingAll() {
        Audio93279 screen = this.host.launch();
        Playlist playlist = this.host.player.getPlaylist();
        // From the launched playlist, previous lands on index 0 and returns true; a second
        // previous at 0 returns false.
        assertTrue(playlist.previous());
        assertEquals(0, playlist.getCurrentIndex());
        assertFalse(playlist.previous());
        playlist.setCurrentIndex(3);
        // At the last of four sounds a manual next refuses and stays at 3 under the launch's mode
        // and under ONE_TRACK. Only ALL_TRACKS wraps, 3 to 0, and previous then wraps back from 0
        // to 3.
        assertFalse(playlist.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(3, playlist.getCurrentIndex());
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertFalse(playlist.next(Playlist.AdvanceReason.MANUAL));
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(playlist.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.previous());
        assertEquals(3, playlist.getCurrentIndex());
    }

    @Test
    public void repeatButtonCyclesAndTheMenuSetsTheModeForLater() {
        Audio93279 screen = this.host.launch();
        // Each tap moves to the next mode and toasts it: current sound, then all sounds, then off.
        this.click(screen, R.id.indicator_repeat);
        assertEquals("Repeating current sound", ShadowToast.getTextOfLatestToast());
        this.click(screen, R.id.indicator_repeat);
        assertEquals("Repeating all sounds", ShadowToast.getTextOfLatestToast());
        this.click(screen, R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.OFF, this.host.player.getRepeatMode());

        // Choosing from the menu sets the mode without a toast, so the count is unchanged.
        int toasts = ShadowToast.shownToastCount();
        this.selectMenuItem(screen, R.id.repeat_mode_all);
        assertEquals(toasts, ShadowToast.shownToastCount());
        screen.invalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(menu(screen).findItem(R.id.repeat_mode_all).isChecked());
        assertFalse(menu(screen).findItem(R.id.repeat_mode_off).isChecked());
        this.host.controller.pause().stop().destroy();

        // A fresh launch in the same test gets ALL_TRACKS, so the menu choice was stored.
        AppHost second = new AppHost();
        second.launch();
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, second.player.getRepeatMode());
    }

    @Test
    public void completionFollowsTheRepeatMode() {
        Audio93279 screen = this.host.launch();
        this.selectMenuItem(screen, R.id.repeat_mode_all);
        // Row 3 is the last sound; under ALL_TRACKS its completion wraps to the first, Classic
        // flush.
        row(screen, 3).performClick();
        this.host.pump();
        this.complete();
        assertEquals("Classic flush", this.playing());

        // Under ONE_TRACK the sound that just started, Classic flush, plays again on completion.
        this.selectMenuItem(screen, R.id.repeat_mode_single);
        this.complete();
        assertEquals("Classic flush", this.playing());

        this.selectMenuItem(screen, R.id.repeat_mode_off);
        // Under OFF, finishing the last sound stops the player.
        row(screen, 3).performClick();
        this.host.pump();
        this.complete();
        assertTrue(this.host.player.isStopped());
    }

    private void complete() {
        // Advances the main looper clock by 600 ms, which these tests rely on being past the end
        // of the playing sound, then pumps so the completion is handled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        this.host.pump();
    }

    @Test
    public void aSoundThatFailsToOpenReachesTheStatusLine() {
        // The shadow media player gets no media info for any data source, so no sound opens.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> null);
        Audio93279 screen = this.host.launch();
        row(screen, 2).performClick();
        this.host.pump();
        assertTrue(this.host.player.isStopped());
        assertEquals("Unable to play Long flush", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
    }

    @Test
    public void optionsMenuGoesToTrackStopsAndRefreshes() {
        Audio93279 screen = this.host.launch();
        assertNull(menu(screen).findItem(R.id.share));
        this.selectMenuItem(screen, R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());

        this.click(screen, R.id.play);
        this.selectMenuItem(screen, R.id.stop);
        this.host.pump();
        assertTrue(this.host.player.isStopped());

        this.selectMenuItem(screen, R.id.refresh);
        // Refresh shows the item's expanded action view while the reload runs; pumping ends it and
        // leaves the status SAVED again.
        assertTrue(menu(screen).findItem(R.id.refresh).isActionViewExpanded());
        this.host.pump();
        assertFalse(menu(screen).findItem(R.id.refresh).isActionViewExpanded());
        assertEquals(PlaylistStatus.SAVED, Audio93279_PlaylistManager.readStatus(screen));
    }

    @Test
    public void rotationKeepsPlayingAndLeavingStops() {
        Audio93279 screen = this.host.launch();
        row(screen, 1).performClick();
        this.host.pump();
        // Rotating and recreating gives a new screen instance, which must keep the sound playing
        // and its row marked.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        this.host.controller.recreate();
        this.host.pump();
        Audio93279 rotated = this.host.controller.get();
        assertEquals("Quick flush", this.playing());
        assertTrue(row(rotated, 1).isActivated());

        // Leaving the screen stops playback, and so does pausing the activity after play is
        // pressed again.
        this.host.controller.userLeaving();
        this.host.pump();
        assertTrue(this.host.player.isStopped());

        this.click(rotated, R.id.play);
        this.host.controller.pause();
        this.host.pump();
        assertTrue(this.host.player.isStopped());
    }

    @Test
    public void trackInfoLookupComesBackBeforeThePlaylistDoes() {
        Audio93279 screen = this.host.launch();
        // The lookup is still running when the screen goes.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        // A context item in group 6 starts the track info lookup, which the no-op executor never
        // runs.
        RoboMenuItem info = new RoboMenuItem(0);
        info.setGroupId(6);
        screen.onContextItemSelected(info);
        Bundle state = new Bundle();
        this.host.controller.pause().stop().saveInstanceState(state).destroy();
        // The platform's record of the progress dialog, which Robolectric's showDialog keeps none of.
        Bundle dialogs = new Bundle();
        dialogs.putIntArray("android:savedDialogIds", new int[] {3});
        dialogs.putBundle("android:dialog_3", new Bundle());
        state.putBundle("android:savedDialogs", dialogs);

        // The host takes the rebuilt controller, so pump and later calls act on the restored
        // screen; setup(state) runs its lifecycle with the saved state.
        this.host.controller = Robolectric.buildActivity(Audio93279.class).setup(state);
        this.host.pump();
        // Once pumped, the latest dialog shows the first sound's title.
        assertEquals("Classic flush", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_text)).getText().toString());
    }

    @Test
    @Config(qualifiers = "w320dp-h260dp")
    public void theListComesBackAtItsScrollPosition() {
        Audio93279 screen = this.host.launch();
        // Scrolls row 1 to the top, making it the first fully visible row.
        screen.recycler.scrollTo(0, row(screen, 1).getTop());
        this.host.controller.pause().stop().destroy();
        this.host.pump();

        AppHost second = new AppHost();
        Audio93279 again = second.launch();
        // The second launch restores the saved position, so row 1 is first fully visible again.
        assertEquals(1, again.layoutManager.findFirstCompletelyVisibleItemPosition());
    }
}
