package com.garvevik.toiletflushing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Plays the host's part for the app under Robolectric, which records started and bound services
 * without running them: it builds the real services, hands the player's binder to the screen and
 * passes each started intent on to its service (an IntentService's work runs on this thread).
 */
final class AppHost {
    final Application application = RuntimeEnvironment.getApplication();
    final SoundboardService player;
    final Map<Class<?>, Service> services = new HashMap<>();
    final List<String> actions = new ArrayList<>();
    ActivityController<Audio93279> controller;

    AppHost() {
        // The host's media player gives each sound half a second.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(500, 0));
        // One player instance serves the whole test. It is entered in services so that deliver
        // reuses it and never builds a second one.
        this.player = Robolectric.buildService(SoundboardService.class).create().get();
        this.services.put(SoundboardService.class, this.player);
        // Binding SoundboardService yields this player's binder, so the screen and the test talk
        // to the same instance.
        shadowOf(this.application).setComponentNameAndServiceForBindService(
                new ComponentName(this.application, SoundboardService.class), this.player.onBind(null));
    }

    /** Starts the screen as the launcher does and lets it settle. */
    Audio93279 launch() {
        Intent launcher = this.application.getPackageManager().getLaunchIntentForPackage(this.application.getPackageName());
        this.controller = Robolectric.buildActivity(Audio93279.class, launcher).setup();
        // Runs whatever the screen started during setup.
        this.pump();
        return this.controller.get();
    }

    /** Runs the main looper and every started service until nothing is left to do. */
    void pump() {
        // Loops because a delivered intent may post more work or start further services. The loop
        // ends only when idling leaves no started intent.
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(this.application).getNextStartedService();
            if (intent == null) {
                return;
            }
            this.deliver(intent);
        }
    }

    void deliver(Intent intent) {
        // Recorded before delivery, in delivery order. An intent without an action adds null.
        this.actions.add(intent.getAction());
        try {
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            Service service = this.services.get(type);
            if (service == null) {
                // Built with the first intent it receives, then reused for later ones.
                service = Robolectric.buildService(type.asSubclass(Service.class), intent).create().get();
                this.services.put(type, service);
            }
            if (service instanceof IntentService) {
                // Found only if the service class declares onHandleIntent itself. An inherited one
                // is not found.
                Method handler = type.getDeclaredMethod("onHandleIntent", Intent.class);
                handler.setAccessible(true);
                // Called on this thread, not on the IntentService's own worker thread.
                handler.invoke(service, intent);
            } else {
                // Every delivery uses start id 1.
                service.onStartCommand(intent, 0, 1);
            }
        } catch (ReflectiveOperationException e) {
            // A reflection failure fails the test.
            throw new AssertionError(e);
        }
    }
}
