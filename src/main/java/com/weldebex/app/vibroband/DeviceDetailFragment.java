/*
 * Fragment for one Wi-Fi Direct peer. Its connect button builds a push-button WifiP2pConfig for
 * the device set by showDetails and hands it to the host activity, which must implement
 * DeviceListFragment.DeviceActionListener. When connection info reports a formed group, one
 * VibrationServerAsyncTask accepts TCP connections on port 8988, reads one line per connection and
 * vibrates the band by that number. A peer that is not the group owner also sends its own address
 * to the owner on port 8989. onDestroy cancels the server and closes its socket.
 */
package com.weldebex.app.vibroband;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.wifi.WpsInfo;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * A fragment that manages a particular peer and allows interaction with device
 * i.e. setting up network connection and transferring data.
 */
public class DeviceDetailFragment extends Fragment implements WifiP2pManager.ConnectionInfoListener {

    protected static final int CHOOSE_FILE_RESULT_CODE = 20;
    private View mContentView = null;
    private WifiP2pDevice device;
    /**
     * Set in onConnectionInfoAvailable before sendMyIp runs, since sendMyIp reads the owner's
     * address from it.
     */
    private WifiP2pInfo info;
    ProgressDialog progressDialog = null;
    /**
     * Replaced only when null or finished, so repeated connection callbacks never start a second
     * server.
     */
    private VibrationServerAsyncTask serverTask;
    MiBand miBand = MiBand.getInstance(getActivity());
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mContentView = inflater.inflate(R.layout.device_detail, null);
        mContentView.findViewById(R.id.btn_connect).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        WifiP2pConfig config = new WifiP2pConfig();
                        // Reads the device set by showDetails, which must therefore run before
                        // this button can be tapped.
                        config.deviceAddress = device.deviceAddress;
                        config.wps.setup = WpsInfo.PBC;
                        // Dismissing an earlier dialog first keeps repeated taps from stacking
                        // them.
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        progressDialog = ProgressDialog.show(getActivity(), "Press back to cancel",
                                "Connecting to :" + device.deviceAddress, true, true
                        );
                        ((DeviceListFragment.DeviceActionListener) getActivity()).connect(config);

                    }
                });

        mContentView.findViewById(R.id.btn_disconnect).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        ((DeviceListFragment.DeviceActionListener) getActivity()).disconnect();
                    }
                });

        return mContentView;
    }

    @Override
    public void onConnectionInfoAvailable(final WifiP2pInfo info) {

        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        this.info = info;
        this.getView().setVisibility(View.VISIBLE);
        // one server for the fragment's life, on its own thread, as it runs until the fragment is destroyed
        if (info.groupFormed && (serverTask == null || serverTask.getStatus() == AsyncTask.Status.FINISHED)) {
            serverTask = new VibrationServerAsyncTask(getActivity(), mContentView.findViewById(R.id.status_text), miBand);
            serverTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
            // WifiP2pInfo only carries the group owner's address, so a client reports its own to
            // the owner.
            if (info.groupFormed && !info.isGroupOwner) {
                sendMyIp();
        }

        // hide the connect button
        mContentView.findViewById(R.id.btn_connect).setVisibility(View.GONE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (serverTask != null) {
            // cancel(true) makes isCancelled true for the server loop; accept() does not return on
            // interrupt, hence the close below.
            serverTask.cancel(true);
            try {
                // wakes the server from accept()
                if (serverTask.serverSocket != null) serverTask.serverSocket.close();
            } catch (IOException e) {
                Log.e(RemoteWifiActivity.TAG, e.getMessage());
            }
        }
    }

    /**
     * Updates the UI with device data
     *
     * @param device the device to be displayed
     */
    public void showDetails(WifiP2pDevice device) {
        this.device = device;
        this.getView().setVisibility(View.VISIBLE);
    }

    /**
     * Clears the UI fields after a disconnect or direct mode disable operation.
     */
    public void resetViews() {
        // Brings back the connect button hidden once a connection was reported.
        mContentView.findViewById(R.id.btn_connect).setVisibility(View.VISIBLE);
        this.getView().setVisibility(View.GONE);
    }

    /**
     * Static, so it keeps no reference to the fragment; everything it needs comes through the
     * constructor.
     */
    public static class VibrationServerAsyncTask extends AsyncTask<Void, String, String> {

        private Context context;
        private TextView statusText;
        private MiBand miBand;
        /**
         * Volatile because it is created on the background thread and closed from onDestroy on the
         * main thread.
         */
        private volatile ServerSocket serverSocket;

        public VibrationServerAsyncTask(Context context, View statusText, MiBand miBand) {
            this.context = context;
            this.statusText = (TextView) statusText;
            this.miBand = miBand;
        }

        @Override
        protected String doInBackground(Void... params) {
            try {
                while (!isCancelled()) {
                    // Each pass opens a fresh server socket, accepts one client, handles one line
                    // and closes it, so a partner sends one level per connection.
                    serverSocket = new ServerSocket(8988);
                    Log.d(RemoteWifiActivity.TAG, "Server: Socket opened");
                    Socket client = serverSocket.accept();
                    Log.d(RemoteWifiActivity.TAG, "Server: connection done");

                    InputStream inputStream = client.getInputStream();
                    BufferedReader inputStreamReader = new BufferedReader(new InputStreamReader(inputStream));
                    String msg = inputStreamReader.readLine();
                    // Published before parsing, so the status shows what arrived even when it is
                    // not a number.
                    publishProgress(msg);
                    try {
                        int vibrationLevel = Integer.parseInt(msg);
                        Log.d(RemoteWifiActivity.TAG, "server: send Vibration");
                        miBand.startVibrate(vibrationLevel);
                    } catch (NumberFormatException e) {
                        Log.w(RemoteWifiActivity.TAG, "server: unreadable vibration level");
                    }
                    inputStreamReader.close();
                    inputStream.close();
                    serverSocket.close();
                }
            } catch (IOException e) {
                Log.e(RemoteWifiActivity.TAG, e.getMessage());

            }
            return null;
        }
        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
            // Runs on the main thread, where the view may be updated.
            statusText.setText("Last vibration: " + values[0]);
        }

        @Override
        protected void onPreExecute() {
            statusText.setText("Your partner will control Miband");
        }

        @Override
        protected void onPostExecute(String result) {

        }

    }

    private void sendMyIp() {
        final String hostServerVB = info.groupOwnerAddress.getHostAddress(); // ip сервера (главное устройство)
        final Socket socket = new Socket();

        Thread sendMyIp = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // bind(null) lets the system pick the local address and port.
                    socket.bind(null);
                    // Gives up after 5000 ms if the owner does not answer.
                    socket.connect((new InetSocketAddress(hostServerVB, 8989)), 5000);
                    OutputStream stream = socket.getOutputStream();

                    // getLocalAddress yields an InetAddress whose string form is host name, slash,
                    // literal address, not the bare digits.
                    String msgTrans = "ip:" + socket.getLocalAddress();

                    // No line terminator is written; closing the socket in finally ends the
                    // message.
                    stream.write(msgTrans.getBytes());
                } catch (IOException e) {
                    Log.e(RemoteWifiActivity.TAG, "client: own ip not sent", e);
                } finally {
                    if (socket != null) {
                        if (!socket.isClosed()) {
                            try {
                                socket.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        });
        sendMyIp.start();
    }
}
