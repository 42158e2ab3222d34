/*
 * Stand-in for the Wi-Fi Direct group library (Wroup, not served here): the group's owner side. It forms a
 * Wi-Fi P2P group through WifiP2pManager and takes partners' connections on TCP port 9999; each line a
 * partner sends reaches the data listener, on the main thread, as a NORMAL message.
 */
package com.abemart.wroup.service;

import android.content.Context;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.abemart.wroup.common.WiFiP2PError;
import com.abemart.wroup.common.listeners.DataReceivedListener;
import com.abemart.wroup.common.listeners.ServiceRegisteredListener;
import com.abemart.wroup.common.messages.MessageWrapper;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

public class WroupService {
    private static final String TAG = "WroupService";
    private static final int PORT = 9999;
    private static WroupService instance;

    private final WifiP2pManager manager;
    private final WifiP2pManager.Channel channel;
    private final Handler mainThread = new Handler(Looper.getMainLooper());
    private final List<Closeable> sockets = new ArrayList<>();
    private volatile DataReceivedListener dataReceivedListener;

    private WroupService(Context context) {
        manager = (WifiP2pManager) context.getSystemService(Context.WIFI_P2P_SERVICE);
        channel = manager.initialize(context, context.getMainLooper(), null);
    }

    public static synchronized WroupService getInstance(Context context) {
        if (instance == null) instance = new WroupService(context);
        return instance;
    }

    /**
     * Unlike Wroup, which advertises the group under this name as a DNS-SD local service for
     * clients to discover, this stub advertises nothing. It only creates the group, and the name
     * serves just to label the accepting thread.
     */
    public void registerService(final String serviceName, final ServiceRegisteredListener listener) {
        manager.createGroup(channel, new WifiP2pManager.ActionListener() {
            @Override
            public void onSuccess() {
                try {
                    final ServerSocket server = new ServerSocket(PORT);
                    keep(server);
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            accept(server);
                        }
                    }, serviceName).start();
                    listener.onSuccessServiceRegistered();
                } catch (IOException e) {
                    Log.e(TAG, "Can't open port " + PORT, e);
                    listener.onErrorServiceRegistered(new WiFiP2PError(WifiP2pManager.ERROR));
                }
            }

            @Override
            public void onFailure(int reason) {
                listener.onErrorServiceRegistered(new WiFiP2PError(reason));
            }
        });
    }

    public void setDataReceivedListener(DataReceivedListener listener) {
        dataReceivedListener = listener;
    }

    /** Closes the partners' connections and removes the group. */
    public void disconnect() {
        synchronized (sockets) {
            for (Closeable socket : sockets) {
                try {
                    socket.close();
                } catch (IOException ignored) {
                }
            }
            sockets.clear();
        }
        manager.removeGroup(channel, null);
    }

    private void keep(Closeable socket) {
        synchronized (sockets) {
            sockets.add(socket);
        }
    }

    private void accept(ServerSocket server) {
        try {
            while (true) {
                final Socket partner = server.accept();
                keep(partner);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        read(partner);
                    }
                }).start();
            }
        } catch (IOException closed) {
            Log.d(TAG, "Group closed");
        }
    }

    private void read(Socket partner) {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(partner.getInputStream()))) {
            String line;
            while ((line = in.readLine()) != null) {
                final MessageWrapper message = new MessageWrapper(line, MessageWrapper.MessageType.NORMAL);
                mainThread.post(new Runnable() {
                    @Override
                    public void run() {
                        DataReceivedListener listener = dataReceivedListener;
                        if (listener != null) listener.onDataReceived(message);
                    }
                });
            }
        } catch (IOException closed) {
            Log.d(TAG, "Partner gone");
        }
    }
}
