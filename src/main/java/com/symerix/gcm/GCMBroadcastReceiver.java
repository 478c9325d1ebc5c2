package com.symerix.gcm;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.util.SparseArray;

import com.symerix.GCMIntentService;

/**
 * Receives the GCM push broadcast and hands it to GCMIntentService, holding a partial wake lock
 * until the service calls {@link #completeWakefulIntent(Intent)}. Each lock is kept under an id
 * that travels in the intent, so the service releases the lock of its own intent.
 */
public class GCMBroadcastReceiver extends BroadcastReceiver {

    private static final String EXTRA_WAKE_LOCK_ID = "com.symerix.gcm.wakelockid";

    // Locks of the intents still being handled, by id.
    private static final SparseArray<PowerManager.WakeLock> activeWakeLocks = new SparseArray<>();
    private static int nextId = 1;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Explicitly specify that GCMIntentService will handle the intent.
        ComponentName comp = new ComponentName(context.getPackageName(), GCMIntentService.class.getName());
        // Start the service, keeping the device awake while it is launching.
        startWakefulService(context, intent.setComponent(comp));
        setResultCode(Activity.RESULT_OK);
    }

    /**
     * Starts the service named by the intent and takes a wake lock for it. The lock times out after
     * one minute if the service never completes the intent.
     */
    static ComponentName startWakefulService(Context context, Intent intent) {
        synchronized (activeWakeLocks) {
            int id = nextId;
            nextId++;
            if (nextId <= 0) {
                nextId = 1;
            }

            intent.putExtra(EXTRA_WAKE_LOCK_ID, id);
            ComponentName comp = context.startService(intent);
            if (comp == null) {
                return null;
            }

            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "symerix:gcm " + comp.flattenToShortString());
            wl.setReferenceCounted(false);
            wl.acquire(60 * 1000);
            activeWakeLocks.put(id, wl);
            return comp;
        }
    }

    /**
     * Releases the wake lock taken for this intent. Returns false when the intent carries no lock
     * id or its lock is already gone.
     */
    public static boolean completeWakefulIntent(Intent intent) {
        final int id = intent.getIntExtra(EXTRA_WAKE_LOCK_ID, 0);
        if (id == 0) {
            return false;
        }
        synchronized (activeWakeLocks) {
            PowerManager.WakeLock wl = activeWakeLocks.get(id);
            if (wl != null) {
                if (wl.isHeld()) {
                    wl.release();
                }
                activeWakeLocks.remove(id);
                return true;
            }
            return false;
        }
    }
}
