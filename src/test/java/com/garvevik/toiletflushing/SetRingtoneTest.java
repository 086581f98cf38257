package com.garvevik.toiletflushing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Sets a row's sound as ringtone, notification or alarm from its context menu, checking the copied
 * file, the media-store insert and the system default, plus the refusals and permission prompts.
 */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneTest {
    /**
     * Granted in setUp; asksForPermissionsFirst denies it to reach the request path.
     */
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    private static final int[] TYPES = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};

    private final AppHost host = new AppHost();
    private final List<String> broadcasts = new ArrayList<>();
    private Audio93279 screen;

    @Before
    public void setUp() {
        shadowOf(host.application).grantPermissions(STORAGE);
        // Write-settings is an app-op rather than a runtime permission, so it is toggled through
        // AppOpsManager.
        setCanWriteSettings(true);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Robolectric's media provider models a scoped-storage caller and refuses DATA; this app
        // (targetSdk 28) has legacy storage, so MediaStore inserts are recorded instead.
        ShadowContentResolver.registerProviderInternal("media", null);
        screen = host.launch();
        // Only these two actions are collected, each kept as the part after its last dot, e.g.
        // "RINGTONE_SET".
        IntentFilter filter = new IntentFilter("com.garvevik.toiletflushing.SetRingtoneService.RINGTONE_SET");
        filter.addAction("com.garvevik.toiletflushing.SetRingtoneService.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.application).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            }
        }, filter);
    }

    private void setCanWriteSettings(boolean canWrite) {
        shadowOf((AppOpsManager) host.application.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.application.getPackageName(),
                canWrite ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** Long-presses the first row and returns the context menu it opens. */
    private ListView longPressFirstRow() {
        ViewGroup rows = (ViewGroup) ((ViewGroup) screen.findViewById(R.id.recycler)).getChildAt(0);
        assertTrue(rows.getChildAt(0).performLongClick());
        host.pump();
        // The context menu shows as an AlertDialog whose list holds the entries.
        return ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
    }

    private List<String> entries() {
        ListView list = longPressFirstRow();
        List<String> titles = new ArrayList<>();
        for (int index = 0; index < list.getAdapter().getCount(); index++) {
            titles.add(list.getAdapter().getItem(index).toString());
        }
        // Dismissed so the next long-press's dialog is the latest one.
        ShadowDialog.getLatestDialog().dismiss();
        return titles;
    }

    /** Taps the context menu entry at the given place and runs what that starts. */
    private void choose(int place) {
        // place is the entry's position as shown, so without telephony place 0 is the notification
        // sound.
        shadowOf(longPressFirstRow()).performItemClick(place);
        host.pump();
    }

    private AudioItem firstItem() {
        return ((AudioListAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).getItem(0);
    }

    private String defaultOf(int type) {
        return String.valueOf(RingtoneManager.getActualDefaultRingtoneUri(host.application, type));
    }

    private ContentValues lastInsert() {
        List<ShadowContentResolver.InsertStatement> inserts = shadowOf(host.application.getContentResolver()).getInsertStatements();
        // Only the newest recorded insert is checked; with no inserts this throws.
        return inserts.get(inserts.size() - 1).getContentValues();
    }

    private void clickPositive() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.pump();
    }

    @Test
    public void setsTheSoundAsEachKindFromTheContextMenu() throws Exception {
        assertEquals(List.of("Set as ringtone", "Set as notification sound", "Set as alarm sound"), entries());
        String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        String[] kinds = {"is_ringtone", "is_notification", "is_alarm"};
        AudioItem item = firstItem();
        byte[] sound;
        // The source is the asset under audio/ named by the item's uri.
        try (InputStream in = host.application.getAssets().open("audio/" + item.uri)) {
            sound = in.readAllBytes();
        }
        // place 0, 1, 2 indexes folders, kinds and TYPES in the same order: ringtone,
        // notification, alarm.
        for (int place = 0; place < 3; place++) {
            choose(place);
            File file = new File(Environment.getExternalStoragePublicDirectory(folders[place]), item.uri);
            assertArrayEquals(sound, Files.readAllBytes(file.toPath()));
            ContentValues values = lastInsert();
            assertEquals(file.getAbsolutePath(), values.getAsString("_data"));
            assertEquals(item.title, values.getAsString("title"));
            assertTrue(values.getAsString("mime_type").startsWith("audio/"));
            for (int kind = 0; kind < 3; kind++) {
                // Exactly one of the three kind flags is true, the one chosen.
                assertEquals(kind == place, values.getAsBoolean(kinds[kind]));
            }
            // Each insert gets the next row id, so the defaults point to EXTERNAL_CONTENT_URI/1,
            // /2 and /3.
            assertEquals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/" + (place + 1), defaultOf(TYPES[place]));
        }
        // A sound that cannot be read is reported as ERROR and leaves the default as it was.
        item.uri = "missing.wav";
        // Place 1 is the notification sound.
        choose(1);
        assertEquals(List.of("RINGTONE_SET", "RINGTONE_SET", "RINGTONE_SET", "ERROR"), broadcasts);
        // Still /2, the notification sound set on the second pass.
        assertEquals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/2", defaultOf(RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void refusesWithAToast() {
        // No telephony: the menu offers no ringtone, and a ringtone request is refused.
        shadowOf((TelephonyManager) screen.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertEquals(List.of("Set as notification sound", "Set as alarm sound"), entries());
        // Selected directly because the menu no longer offers it; group 1 is the ringtone kind, as
        // the toast shows.
        RoboMenuItem ringtone = new RoboMenuItem(0);
        ringtone.setGroupId(1);
        screen.onContextItemSelected(ringtone);
        host.pump();
        assertEquals("This device has no phone, so it has no ringtone", ShadowToast.getTextOfLatestToast());

        firstItem().type = AudioItem.Type.STREAM;
        // Without telephony, place 0 is the notification sound.
        choose(0);
        assertEquals("A live stream cannot be set as notification sound", ShadowToast.getTextOfLatestToast());

        firstItem().type = AudioItem.Type.FILE;
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        // Place 1 is now the alarm sound.
        choose(1);
        assertEquals("Unable to set the alarm sound: no external storage", ShadowToast.getTextOfLatestToast());

        for (int type : TYPES) {
            // String.valueOf turns an unset default into "null"; none of the three refusals set
            // anything.
            assertEquals("null", defaultOf(type));
        }
        // Refusals show a toast and send no broadcast.
        assertEquals(List.of(), broadcasts);
    }

    @Test
    public void asksForPermissionsFirst() {
        ShadowActivity activity = shadowOf(screen);
        // Write-settings missing: the dialog's positive button opens the settings screen, and
        // coming back with the grant sets the sound.
        setCanWriteSettings(false);
        choose(1);
        assertEquals(screen.getString(R.string.write_settings_permission_request), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        clickPositive();
        ShadowActivity.IntentForResult settings = activity.getNextStartedActivityForResult();
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.intent.getAction());
        assertEquals("package:com.garvevik.toiletflushing", settings.intent.getDataString());
        // Write-settings uses request 50; storage uses the kind's own code, 3 for the alarm and 1
        // for the ringtone.
        assertEquals(50, settings.requestCode);
        setCanWriteSettings(true);
        activity.receiveResult(settings.intent, Activity.RESULT_OK, null);
        host.pump();
        // /1 because this is the first insert of this test.
        assertEquals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/1", defaultOf(RingtoneManager.TYPE_NOTIFICATION));

        // Storage refused: nothing is set; granted: the alarm (request 3) is set.
        shadowOf(host.application).denyPermissions(STORAGE);
        for (int result : new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED}) {
            choose(2);
            assertEquals(3, activity.getLastRequestedPermission().requestCode);
            // Answered as the system's permission screen answers.
            Intent request = activity.getNextStartedActivityForResult().intent;
            activity.receiveResult(request, Activity.RESULT_OK, new Intent()
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[]{STORAGE})
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{result}));
            host.pump();
            // The denied pass sets nothing; the granted pass makes the second insert, /2.
            assertEquals(result == PackageManager.PERMISSION_DENIED ? "null" : MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/2",
                    defaultOf(RingtoneManager.TYPE_ALARM));
        }

        // With a rationale to show, its dialog comes first and its positive button asks.
        shadowOf(host.application.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        choose(0);
        assertEquals(screen.getString(R.string.file_save_permission_request), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        clickPositive();
        assertEquals(1, activity.getLastRequestedPermission().requestCode);
        // Only the two granted runs broadcast; the rationale path ends at a permission request
        // with no answer.
        assertEquals(List.of("RINGTONE_SET", "RINGTONE_SET"), broadcasts);
    }
}
