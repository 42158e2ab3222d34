package com.weldebex.app.vibroband;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The band as Robolectric's Bluetooth shadows give it, and the screens as the app opens them. */
final class TestApp {
    /** The alert levels that the app wrote to this test's band, in order, and when (SystemClock.uptimeMillis). */
    static List<Byte> bandWrites;
    static List<Long> bandWriteTimes;

    /** Bonds a headset and a band and forgets the band link of the test before. */
    static BluetoothDevice pairBand() throws Exception {
        Field instance = MiBand.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothDevice headset = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(headset).setName("Headset");
        BluetoothDevice band = ShadowBluetoothDevice.newInstance("C8:0F:10:00:00:01");
        shadowOf(band).setName("MI Band 2");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(new java.util.HashSet<>(List.of(headset, band)));
        bandWrites = Collections.synchronizedList(new ArrayList<Byte>());
        bandWriteTimes = Collections.synchronizedList(new ArrayList<Long>());
        return band;
    }

    /** The band that the app connected to answers: linked, its Immediate Alert service found, its writes recorded. */
    static void bandAnswers(BluetoothDevice band) {
        BluetoothGatt gatt = shadowOf(band).getBluetoothGatts().get(0);
        BluetoothGattService alert = new BluetoothGattService(UUID.fromString("00001802-0000-1000-8000-00805f9b34fb"),
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        alert.addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString("00002a06-0000-1000-8000-00805f9b34fb"),
                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        shadowOf(gatt).addDiscoverableService(alert);
        shadowOf(gatt).notifyConnection(band.getAddress());
        final List<Byte> writes = bandWrites;
        final List<Long> times = bandWriteTimes;
        shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onCharacteristicWrite(BluetoothGatt link, BluetoothGattCharacteristic characteristic, int status) {
                synchronized (writes) {
                    times.add(SystemClock.uptimeMillis());
                    writes.add(characteristic.getValue()[0]);
                }
            }
        });
    }

    /** The start screen with a paired band that answers. */
    static MainActivity startWithBand() throws Exception {
        BluetoothDevice band = pairBand();
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        bandAnswers(band);
        return main;
    }

    /**
     * How long after the write before it the last write came. A pulse that runs makes Robolectric's frames
     * move the clock while the main thread idles, so a timed stop is checked by its time, not by when it shows.
     */
    static long lastBandWriteAfter() {
        return bandWriteTimes.get(bandWriteTimes.size() - 1) - bandWriteTimes.get(bandWriteTimes.size() - 2);
    }

    static byte lastBandWrite() {
        return bandWrites.get(bandWrites.size() - 1);
    }

    /** Clicks the view that shows the text. */
    static void click(Activity activity, String text) {
        ArrayList<View> views = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(views, text, View.FIND_VIEWS_WITH_TEXT);
        assertTrue("no view shows " + text, views.get(0).performClick());
    }

    /** The screen that open() set up last, to end its life with. */
    static ActivityController<? extends Activity> opened;

    /** Sets up the screen that the activity started last. */
    static <T extends Activity> T open(Activity from, Class<T> screen) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        opened = controller;
        return controller.get();
    }

    /** Opens a remote screen from the start screen through the remote-type screen's button. */
    static <T extends Activity> T openRemote(MainActivity main, String button, Class<T> screen) {
        click(main, "Remote control");
        SelectRemControlTypeActivity select = open(main, SelectRemControlTypeActivity.class);
        click(select, button);
        return open(select, screen);
    }

    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main thread until the condition holds, 5 s at most. */
    static void await(Callable<Boolean> condition) throws Exception {
        for (long end = System.currentTimeMillis() + 5000; !condition.call() && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.call());
    }
}
