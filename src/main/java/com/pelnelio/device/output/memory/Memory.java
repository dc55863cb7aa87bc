/*
 * Reads memory usage and total from a bound remote service and fans one remote usage-threshold
 * callback out to many local listeners. Local listeners live in a map keyed by threshold, and
 * every change to that map happens while holding its lock. The proxy registers only the smallest
 * threshold with the remote. The inner listener then notifies each group whose threshold the
 * reported usage has reached. setAidlInterface replays the current minimum, so listeners added
 * before the binder arrives still get wired up.
 */
package com.pelnelio.device.output.memory;

import android.annotation.TargetApi;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.ArrayMap;
import android.util.Log;

import com.pelnelio.device.Device;
import com.pelnelio.device.output.IBBoxOutDevice;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Memory implements IBBoxOutDevice {
    private static final String TAG = Memory.class.getSimpleName();

    private MemoryProxy mProxy = new MemoryProxy();
    private IMemory mRemote = null;

    @Override
    @Deprecated
    public int sendCmd(Object cmd) throws RemoteException {
        // Always reports success without sending anything.
        return 0;
    }

    @Override
    public Device.Output getDeviceType() {
        return Device.Output.MEMORY;
    }

    @Override
    public int setAidlInterface(IBinder remote) {
        mRemote = IMemory.Stub.asInterface(remote);
        // mRemote must be assigned first, because onRemoteChanged reads it to re-register the
        // current minimum threshold with the new service.
        mProxy.onRemoteChanged();
        return 0;
    }

    public int getUsage() {
        try {
            return mProxy.getUsage();
        } catch (RemoteException e) {
            e.printStackTrace();
            // -1 covers both a missing remote (the proxy returns -1) and a failed call.
            return -1;
        }
    }

    public long getTotal() {
        try {
            return mProxy.getTotal();
        } catch (RemoteException e) {
            e.printStackTrace();
            // -1 only on a failed call; with no remote bound the proxy yields 0.
            return -1;
        }
    }

    public boolean registerUsageCallback(int usageInKB, IMemoryUsageThresholdListener callback) {
        return mProxy.registerUsageCallback(usageInKB, callback);
    }

    public boolean unregisterUsageCallback(IMemoryUsageThresholdListener callback) {
        try {
            return mProxy.unregisterUsageCallback(callback);
        } catch (RemoteException e) {
            e.printStackTrace();
            // The local listener is already removed when this is reached; the exception came from
            // re-registering or unregistering on the remote.
            return false;
        }
    }

    /**
     * Single remote callback shared by all local listeners; it holds the same map object as the
     * proxy, so it sees every registration.
     */
    class MemUsageListener extends IMemoryUsageCallback.Stub {
        private ArrayMap<Integer, List<IMemoryUsageThresholdListener>> mListeners = null;

        public MemUsageListener(ArrayMap<Integer, List<IMemoryUsageThresholdListener>> listeners) {
            mListeners = listeners;
        }

        @Override
        public void onUsageExceeded(int usage) throws RemoteException {
            List<IMemoryUsageThresholdListener> listeners;
            if (mListeners == null) {
                return;
            }
            // The map lock is held across every notification, so register and unregister wait
            // until all listeners return.
            synchronized (mListeners) {
                Iterator<Integer> itr = mListeners.keySet().iterator();
                while (itr.hasNext()) {
                    int usageThreshold = itr.next();    
                    // Example: with thresholds 200 and 500 and usage 300, only the 200 group is
                    // notified, because 300 < 500 skips that key.
                    if (usage < usageThreshold) continue;

                    listeners = mListeners.get(usageThreshold);
                    if (listeners == null) continue;

                    for (IMemoryUsageThresholdListener listener : listeners) {
                        if (listener != null) listener.onUsageExceeded();
                    }
                }
            }
        }
    }

    @TargetApi(19)
    private class MemoryProxy implements IMemory {
        private ArrayMap<Integer, List<IMemoryUsageThresholdListener>> mListeners = new ArrayMap<Integer, List<IMemoryUsageThresholdListener>>();
        /**
         * Smallest threshold registered with the remote; Integer.MAX_VALUE means none.
         */
        private int mMinUsage = Integer.MAX_VALUE;
        private MemUsageListener mMemUsageListener = new MemUsageListener(mListeners);

        @Override
        public int getUsage() throws RemoteException {
            if (mRemote != null) return mRemote.getUsage();
            return -1;
        }
        @Override
        public long getTotal() throws RemoteException {
            if (mRemote != null) return mRemote.getTotal();
            return 0;
        }
        @Override
        public boolean registerUsageCallback(int usage,
                IMemoryUsageCallback callback) throws RemoteException {
            return false;
        }
        @Override
        public boolean unregisterUsageCallback(int usage,
                IMemoryUsageCallback callback) throws RemoteException {
            return false;
        }
        @Override
        public IBinder asBinder() {
            return null;
        }

        public boolean registerUsageCallback(int usage, IMemoryUsageThresholdListener listener) {
            List<IMemoryUsageThresholdListener> listeners;
            if (listener == null) {
                return false;
            }
            synchronized(mListeners) {
                // Duplicates are checked per threshold only, so the same listener under two
                // thresholds is stored twice.
                listeners = mListeners.get(usage);
                if (listeners == null) {
                    listeners = new ArrayList<IMemoryUsageThresholdListener>();
                    mListeners.put(usage, listeners);
                } else if (listeners.contains(listener)) {
                    Log.d(TAG, "already regiseter");
                    return true;
                }
                listeners.add(listener);
                
                // Only a new lower threshold contacts the remote. Example: with minimum 500,
                // registering 200 sets mMinUsage to 200 and registers the shared callback at 200,
                // while 800 stays local. mMinUsage changes even with no remote, so onRemoteChanged
                // can replay it later.
                if (usage < mMinUsage) {
                    IMemory remote = mRemote;
                    mMinUsage = usage;
                    if (remote != null) try {
                        return remote.registerUsageCallback(usage, mMemUsageListener);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    } else {
                        Log.d(TAG, "remote disconnected");
                    }
                }
                // True when no remote call was needed, when the remote is absent, or when the call
                // threw.
                return true;
            }
        }

        public boolean unregisterUsageCallback(IMemoryUsageThresholdListener listener) throws RemoteException {
            List<IMemoryUsageThresholdListener> listeners;
            if (listener == null) return false;
            
            synchronized (mListeners) {
                // Removes the listener from every threshold and drops thresholds left empty.
                Iterator<Integer> itr = mListeners.keySet().iterator();
                while (itr.hasNext()) {
                    int usage = itr.next();
                    listeners = mListeners.get(usage);
                    if (listeners != null && listeners.contains(listener)) {
                        listeners.remove(listener);
                        if (listeners.size() == 0) {
                            itr.remove();
                        }
                    }
                }
            
                IMemory remote = mRemote;
                // Without a remote, mMinUsage is left unchanged.
                if (remote == null) return true;

                // Example: with thresholds 200 and 500, removing the only 200 listener gives min
                // 500 > 200, so mMinUsage becomes 500 and the callback is registered at 500. An
                // equal or lower min leaves the remote untouched.
                if (!mListeners.isEmpty() || mMinUsage == Integer.MAX_VALUE) {
                    // recalculate min
                    itr = mListeners.keySet().iterator();
                    int min = Integer.MAX_VALUE;
                    while (itr.hasNext()) {
                        int usage = itr.next();
                        if (usage < min) min = usage;
                    }
                    if (min > mMinUsage) {
                        mMinUsage = min;
                        remote.registerUsageCallback(mMinUsage, mMemUsageListener);
                    }
                } else {
                    // With no thresholds left, the remote callback is dropped and MAX_VALUE marks
                    // none.
                    remote.unregisterUsageCallback(mMinUsage, mMemUsageListener);
                    mMinUsage = Integer.MAX_VALUE;
                }
            }

            return true;
        }

        public void onRemoteChanged() {
            IMemory remote = mRemote;
            if (remote == null) {
                return;
            }
            synchronized (mListeners) {
                // Replays only a positive threshold that has been set.
                if (mMinUsage <= 0 || mMinUsage >= Integer.MAX_VALUE) return;
                
                try {
                    remote.registerUsageCallback(mMinUsage, mMemUsageListener);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
