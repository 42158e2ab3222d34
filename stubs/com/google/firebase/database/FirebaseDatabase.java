/*
 * Stand-in for the realtime database (firebase-database is not served here): one in-memory tree in this
 * process. A write tells each value listener at its path or above it, on the main thread.
 */
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class FirebaseDatabase {
    private static final FirebaseDatabase instance = new FirebaseDatabase();

    private final Map<String, Object> root = new HashMap<>();
    private final Map<ValueEventListener, String> listeners = new LinkedHashMap<>();
    private final Handler mainThread = new Handler(Looper.getMainLooper());

    public static FirebaseDatabase getInstance() {
        return instance;
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(this, path);
    }

    @SuppressWarnings("unchecked")
    synchronized void set(String path, Object value) {
        String[] keys = path.split("/");
        Map<String, Object> node = root;
        for (int i = 0; i < keys.length - 1; i++) {
            if (!(node.get(keys[i]) instanceof Map)) node.put(keys[i], new HashMap<String, Object>());
            node = (Map<String, Object>) node.get(keys[i]);
        }
        node.put(keys[keys.length - 1], value);
        for (Map.Entry<ValueEventListener, String> listener : listeners.entrySet()) {
            // Only listeners at the written path or above it are told, unlike the real database,
            // which also tells listeners below the written path when their data changes.
            if (path.equals(listener.getValue()) || path.startsWith(listener.getValue() + "/")) {
                tell(listener.getKey(), listener.getValue());
            }
        }
    }

    synchronized void listen(String path, ValueEventListener listener) {
        listeners.put(listener, path);
        tell(listener, path);
    }

    synchronized void unlisten(ValueEventListener listener) {
        listeners.remove(listener);
    }

    private void tell(final ValueEventListener listener, String path) {
        Object value = root;
        for (String key : path.split("/")) {
            value = value instanceof Map ? ((Map<?, ?>) value).get(key) : null;
        }
        final DataSnapshot snapshot = new DataSnapshot(copy(value));
        mainThread.post(new Runnable() {
            @Override
            public void run() {
                listener.onDataChange(snapshot);
            }
        });
    }

    private static Object copy(Object value) {
        if (!(value instanceof Map)) return value;
        Map<Object, Object> copy = new HashMap<>();
        for (Map.Entry<?, ?> child : ((Map<?, ?>) value).entrySet()) copy.put(child.getKey(), copy(child.getValue()));
        return copy;
    }
}
