package com.garvevik.toiletflushing;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.WindowManager;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio93279 extends AndromoActivity implements View.OnClickListener,
        AudioListAdapter.OnItemClickListener, AudioListAdapter.OnItemContextMenuListener {
    private static boolean logEnabled = true;
    /**
     * One checker shared by every instance; isParentReachable passes it this activity and the
     * "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Created in onCreate; playTrack, onClick, refreshList and the receivers call getAdapter on it
     * without a null check, so it must exist before any of them run.
     */
    protected RecyclerView recycler;
    /**
     * Supplies the first fully visible position that saveScrollPosition stores under "listIndex",
     * and scrolls back to it in restoreScrollPosition.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Position of this class in the activity_000_classes array, or -1 when it is not listed; the
     * share actions pass it to ActivityTitles.get when they have no track text.
     */
    int activityIndex;
    /**
     * Vertical scroll offset of the track-info dialog's ScrollView. onSaveInstanceState captures
     * it only while the dialog is showing, and onPrepareDialog reapplies it after layout.
     */
    int trackInfoScrollY;
    /**
     * The six track fields fill the sections of dialog 2 and survive recreation through the saved
     * bundle. A null or empty value hides that section's heading, divider and text.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Item whose info is being fetched while progress dialog 3 is up. It is set before
     * showDialog(3), read by onPrepareDialog, cleared by showTrackInfo, the progress dialog's
     * cancel listener and onDestroy, and saved as "GettingTrackInfo" so the fetch starts again
     * after recreation.
     */
    AudioItem pendingItem;
    /**
     * Fetch started by onPrepareDialog for dialog 3; cancelling the progress dialog or destroying
     * the activity cancels it with interruption.
     */
    TrackInfoTask infoTask;
    /**
     * URI that isChangedHtml compares against. While it equals a live stream's URI,
     * onPrepareDialog shows that stream's info with empty metadata instead of starting a
     * StreamInfoTask. It is restored from the "LastBad7Html" key.
     */
    volatile String lastBadHtml;
    /**
     * Last error text from the audio service, shown in the track_title view and restored in
     * onCreate so it reappears after rotation.
     */
    private String statusText;
    /**
     * Null until audioConnection connects and again after onDestroy; nearly every playback path
     * checks it before use, because actions sent while it is null are dropped.
     */
    private AudioService audioService;
    /**
     * Each receiver is created and registered in onStart only while its field is null, and
     * unregistered and nulled in onStop, so a receiver is never registered twice.
     */
    private AudioServiceReceiver audioReceiver;
    private boolean cacheBound;
    /**
     * Set when cacheConnection connects. When it is null, the download and delete actions start
     * AudioCacheService with an intent instead of calling it directly.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and dropped in onStop so its background pass does not run against a stopped
     * activity.
     */
    private CacheSyncTask cacheTask;
    /**
     * Display rotation recorded at the end of onCreate. onPause stops playback only when the
     * current rotation still equals it, so a pause caused by rotating the screen lets playback
     * continue.
     */
    private int initialRotation;
    /**
     * Set in onRetainCustomNonConfigurationInstance, which runs during a configuration change, and
     * cleared at the end of onPause; onDestroy and onUserLeaveHint leave playback running while it
     * is true.
     */
    private boolean configChanging;
    /**
     * True when the playlist is loaded and expanded by the playlist manager rather than built from
     * resources; onRestart and onStop only talk to the manager when it is set.
     */
    private boolean playlistExpandable;
    /**
     * Asks for track 0 to be played once both the service and the playlist are ready;
     * onServiceConnected and refreshList clear it after acting.
     */
    private boolean autoPlayFirst;
    private View trackInfoView;
    /**
     * Refresh action item, or null before the menu exists or when refreshNeeded removed it;
     * startRefreshAnimation falls back to progressPending while it is null.
     */
    private MenuItem refreshItem;
    /**
     * Records that the refresh animation was asked for before the menu existed;
     * onCreateOptionsMenu replays it once the item is found, and it is saved across recreation.
     */
    private boolean progressPending;
    /**
     * Keeps the refresh item in the options menu; it is true only for expandable playlists.
     */
    private boolean refreshNeeded;
    /**
     * True while dialog 2 is meant to be visible; its OK button and cancel listener clear it, and
     * onCreate uses it to choose a maxAge of 0 for the playlist load.
     */
    boolean showingTrackInfo;
    /**
     * Playlist the list shows. Once the service connects it may be replaced by the service's own
     * instance, so changes made through either side are seen by both.
     */
    private Playlist playlist;
    private CacheController cacheController;
    /**
     * Updated by progressUpdater and by POSITION_CHANGED broadcasts; it is nulled in onStop, and
     * both updaters do nothing while it is null.
     */
    private SeekBar seekBar;
    /**
     * Looked up lazily by id the first time a position is written, because the updaters may run
     * before anything else has looked it up.
     */
    private TextView currentTimeView;
    private int toolbarColor;
    /**
     * Ringtone request type (1 ringtone, 2 notification, 3 alarm) and track position waiting on a
     * permission. -1 in either means nothing is pending, and onActivityResult only retries when
     * both are set.
     */
    private int pendingRequestCode;
    private int pendingTrackIndex;
    /**
     * STREAM until onStart reads the preference through PodcastPreferences.getSourceMode.
     */
    private AudioSourceMode sourceMode;
    /**
     * One Toast is reused so that quick taps on the repeat indicator replace the shown text
     * instead of queueing several toasts.
     */
    private Toast toast;
    private int lastPosition;
    private int lastDuration;
    /**
     * serviceConnecting is set as soon as bindService is called and serviceBound once the
     * connection arrives; onStart binds only when both are false, and onStop unbinds when either
     * is true.
     */
    private boolean serviceBound;
    private boolean serviceConnecting;
    /**
     * These flags gate the context-menu entries and the matching handlers in
     * onContextItemSelected; shareEnabled starts false, so the per-track share entry is off unless
     * it is changed.
     */
    private boolean ringtoneEnabled;
    private boolean notificationEnabled;
    private boolean alarmEnabled;
    private boolean shareEnabled;
    /**
     * Controls whether onCreateOptionsMenu keeps the toolbar share action.
     */
    private boolean shareVisible;
    /**
     * Visibility the blinker applies on its next tick; it flips after each tick.
     */
    private boolean timeVisible;
    /**
     * Created with the activity, so posted runnables run on the thread that constructed it.
     * showTrackInfo and onPrepareDialog use it to move dialog changes out of task callbacks and
     * out of the dialog's own prepare step.
     */
    private final Handler handler;
    /**
     * Track position taken from the "AutoPlayTrack" intent extra, or -1. It is played once the
     * service and the playlist are both ready, then reset to -1 so it plays only once.
     */
    private int autoPlayTrack;
    private TextView titleView;
    private ServiceConnection audioConnection;
    private ServiceConnection cacheConnection;
    /**
     * Reposts itself on the seek bar every 1000 ms while the service reports playing, so it stops
     * on its own when playback ends and must be posted again to resume.
     */
    private Runnable progressUpdater;
    /**
     * Ticks the runnable below, which makes the current-time view blink by alternating VISIBLE and
     * INVISIBLE.
     */
    private BlinkTimer blinker;

    /**
     * Sets the default state that onCreate and onStart rely on; -1 in the index and code fields
     * means "none", and the two connections and runnables are built here so they exist before the
     * first bind.
     */
    public Audio93279() {
        this.activityIndex = -1;
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
        this.sourceMode = AudioSourceMode.STREAM;
        this.toast = null;
        this.lastPosition = -536870913;
        this.lastDuration = -536870913;
        this.serviceBound = false;
        this.serviceConnecting = false;
        this.ringtoneEnabled = true;
        this.notificationEnabled = true;
        this.alarmEnabled = true;
        this.shareEnabled = false;
        this.shareVisible = false;
        this.timeVisible = false;
        this.handler = new Handler();
        this.autoPlayTrack = -1;
        // Called once the bind from onStart or playTrack completes. It reconciles the activity's
        // playlist with whatever the service already holds, then runs any pending autoplay.
        this.audioConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder binder) {
                // The service publishes itself through the binder's serviceRef; the null checks
                // below also cover a case where no service comes back.
                audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
                serviceBound = true;
                if (playlist != null && audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // A non-empty service playlist is adopted only when isSameAs matches it with
                    // ours; a different list keeps playing untouched. An empty or missing one is
                    // replaced by ours.
                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        if (playlist.isSameAs(servicePlaylist)) {
                            // Sharing the service's instance keeps the current index and position
                            // the service holds visible to the adapter.
                            playlist = servicePlaylist;
                            audioService.playerType = 1;
                            audioService.setAutoPlay(false);
                            AudioListAdapter adapter = (AudioListAdapter) recycler.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    } else {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                    }

                    // Autoplay waits until here because playTrack needs audioService. A specific
                    // track wins over autoPlayFirst, and both flags are cleared so nothing replays
                    // on a later reconnect.
                    if (autoPlayTrack >= 0) {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        autoPlayFirst = false;
                    } else if (autoPlayFirst) {
                        playTrack(0);
                        autoPlayFirst = false;
                    }
                }

            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                // Only the bound flag is cleared; audioService keeps its last value until
                // onDestroy.
                serviceBound = false;
            }
        };
        // Makes the cache service work on "audio_cache.dat", then asks AudioCacheLoader to merge
        // "Audio93279_cache.dat" into it and delete it.
        this.cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder binder) {
                cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
                cacheBound = true;
                if (cacheService.cacheMap != null) {
                    // Three cases: the service is already on "audio_cache.dat", and nothing
                    // happens; another named file is current, so its map is registered and saved
                    // before the switch with false; or the map has no file name and the switch
                    // passes true. With no map at all, the switch also passes false.
                    if (!"audio_cache.dat".equals(cacheService.currentFilename)) {
                        if (cacheService.currentFilename != null && cacheService.currentFilename.length() > 0) {
                            AudioCacheService.registerCacheMap(cacheService.currentFilename, cacheService.cacheMap);
                            cacheService.saveCache(cacheService.currentFilename);
                            cacheService.switchToCache("audio_cache.dat", false);
                        } else {
                            cacheService.switchToCache("audio_cache.dat", true);
                        }
                    }
                } else {
                    cacheService.switchToCache("audio_cache.dat", false);
                }

                // The merge is skipped when the per-activity file is marked not found or is
                // already current, so a missing file is not requested on every connect.
                if (!AudioCacheService.isMarkedNotFound(cacheService, "Audio93279_cache.dat")) {
                    if (!"Audio93279_cache.dat".equals(cacheService.currentFilename)) {
                        Intent intent = new Intent(cacheService, AudioCacheLoader.class);
                        intent.putExtra("com.garvevik.toiletflushing.extra.FILENAME", "Audio93279_cache.dat");
                        intent.putExtra("com.garvevik.toiletflushing.extra.MERGE_AND_DELETE", true);
                        cacheService.startService(intent);
                    }
                }

            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                // The cache controller is dropped together with the binding, so it is not reused
                // against a service that is gone.
                cacheBound = false;
                cacheController = null;
            }
        };
        this.blinker = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                // Does nothing until the time view has been found by one of the position updaters.
                if (currentTimeView != null) {
                    currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                    timeVisible = !timeVisible;
                }

            }
        });
        this.progressUpdater = new Runnable() {
            @Override
            public final void run() {
                // A position of -1 means the service has no position; the bar is then set to -1
                // and the label shows "0:00" instead of a formatted time.
                int position;
                if (audioService != null) {
                    if (seekBar != null) {
                        position = audioService.getCurrentPosition();
                        if (position != -1) {
                            seekBar.setProgress(position);
                            if (currentTimeView == null) {
                                currentTimeView = findViewById(R.id.time_current);
                            }

                            if (currentTimeView != null) {
                                currentTimeView.setText(TimeFormat.format(position));
                            }
                        } else {
                            seekBar.setProgress(position);
                            if (currentTimeView == null) {
                                currentTimeView = findViewById(R.id.time_current);
                            }

                            if (currentTimeView != null) {
                                currentTimeView.setText("0:00");
                            }
                        }

                        // Rescheduling only while playing; a paused or stopped service ends the
                        // loop after this final update.
                        if (audioService.isPlaying()) {
                            seekBar.postDelayed(progressUpdater, 1000L);
                        }
                    }
                }

            }
        };
        this.initialRotation = -1;
    }

    /**
     * Builds "listening to" text for an item as title, then the non-empty artist, album and year
     * in brackets joined by ", ", then the URI when it can be shared. For example, title "Flush",
     * artist "A", no album and year "1999" give "Flush (A, 1999)". Without a title only the URI is
     * used, and with no item the format string receives "".
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                boolean hasArtist = item.artist != null && item.artist.length() > 0;
                boolean hasAlbum = item.album != null && item.album.length() > 0;
                boolean hasYear = item.year != null && item.year.length() > 0;

                // details collects "title (" plus the parts; title is reused as a scratch variable
                // on the artist path and only becomes the full bracketed text at the closing ")".
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + item.artist;
                        if (hasAlbum) {
                            title = details + ", " + item.album;
                        } else {
                            title = details;
                        }

                        if (hasYear) {
                            details = title + ", " + item.year;
                        } else {
                            details = title;
                        }
                    } else if (hasAlbum) {
                        details = details + item.album;
                        if (hasYear) {
                            details = details + ", " + item.year;
                        }
                    } else if (hasYear) {
                        details = details + item.year;
                    }

                    title = details + ")";
                }

                // The URI is appended after a single space, so the example above with a shareable
                // URI ends as "Flush (A, 1999) <uri>".
                if (item.hasShareableUri()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }

                    title = title + item.uri;
                }

                text = title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }

        return this.getString(R.string.listening_to, text);
    }

    private void setRingtoneWithPermission(int type, int index) {
        // The pending values are stored first because the rationale dialog, the settings screen
        // and the permission callback all read them later, not the arguments.
        this.pendingRequestCode = type;
        this.pendingTrackIndex = index;
        // A result other than PERMISSION_GRANTED means storage access is still needed. The
        // rationale dialog is shown only when the platform says one should be shown.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog's OK reads pendingRequestCode when it is clicked, so the
            // request still reaches onRequestPermissionsResult with the same type; Cancel, any
            // other button and back all clear the pending values.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio93279.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
                                return;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                return;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;

                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), clickListener, cancelListener);
                return;
            }

            // The request type doubles as the permission request code, which is how
            // onRequestPermissionsResult knows which RingtoneManager type to use.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            return;
        }

        // Request types 1, 2 and 3 map to the RingtoneManager types ringtone, notification and
        // alarm (1, 2 and 4). getRingtoneLabel rejects 3, so the mapping must stay in sync with it.
        switch (type) {
            case 1:
                setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsRingtone(index, RingtoneManager.TYPE_ALARM);
        }

        // Reached only when the permission was already held; on the request paths the values stay
        // set until the callback or a dialog clears them.
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Starts the playlist manager's LOAD for "Audio93279_playlist.json" with the given maximum age
     * (86400000 ms is 24 hours); the answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.garvevik.toiletflushing.Audio93279.PlaylistManager.action.LOAD", null, this, Audio93279_PlaylistManager.class);
        intent.putExtra("com.garvevik.toiletflushing.PlaylistManager.extra.FILENAME", "Audio93279_playlist.json");
        intent.putExtra("com.garvevik.toiletflushing.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    private void showTrackInfo(final AudioItem item, final StreamMetadata info) {
        // Clearing these first marks the fetch as finished, so a later cancel or state save does
        // not restart or cancel it.
        this.infoTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            // Dialog work is posted to the handler because this method is reached from task
            // listeners and from onPrepareDialog's error path.
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Drops the progress dialog so it is rebuilt fresh for the next fetch.
                    removeDialog(3);
                    String status;
                    // Both null and the value returned by StreamMetadata.empty(), compared by
                    // reference, mean there is no stream data: the title is the item's own and the
                    // status section is left empty, which hides it.
                    if (info != null && info != StreamMetadata.empty()) {
                        String lineSep = System.getProperty("line.separator");
                        // A non-empty stream title is placed under the item title after two line
                        // separators; the status block then lists online or offline, current and
                        // unique listeners, peak, max and bitrate, one per line.
                        if (info.getStreamTitle().length() > 0) {
                            trackTitle = item.title + lineSep + lineSep + info.getStreamTitle();
                        } else {
                            trackTitle = item.title;
                        }
                        int statusRes;
                        // Any non-zero status counts as online.
                        if (info.status != 0) {
                            statusRes = R.string.metadata_status_online;
                        } else {
                            statusRes = R.string.metadata_status_offline;
                        }
                        status = getString(statusRes) + lineSep + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSep + getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSep + getString(R.string.metadata_max_listeners, info.maxListeners) + lineSep + getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackTitle = item.title;
                        status = "";
                    }

                    trackShoutcast = status;
                    // Metadata fetches fill no artist, album or year, so those sections are
                    // hidden.
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // onPrepareDialog runs after this and copies the fields just set into the
                    // dialog's views.
                    showDialog(2);
                    isChangedHtml(item.uri);
                }
            });
        }

    }

    /**
     * Applies a repeat mode to the service and the playlist and stores its name under
     * "REPEAT_MODE", which getRepeatMode reads first. A null or empty message shows no toast,
     * which is how the options-menu items call it.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }

        SharedPreferences preferences = this.getSharedPreferences("com.garvevik.toiletflushing.SoundBoardActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                // commit writes synchronously, so a getRepeatMode call right after, for example
                // from onPrepareOptionsMenu, sees the new value.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }

    }

    /**
     * Both buttons share one listener that tells them apart by the which value; the cancel
     * listener covers back and outside touches, where neither button fires.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        (new android.app.AlertDialog.Builder(this)).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * False without a cache service or a file name; otherwise checks that the file exists in the
     * cache service's directory.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return this.cacheService != null && fileName != null && fileName.length() > 0
                && new File(this.cacheService.getCacheDirectory(), fileName).exists();
    }

    /**
     * True for any non-null URI that differs from lastBadHtml, including every URI while
     * lastBadHtml is still null; false for a null URI.
     */
    private boolean isChangedHtml(String uri) {
        return uri != null && !uri.equals(this.lastBadHtml);
    }

    /**
     * Used on API 23 and later when Settings.System.canWrite is false. OK opens this package's
     * system write-settings screen with request code 50, and onActivityResult resumes the pending
     * request from there.
     */
    private void requestWriteSettingsPermission(int type, int index) {
        this.pendingRequestCode = type;
        this.pendingTrackIndex = index;
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.garvevik.toiletflushing"));
                        startActivityForResult(intent, 50);
                        return;
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        return;
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), clickListener, cancelListener);
    }

    // Aligns the given playlist's current track with what the service is playing, then hands it to the service.
    private void syncWithService(Playlist newPlaylist) {
        // A null new playlist does nothing; with no service playlist, the new one is handed over
        // as it is.
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.initialize();
                Playlist current = this.playlist;
                boolean same;
                // The activity's current playlist is compared with the service's field by field;
                // the same instance counts as equal without checking.
                if (current != servicePlaylist) {
                    same = current != null
                            && ObjectUtils.equal(servicePlaylist.ordering, current.ordering)
                            && ObjectUtils.equal(servicePlaylist.id, current.id)
                            && ObjectUtils.equal(servicePlaylist.name, current.name)
                            && ObjectUtils.equal(servicePlaylist.audioFolder, current.audioFolder)
                            && ObjectUtils.equal(servicePlaylist.shuffleMode, current.shuffleMode)
                            && ObjectUtils.equal(servicePlaylist.description, current.description)
                            && ObjectUtils.equal(servicePlaylist.repeatMode, current.repeatMode)
                            && ObjectUtils.equal(servicePlaylist.extras, current.extras)
                            && ObjectUtils.equal(servicePlaylist.items, current.items)
                            && ObjectUtils.equal(servicePlaylist.ownerClassName, current.ownerClassName);
                } else {
                    same = true;
                }

                // When they differ, the new list is only handed over if isSameAs matches it with
                // the service's list; otherwise the method returns and the service keeps its own
                // list.
                if (!same) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    // The service's index is kept when it points at the item actually playing.
                    // Otherwise the playing item is looked up in the new list, first with equals
                    // and then by URI ignoring case; for example, a playing item whose URI is
                    // found at position 3 sets index 3.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        index = -1;
                        if (currentItem != null) {
                            if (newPlaylist.items != null) {
                                int size = newPlaylist.items.size();
                                for (int position = 0; position < size; position++) {
                                    if (currentItem.equals(newPlaylist.items.get(position))) {
                                        index = position;
                                        break;
                                    }
                                }
                            }

                            if (index == -1) {
                                String uri = currentItem.uri;
                                if (newPlaylist.items != null && uri != null) {
                                    int size = newPlaylist.items.size();
                                    for (int position = 0; position < size; position++) {
                                        if (uri.equalsIgnoreCase(newPlaylist.items.get(position).uri)) {
                                            index = position;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // An index that is still -1 or out of range leaves the new list's current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The playback position is copied even when the lists were equal, so the new
                // instance resumes where the service is.
                newPlaylist.position = this.audioService.getCurrentPosition();
            }

            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 1;
        }
    }

    /**
     * The view is looked up again whenever the cached one was nulled in onStop or playTrack, so
     * text set after recreation still lands in the current layout.
     */
    private void setStatusText(String text) {
        this.statusText = text;
        if (this.titleView == null) {
            this.titleView = this.findViewById(R.id.track_title);
        }

        if (this.titleView != null) {
            this.titleView.setText(text);
        }

    }

    private void playTrack(int index) {
        if (this.playlist != null) {
            // The current index is set even when no item or service follows, so the list still
            // marks the chosen track.
            this.playlist.setCurrentIndex(index);
        }

        AudioListAdapter adapter = (AudioListAdapter) this.recycler.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            // The item comes from the adapter, and nothing plays when the adapter has no item at
            // that position.
            item = adapter.getItem(index);
        }

        if (item != null) {
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.playerType = 1;
                this.audioService.setAutoPlay(false);
                // The play action is sent with startService, so playback can outlive the binding;
                // TRACK_INDEX tells the service which track to start.
                Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                intent.putExtra("com.garvevik.toiletflushing.extra.TRACK_INDEX", index);
                this.startService(intent);
                this.titleView = null;
                // Binds with the same intent when no binding exists yet; serviceConnecting stops
                // onStart from binding a second time.
                if (!this.serviceBound) {
                    this.serviceConnecting = true;
                    this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
                }
            }

        }
    }

    /**
     * ringtoneType is a RingtoneManager type: ringtone, notification or alarm. Checks run in order:
     * external storage, playlist, valid item, not a live stream, then telephony for ringtones.
     * Each failure shows a toast and stops there.
     */
    private void setAsRingtone(int index, int ringtoneType) {
        // Only a mounted external storage counts; a read-only mount is refused with the same toast
        // as no storage.
        if (isExternalStorageMounted()) {
            AudioItem item = null;
            if (this.playlist != null) {
                if (this.playlist.isValidIndex(index)) {
                    item = this.playlist.getItem(index);
                }

                if (item != null) {
                    // Live streams cannot be saved as a sound, so they are refused with a message
                    // naming the target type.
                    if (item.type.isLiveStream()) {
                        String message = this.getString(R.string.unable_to_set_live_stream, this.getRingtoneLabel(ringtoneType));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else if (!this.hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // SetRingtoneService does the work from the item and the playlist's audio
                        // folder, and reports back with the RINGTONE_SET or ERROR broadcast.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.garvevik.toiletflushing.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.garvevik.toiletflushing.SetRingtoneService.AUDIO_FOLDER", this.playlist.audioFolder);
                        intent.putExtra("com.garvevik.toiletflushing.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        this.startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String message = this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneLabel(ringtoneType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Only the ringtone, notification and alarm types are accepted. Any other value, including 3,
     * throws IllegalArgumentException, so callers must map request type 3 to TYPE_ALARM first.
     */
    private String getRingtoneLabel(int ringtoneType) {
        int labelRes;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                labelRes = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                labelRes = R.string.notification_sound;
                break;
            case 3:
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            case RingtoneManager.TYPE_ALARM:
                labelRes = R.string.alarm_sound;
        }

        return this.getString(labelRes);
    }

    /**
     * Lowercases "Soundboard" and appends the suffix, giving "soundboard_event".
     */
    private static String getEventName() {
        return "Soundboard".toLowerCase() + "_event";
    }

    /**
     * Stores an empty playlist skeleton with the same id, ordering and owner as the resource-built
     * list in onCreate as the manager's current playlist, then asks the manager to expand it from
     * the four track resource arrays and save it to "Audio93279_playlist.json". The result arrives
     * as PLAYLIST_EXPANDED, or as ERROR with a status, and either one ends the refresh animation
     * started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.garvevik.toiletflushing.Audio93279.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio93279_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.id = "Audio93279/playlist_0";
        builder.ordering = Playlist.Ordering.MANUAL;
        builder.shuffleMode = this.getShuffleMode();
        builder.repeatMode = this.getRepeatMode();
        builder.ownerClassName = this.getClass().getName();
        Audio93279_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.garvevik.toiletflushing.PlaylistManager.extra.FILES_RES_ID", R.array.Audio93279_track_files);
        intent.putExtra("com.garvevik.toiletflushing.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio93279_track_titles);
        intent.putExtra("com.garvevik.toiletflushing.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio93279_track_descriptions);
        intent.putExtra("com.garvevik.toiletflushing.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio93279_track_types);
        intent.putExtra("com.garvevik.toiletflushing.PlaylistManager.extra.FILENAME", "Audio93279_playlist.json");
        intent.putExtra("com.garvevik.toiletflushing.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshAnimation();
    }

    /**
     * The first call creates the adapter with this activity as click and context-menu listener;
     * later calls only swap the playlist. The saved scroll position is reapplied each time.
     */
    private void refreshList() {
        if (this.recycler != null) {
            if (this.recycler.getAdapter() == null) {
                this.recycler.setAdapter(new AudioListAdapter(this, this, this, this.playlist));
            } else {
                AudioListAdapter adapter = (AudioListAdapter) this.recycler.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }

            this.restoreScrollPosition();
            if (this.playlist != null && this.audioService != null) {
                if (this.autoPlayTrack >= 0) {
                    boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                    // Autoplay runs when the service is stopped, or when it is paused on another
                    // playlist (&& binds tighter than ||). A paused service on this same playlist
                    // is left paused.
                    if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                        this.playTrack(this.autoPlayTrack);
                    }

                    // The pending track is cleared whether or not it played, so it cannot fire
                    // later.
                    this.autoPlayTrack = -1;
                } else {
                    if (!this.autoPlayFirst) {
                        return;
                    }

                    boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                        this.playTrack(0);
                    }
                }

                // Also reached when autoPlayTrack was handled, so a pending first-track autoplay
                // is dropped after the specific track.
                this.autoPlayFirst = false;
            }

        }
    }

    /**
     * The saved preference comes first. loadSavedRepeatMode returns OFF when nothing is stored, so
     * the playlist and service fallbacks only run when no preferences object comes back.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = this.loadSavedRepeatMode();
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffle = Playlist.ShuffleMode.SEQUENTIAL;
        if (shuffle == null) {
            if (playlist != null) {
                shuffle = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffle = audioService.getShuffleMode();
            } else {
                shuffle = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffle;
    }

    private Playlist.RepeatMode loadSavedRepeatMode() {
        SharedPreferences preferences = this.getSharedPreferences("com.garvevik.toiletflushing.SoundBoardActivity", Context.MODE_PRIVATE);
        // valueOf throws IllegalArgumentException if the stored text is not a RepeatMode name.
        return preferences != null ? Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
    }

    private void restoreScrollPosition() {
        // getPreferences uses this activity's own preference file, so the "listIndex" saved here
        // is separate from the shared repeat-mode file.
        SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }

    }

    private void saveScrollPosition() {
        if (this.layoutManager != null) {
            // NO_POSITION, as with an empty list or no fully visible row, is stored as 0.
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    editor.commit();
                }
            }

        }
    }

    /**
     * True only when the service exists and isSameAs matches this playlist with the service's;
     * prev, next and the service receiver depend on it.
     */
    private boolean isPlayingPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Below API 23 there is no runtime gate on writing system settings.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    /**
     * PHONE_TYPE_NONE means no telephony. A missing TelephonyManager is treated as having a
     * phone.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Compares the storage state with "mounted", the value of Environment.MEDIA_MOUNTED.
     */
    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Expanding the refresh item's action view shows the progress; without the item yet, the
     * request is kept in progressPending for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        boolean pending;
        if (this.refreshItem != null) {
            this.refreshItem.expandActionView();
            pending = false;
        } else {
            pending = true;
        }

        this.progressPending = pending;
    }

    /**
     * Clearing progressPending too stops a later menu build from restarting an animation that has
     * already ended.
     */
    private void stopRefreshAnimation() {
        if (this.refreshItem != null) {
            this.refreshItem.collapseActionView();
        }

        this.progressPending = false;
    }

    /**
     * Stores this.playlist as the manager's current playlist before starting SAVE to the same file
     * that load and expand use.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.garvevik.toiletflushing.Audio93279.PlaylistManager.action.SAVE", null, this, Audio93279_PlaylistManager.class);
        intent.putExtra("com.garvevik.toiletflushing.PlaylistManager.extra.FILENAME", "Audio93279_playlist.json");
        Audio93279_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position >= 0) {
            this.playTrack(position);
            getEventName();
            this.getActivityTitleForAnalytics();
        }
    }

    @Override
    public final void buildContextMenu(ContextMenu menu, int position) {
        // Each entry's group id names the action and its item id carries the track position;
        // onContextItemSelected decodes both, so the ids 1 to 4 must match it.
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs telephony; devices without a phone do not get it.
            if (this.ringtoneEnabled && this.hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (this.notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (this.alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (this.shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }

    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio93279_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Soundboard";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code requestWriteSettingsPermission uses. If the permission is now
        // held, the stored request is retried; if not, it is dropped. super always receives the
        // result.
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
                    this.setRingtoneWithPermission(this.pendingRequestCode, this.pendingTrackIndex);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play hands this playlist to the service and starts it at the playlist's current
            // index, or at 0 when there is no playlist.
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 1;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    int trackIndex;
                    if (this.playlist != null) {
                        trackIndex = this.playlist.getCurrentIndex();
                    } else {
                        trackIndex = 0;
                    }

                    intent.putExtra("com.garvevik.toiletflushing.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.garvevik.toiletflushing.extra.PLAYER_TYPE", 1);
                    this.startService(intent);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                }
                return;
            }

            if (id == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
                return;
            }

            if (id == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                return;
            }

            // While the service plays this list, previous and next go to the service. Otherwise
            // only the local current index moves and the list is redrawn, with no playback
            // started.
            if (id == R.id.prev) {
                if (this.isPlayingPlaylist()) {
                    this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                    return;
                }

                if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                return;
            }

            if (id == R.id.next) {
                if (this.isPlayingPlaylist()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                    return;
                }

                if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                return;
            }

            if (id == R.id.indicator_shuffle) {
                if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.getString(R.string.audio_shuffle_is_on);
                    return;
                }

                this.getString(R.string.audio_shuffle_is_off);
                return;
            }

            // Each tap advances OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, saving the
            // mode and showing a toast.
            if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = this.getRepeatMode();
                switch (mode) {
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }

    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // -1 marks an item without a track position, which is left to the default handling.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        // Group 6 opens progress dialog 3 for the selected track; onPrepareDialog then starts the
        // fetch that pendingItem describes.
        if (groupId == 6) {
            if (this.playlist != null) {
                AudioItem selected = this.playlist.getItem(itemId);
                if (selected != null) {
                    this.pendingItem = selected;
                    this.showDialog(3);
                }
            }
            return true;
        }

        switch (groupId) {
            case 1:
                if (this.ringtoneEnabled) {
                    // Write-settings access is checked first; storage permission is then checked
                    // inside setRingtoneWithPermission, so a request can pass through both prompts
                    // with the same pending values.
                    if (this.canWriteSettings()) {
                        this.setRingtoneWithPermission(1, itemId);
                    } else {
                        this.requestWriteSettingsPermission(1, itemId);
                    }
                }
                break;
            case 2:
                if (this.notificationEnabled) {
                    if (this.canWriteSettings()) {
                        this.setRingtoneWithPermission(2, itemId);
                    } else {
                        this.requestWriteSettingsPermission(2, itemId);
                    }
                }
                break;
            case 3:
                if (this.alarmEnabled) {
                    if (this.canWriteSettings()) {
                        this.setRingtoneWithPermission(3, itemId);
                    } else {
                        this.requestWriteSettingsPermission(3, itemId);
                    }
                }
                break;
            case 4:
                if (this.shareEnabled) {
                    Intent shareIntent = null;
                    if (this.playlist != null) {
                        AudioItem selected = this.playlist.getItem(itemId);
                        if (selected != null) {
                            String nowPlaying = this.buildNowPlayingText(selected);
                            String shareText = nowPlaying;
                            // An empty text falls back to the activity's title in the "listening
                            // to" format.
                            if (nowPlaying.length() == 0) {
                                shareText = this.getString(R.string.listening_to, ActivityTitles.get(this, this.activityIndex));
                            }

                            shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        this.startActivity(shareIntent);
                    }
                }
                break;
            // Group 11 downloads a track and then plays it. The play intent names the track, the
            // player type, the playlist id, the manager's action prefix and an optional title, and
            // it carries a PendingIntent that reloads the saved playlist.
            case 11:
                if (this.playlist != null) {
                    AudioItem selected = this.playlist.getItem(itemId);
                    if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                        // PendingIntents match on the intent without its extras, so a fresh
                        // request code from RequestCodes.next keeps this track's play intent from
                        // reusing an earlier one whose extras would be kept under flag 0.
                        int requestCode = RequestCodes.next();
                        Playlist current = this.playlist;
                        String title = selected.title;
                        Intent playIntent = new Intent("com.garvevik.toiletflushing.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.garvevik.toiletflushing.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.garvevik.toiletflushing.extra.PLAYER_TYPE", 1);
                        if (current != null) {
                            playIntent.putExtra("com.garvevik.toiletflushing.extra.PLAYLIST_ID", current.id);
                        }

                        playIntent.putExtra("com.garvevik.toiletflushing.extra.PLAYLIST_MANAGER_PREFIX", Audio93279_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.garvevik.toiletflushing.extra.TITLE", title);
                        }

                        Intent loadIntent = Audio93279_PlaylistManager.createLoadIntent(this, "Audio93279_playlist.json");
                        playIntent.putExtra("com.garvevik.toiletflushing.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent pendingPlay = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pendingPlay != null) {
                            // The bound cache service is called directly; without it,
                            // AudioCacheService is started with DOWNLOAD, AUTOPLAY true and the
                            // play PendingIntent.
                            if (this.cacheService != null) {
                                this.cacheService.download(selected.uri, false, true, pendingPlay);
                            } else {
                                Intent downloadIntent = new Intent("com.garvevik.toiletflushing.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.garvevik.toiletflushing.extra.FROM_URI", selected.uri);
                                downloadIntent.putExtra("com.garvevik.toiletflushing.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.garvevik.toiletflushing.extra.AUTOPLAY_INTENT", pendingPlay);
                                this.startService(downloadIntent);
                            }

                            getEventName();
                            this.getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Group 12 queues a download without autoplay; it applies only to downloadable items
            // that are not live streams.
            case 12:
                if (this.playlist != null) {
                    AudioItem selected = this.playlist.getItem(itemId);
                    if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                        if (this.cacheService == null) {
                            Intent downloadIntent = new Intent("com.garvevik.toiletflushing.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.garvevik.toiletflushing.extra.FROM_URI", selected.uri);
                            downloadIntent.putExtra("com.garvevik.toiletflushing.extra.AUTOPLAY", false);
                            this.startService(downloadIntent);
                        } else {
                            this.cacheService.requestDownload(selected.uri);
                        }
                    }
                }
                break;
            case 13:
                if (this.playlist != null && this.cacheService != null) {
                    AudioItem selected = this.playlist.getItem(itemId);
                    if (selected != null) {
                        AudioCacheService service = this.cacheService;
                        String uri = selected.uri;
                        if (service.cacheMap != null && uri != null && uri.length() > 0) {
                            CacheItem.Status state = service.cacheMap.getStatus(uri);
                            // Only queued or downloading entries can be cancelled; the cancel goes
                            // to FileDownloader with the URI, the current time and the cache file
                            // name in use.
                            if (state == CacheItem.Status.QUEUED || state == CacheItem.Status.DOWNLOADING) {
                                Intent cancelIntent = new Intent("com.garvevik.toiletflushing.FileDownloader.action.CANCEL", null, service.getApplicationContext(), FileDownloader.class);
                                cancelIntent.putExtra("com.garvevik.toiletflushing.extra.FROM_URI", uri);
                                cancelIntent.putExtra("com.garvevik.toiletflushing.extra.TIMESTAMP", System.currentTimeMillis());
                                cancelIntent.putExtra("com.garvevik.toiletflushing.extra.AUDIO_CACHE_FILENAME", service.currentFilename);
                                service.startService(cancelIntent);
                            }
                        }
                    }
                }
                break;
            // Groups 14 and 15 both just play the track.
            case 14:
            case 15:
                this.playTrack(itemId);
                getEventName();
                this.getActivityTitleForAnalytics();
                break;
            // Pause (16) and stop (17) act only when the service plays this playlist and the
            // chosen row is its current track; other rows do nothing.
            case 16:
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.playerType = 1;
                    this.audioService.setAutoPlay(false);
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
                break;
            case 17:
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.playerType = 1;
                    this.audioService.setAutoPlay(false);
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
            // Reset: for the current track the service is reset and its saved progress set to 0;
            // for any other track only the saved progress is cleared, which needs the cache
            // service. The list is redrawn only when something changed.
            case 18:
                if (this.audioService != null && this.playlist != null) {
                    boolean changed = false;
                    if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.playerType = 1;
                        this.audioService.setAutoPlay(false);
                        this.audioService.reset();
                        if (this.cacheService != null) {
                            this.cacheService.setItemProgress(this.playlist.getItemKey(itemId), 0);
                        }
                        changed = true;
                    } else if (this.cacheService != null) {
                        this.cacheService.setItemProgress(this.playlist.getItemKey(itemId), 0);
                        changed = true;
                    }

                    if (changed) {
                        RecyclerView.Adapter adapter = this.recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached copy, either directly or by starting AudioCacheService with
            // DELETE when it is not bound.
            case 19:
                if (this.playlist != null) {
                    AudioItem selected = this.playlist.getItem(itemId);
                    if (selected != null) {
                        if (this.cacheService == null) {
                            Intent deleteIntent = new Intent("com.garvevik.toiletflushing.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.garvevik.toiletflushing.extra.FROM_URI", selected.uri);
                            this.startService(deleteIntent);
                        } else {
                            this.cacheService.deleteItem(selected.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio93279_activity_title);
        this.recycler = this.findViewById(R.id.recycler);
        this.recycler.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recycler.setLayoutManager(this.layoutManager);
        // The array stores class names without the package. For example, an entry "Audio93279"
        // matches "com.garvevik.toiletflushing.Audio93279" once the package and a dot are added in
        // front. No match leaves -1.
        if (this.activityIndex == -1) {
            String[] classNames = this.getResources().getStringArray(R.array.activity_000_classes);
            String name = this.getClass().getName();
            String prefix = this.getPackageName() + ".";
            int length = classNames.length;
            int index = 0;
            while (true) {
                if (index < length) {
                    if (!name.equals(prefix + classNames[index])) {
                        ++index;
                        continue;
                    }
                } else {
                    index = -1;
                }

                this.activityIndex = index;
                break;
            }
        }

        // restoringTrackInfo is true when dialog 2 was open or a fetch was pending, and it later
        // forces a maxAge of 0 for the playlist load.
        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                restoringTrackInfo = true;
            }
            this.trackTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackYear = savedInstanceState.getString("TrackInfoYear");
            this.trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // Puts a restored error message back into the title view.
            if (this.statusText != null) {
                this.setStatusText(this.statusText);
            }

            this.progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        Intent intent = this.getIntent();
        if (intent != null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        this.autoPlayFirst = false;
        // When the manager is not already loading, an expandable playlist is loaded (24-hour
        // maxAge normally, 0 when track info is being restored), and any other is built at once
        // from the resource arrays. When a load is already running, its broadcast will deliver the
        // list, so only the flags are set on a fresh start and a running expansion gets its
        // animation back.
        if (!Audio93279_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this);
            if (this.playlistExpandable) {
                this.refreshNeeded = true;
                long maxAge;
                if (!this.showingTrackInfo && !restoringTrackInfo) {
                    maxAge = 86400000L;
                } else {
                    maxAge = 0L;
                }

                this.loadPlaylist(maxAge);
            } else {
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.id = "Audio93279/playlist_0";
                builder.origin = Playlist.Builder.Origin.RESOURCES;
                Resources resources = this.getResources();
                builder.addTracks(resources.getStringArray(R.array.Audio93279_track_files), resources.getStringArray(R.array.Audio93279_track_titles), resources.getStringArray(R.array.Audio93279_track_descriptions), resources.getStringArray(R.array.Audio93279_track_types));

                builder.ordering = Playlist.Ordering.MANUAL;
                builder.shuffleMode = this.getShuffleMode();
                builder.repeatMode = this.getRepeatMode();
                builder.ownerClassName = this.getClass().getName();
                // The resource-built list uses the same id and owner as the skeleton in
                // expandPlaylist and is shown right away.
                this.playlist = builder.build();
                this.refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                boolean expandable = Playlist.isExpandable(this);
                this.playlistExpandable = expandable;
                this.refreshNeeded = expandable;
            }

            if (Audio93279_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }

        // The hardware volume keys control playback volume on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAd(this, this.findViewById(R.id.contentAdLayout));
        // Rotation is captured after setup so that onPause can tell a rotation from leaving the
        // screen.
        Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.initialRotation = display.getRotation();
        }

    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            // Dialog 2 shows track info; its content is filled in onPrepareDialog, and OK or
            // cancel clears showingTrackInfo so it is not restored on recreation.
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
                builder = builder.setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView);
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        showingTrackInfo = false;
                    }
                };
                builder = builder.setPositiveButton(android.R.string.ok, clickListener);
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                };
                dialog = builder.setOnCancelListener(cancelListener).create();
                break;
            // Dialog 3 is the indeterminate progress shown during a fetch. Cancelling it cancels
            // the task and removes the dialog so the next showDialog(3) builds it again.
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }

                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.soundboard_list_options_menu, menu);
        // Share is pinned to the toolbar when shareVisible is set and removed from the menu
        // otherwise.
        if (this.shareVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                // SHOW_AS_ACTION_ALWAYS keeps share on the toolbar.
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item exists only for expandable playlists; without it refreshItem stays
        // null, so startRefreshAnimation only records the request.
        if (this.refreshNeeded) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.progressPending) {
                this.startRefreshAnimation();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, this.findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // Leaving for good while playing stops playback; during a configuration change
        // configChanging keeps it playing.
        if (this.audioService != null && !this.configChanging && this.audioService.isPlaying()) {
            this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
        }

        if (this.infoTask != null) {
            this.infoTask.cancel(true);
            this.infoTask = null;
        }

        this.pendingItem = null;
        // Dropping the service reference makes any late callback of this instance skip playback
        // work.
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before expanding so that refreshList restores it
                // when PLAYLIST_EXPANDED arrives.
                this.saveScrollPosition();
                this.expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            // Repeat items are handled only with a playlist; otherwise they fall through to super.
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share:
                String shareText = "";
                // A service with a track gives its own now-playing text, except the no_track text,
                // followed by the current item's shareable URI. Otherwise the playlist's current
                // item is used, and empty text falls back to the activity title.
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        shareText = this.getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }

                        shareText = shareText + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    shareText = this.buildNowPlayingText(this.playlist.getCurrentItem());
                }

                if (shareText.length() == 0) {
                    shareText = this.getString(R.string.listening_to, ActivityTitles.get(this, this.activityIndex));
                }

                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(shareIntent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
            case R.id.shuffle_mode_on:
                handled = false;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The service is told to stop only when the screen did not rotate, so leaving the screen
        // stops playback while a rotation does not.
        if (this.audioService != null && this.audioService.isPlaying()) {
            Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            if (display != null) {
                int rotation = display.getRotation();
                if (this.initialRotation == rotation) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            }
        }

        this.saveScrollPosition();
        // Cleared here so that a later onDestroy outside a configuration change stops playback
        // again.
        this.configChanging = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Each section below shows its heading, divider and text only for a non-empty value and
        // sets all three to GONE otherwise.
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleText = this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    String title;
                    if (this.trackTitle != null && this.trackTitle.length() > 0) {
                        title = this.trackTitle;
                    } else {
                        title = this.getString(R.string.track_has_no_title);
                    }

                    titleText.setText(title);
                }

                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackArtist != null && this.trackArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if (artistText != null) {
                        artistText.setText(this.trackArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }

                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackAlbum != null && this.trackAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }

                    if (albumText != null) {
                        albumText.setText(this.trackAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }

                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackYear != null && this.trackYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }

                    if (yearText != null) {
                        yearText.setText(this.trackYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }

                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackShoutcast != null && this.trackShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }

                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackDescription != null && this.trackDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }

                    if (descriptionText != null) {
                        descriptionText.setText(this.trackDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the dialog's layout, when the
                            // content height is known.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio93279.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }

                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem pending = this.pendingItem;
            if (pending != null) {
                if (pending.type.isLiveStream()) {
                    // A live stream whose URI equals lastBadHtml is not fetched again; its info
                    // shows straight away with empty metadata.
                    if (this.isChangedHtml(pending.uri)) {
                        this.pendingItem = pending;
                        TrackInfoTask.Listener streamListener = new TrackInfoTask.Listener() {
                            @Override
                            public final void onTrackInfo(StreamMetadata metadata) {
                                showTrackInfo(pending, metadata);
                            }
                        };
                        StreamInfoTask streamTask = new StreamInfoTask(streamListener);
                        this.infoTask = streamTask;
                        streamTask.execute(pending.uri);
                        return;
                    }

                    this.showTrackInfo(pending, StreamMetadata.empty());
                    return;
                }

                this.pendingItem = pending;
                TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                    @Override
                    public final void onTrackInfo(StreamMetadata metadata) {
                        showTrackInfo(pending, metadata);
                    }
                };
                if (pending.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    this.infoTask = assetTask;

                    // After recreation the playlist may not be back yet; the file is then looked
                    // up without a folder.
                    try {
                        String uri = pending.uri;
                        String folder = this.playlist != null ? this.playlist.audioFolder : null;
                        // A non-empty folder is prefixed with "/"; for example, folder "sounds"
                        // and URI "a.mp3" open "sounds/a.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(this.getAssets().openFd(path));
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.infoTask = null;
                        this.pendingItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    showTrackInfo(pending, StreamMetadata.empty());
                                }
                            });
                        }

                        return;
                    }
                }

                RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                this.infoTask = remoteTask;
                remoteTask.execute(pending.uri);
                return;
            }

            // With no item there is nothing to fetch; removing the dialog is posted because it
            // cannot be removed while it is being prepared.
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                    }
                });
            }
        }

    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                // The submenu item matching the saved repeat mode is checked; OFF and any unlisted
                // mode check repeat_mode_off.
                Playlist.RepeatMode mode = this.getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1, 2 and 3 come from setRingtoneWithPermission, with 3 mapped to
        // TYPE_ALARM. The pending values are cleared whatever the outcome.
        switch (requestCode) {
            case 1:
                // An empty grantResults array, which a cancelled permission request delivers, is
                // treated as denied.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are re-synced here: an EXPANDED status is expanded again and a
        // SAVED one reloaded with a 24-hour maxAge; other statuses leave the list as it is.
        if (this.playlistExpandable) {
            AdHelper.onRestart();
            PlaylistStatus status = Audio93279_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change before onDestroy, so onDestroy does not stop playback.
        this.configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }

        // The keys written here must match those read in onCreate; "LastBad7Html" and
        // "GettingTrackInfo" are read back under exactly these names.
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        View scrollView;
        // The scroll offset is captured only while the dialog is open; otherwise no key is written
        // and onCreate reads 0.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackTitle);
        outState.putString("TrackInfoAlbum", this.trackAlbum);
        outState.putString("TrackInfoArtist", this.trackArtist);
        outState.putString("TrackInfoYear", this.trackYear);
        outState.putString("TrackInfoShoutcast", this.trackShoutcast);
        outState.putString("TrackInfoDescription", this.trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.progressPending);
        outState.putBoolean("NeedRefreshAction", this.refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        this.sourceMode = PodcastPreferences.getSourceMode(this);
        // Binds with a START intent for SoundboardService and player type 1 unless a binding
        // exists or is already in progress.
        if (!this.serviceBound && !this.serviceConnecting) {
            this.serviceConnecting = true;
            Intent intent = new Intent("com.garvevik.toiletflushing.soundboard.action.START", null, this, SoundboardService.class);
            intent.putExtra("com.garvevik.toiletflushing.extra.PLAYER_TYPE", 1);
            this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }

        IntentFilter filter;
        // The receivers are registered with LocalBroadcastManager, so they only get broadcasts
        // sent inside this process.
        if (this.audioReceiver == null) {
            filter = new IntentFilter("com.garvevik.toiletflushing.broadcast.STATE_CHANGED");
            filter.addAction("com.garvevik.toiletflushing.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.garvevik.toiletflushing.broadcast.POSITION_CHANGED");
            filter.addAction("com.garvevik.toiletflushing.broadcast.TRACK_CHANGED");
            filter.addAction("com.garvevik.toiletflushing.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioReceiver, filter);
            }
        }

        if (this.ringtoneReceiver == null) {
            filter = new IntentFilter("com.garvevik.toiletflushing.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.garvevik.toiletflushing.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }

        if (this.playlistReceiver == null) {
            filter = new IntentFilter("com.garvevik.toiletflushing.Audio93279.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.garvevik.toiletflushing.Audio93279.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.garvevik.toiletflushing.Audio93279.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.garvevik.toiletflushing.Audio93279.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.garvevik.toiletflushing.Audio93279.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
            }
        }

    }

    @Override
    public void onStop() {
        super.onStop();
        // Saves only when the manager is neither loading nor saving, so a list it is still writing
        // is not saved over.
        if (this.playlistExpandable && !(Audio93279_PlaylistManager.isLoading(this) || Audio93279_PlaylistManager.isSaving(this))) {
            this.savePlaylist();
        }

        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }

        // A bind still connecting, or dropped by the service, is released too. Unbinding clears
        // both flags so the next onStart binds again.
        if (this.serviceBound || this.serviceConnecting) {
            this.unbindService(this.audioConnection);
            this.serviceBound = false;
            this.serviceConnecting = false;
        }

        if (this.audioReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }

        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        // The views are released so the next lookup finds those of the current layout, and the
        // updaters stop writing to them.
        this.titleView = null;
        this.seekBar = null;
        this.stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int background) {
        // -1 means no colour and leaves the previous value.
        if (color != -1) {
            this.toolbarColor = color;
        }

    }

    @Override
    protected void onUserLeaveHint() {
        // Leaving the screen by user choice, for example by pressing Home, stops playback unless a
        // configuration change is in progress.
        if (this.audioService != null && !this.configChanging && this.audioService.isPlaying()) {
            this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
        }

    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Reconciles the cache service's entries for this playlist with storage and playback state in
     * the background, and returns whether any entry changed. Its activity field must be set before
     * execute; the loops stop early once the task is cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio93279 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = this.activity.playlist;
            boolean changed = false;
            if (playlist != null && this.activity.cacheService != null) {
                String storageState = Environment.getExternalStorageState();
                // A read-only mount still counts as readable, since only the cached file's
                // existence is checked.
                boolean storageReadable = "mounted".equals(storageState) || "mounted_ro".equals(storageState);

                boolean downloadAllowed = NetworkChecker.isNetworkAvailable();
                if (this.activity.audioService != null) {
                    boolean playingThis = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
                    AudioItem current;
                    // With the service on another playlist, an empty item stands in as current, so
                    // no track here matches as current.
                    if (playingThis) {
                        current = this.activity.audioService.getCurrentItem();
                    } else {
                        current = AudioItem.empty();
                    }

                    int size = this.activity.playlist.size();
                    for (int index = 0; index < size && !this.isCancelled(); index++) {
                        AudioItem track = this.activity.playlist.getItem(index);
                        if (track != null) {
                            String uri = track.uri;
                            // URIs are compared after AudioItem.normalizeUri, ignoring case, so
                            // two spellings of the same address match.
                            boolean isCurrent = current != null && track.uri != null && current.uri != null
                                    && AudioItem.normalizeUri(track.uri).equalsIgnoreCase(AudioItem.normalizeUri(current.uri));

                            if (this.activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = this.activity.cacheService.getItem(uri);
                                // A cached entry whose file is missing, or whose storage is
                                // unreadable, is unpinned. A DOWNLOADED entry that is not yet
                                // cached is pinned when its file exists, or reset to NONE when it
                                // does not.
                                if (cacheItem.cached) {
                                    if (!(storageReadable && this.activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        this.activity.cacheService.setItemPinned(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    if (storageReadable && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        this.activity.cacheService.setItemPinned(uri, true);
                                    } else {
                                        this.activity.cacheService.setItemStatus(uri, CacheItem.Status.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.Status itemState = cacheItem.status;
                                // Queued downloadable tracks that are not live streams are
                                // requested again only while the network is available.
                                if (downloadAllowed && itemState == CacheItem.Status.QUEUED) {
                                    if (track.isDownloadable() && !track.type.isLiveStream()) {
                                        this.activity.cacheService.requestDownload(track.uri);
                                    }
                                } else if ((itemState == CacheItem.Status.PLAYING || itemState == CacheItem.Status.STREAMING)
                                        && (!playingThis || !isCurrent)) {
                                    this.activity.cacheService.setItemStatus(uri, CacheItem.Status.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current track gets STREAMING, PLAYING or PAUSED from the
                            // service's state; a stopped service leaves its entry as it is.
                            if (playingThis && isCurrent) {
                                CacheItem.Status newState;
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        newState = CacheItem.Status.STREAMING;
                                    } else {
                                        newState = CacheItem.Status.PLAYING;
                                    }
                                } else {
                                    if (!this.activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.Status.PAUSED;
                                }

                                this.activity.cacheService.setItemStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the service only the storage pass runs. An entry whose cached file
                    // is present is skipped and does not count as a change.
                    int size = this.activity.playlist.size();
                    for (int index = 0; index < size && !this.isCancelled(); index++) {
                        AudioItem track = this.activity.playlist.getItem(index);
                        if (track != null) {
                            String uri = track.uri;
                            if (this.activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = this.activity.cacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    if (storageReadable && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    this.activity.cacheService.setItemPinned(uri, false);
                                } else {
                                    if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageReadable && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        this.activity.cacheService.setItemPinned(uri, true);
                                    } else {
                                        this.activity.cacheService.setItemStatus(uri, CacheItem.Status.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }

            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // The list is redrawn only for a finished, uncancelled run that changed something.
            if (!this.isCancelled() && changed && this.activity.recycler != null) {
                RecyclerView.Adapter adapter = this.activity.recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }

    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service is playing this activity's playlist, so
            // another list's events do not touch this screen.
            if (!isPlayingPlaylist()) {
                return;
            }
            if ("com.garvevik.toiletflushing.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.garvevik.toiletflushing.extra.STATE");
                intent.getIntExtra("com.garvevik.toiletflushing.extra.PLAYER_TYPE", 0);
                // A state change redraws every row so the row states match the service.
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.garvevik.toiletflushing.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position extra defaults to 0 when it is absent.
                    int currentMsecs = intent.getIntExtra("com.garvevik.toiletflushing.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(currentMsecs);
                    if (currentTimeView == null) {
                        currentTimeView = findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(TimeFormat.format(currentMsecs));
                    }
                }
            } else if (!"com.garvevik.toiletflushing.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)
                    && !"com.garvevik.toiletflushing.broadcast.TRACK_CHANGED".equals(action)
                    && "com.garvevik.toiletflushing.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.garvevik.toiletflushing.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setStatusText(errorMessage);
                }
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean playNow = false;
            // playNow is decided against the playlist in use before the swap, and repeat and
            // shuffle are read before it, so the loaded list takes on the current modes. The new
            // list is then synced with the service, shown and saved.
            if ("com.garvevik.toiletflushing.Audio93279.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
                    playNow = true;
                }
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();
                Playlist loaded = Audio93279_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    syncWithService(playlist);
                    refreshList();
                    savePlaylist();
                    if (playNow) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
            } else if ("com.garvevik.toiletflushing.Audio93279.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list could be loaded, so one is built by expanding the resource arrays.
                expandPlaylist();
            } else if ("com.garvevik.toiletflushing.Audio93279.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
                    playNow = true;
                }
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();
                Playlist loaded = Audio93279_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    syncWithService(playlist);
                    refreshList();
                    if (playNow) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
                stopRefreshAnimation();
            } else if (!"com.garvevik.toiletflushing.Audio93279.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.garvevik.toiletflushing.Audio93279.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.garvevik.toiletflushing.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException if the status extra is not a
                    // PlaylistStatus name. Only ERROR_EXPANDING stops the refresh
                    // animation.
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.garvevik.toiletflushing.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.garvevik.toiletflushing.SetRingtoneService.ERROR".equals(action);
            }
        }
    }
}
