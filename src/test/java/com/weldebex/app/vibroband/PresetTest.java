/*
 * Robolectric tests of the band driven by presets and by timed vibrations, reading each level the
 * band received from TestApp.bandWrites. The first test runs two presets and checks that Stop and
 * leaving the screen both end on level 0 with no further writes. The second checks that without a
 * bonded band no link is opened, and that a timed vibration writes 2 and then 0 no earlier than
 * its time.
 */
package com.weldebex.app.vibroband;

import android.bluetooth.BluetoothDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import static com.weldebex.app.vibroband.TestApp.bandWrites;
import static com.weldebex.app.vibroband.TestApp.click;
import static com.weldebex.app.vibroband.TestApp.idle;
import static com.weldebex.app.vibroband.TestApp.lastBandWrite;
import static com.weldebex.app.vibroband.TestApp.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PresetTest {

    @Test
    public void presetsRunTheirPlansOnTheBandUntilStopped() throws Exception {
        MainActivity main = TestApp.startWithBand();
        click(main, "Presets");
        PresetActivity presets = open(main, PresetActivity.class);

        click(presets, "Preset 1");
        // Within a second Preset 1 has switched on and off at least three times, so the first six
        // writes alternate 2 and 0.
        Thread.sleep(1000);
        assertEquals(Arrays.asList((byte) 2, (byte) 0, (byte) 2, (byte) 0, (byte) 2, (byte) 0), bandWrites.subList(0, 6));
        click(presets, "Stop");
        // After Stop the last write is 0, and 300 ms later the count is unchanged, so no plan
        // thread keeps writing.
        int written = bandWrites.size();
        assertEquals(0, lastBandWrite());
        Thread.sleep(300);
        assertEquals(written, bandWrites.size());

        click(presets, "Preset 6");
        // After idling, Preset 6's last write is 2, so leaving the screen has a running vibration
        // to stop.
        idle(5000);
        assertEquals(2, lastBandWrite());
        presets.findViewById(R.id.buttonBack).performClick();
        assertEquals(0, lastBandWrite());
        assertTrue(presets.isFinishing());
    }

    @Test
    public void timedVibrationEndsAfterItsTimeAndNoBandMeansNothingWritten() throws Exception {
        BluetoothDevice band = TestApp.pairBand();
        // Emptying the bonded set after pairing means forceConnection finds no band and opens no
        // GATT link, so the startVibrate right after it writes nothing.
        shadowOf(android.bluetooth.BluetoothAdapter.getDefaultAdapter()).setBondedDevices(new java.util.HashSet<BluetoothDevice>());
        MiBand miBand = MiBand.getInstance(RuntimeEnvironment.getApplication());
        miBand.forceConnection();
        miBand.startVibrate(300);
        assertTrue(shadowOf(band).getBluetoothGatts().isEmpty());

        TestApp.startWithBand();
        // getInstance(null) keeps the context already stored and returns the same instance that is
        // now connected.
        miBand = MiBand.getInstance(null);
        miBand.startVibrate(300);
        // The on-write happens at once; the off-write comes from the stop posted on the main
        // looper, which runs only after 300 ms of idling.
        assertEquals(Arrays.asList((byte) 2), bandWrites);
        idle(300);
        assertEquals(Arrays.asList((byte) 2, (byte) 0), bandWrites);
        assertTrue(TestApp.lastBandWriteAfter() >= 300);
    }
}
