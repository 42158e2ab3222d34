/*
 * Screen that turns this phone into a Wi-Fi Direct receiver for remote vibration commands. Turning
 * the toggle on with Wi-Fi enabled registers a WroupService group. Once registration succeeds,
 * incoming messages go to wroupDataReceiver, which starts or stops the Mi Band vibration and the
 * radar pulse on "1" and "0". Alongside this, WifiP2pManager discovers peers and passes peer lists
 * and connection info to the list and detail fragments, which call back through connect and
 * disconnect. Receivers are registered in onResume and removed in onPause, and leaving the screen
 * disconnects the service.
 */
package com.weldebex.app.vibroband;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.animation.LinearInterpolator;
import android.widget.CompoundButton;
import android.widget.Toast;
import android.widget.ToggleButton;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.abemart.wroup.common.WiFiDirectBroadcastReceiver;
import com.abemart.wroup.common.WiFiP2PError;
import com.abemart.wroup.common.WiFiP2PInstance;
import com.abemart.wroup.common.listeners.DataReceivedListener;
import com.abemart.wroup.common.listeners.ServiceRegisteredListener;
import com.abemart.wroup.common.messages.MessageWrapper;
import com.abemart.wroup.service.WroupService;
import com.gigamole.library.PulseView;

public class RemoteWifiActivity extends AppCompatActivity implements DeviceListFragment.DeviceActionListener {

    public static final String TAG = "RemoteWifiActivity";
    /**
     * Service name passed to WroupService.registerService when the toggle is turned on.
     */
    private static final String GROUP_NAME = "vibrobandgroup";

    /**
     * Filled by ButterKnife.bind in onCreate; null before that call.
     */
    @BindView(R.id.tbRemoteServer) ToggleButton tbServerOn;
    private SharedPreferences sPref;
    private MiBand miBand;

    private PulseView pulseView;
    private WiFiDirectBroadcastReceiver wiFiDirectBroadcastReceiver;
    /**
     * Set by a toggle-on and reset to null by each disconnect path.
     */
    private WroupService wroupService;
    private WifiP2pManager manager;
    /**
     * Channel from manager.initialize; every WifiP2pManager call here needs it.
     */
    private WifiP2pManager.Channel channel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_remote);
        // Must run before initInterface, which attaches the listener to the bound tbServerOn.
        ButterKnife.bind(this);
        miBand = MiBand.getInstance(this);
        sPref = getSharedPreferences("vibrobandConf", MODE_PRIVATE);
        wiFiDirectBroadcastReceiver = WiFiP2PInstance.getInstance(this).getBroadcastReceiver();
        // initInterface assigns pulseView, so it has to run before configPulse.
        initInterface();
        configPulse();
        manager = (WifiP2pManager) getSystemService(Context.WIFI_P2P_SERVICE);
        // Passing the main looper makes P2P callbacks arrive on the UI thread.
        channel = manager.initialize(this, getMainLooper(), null);
        // No result listener; found peers arrive later as WIFI_P2P_PEERS_CHANGED_ACTION
        // broadcasts.
        manager.discoverPeers(channel, null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The same four P2P actions feed both the library receiver and peerReceiver.
        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);
        filter.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);
        filter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
        filter.addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION);

        registerReceiver(wiFiDirectBroadcastReceiver, filter);
        registerReceiver(peerReceiver, filter);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Mirrors onResume, so neither receiver is registered twice or left active in the
        // background.
        unregisterReceiver(wiFiDirectBroadcastReceiver);
        unregisterReceiver(peerReceiver);
    }

    /** Hands the peers and the connection to the fragments. */
    private final BroadcastReceiver peerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Peer lists go to the list fragment, acting as the PeerListListener. Connection info
            // is requested only when the broadcast's NetworkInfo reports connected, and it goes to
            // the detail fragment.
            if (WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION.equals(intent.getAction())) {
                manager.requestPeers(channel, (DeviceListFragment) getFragmentManager().findFragmentById(R.id.frag_list));
            } else if (WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION.equals(intent.getAction())
                    && ((NetworkInfo) intent.getParcelableExtra(WifiP2pManager.EXTRA_NETWORK_INFO)).isConnected()) {
                manager.requestConnectionInfo(channel, deviceDetail());
            }
        }
    };

    /**
     * Looks the fragment up on each call rather than caching it.
     */
    private DeviceDetailFragment deviceDetail() {
        return (DeviceDetailFragment) getFragmentManager().findFragmentById(R.id.frag_detail);
    }

    /**
     * Called by the list fragment through DeviceActionListener; progress shows up in the
     * broadcasts, not in a listener.
     */
    @Override
    public void connect(WifiP2pConfig config) {
        manager.connect(channel, config, null);
    }

    /**
     * Removes the P2P group and clears the detail fragment's views.
     */
    @Override
    public void disconnect() {
        manager.removeGroup(channel, null);
        deviceDetail().resetViews();
    }

    private void configPulse() {
        // Задаем цвет пульсации
        pulseView.setPulseColor(Color.BLACK);
        pulseView.setPulseCount(5);
        pulseView.setPulseMeasure(PulseView.PulseMeasure.WIDTH);
        pulseView.setIconHeight(200);
        pulseView.setIconWidth(200);
        pulseView.setIconRes(R.drawable.miband_big);
        pulseView.setPulseAlpha(70);
        pulseView.setInterpolator(new LinearInterpolator());
    }

    @Override
    protected void onDestroy() {
        // Disconnects a running group so the service does not outlive the screen.
        if (wroupService != null) {
            wroupService.disconnect();
            wroupService = null;
        }
        // останавливаем вибрацию: после ухода с экрана партнёр её уже не остановит
        miBand.startVibrate(0);
        super.onDestroy();
    }

    /**
     * Wired to buttonBack by the ViewBinding class; it disconnects before finishing, so onDestroy
     * finds wroupService already null.
     */
    @OnClick(R.id.buttonBack)
    void clickBack() {
        if (wroupService != null) {
            wroupService.disconnect();
            wroupService = null;
        }
        finish();
    }

    /**
     * On with Wi-Fi enabled registers the service, on with Wi-Fi off only shows turn_on_wifi, and
     * off disconnects, stops the vibration and ends the pulse. An off with no running service does
     * nothing.
     */
    CompoundButton.OnCheckedChangeListener connectButtonListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton v, boolean on) {

            if (!on || getWifiStatus()) {
                if (on) {
                    wroupService = WroupService.getInstance(getApplicationContext());
                    wroupService.registerService(GROUP_NAME, new ServiceRegisteredListener() {
                        @Override
                        public void onSuccessServiceRegistered() {
                            Toast.makeText(getApplicationContext(), R.string.wifi_connected, Toast.LENGTH_SHORT).show();
                                // The data listener is attached only after registration succeeds.
                                wroupService.setDataReceivedListener(wroupDataReceiver);
                        }

                        @Override
                        public void onErrorServiceRegistered(WiFiP2PError wiFiP2PError) {
                            Toast.makeText(getApplicationContext(), "Error creating group", Toast.LENGTH_SHORT).show();
                        }
                    });
                } else {
                    if (wroupService != null) {
                        wroupService.disconnect();
                        wroupService = null;
                        // останавливаем вибрацию по отключении от клиента
                        miBand.startVibrate(0);
                        // анимация радара
                        pulseView.finishPulse();
                    }
                }
            } else {
                Toast.makeText(RemoteWifiActivity.this, R.string.turn_on_wifi, Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * Only NORMAL messages whose text is exactly 1 or 0 have an effect; any other text or type is
     * ignored.
     */
    DataReceivedListener wroupDataReceiver = new DataReceivedListener() {
        @Override
        public void onDataReceived(MessageWrapper messageWrapper) {
            if (messageWrapper.getMessageType() == MessageWrapper.MessageType.NORMAL) {
                switch (messageWrapper.getMessage()){
                    // запускаем вибрацию
                    case "1":
                        // Passes 1 to startVibrate, whereas the Internet screen passes the
                        // received duration.
                        miBand.startVibrate(1);
                        // включаем анимацию радара
                        pulseView.startPulse();
                        break;
                    // останавливаем вибрацию
                    case "0":
                        miBand.startVibrate(0);
                        pulseView.finishPulse();
                        break;
                }
            }
        }
    };

    /**
     * Checks only that Wi-Fi is switched on, not that it is connected; WifiManager is taken from
     * the application context.
     */
    private boolean getWifiStatus() {
        WifiManager wifi = (WifiManager) this.getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        if (wifi.isWifiEnabled()) {
            return true;
        } else
            return false;
    }

    /**
     * Attaches the toggle listener; toggle changes before this call are not observed.
     */
    private void initInterface() {
        pulseView = (PulseView) findViewById(R.id.pv);

        tbServerOn.setOnCheckedChangeListener(connectButtonListener);
    }

}
