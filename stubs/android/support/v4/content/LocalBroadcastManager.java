/*
 * Stands in for the Android support library's LocalBroadcastManager, which no registry serves.
 * A small replacement holding only the members this app calls: in-process broadcasts, matched by
 * the platform's IntentFilter and delivered on the main looper.
 */
package android.support.v4.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

public final class LocalBroadcastManager {
    private static final String TAG = "LocalBroadcastManager";
    private static LocalBroadcastManager instance;

    private final Context appContext;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final ArrayList<Registration> registrations = new ArrayList<>();

    private static final class Registration {
        final BroadcastReceiver receiver;
        final IntentFilter filter;
        volatile boolean registered = true;

        Registration(BroadcastReceiver receiver, IntentFilter filter) {
            this.receiver = receiver;
            this.filter = filter;
        }
    }

    private LocalBroadcastManager(Context appContext) {
        this.appContext = appContext;
    }

    /** One instance per application. */
    public static synchronized LocalBroadcastManager getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        // A different application context replaces the shared instance and loses its receivers;
        // the support library keeps its first instance.
        if (instance == null || instance.appContext != appContext) {
            instance = new LocalBroadcastManager(appContext);
        }
        return instance;
    }

    public void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        synchronized (registrations) {
            registrations.add(new Registration(receiver, filter));
        }
    }

    public void unregisterReceiver(BroadcastReceiver receiver) {
        synchronized (registrations) {
            for (int i = registrations.size() - 1; i >= 0; i--) {
                Registration registration = registrations.get(i);
                if (registration.receiver == receiver) {
                    // Broadcasts already posted for this receiver are dropped on delivery.
                    registration.registered = false;
                    registrations.remove(i);
                }
            }
        }
    }

    /**
     * Posts the intent to every receiver whose filter matches it. May be called from any thread.
     *
     * @return true when at least one receiver matched
     */
    public boolean sendBroadcast(final Intent intent) {
        ArrayList<Registration> matched = new ArrayList<>();
        synchronized (registrations) {
            for (Registration registration : registrations) {
                if (registration.filter.match(appContext.getContentResolver(), intent, false, TAG) >= 0) {
                    matched.add(registration);
                }
            }
        }
        for (final Registration registration : matched) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (registration.registered) {
                        registration.receiver.onReceive(appContext, intent);
                    }
                }
            });
        }
        return !matched.isEmpty();
    }
}
