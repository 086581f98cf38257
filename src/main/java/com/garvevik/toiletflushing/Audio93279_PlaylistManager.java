/*
 * Runs playlist loading, expanding and saving as queued background work on the IntentService
 * worker thread, one request at a time, and reports each outcome through local broadcasts. A load
 * reads a saved playlist file into the static current playlist, an expand fills that playlist from
 * four string-array resources and can save it afterwards, and a save writes the current playlist
 * to a file. Every stage is recorded through setStatus, which keeps the status both in a field and
 * in SharedPreferences so the static isLoading, isExpanding and isSaving checks work without a
 * service instance. CANCEL is handled in onStartCommand on the main thread, so it can flag the
 * running loader or expander instead of waiting behind it in the queue.
 */
package com.garvevik.toiletflushing;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio93279_PlaylistManager extends IntentService {
    private static final String ACTION_PREFIX = "com.garvevik.toiletflushing.Audio93279.PlaylistManager.";

    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    public static final String BROADCAST_SAVED_PLAYLIST = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_LOADED_PLAYLIST = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    public static final String EXTRA_FILENAME = "com.garvevik.toiletflushing.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = "com.garvevik.toiletflushing.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.garvevik.toiletflushing.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_FILES_RES_ID = "com.garvevik.toiletflushing.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.garvevik.toiletflushing.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.garvevik.toiletflushing.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.garvevik.toiletflushing.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.garvevik.toiletflushing.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS = "com.garvevik.toiletflushing.PlaylistManager.extra.STATUS";

    /**
     * Static so that the playlist produced by a load or an expand outlives this service instance
     * and can be read or replaced by callers through the accessors below.
     */
    private static Playlist currentPlaylist;
    /**
     * These fields are volatile because onStartCommand writes them on the main thread while
     * onHandleIntent reads them on the worker thread.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager broadcastManager;    // used to send local broadcasts

    public static String getActionPrefix() { return ACTION_PREFIX; };

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, because the age test there
     * also requires the max age to be above zero, so any saved copy is accepted.
     */
    static Intent createLoadIntent(Context context, String externalPath){
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio93279_PlaylistManager.class);
        intent.putExtra(Audio93279_PlaylistManager.EXTRA_FILENAME, externalPath);
        intent.putExtra(Audio93279_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0l);

        return intent;
    }

    /**
     * Reads the value that saveStatus persisted under "STATUS" in the same preferences file, and
     * falls back to UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = contextWrapper.getSharedPreferences("com.garvevik.toiletflushing.Audio93279.PlaylistManager", Context.MODE_PRIVATE);
        if(prefs!=null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }

    static boolean isLoading(ContextWrapper contextWrapper){
        PlaylistStatus status = readStatus(contextWrapper);

        // An expand counts as both loading and saving here, because it can end in a save when
        // SAVE_AFTER_EXPANDING is set.
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);

        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper){
        PlaylistStatus status = readStatus(contextWrapper);

        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    public Audio93279_PlaylistManager() {
        super("Audio93279_PlaylistManager");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A cancel request arrives here before it reaches the work queue. It flags the running
        // loader and expander right away so the job in progress can stop early. The intent is
        // still passed to super and queued, but onHandleIntent ignores it.
        if(intent!=null && ACTION_CANCEL.equals(intent.getAction())){
            cancelled = true;

            if(loader!=null){
                loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }

            if(expander!=null){
                expander.cancel();
            }

            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is left alone while a save is running, so a destroy does not cut a write
        // short. A load still in the prepared or loading state is marked cancelled.
        if(status!=PlaylistStatus.SAVING && loader!=null && (loader.state == Playlist.PlaylistLoader.State.PREPARED || loader.state == Playlist.PlaylistLoader.State.LOADING)) {
            loader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }

        if(expander!=null && (expander.state == Playlist.PlaylistExpander.State.EXPANDING || expander.state == Playlist.PlaylistExpander.State.PREPARED)){
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent == null) return;

        final String action = intent.getAction();
        // loadPlaylist changes the status from LOADING to FRESH, STALE, NOT_FOUND or
        // ERROR_LOADING, or leaves it at LOADING when cancelled.
        if(ACTION_LOAD.equals(action)){
            setStatus(PlaylistStatus.LOADING);

            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Without the extra, a saved copy older than 86,400,000 ms (one day) is treated as
            // stale.
            long maxAllowedAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L); // one day by default

            if(filename!=null && !"".equals(filename)) {
                Playlist playlistLoaded = loadPlaylist(filename, maxAllowedAgeMillisecs);
                // This cancel check runs after the load returns, so a load that was cancelled part
                // way is reported as an error even if it produced a playlist.
                if(cancelled || (loader!=null && loader.isCancelled()) || (expander!=null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if(playlistLoaded==null){
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status tells receivers why nothing was loaded, for example STALE versus
                    // NOT_FOUND, since both arrive with the same action.
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }else {
                    if (playlistLoaded != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_LOADED_PLAYLIST);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // The shared playlist is replaced only on success. Failed or stale loads
                        // leave the previous one in place.
                        currentPlaylist = playlistLoaded;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistLoaded.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            }else{
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            }
        }else if(ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist = currentPlaylist;
            Playlist expandedPlaylist = null;

            if(playlist!=null){
                // The id is taken before expansion so that error broadcasts name the playlist that
                // was being expanded.
                String oldPlaylistId = playlist.id;
                // Every one of the four ids defaults to 0 when its extra is missing, so callers
                // are expected to pass all four array resources.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename turns off the follow-up save. A null filename does not, and
                // savePlaylist then reports ERROR_SAVING.
                boolean saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                if(cancelled){
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                }else if(playlist!=null) {
                    Resources res = getResources();
                    if(res!=null){
                        // The expander is stored in a field before it runs, so a CANCEL handled in
                        // onStartCommand can reach it during expand().
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.items);
                        if(expander!=null){
                            String[] mediaFiles = res.getStringArray(filesResId);
                            String[] names = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);

                            // The expander takes the playlist's metadata from here rather than
                            // from its constructor, so these copies must happen before expand().
                            expander.playlistDatetime = playlist.datetime;
                            expander.playlistTitle = playlist.title;
                            expander.playlistName = playlist.name;
                            expander.playlistDescription = playlist.description;

                            expandedPlaylist = expander.expand(mediaFiles, names, descriptions, trackTypes).getPlaylist();
                        }
                    }
                }

                // Cancellation is checked before the result, so a cancelled expand is reported as
                // cancelled even if it returned a playlist.
                if(expander!=null && expander.isCancelled()){
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, oldPlaylistId);
                    return;
                }else if(expandedPlaylist!=null){
                    setStatus(PlaylistStatus.EXPANDED);

                    // AudioService is handed the playlist as it was before expansion, and only
                    // then is currentPlaylist swapped for the expanded one.
                    AudioService.onPlaylistExpanded(playlist);

                    if(expandedPlaylist!=null){
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        currentPlaylist = expandedPlaylist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }

                    // The save runs on the same worker thread right after the expanded broadcast,
                    // so the status moves from EXPANDED to SAVING and then to SAVED or
                    // ERROR_SAVING.
                    if(saveAfterExpanding){
                        savePlaylist(expandedPlaylist, filename);
                    }
                }else{
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, oldPlaylistId);
                }
            }else{
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        }else if(ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // The save writes whatever playlist is current when this intent is handled. When no
            // playlist is current, savePlaylist ends in ERROR_SAVING.
            Playlist playlist = currentPlaylist;

            String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlist, filename);
        }else if(ACTION_CANCEL.equals(action)){// only handled in the onStartCommand() method

        }
    }

    /**
     * Every path that does not reach a successful save falls through to the ERROR_SAVING broadcast
     * at the end: a null playlist, a null or empty filename, or an IOException. Placing the loader
     * in the field lets onStartCommand see it, but onDestroy skips it while the status is SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename){
        if(playlist!=null && filename!=null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);

            if(loader==null){
                return;
            }

            try {
                loader.save(this, filename);

                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);

                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private Playlist loadPlaylist(String filename, long maxAllowedAgeMillisecs){
        loader = new Playlist.PlaylistLoader();
        if(loader==null){
            return null;
        }

        Playlist playlistLoaded = null;
        try {
            // The time is taken before loading, so the time spent reading the file is not counted
            // in the age.
            long timeNow = System.currentTimeMillis();
            loader.load(this, filename);

            if(!loader.isCancelled() && loader.state != Playlist.PlaylistLoader.State.FAILED){ // only if neither cancelled nor failed
                long ageMillisecs = timeNow - loader.savedTimeMillis;
                // For example, saved at 1,000 and now 90,000,000 with the one-day default gives an
                // age of 89,999,000, which is under 86,400,000, so the playlist is fresh. A
                // negative age, meaning a save time in the future, is always stale unless the
                // check is turned off with 0.
                if((ageMillisecs < 0 || ageMillisecs > maxAllowedAgeMillisecs) && maxAllowedAgeMillisecs > 0){ // check age because maxAllowedAgeMillisecs > 0
                    setStatus(PlaylistStatus.STALE);
                    return playlistLoaded;
                }

                // A playlist is built, and AudioService told about it, only when the load was
                // neither cancelled nor failed and the data passed the age check.
                playlistLoaded = new Playlist(loader, this);
                setStatus(PlaylistStatus.FRESH);

                AudioService.setIsNewPlaylist(playlistLoaded);
            }else if(loader.state == Playlist.PlaylistLoader.State.FAILED){
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlistLoaded;
    }

    /**
     * The field gives this instance the status for its broadcasts. The persisted copy is what the
     * static query methods read.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus("STATUS", newStatus);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences("com.garvevik.toiletflushing.Audio93279.PlaylistManager", Context.MODE_PRIVATE);
        if(prefs==null){
            return;
        }
        SharedPreferences.Editor prefsEditor = prefs.edit();
        if(prefsEditor!=null){
            prefsEditor.putString(key, status.name());
            // commit() writes synchronously, so a readStatus call made right after setStatus
            // returns already sees the new value.
            prefsEditor.commit();
        }
    }

    private void broadcastError(String filename, String playlistId){
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The current status tells receivers which stage failed or was cancelled, since every
        // failure uses the same action. The filename and playlist id are added only when known.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if(filename!=null) broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if(playlistId!=null) broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Only the filename is sent. Receivers that need the saved playlist read it through
     * getCurrentPlaylist.
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(Audio93279_PlaylistManager.BROADCAST_SAVED_PLAYLIST);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(Audio93279_PlaylistManager.EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }
}
