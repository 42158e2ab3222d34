/*
 * Keeps one process-wide BLE link to a bonded band and drives its vibration by writing one-byte
 * alert levels. forceConnection starts a GATT connection, the callback discovers services and
 * stores the alert characteristic, and every vibration request goes through write(), which does
 * nothing until that characteristic is known. startVibrate uses a main-looper Handler for timed
 * stops, while startVibroPlan runs a looping pattern on its own thread. Both paths write to the
 * same characteristic.
 */
package com.weldebex.app.vibroband;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.UUID;

/**
 * The link to the paired Mi Band over BLE. The band vibrates through the standard Immediate Alert
 * service: alert level 2 starts it, 0 stops it.
 */
public class MiBand {
    private static final UUID IMMEDIATE_ALERT = UUID.fromString("00001802-0000-1000-8000-00805f9b34fb");
    private static final UUID ALERT_LEVEL = UUID.fromString("00002a06-0000-1000-8000-00805f9b34fb");
    private static final int ALERT_HIGH = 2;
    private static final int ALERT_NONE = 0;

    /**
     * Created lazily in getInstance, whose static synchronization on the class makes concurrent
     * first calls share one instance.
     */
    private static MiBand instance;

    /**
     * The last non-null context handed to getInstance; only forceConnection uses it, through its
     * application context.
     */
    private Context context;
    /**
     * Volatile because the GATT callback thread sets and clears these fields while the main and
     * plan threads read them in write().
     */
    private volatile BluetoothGatt gatt;
    private volatile BluetoothGattCharacteristic alertLevel;
    private Thread vibroPlan;
    /**
     * Posts timed stops to the main looper, so stopVibration runs on the main thread whichever
     * thread called startVibrate.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable stopVibration = new Runnable() {
        @Override
        public void run() {
            write(ALERT_NONE);
        }
    };

    public static synchronized MiBand getInstance(Context context) {
        if (instance == null) instance = new MiBand();
        // activities hand themselves in before their base context is attached: used from forceConnection() on
        if (context != null) instance.context = context;
        return instance;
    }

    /** Opens the link to the bonded band whose name begins with "MI"; an open link stays. */
    public synchronized void forceConnection() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // A non-null gatt, even one still connecting, makes a repeat call return at once; gatt is
        // cleared only on disconnect, so a new link is opened only after the old one has ended.
        if (gatt != null || adapter == null || context == null) return;
        for (BluetoothDevice device : adapter.getBondedDevices()) {
            String name = device.getName();
            // Takes the first bonded device whose upper-cased name starts with MI, so a name
            // beginning "mi" matches too; with several matches, the iteration order of the bonded
            // set decides.
            if (name != null && name.toUpperCase().startsWith("MI")) {
                // autoConnect is false, so this is a direct connection attempt; the application
                // context keeps the GATT client from holding on to the activity that called.
                gatt = device.connectGatt(context.getApplicationContext(), false, callback);
                return;
            }
        }
    }

    /** 0 stops the band, 1 vibrates it until stopped, n > 1 vibrates it n ms. */
    public void startVibrate(int duration) {
        // Cancels any pending timed stop first, so an earlier request cannot cut a new one short:
        // startVibrate(500) followed by startVibrate(1) leaves the band on.
        handler.removeCallbacks(stopVibration);
        // Only 0 writes level 0; any other value, negative ones included, writes level 2.
        write(duration == 0 ? ALERT_NONE : ALERT_HIGH);
        // Example: 300 writes 2 now and posts the stop 300 ms later, while 1 or a negative value
        // posts nothing and leaves the band on until a later call.
        if (duration > 1) handler.postDelayed(stopVibration, duration);
    }

    /** Runs the plan in a loop until stopVibroPlan(): a Vibration vibrates, a Pause waits. */
    public synchronized void startVibroPlan(final List<VibroTask> tasks) {
        // Stopping first keeps at most one plan thread alive, and it waits for the old thread's
        // final level-0 write before the new thread starts.
        stopVibroPlan();
        vibroPlan = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // With an empty task list the outer loop spins without sleeping until it is
                    // interrupted.
                    while (true) {
                        for (VibroTask task : tasks) {
                            boolean vibrate = task instanceof Vibration;
                            if (vibrate) write(ALERT_HIGH);
                            // A 200 ms Vibration followed by a 100 ms Pause writes 2, sleeps 200,
                            // writes 0, sleeps 100, then repeats; an interrupt during any sleep
                            // ends the whole plan.
                            Thread.sleep(task.getDuration());
                            if (vibrate) write(ALERT_NONE);
                        }
                    }
                } catch (InterruptedException stopped) {
                    write(ALERT_NONE);
                }
            }
        });
        vibroPlan.start();
    }

    public synchronized void stopVibroPlan() {
        if (vibroPlan == null) return;
        // The interrupt wakes the sleep, and join waits until the plan thread has issued its final
        // 0. If the caller itself is interrupted while waiting, its flag is restored and the field
        // is still cleared.
        vibroPlan.interrupt();
        try {
            vibroPlan.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        vibroPlan = null;
    }

    private void write(int level) {
        // Each volatile field is read once into a local, so a disconnect on the callback thread
        // cannot null it between the check and the write.
        BluetoothGattCharacteristic characteristic = alertLevel;
        BluetoothGatt link = gatt;
        if (characteristic == null || link == null) return;
        // Locking the characteristic keeps the plan thread, the main-thread stop and other callers
        // from interleaving setValue with writeCharacteristic and sending each other's level.
        synchronized (characteristic) {
            characteristic.setValue(new byte[] {(byte) level});
            link.writeCharacteristic(characteristic);
        }
    }

    private final BluetoothGattCallback callback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt link, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // Writes are dropped until service discovery finishes and onServicesDiscovered
                // sets alertLevel.
                link.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // Closing and clearing both fields stops all writes and lets the next
                // forceConnection open a fresh link.
                link.close();
                alertLevel = null;
                gatt = null;
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt link, int status) {
            BluetoothGattService service = link.getService(IMMEDIATE_ALERT);
            // If the band has no alert service, alertLevel stays null and every write on this link
            // stays a no-op.
            if (service != null) alertLevel = service.getCharacteristic(ALERT_LEVEL);
        }
    };
}
