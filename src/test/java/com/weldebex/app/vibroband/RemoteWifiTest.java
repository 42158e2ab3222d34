/*
 * Robolectric tests of the Wi-Fi Direct remote screen, with Wi-Fi P2P state set through
 * TestDevices and the partner played by real sockets on the loopback address. One test forms and
 * ends the group with the toggle and the back key while a partner on port 9999 sends 1 and 0. One
 * checks the Wi-Fi-off hint. One walks through peer discovery, connecting, vibration lines served
 * on 8988, the member's address report to 8989, and disconnecting. send retries until a port
 * opens; deliver retries until the server has read a line and closed.
 */
package com.weldebex.app.vibroband;

import android.app.ListFragment;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.Collections;

import static com.weldebex.app.vibroband.TestApp.await;
import static com.weldebex.app.vibroband.TestApp.bandWrites;
import static com.weldebex.app.vibroband.TestApp.idle;
import static com.weldebex.app.vibroband.TestApp.lastBandWrite;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RemoteWifiTest {

    /**
     * Sets Wi-Fi on or off through the system WifiManager, whose Robolectric shadow the screen
     * then reads.
     */
    private static void wifi(boolean on) {
        ((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(on);
    }

    /**
     * Wi-Fi is set before the start screen and the remote screen open, so the remote screen sees
     * that state from its first moment.
     */
    private static RemoteWifiActivity openWithWifi(boolean wifiOn) throws Exception {
        wifi(wifiOn);
        MainActivity main = TestApp.startWithBand();
        return TestApp.openRemote(main, "Wi-Fi Direct", RemoteWifiActivity.class);
    }

    /**
     * Builds the connection-changed broadcast the screen reacts to; CONNECTED maps to the
     * connected state, and every other detailed state maps to disconnected.
     */
    private static Intent connectionChanged(NetworkInfo.DetailedState state) {
        return new Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION).putExtra(WifiP2pManager.EXTRA_NETWORK_INFO,
                ShadowNetworkInfo.newInstance(state, 13, 0, true, state == NetworkInfo.DetailedState.CONNECTED
                        ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
    }

    /** A partner's line to a port on this machine; the port may open a moment later. */
    private static Socket send(int port, String line) throws Exception {
        // Up to 101 attempts 20 ms apart, about two seconds in all, before the last connection
        // error is thrown.
        for (int tries = 0; ; tries++) {
            try {
                Socket partner = new Socket(InetAddress.getLoopbackAddress(), port);
                // Autoflush is on, so println sends the line at once.
                new PrintWriter(partner.getOutputStream(), true).println(line);
                // The socket goes to the caller still open, so more lines can follow or the
                // server's close can be watched.
                return partner;
            } catch (IOException notYet) {
                if (tries == 100) throw notYet;
                Thread.sleep(20);
            }
        }
    }

    /**
     * A line to the peer server on 8988, sent again until the server has read it and closed the connection:
     * the server reopens its port after each partner, and a connection made while it closes is lost.
     */
    private static void deliver(String line) throws Exception {
        for (int tries = 0; ; tries++) {
            try (Socket partner = send(8988, line)) {
                // A read of -1 means the server closed after reading; a byte back or an I/O error
                // means not delivered, and the line is sent again.
                if (partner.getInputStream().read() == -1) return;
            } catch (IOException lost) {
                if (tries == 100) throw lost;
            }
            Thread.sleep(20);
        }
    }

    @Test
    public void partnerStartsAndStopsTheBandThroughTheGroup() throws Exception {
        RemoteWifiActivity remote = openWithWifi(true);
        // Clicking the activity's toggle field forms the group, and idle(0) lets the result toast
        // appear.
        remote.tbServerOn.performClick();
        idle(0);
        assertEquals(remote.getString(R.string.wifi_connected), ShadowToast.getTextOfLatestToast());

        // The group server on 9999 takes on/off lines, and 1 turns the band on.
        Socket partner = send(9999, "1");
        // The timeout makes the later end-of-stream reads fail after 5 s instead of hanging if the
        // server never closes.
        partner.setSoTimeout(5000);
        await(() -> !bandWrites.isEmpty());
        // After five seconds of idling the band is still on, so 1 holds it on until a 0 arrives
        // rather than giving a timed pulse.
        idle(5000);
        assertEquals(2, lastBandWrite());
        new PrintWriter(partner.getOutputStream(), true).println("0");
        await(() -> lastBandWrite() == 0);

        bandWrites.clear();
        wifi(false); // the toggle closes the group even when Wi-Fi went off meanwhile
        remote.tbServerOn.performClick();
        // Ending the group closes the partner's socket, seen as end of stream, and leaves the band
        // at 0.
        assertEquals(-1, partner.getInputStream().read());
        assertEquals(0, lastBandWrite());

        // leaving by the system back key while a partner holds the band on closes the group and stops the band
        wifi(true);
        remote.tbServerOn.performClick();
        idle(0);
        Socket holding = send(9999, "1");
        holding.setSoTimeout(5000);
        await(() -> lastBandWrite() == 2);
        // onBackPressed is the system back-key path, separate from the screen's own back button.
        remote.onBackPressed();
        assertTrue(remote.isFinishing());
        // opened is the controller TestApp kept for this screen; driving it to destroy runs the
        // rest of the lifecycle before the socket is checked.
        TestApp.opened.pause().stop().destroy();
        assertEquals(-1, holding.getInputStream().read());
        assertEquals(0, lastBandWrite());
    }

    @Test
    public void withWifiOffTheToggleAsksToTurnItOn() throws Exception {
        RemoteWifiActivity remote = openWithWifi(false);
        remote.tbServerOn.performClick();
        assertEquals(remote.getString(R.string.turn_on_wifi), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void peerConnectionServesVibrationLevels() throws Exception {
        RemoteWifiActivity remote = openWithWifi(true);
        WifiP2pDevice peer = new WifiP2pDevice();
        peer.deviceName = "Partner";
        peer.deviceAddress = "02:00:00:00:00:01";
        TestDevices.WifiP2p.peers.add(peer);
        // One peer is added, and the peers-changed broadcast makes the list fragment show it.
        remote.sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION));
        idle(0);
        ListView peers = ((ListFragment) remote.getFragmentManager().findFragmentById(R.id.frag_list)).getListView();
        peers.performItemClick(peers.getAdapter().getView(0, null, peers), 0, 0);
        // A disconnected state makes the detail view offer the connect button for the chosen peer.
        remote.sendBroadcast(connectionChanged(NetworkInfo.DetailedState.DISCONNECTED));
        idle(0);
        View detail = remote.getFragmentManager().findFragmentById(R.id.frag_detail).getView();
        assertEquals(View.VISIBLE, detail.getVisibility());
        assertEquals(View.VISIBLE, detail.findViewById(R.id.btn_connect).getVisibility());
        detail.findViewById(R.id.btn_connect).performClick();
        // Connect passes the chosen peer's address on in its config.
        assertEquals(peer.deviceAddress, TestDevices.WifiP2p.connected.deviceAddress);

        // A formed group with this device as owner makes the screen serve on 8988 and show the
        // partner-control status.
        WifiP2pInfo group = new WifiP2pInfo();
        group.groupFormed = true;
        group.isGroupOwner = true;
        TestDevices.WifiP2p.connectionInfo = group;
        remote.sendBroadcast(connectionChanged(NetworkInfo.DetailedState.CONNECTED));
        idle(0);
        TextView status = (TextView) detail.findViewById(R.id.status_text);
        assertEquals("Your partner will control Miband", status.getText().toString());
        // Lines on 8988 are vibration times in milliseconds, so 300 gives 2 and then 0 at least
        // 300 ms later.
        deliver("300");
        await(() -> status.getText().toString().equals("Last vibration: 300") && !bandWrites.isEmpty());
        idle(300);
        assertEquals(Arrays.asList((byte) 2, (byte) 0), bandWrites);
        assertTrue(TestApp.lastBandWriteAfter() >= 300);
        // A line that is no number still shows as the last vibration, but the band does not move.
        deliver("loud");
        await(() -> status.getText().toString().equals("Last vibration: loud"));
        deliver("500");
        await(() -> status.getText().toString().equals("Last vibration: 500") && bandWrites.size() > 2);
        // the band went on for 500 but not for the line that is no number (500's timed stop may follow)
        assertEquals(Arrays.asList((byte) 2, (byte) 0, (byte) 2), bandWrites.subList(0, 3));
        assertEquals(2, Collections.frequency(bandWrites, (byte) 2));

        // As a group member, the screen connects to the owner's address on 8989 and sends its
        // address line; the test takes the owner's place with a one-slot server on loopback.
        try (ServerSocket owner = new ServerSocket(8989, 1, InetAddress.getLoopbackAddress())) {
            group.isGroupOwner = false;
            group.groupOwnerAddress = InetAddress.getLoopbackAddress();
            remote.sendBroadcast(connectionChanged(NetworkInfo.DetailedState.CONNECTED));
            idle(0);
            assertEquals("ip:/127.0.0.1", new BufferedReader(new InputStreamReader(owner.accept().getInputStream())).readLine());
        }

        // Disconnect removes the group, hides the detail view and brings back the connect button.
        detail.findViewById(R.id.btn_disconnect).performClick();
        assertTrue(TestDevices.WifiP2p.groupRemoved);
        assertEquals(View.GONE, detail.getVisibility());
        assertEquals(View.VISIBLE, detail.findViewById(R.id.btn_connect).getVisibility());

        // leaving the screen ends the peer server and frees its port
        remote.findViewById(R.id.buttonBack).performClick();
        assertTrue(remote.isFinishing());
        TestApp.opened.pause().stop().destroy();
        // Binding 8988 would throw if the peer server still held the port.
        new ServerSocket(8988).close();
    }
}
