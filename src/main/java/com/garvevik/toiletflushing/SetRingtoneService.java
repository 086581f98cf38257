/*
 * Handles each intent on the IntentService worker thread as one chain: onHandleIntent reads the
 * extras, copySound picks the folder through getDirectoryType and fills a file from openSound's
 * stream, and addToMediaStore registers that file. The default is set only when MediaStore returns
 * a uri. The action starts as the error broadcast and changes only after the default is set, so
 * every other way out reports an error.
 */
package com.garvevik.toiletflushing;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Locale;

/**
 * Sets a sound as the phone's ringtone, notification or alarm sound: copies it to the public
 * Ringtones, Notifications or Alarms folder, enters it in MediaStore as that kind of sound and
 * makes it the default of its type. Broadcasts RINGTONE_SET when done, ERROR when it cannot.
 */
public class SetRingtoneService extends IntentService {
    private static final String TAG = "SetRingtoneService";
    /**
     * Prefix shared by the extra keys and broadcast actions below; senders and receivers must use
     * these constants rather than the bare names.
     */
    private static final String PREFIX = "com.garvevik.toiletflushing.SetRingtoneService.";

    public static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    public static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";

    public static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    public static final String BROADCAST_ERROR = PREFIX + "ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    /** The ringtone type is one of RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM. */
    @Override
    protected void onHandleIntent(Intent intent) {
        // The framework may pass null here, and such a call ends without any broadcast.
        if (intent == null) return;

        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String audioFolder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A missing type falls back to the phone ringtone.
        int ringtoneType = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

        String action = BROADCAST_ERROR;
        try {
            File file = copySound(item, audioFolder, ringtoneType);
            Uri uri = addToMediaStore(file, item.title, ringtoneType);
            // A null uri would clear the default, so MediaStore refusing the entry is an error
            // (a refused value throws IllegalArgumentException instead).
            if (uri != null) {
                RingtoneManager.setActualDefaultRingtoneUri(this, ringtoneType, uri);
                action = BROADCAST_RINGTONE_SET;
            }
        } catch (IOException | SecurityException | IllegalArgumentException e) {
            Log.e(TAG, "Could not set " + item.uri + " as sound of type " + ringtoneType, e);
        }

        Intent broadcastIntent = new Intent(action);
        // An intent carrying CATEGORY_DEFAULT only matches a receiver whose filter lists that
        // category too.
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }

    /** Asset items are read from the audio folder of the assets, the others from their uri. */
    private File copySound(AudioItem item, String audioFolder, int ringtoneType) throws IOException {
        // For example, TYPE_ALARM resolves to the public Alarms folder; if the folder cannot be
        // made, opening the output file below throws FileNotFoundException, an IOException that
        // onHandleIntent handles.
        File directory = Environment.getExternalStoragePublicDirectory(getDirectoryType(ringtoneType));
        directory.mkdirs();
        // The copy takes the last path segment of the item's uri, so a uri ending in
        // /sounds/flush.ogg gives flush.ogg; a file of that name already in the folder is
        // overwritten.
        File file = new File(directory, Uri.parse(item.uri).getLastPathSegment());

        // Try-with-resources closes both streams, the output first, even when reading or writing
        // throws.
        try (InputStream in = openSound(item, audioFolder); OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        }

        return file;
    }

    private InputStream openSound(AudioItem item, String audioFolder) throws IOException {
        // Assets are checked first and downloadable items second; anything else is opened as a
        // content or file uri through the ContentResolver.
        if (item.isAsset()) {
            return getAssets().open(audioFolder + "/" + item.uri);
        } else if (item.isDownloadable()) {
            return new URL(item.uri).openStream();
        }
        return getContentResolver().openInputStream(Uri.parse(item.uri));
    }

    private Uri addToMediaStore(File file, String title, int ringtoneType) {
        String path = file.getAbsolutePath();
        String name = file.getName();
        // Takes the text after the last dot and lower-cases it, so FLUSH.MP3 gives mp3; a name
        // with no dot yields the whole name, because lastIndexOf returns -1.
        String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.US);

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension));
        // Exactly one of the three flags is true for the three known types, and any other type
        // sets all three to false.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, ringtoneType == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, ringtoneType == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, ringtoneType == RingtoneManager.TYPE_ALARM);

        // insert returns the new row's uri, or null when the provider does not add the row, which
        // onHandleIntent treats as a failure.
        return getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
    }

    private static String getDirectoryType(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return Environment.DIRECTORY_RINGTONES;
        }
    }
}
