/*
 * Plays a playlist's items one at a time in a background Android service, driven both by intents
 * through onStartCommand and by calls from bound clients. Every state change (STOPPED, PREPARING,
 * PLAYING, PAUSED) passes through setState, which sends a local broadcast carrying the state and
 * the player type. Each item gets a fresh MediaPlayer in startItem, which is prepared
 * asynchronously; onPrepared starts playback, onCompletion asks the Playlist for the next index,
 * and onError goes through fail, which stops and broadcasts an error. The static renewedPlaylistId
 * is shared by all instances, so a reloaded playlist copy can be pointed back at the item being
 * played.
 */
package com.garvevik.toiletflushing;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays a playlist's items with MediaPlayer: assets from the playlist's audio folder, other items
 * by their URI. Each change of state is broadcast as STATE_CHANGED, a sound that cannot be played
 * as ERROR.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    /**
     * These strings are matched by onStartCommand and handed out by the get...Action methods, so
     * callers can build command intents without repeating the strings.
     */
    static final String ACTION_PLAY = "com.garvevik.toiletflushing.audio.action.PLAY";
    static final String ACTION_PAUSE = "com.garvevik.toiletflushing.audio.action.PAUSE";
    static final String ACTION_STOP = "com.garvevik.toiletflushing.audio.action.STOP";
    static final String ACTION_PREVIOUS = "com.garvevik.toiletflushing.audio.action.PREVIOUS";
    static final String ACTION_NEXT = "com.garvevik.toiletflushing.audio.action.NEXT";
    static final String BROADCAST_STATE_CHANGED = "com.garvevik.toiletflushing.broadcast.STATE_CHANGED";
    static final String BROADCAST_ERROR = "com.garvevik.toiletflushing.broadcast.ERROR";
    static final String EXTRA_TRACK_INDEX = "com.garvevik.toiletflushing.extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = "com.garvevik.toiletflushing.extra.PLAYER_TYPE";
    static final String EXTRA_STATE = "com.garvevik.toiletflushing.extra.STATE";
    static final String EXTRA_ERROR_MESSAGE = "com.garvevik.toiletflushing.extra.ERROR_MESSAGE";

    /**
     * PREPARING counts as playing for isPlaying. PAUSED is the only state in which play resumes
     * the existing player instead of starting the item again.
     */
    enum State { STOPPED, PREPARING, PLAYING, PAUSED }

    // Id of a playlist that was reloaded or re-expanded; the next copy of it handed to a service
    // is pointed at the item that plays.
    private static volatile String renewedPlaylistId;

    /**
     * Kept from the last command that carried EXTRA_PLAYER_TYPE; getIntExtra falls back to the
     * current value, so a command without the extra leaves it unchanged. It is echoed in every
     * state broadcast.
     */
    public int playerType;
    private boolean autoPlay;
    private Playlist playlist;
    private MediaPlayer player;
    private AudioItem currentItem;
    private State state = State.STOPPED;
    private LocalBroadcastManager broadcastManager;

    static void onPlaylistExpanded(Playlist playlist) {
        setIsNewPlaylist(playlist);
    }

    static void setIsNewPlaylist(Playlist playlist) {
        // A null playlist clears the marker, so no later copy gets remapped.
        renewedPlaylistId = playlist != null ? playlist.id : null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // setState and fail send through this manager. The platform runs onCreate before
        // onStartCommand and onBind, so it is set before any state change.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A new binder wrapping this instance is created on every bind.
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, or one without an action, changes nothing; the service still returns
        // START_NOT_STICKY.
        String action = intent != null ? intent.getAction() : null;
        if (action != null) {
            this.playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, this.playerType);
            if (ACTION_PLAY.equals(action)) {
                // When the extra is absent, -1 is passed: play then resumes a paused item, or else
                // falls back to the playlist's current index.
                this.play(intent.getIntExtra(EXTRA_TRACK_INDEX, -1));
            } else if (ACTION_PAUSE.equals(action)) {
                this.pause();
            } else if (ACTION_STOP.equals(action)) {
                this.stop();
            } else if (ACTION_PREVIOUS.equals(action)) {
                // With no playlist, or at the first item without wrapping, move(false) only
                // rebroadcasts the current state.
                this.move(this.playlist != null && this.playlist.previous());
            } else if (ACTION_NEXT.equals(action)) {
                this.move(this.playlist != null && this.playlist.next(Playlist.AdvanceReason.MANUAL));
            }
        }
        // The system does not recreate the service after its process is killed.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // The player is freed without a state broadcast.
        this.releasePlayer();
        super.onDestroy();
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public Playlist getPlaylist() {
        return this.playlist;
    }

    public void setPlaylist(Playlist newPlaylist) {
        // Remapping needs all of these: the incoming copy carries the renewed id, and something is
        // loaded here. Example: the service is playing item X at index 3, and the reloaded copy
        // holds X at index 5. The copy's index is then set to 5, so next and previous continue
        // from X. indexOf matches items with AudioItem.equals; if X is absent, the copy keeps its
        // own index.
        if (newPlaylist != null && this.currentItem != null && newPlaylist.id != null
                && newPlaylist.id.equals(renewedPlaylistId)) {
            // The marker is consumed, so only the first copy handed over after a reload is
            // remapped.
            renewedPlaylistId = null;
            int index = newPlaylist.items.indexOf(this.currentItem);
            if (index != -1) {
                newPlaylist.setCurrentIndex(index);
            }
        }
        this.playlist = newPlaylist;
        // Auto-play starts only from STOPPED. A playing or paused service keeps its current item
        // and player even though the playlist object has been replaced.
        if (this.autoPlay && newPlaylist != null && this.state == State.STOPPED) {
            this.play(newPlaylist.getCurrentIndex());
        }
    }

    /** When set, a playlist handed to the stopped service starts playing at once. */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    /**
     * The mode is stored on the playlist itself, so the next setPlaylist brings that playlist's
     * own mode. Without a playlist, the call does nothing.
     */
    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return this.playlist != null ? this.playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public boolean isPlaying() {
        // PREPARING is included so that clients see playback as under way while prepareAsync runs.
        return this.state == State.PLAYING || this.state == State.PREPARING;
    }

    public boolean isPaused() {
        return this.state == State.PAUSED;
    }

    public boolean isStopped() {
        return this.state == State.STOPPED;
    }

    /** Playing an item that comes over the network rather than from the assets. */
    public boolean isStreaming() {
        return this.isPlaying() && this.currentItem != null && !this.currentItem.isAsset();
    }

    public boolean hasTrack() {
        return this.currentItem != null;
    }

    public AudioItem getCurrentItem() {
        return this.currentItem;
    }

    public String getNowPlayingText() {
        return this.currentItem != null ? this.currentItem.title : this.getString(R.string.no_track);
    }

    /** Milliseconds into the current item, or -1 when nothing is playing or paused. */
    public int getCurrentPosition() {
        // The player is read only in states where startItem has created it and onPrepared has run;
        // PREPARING therefore also gives -1.
        return this.state == State.PLAYING || this.state == State.PAUSED ? this.player.getCurrentPosition() : -1;
    }

    /** Rewinds the current item to its start. */
    public void reset() {
        // In PREPARING or STOPPED this does nothing.
        if (this.state == State.PLAYING || this.state == State.PAUSED) {
            this.player.seekTo(0);
        }
    }

    /** Plays the item at index; a paused item asked for again, or by -1, resumes. */
    private void play(int index) {
        // An empty or absent playlist makes play a no-op, with no broadcast.
        if (this.playlist == null || this.playlist.size() == 0) {
            return;
        }
        // Resuming keeps the existing player and its position rather than preparing the item
        // again.
        if (this.state == State.PAUSED && (index == -1 || this.playlist.isCurrentIndex(index))) {
            this.player.start();
            this.setState(State.PLAYING);
            return;
        }
        // Example: index 7 in a 5-item list with current index 2 plays item 2; with current index
        // -1 it plays item 0.
        if (!this.playlist.isValidIndex(index)) {
            index = Math.max(this.playlist.getCurrentIndex(), 0);
        }
        this.startItem(index);
    }

    /** After prev or next: the new current item plays unless the service was stopped. */
    private void move(boolean moved) {
        // A move while paused starts the new item, so the state becomes PREPARING. A stopped
        // service only changes the index and rebroadcasts STOPPED, so listeners can refresh the
        // track they show.
        if (moved && !this.isStopped()) {
            this.startItem(this.playlist.getCurrentIndex());
        } else {
            this.setState(this.state);
        }
    }

    private void startItem(int index) {
        // The old player is released first, so at most one MediaPlayer is held. The listeners are
        // attached before prepareAsync so that the prepared, completion and error callbacks reach
        // this service.
        this.releasePlayer();
        this.playlist.setCurrentIndex(index);
        this.currentItem = this.playlist.getItem(index);
        this.player = new MediaPlayer();
        this.player.setOnPreparedListener(this);
        this.player.setOnCompletionListener(this);
        this.player.setOnErrorListener(this);
        try {
            if (this.currentItem.isAsset()) {
                String folder = this.playlist.audioFolder;
                // Example: folder "audio" and uri "a.ogg" give "audio/a.ogg"; a null or empty
                // folder leaves the uri as it is.
                String path = folder != null && folder.length() > 0 ? folder + "/" + this.currentItem.uri : this.currentItem.uri;
                // The try-with-resources closes the descriptor as soon as setDataSource has taken
                // its file descriptor, offset and length.
                try (AssetFileDescriptor descriptor = this.getAssets().openFd(path)) {
                    this.player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                }
            } else {
                this.player.setDataSource(this, Uri.parse(this.currentItem.uri));
            }
            // prepareAsync returns at once; onPrepared later starts playback and moves the state
            // to PLAYING.
            this.player.prepareAsync();
            this.setState(State.PREPARING);
        } catch (IOException | RuntimeException e) {
            this.fail();
        }
    }

    private void pause() {
        // A pause during PREPARING is ignored, so the item still starts once it is prepared.
        if (this.state == State.PLAYING) {
            this.player.pause();
            this.setState(State.PAUSED);
        }
    }

    private void stop() {
        this.releasePlayer();
        // Clearing the item makes hasTrack false and turns off the remapping in setPlaylist.
        this.currentItem = null;
        this.setState(State.STOPPED);
    }

    private void releasePlayer() {
        if (this.player != null) {
            this.player.release();
            this.player = null;
        }
    }

    private void fail() {
        // The title is read before stop clears currentItem.
        String title = this.currentItem.title;
        this.stop();
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, this.getString(R.string.error_unable_to_play, title));
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Every call broadcasts, even when the state is unchanged; move relies on this to refresh
     * listeners. The state travels as the enum's name.
     */
    private void setState(State newState) {
        this.state = newState;
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, this.playerType);
        this.broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        mediaPlayer.start();
        this.setState(State.PLAYING);
    }

    /** ONE_TRACK replays the item, ALL_TRACKS wraps after the last; otherwise the last one stops. */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // For ONE_TRACK, next returns true with the index unchanged, so startItem builds a fresh
        // player for the same item.
        if (this.playlist != null && this.playlist.next(Playlist.AdvanceReason.COMPLETED)) {
            this.startItem(this.playlist.getCurrentIndex());
        } else {
            this.stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        this.fail();
        // Returning true tells MediaPlayer the error is handled, so OnCompletionListener is not
        // called after it.
        return true;
    }
}
