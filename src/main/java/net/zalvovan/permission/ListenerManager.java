/*
 * Hands out integer keys for permission listeners and maps each key back to its listener, skipping
 * any key registered with AddSkipKey. Keys only grow until initialize clears the map, the skip
 * list and the counter.
 */
package net.zalvovan.permission;

import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;

public class ListenerManager {

    private List<Integer> skipKeys;
    private SparseArray<Listeners.OnPermissionListener> listeners;
    private int currentListenerKey;

    public ListenerManager() {
        skipKeys = new ArrayList<>();
        listeners = new SparseArray<>();
        currentListenerKey = 0;
        initialize();
    }

    public void initialize() {
        skipKeys.clear();
        listeners.clear();
        currentListenerKey = 0;
    }

    public void AddSkipKey(int key) {
        if (!skipKeys.contains(key)) {
            skipKeys.add(key);
        }
    }

    /**
     * The loop pre-increments until it finds a key not in skipKeys, so the first key is 1.
     * Example: with skip key 2 and the counter at 1, it tries 2, then 3, and returns 3.
     */
    public int AddListener(Listeners.OnPermissionListener listener) {
        do {
            currentListenerKey++;
        } while (skipKeys.contains(currentListenerKey));

        listeners.append(currentListenerKey, listener);
        return currentListenerKey;
    }

    public Listeners.OnPermissionListener getListener(int key) {
        // An unknown key gets a fresh no-op listener instead of null, so callers can invoke it
        // without a null check.
        return listeners.get(key, new Listeners.OnPermissionListener() {
            public void onGetResult(Parameters.OnGetResult parameter) {

            }
        });
    }

}
