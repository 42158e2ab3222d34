/*
 * Shows the Wi-Fi P2P peers from each discovery report as a plain text list, and hands the tapped
 * peer to the detail fragment in the same layout. Each report replaces the whole adapter, so the
 * list holds only the latest peer set. The click handler needs a DeviceDetailFragment under
 * R.id.frag_detail.
 */
package com.weldebex.app.vibroband;

import android.app.ListFragment;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pManager;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

/**
 * The Wi-Fi P2P peers around; a click on one shows it in DeviceDetailFragment.
 */
public class DeviceListFragment extends ListFragment implements WifiP2pManager.PeerListListener {

    @Override
    public void onPeersAvailable(WifiP2pDeviceList peers) {
        // ArrayAdapter needs a List, so the peer collection is copied into an ArrayList; each
        // row's text is the device's toString().
        setListAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1,
                new ArrayList<>(peers.getDeviceList())));
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        ((DeviceDetailFragment) getFragmentManager().findFragmentById(R.id.frag_detail))
                .showDetails((WifiP2pDevice) l.getItemAtPosition(position));
    }

    /** What the host does for DeviceDetailFragment's buttons. */
    public interface DeviceActionListener {

        void connect(WifiP2pConfig config);

        void disconnect();
    }
}
