/*
 * Robolectric tests of the audio screen, driven through the TestApp helpers and the test
 * microphone in TestDevices. The first test checks, on two openings, that an amplitude above the
 * seekbar threshold vibrates the band and the phone and that a quiet level adds nothing. The
 * second checks that a busy microphone and a quick Stop then Start leave no uncaught exception on
 * any thread. The third walks the refused-permission path through the settings screen and back to
 * a new request.
 */
package com.weldebex.app.vibroband;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Vibrator;
import android.support.v7.app.AlertDialog;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static com.weldebex.app.vibroband.TestApp.await;
import static com.weldebex.app.vibroband.TestApp.bandWrites;
import static com.weldebex.app.vibroband.TestApp.click;
import static com.weldebex.app.vibroband.TestApp.open;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioTest {

    @Test
    public void microphoneAboveTheThresholdVibratesBandAndPhoneOnEachOpening() throws Exception {
        // Granting RECORD_AUDIO up front skips the runtime request, so Start begins reading at
        // once.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        MainActivity main = TestApp.startWithBand();
        ((Switch) main.findViewById(R.id.switchPhoneVibration)).setChecked(true);
        Vibrator phone = (Vibrator) main.getSystemService(Context.VIBRATOR_SERVICE);
        // Two passes show the screen works again after it is finished and reopened, not only on
        // first use.
        for (int opening = 0; opening < 2; opening++) {
            click(main, "Audio");
            final AudioActivity audio = open(main, AudioActivity.class);
            ((SeekBar) audio.findViewById(R.id.sbAmplitude)).setProgress(3000);
            final TextView amplitude = (TextView) audio.findViewById(R.id.txtAmplitude);
            bandWrites.clear();
            // The level differs per pass (6000, then 6001), so the await waits for this pass's
            // reading rather than matching an earlier one.
            final int level = 6000 + opening;
            TestDevices.Microphone.amplitude = level;
            click(audio, "Start");
            await(() -> amplitude.getText().equals(String.valueOf(level)));
            assertEquals(level, ((android.widget.ProgressBar) audio.findViewById(R.id.pbAmplitude)).getProgress());
            // The first band write after clearing must be level 2, vibration on.
            assertEquals(2, (byte) bandWrites.get(0));
            // The phone time follows from the level: with threshold 3000, level 6000 gives (6000 -
            // 3000) / 30 + 2 = 102 ms, and 6001 also gives 102 because integer division drops the
            // remainder.
            assertEquals((level - 3000) / 30 + 2, shadowOf(phone).getMilliseconds());

            // 2000 is under the 3000 threshold, so once the meter shows it, no further band writes
            // are expected.
            TestDevices.Microphone.amplitude = 2000;
            await(() -> amplitude.getText().equals("2000"));
            TestApp.idle(200);
            int written = bandWrites.size();
            // Cancelling the phone and then idling 300 ms shows that quiet readings neither write
            // to the band nor restart the phone vibration.
            phone.cancel();
            TestApp.idle(300);
            assertEquals(written, bandWrites.size());
            assertTrue(shadowOf(phone).isCancelled());

            // Stop resets the meter text to 0 and swaps which of the two buttons is enabled.
            click(audio, "Stop");
            assertEquals("0", amplitude.getText().toString());
            assertTrue(audio.findViewById(R.id.btnPlayPause).isEnabled());
            assertFalse(audio.findViewById(R.id.btnStop).isEnabled());
            // A real-time wait, because the reader runs on its own thread and a looper idle would
            // not let it wind down.
            Thread.sleep(300);
            audio.findViewById(R.id.buttonBack).performClick();
            assertTrue(audio.isFinishing());
        }
    }

    @Test
    public void busyMicrophoneAndStartRightAfterStopKeepTheMeterRunning() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // A crash on a background reader thread would not fail the test by itself, so the default
        // handler is swapped to collect crashes and restored before the check.
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        final List<Throwable> crashes = Collections.synchronizedList(new ArrayList<Throwable>());
        Thread.setDefaultUncaughtExceptionHandler((thread, crash) -> crashes.add(crash));
        AudioActivity audio = Robolectric.setupActivity(AudioActivity.class);
        final TextView amplitude = (TextView) audio.findViewById(R.id.txtAmplitude);
        // With the microphone busy, Start must fail quietly; 1300 ms of real time gives the reader
        // room to hit that state.
        TestDevices.Microphone.busy = true;
        click(audio, "Start");
        Thread.sleep(1300);
        click(audio, "Stop");
        TestDevices.Microphone.busy = false;
        // the second Start comes right after a Stop, while the reader before still runs
        for (final int level : new int[] {100, 200}) {
            TestDevices.Microphone.amplitude = level;
            click(audio, "Start");
            // Each Start has to produce fresh readings, so the meter must reach 100 and then 200.
            await(() -> amplitude.getText().equals(String.valueOf(level)));
            click(audio, "Stop");
        }
        // Waits for the stopped readers to end, so a late crash still lands in the list before it
        // is checked.
        Thread.sleep(300);
        Thread.setDefaultUncaughtExceptionHandler(before);
        assertEquals(Collections.emptyList(), crashes);
    }

    @Test
    public void refusedMicrophoneShowsToastAndSettingsDialogThenAsksAgain() {
        // Nothing is granted here, so Start triggers the runtime permission request.
        AudioActivity audio = Robolectric.setupActivity(AudioActivity.class);
        click(audio, "Start");
        // Robolectric records the permission request as an activity started for a result, which
        // lets the test answer it.
        Intent request = shadowOf(audio).getNextStartedActivityForResult().intent;
        assertArrayEquals(new String[] {Manifest.permission.RECORD_AUDIO}, request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES));

        // Answering PERMISSION_DENIED takes the refusal path: a toast, and a dialog whose positive
        // button leads to the app settings.
        shadowOf(audio).receiveResult(request, android.app.Activity.RESULT_OK, new Intent(request)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {PackageManager.PERMISSION_DENIED}));
        assertEquals("Разрешения не получены", ShadowToast.getTextOfLatestToast());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the posted main-looper work so the settings intent has been started before it is
        // read.
        TestApp.idle(0);
        Intent settings = shadowOf(audio).getNextStartedActivityForResult().intent;
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());

        // Returning from settings still without the permission shows the permission_not_received
        // toast and starts a new permission request.
        shadowOf(audio).receiveResult(settings, android.app.Activity.RESULT_CANCELED, null);
        TestApp.idle(0);
        assertEquals(audio.getString(R.string.permission_not_received), ShadowToast.getTextOfLatestToast());
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(audio).getNextStartedActivityForResult().intent.getAction());
    }
}
