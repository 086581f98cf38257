package com.garvevik.toiletflushing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneTest {
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    private final AppHost host = new AppHost();
    private final List<String> broadcasts = new ArrayList<>();
    private Audio93279 screen;

    @Before
    public void setUp() {
        shadowOf(host.application).grantPermissions(STORAGE);
        setCanWriteSettings(true);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        org.robolectric.shadows.ShadowLog.stream = System.out;
        screen = host.launch();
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

    /** Long-presses the first row and returns the entries of the context menu it opens. */
    private ListView longPressFirstRow() {
        ViewGroup rows = (ViewGroup) ((ViewGroup) screen.findViewById(R.id.recycler)).getChildAt(0);
        assertTrue(rows.getChildAt(0).performLongClick());
        host.pump();
        return ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
    }

    private List<String> entries(ListView list) {
        List<String> titles = new ArrayList<>();
        for (int index = 0; index < list.getAdapter().getCount(); index++) {
            titles.add(list.getAdapter().getItem(index).toString());
        }
        return titles;
    }

    /** Picks the context menu entry at the given place, as a tap on it does, and runs what it starts. */
    private void choose(int place) {
        ListView list = longPressFirstRow();
        shadowOf(list).performItemClick(place);
        host.pump();
    }

    private AudioItem firstItem() {
        return ((AudioListAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).getItem(0);
    }

    private String defaultOf(int type) {
        return String.valueOf(RingtoneManager.getActualDefaultRingtoneUri(host.application, type));
    }

    @Test
    public void setsTheSoundAsEachKindFromTheContextMenu() throws Exception {
        assertEquals(List.of("Set as ringtone", "Set as notification sound", "Set as alarm sound"), entries(longPressFirstRow()));
        String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] flags = {"is_ringtone", "is_notification", "is_alarm"};
        AudioItem item = firstItem();
        byte[] sound;
        try (InputStream in = host.application.getAssets().open("audio/" + item.uri)) {
            sound = in.readAllBytes();
        }
        for (int place = 0; place < 3; place++) {
            choose(place);
            System.out.println("DBG canWrite=" + Settings.System.canWrite(host.application) + " dialog=" + ShadowDialog.getLatestDialog() + " toast=" + ShadowToast.getTextOfLatestToast() + " perms=" + shadowOf(screen).getLastRequestedPermission() + " bc=" + broadcasts + " inserts=" + shadowOf(host.application.getContentResolver()).getInsertStatements().size());
            File file = new File(Environment.getExternalStoragePublicDirectory(folders[place]), item.uri);
            assertArrayEquals(sound, Files.readAllBytes(file.toPath()));
            List<ShadowContentResolver.InsertStatement> inserts = shadowOf(host.application.getContentResolver()).getInsertStatements();
            ShadowContentResolver.InsertStatement insert = inserts.get(inserts.size() - 1);
            assertEquals(file.getAbsolutePath(), insert.getContentValues().getAsString("_data"));
            assertEquals(item.title, insert.getContentValues().getAsString("title"));
            assertEquals(Boolean.TRUE, insert.getContentValues().getAsBoolean(flags[place]));
            assertEquals(insert.getUri().toString() + "/" + (place + 1), defaultOf(types[place]));
        }
        assertEquals(List.of("RINGTONE_SET", "RINGTONE_SET", "RINGTONE_SET"), broadcasts);
    }
}
