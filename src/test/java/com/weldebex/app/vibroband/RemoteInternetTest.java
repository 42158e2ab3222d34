/*
 * Robolectric tests of the internet remote screen, which listens to a realtime-database node named
 * by its UID and vibrates the band for values a partner writes there. The first test reads the
 * node as a partner would, checks that writes move the band only while the switch is on, and
 * checks that the UID survives copying and reopening. The second checks that renewing and sharing
 * ask first, and that neither an old UID nor a destroyed screen reacts to writes.
 */
package com.weldebex.app.vibroband;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.Switch;
import android.widget.TextView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import static com.weldebex.app.vibroband.TestApp.bandWrites;
import static com.weldebex.app.vibroband.TestApp.click;
import static com.weldebex.app.vibroband.TestApp.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RemoteInternetTest {

    /**
     * Both tests read the current UID from the screen's tvID text.
     */
    private static String uid(RemoteInternetActivity remote) {
        return ((TextView) remote.findViewById(R.id.tvID)).getText().toString();
    }

    @Test
    public void partnersWritesVibrateTheBandWhileSwitchedOn() throws Exception {
        MainActivity main = TestApp.startWithBand();
        RemoteInternetActivity remote = TestApp.openRemote(main, "Internet", RemoteInternetActivity.class);
        String uid = uid(remote);
        // Nine digits, each from 1 to 9, so a zero never appears.
        assertTrue(uid.matches("[1-9]{9}"));
        DatabaseReference node = FirebaseDatabase.getInstance().getReference(uid);
        final RemoteData[] seen = new RemoteData[1];
        node.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                seen[0] = snapshot.getValue(RemoteData.class);
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        idle(0);
        // Before any partner write the screen's node reads back with vibration 99, seen through a
        // listener of the test's own.
        assertEquals(99, seen[0].getVibration());

        node.child("vibration").setValue(300);
        idle(1000);
        // With the switch still off, a partner write of 300 leaves the band untouched.
        assertTrue(bandWrites.isEmpty());

        ((Switch) remote.findViewById(R.id.switchON)).setChecked(true);
        node.child("vibration").setValue(300);
        node.child("counter").setValue(1);
        idle(0);
        // The first idle delivers the database events, and the second lets the 300 ms timed stop
        // run.
        idle(300);
        assertEquals(remote.getString(R.string.last_vibration) + "300 ms", ((TextView) remote.findViewById(R.id.tvTest)).getText().toString());
        // The band receives 2, 2 and then 0, the 0 no earlier than 300 ms after, matching the 300
        // ms shown as the last vibration.
        assertEquals(Arrays.asList((byte) 2, (byte) 2, (byte) 0), bandWrites);
        assertTrue(TestApp.lastBandWriteAfter() >= 300);

        click(remote, "Copy UID");
        ClipboardManager clipboard = (ClipboardManager) remote.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(uid, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        remote.findViewById(R.id.buttonBack).performClick();
        assertTrue(remote.isFinishing());
        // The UID is kept in preferences, so a reopened screen shows the same one.
        assertEquals(uid, uid(TestApp.openRemote(main, "Internet", RemoteInternetActivity.class)));
    }

    @Test
    public void renewAndShareAskFirstAndAnOldOrClosedUidMovesNothing() {
        // Built through a controller so the test can run pause, stop and destroy itself at the
        // end.
        ActivityController<RemoteInternetActivity> screen = Robolectric.buildActivity(RemoteInternetActivity.class).setup();
        RemoteInternetActivity remote = screen.get();
        TextView last = (TextView) remote.findViewById(R.id.tvTest);
        ((Switch) remote.findViewById(R.id.switchON)).setChecked(true);
        String uid = uid(remote);
        click(remote, "Renew UID");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        String renewed = uid(remote);
        assertNotEquals(uid, renewed);
        // The new UID replaces USER_UID in the vibrobandConf preferences, which is where a
        // reopened screen finds it.
        assertEquals(renewed, remote.getSharedPreferences("vibrobandConf", 0).getString("USER_UID", ""));
        // A write to the old UID's node must not reach the screen, so the last-vibration text does
        // not end in 300 ms.
        FirebaseDatabase.getInstance().getReference(uid).child("vibration").setValue(300);
        idle(0);
        assertFalse(last.getText().toString().endsWith(" 300 ms"));

        click(remote, "Share link and UID");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        // Sharing starts a chooser that wraps an ACTION_SEND intent whose text ends with the
        // renewed UID.
        Intent chooser = shadowOf(remote).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("My UID : " + renewed));

        // After destroy no listener may remain on the renewed node, so a write of 400 leaves the
        // text as it was.
        screen.pause().stop().destroy();
        FirebaseDatabase.getInstance().getReference(renewed).child("vibration").setValue(400);
        idle(0);
        assertFalse(last.getText().toString().endsWith(" 400 ms"));
    }
}
