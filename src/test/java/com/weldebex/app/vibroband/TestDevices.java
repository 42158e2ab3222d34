package com.weldebex.app.vibroband;

import android.media.MediaRecorder;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowWifiP2pManager;

import java.io.IOException;
import java.util.ArrayList;

/** What the host gives where Robolectric has no device; named in robolectric.properties. */
public class TestDevices {

    /**
     * The microphone: MediaRecorder's native getMaxAmplitude gives 0 in Robolectric. As on a device, a busy
     * microphone fails prepare(), and a recorder refuses a new source while it records and the level unless it does.
     */
    @Implements(MediaRecorder.class)
    public static class Microphone extends ShadowMediaRecorder {
        static volatile int amplitude;
        static volatile boolean busy;

        @Implementation
        protected int getMaxAmplitude() {
            if (getState() != STATE_RECORDING) throw new IllegalStateException("getMaxAmplitude failed.");
            return amplitude;
        }

        @Implementation
        protected void setAudioSource(int source) {
            if (getState() == STATE_RECORDING) throw new IllegalStateException("setAudioSource called in an invalid state");
            super.setAudioSource(source);
        }

        @Implementation
        protected void prepare() {
            if (busy) Microphone.<RuntimeException>fail(new IOException("microphone busy"));
            super.prepare();
        }

        /** Throws a checked exception where the shadow's signature declares none, as the real prepare() does. */
        @SuppressWarnings("unchecked")
        private static <E extends Throwable> void fail(Throwable e) throws E {
            throw (E) e;
        }
    }

    /** The Wi-Fi P2P calls that Robolectric leaves unshadowed, and what the tests check of the others. */
    @Implements(WifiP2pManager.class)
    public static class WifiP2p extends ShadowWifiP2pManager {
        static ArrayList<WifiP2pDevice> peers = new ArrayList<>();
        static WifiP2pInfo connectionInfo;
        static WifiP2pConfig connected;
        static boolean groupRemoved;

        @Implementation
        protected void discoverPeers(WifiP2pManager.Channel channel, WifiP2pManager.ActionListener listener) {
        }

        @Implementation
        protected void requestPeers(WifiP2pManager.Channel channel, WifiP2pManager.PeerListListener listener) {
            listener.onPeersAvailable(new WifiP2pDeviceList(peers));
        }

        @Implementation
        protected void requestConnectionInfo(WifiP2pManager.Channel channel, WifiP2pManager.ConnectionInfoListener listener) {
            listener.onConnectionInfoAvailable(connectionInfo);
        }

        @Implementation
        protected void connect(WifiP2pManager.Channel channel, WifiP2pConfig config, WifiP2pManager.ActionListener listener) {
            connected = config;
        }

        @Implementation
        protected void removeGroup(WifiP2pManager.Channel channel, WifiP2pManager.ActionListener listener) {
            groupRemoved = true;
        }
    }
}
