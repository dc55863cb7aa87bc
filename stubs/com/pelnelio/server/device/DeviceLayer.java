// Stands in for the terminal's device layer (card, QR, Wiegand and fingerprint readers) behind DeviceManager.
package com.pelnelio.server.device;

import com.pelnelio.device.Device;
import com.pelnelio.device.DeviceManager;
import com.pelnelio.device.input.IDataAvailableListener;
import com.pelnelio.device.input.IDeviceStatusChangeListener;
import com.pelnelio.device.input.MatchResult;
import com.pelnelio.device.input.devices.BBoxIDCard;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public class DeviceLayer implements DeviceManager {
    /** errorCode: no finger placed within FINGER_WAIT_MS. */
    public static final int ERROR_NO_FINGER = 1;
    /** resultCode: the last ID card read carried no fingerprint template. */
    public static final int RESULT_NO_TEMPLATE = 1;
    public static final long FINGER_WAIT_MS = 300;

    private final List<Device.Input> mAttached = new CopyOnWriteArrayList<>();
    private final Set<Device.Input> mDisabled = EnumSet.noneOf(Device.Input.class);
    private final Map<Device.Input, List<IDataAvailableListener>> mListeners = new EnumMap<>(Device.Input.class);
    private final List<IDeviceStatusChangeListener> mStatusListeners = new CopyOnWriteArrayList<>();
    private volatile BBoxIDCard mLastIdCard;
    private byte[] mFinger;

    public DeviceLayer(Device.Input... attached) {
        mAttached.addAll(Arrays.asList(attached));
    }

    @Override
    public List<Device.Input> getInputDevcies() {
        return new ArrayList<>(mAttached);
    }

    @Override
    public void registerDeviceStatusChangeListener(IDeviceStatusChangeListener listener) {
        mStatusListeners.add(listener);
    }

    @Override
    public void unregisterDeviceStatusChangeListener(IDeviceStatusChangeListener listener) {
        mStatusListeners.remove(listener);
    }

    @Override
    public void registerDataAvailableListener(List<Device.Input> types, IDataAvailableListener listener) {
        for (Device.Input type : types) {
            registerDataAvailableListener(type, listener);
        }
    }

    @Override
    public synchronized void registerDataAvailableListener(Device.Input type, IDataAvailableListener listener) {
        List<IDataAvailableListener> list = mListeners.get(type);
        if (list == null) {
            mListeners.put(type, list = new ArrayList<>());
        }
        if (!list.contains(listener)) {
            list.add(listener);
        }
    }

    @Override
    public synchronized void unregisterDataAvailableListener(IDataAvailableListener listener) {
        for (List<IDataAvailableListener> list : mListeners.values()) {
            list.remove(listener);
        }
    }

    @Override
    public synchronized void unregisterDataAvailableListener(Device.Input type, IDataAvailableListener listener) {
        List<IDataAvailableListener> list = mListeners.get(type);
        if (list != null) {
            list.remove(listener);
        }
    }

    @Override
    public synchronized void disableOrEnableInput(Device.Input type, boolean enable) {
        if (enable) {
            mDisabled.remove(type);
        } else {
            mDisabled.add(type);
        }
    }

    @Override
    public synchronized void disableOrEnableAllInput(boolean enable) {
        if (enable) {
            mDisabled.clear();
        } else {
            mDisabled.addAll(EnumSet.allOf(Device.Input.class));
        }
    }

    public synchronized boolean isEnabled(Device.Input type) {
        return !mDisabled.contains(type);
    }

    /** The listeners registered for an input now. */
    public synchronized List<IDataAvailableListener> listeners(Device.Input type) {
        List<IDataAvailableListener> list = mListeners.get(type);
        return list == null ? new ArrayList<IDataAvailableListener>() : new ArrayList<>(list);
    }

    /** Attaches (true) or detaches an input and tells the status listeners, as a hot-plug does. */
    public void setAttached(Device.Input type, boolean attached) {
        if (attached) {
            mAttached.add(type);
        } else {
            mAttached.remove(type);
        }
        for (IDeviceStatusChangeListener l : mStatusListeners) {
            l.onDeviceStatusChanged(type, attached);
        }
    }

    /**
     * A read: an attached, enabled input hands data to its listeners on a new reader thread, which
     * is returned (started) for joining; null when the input is detached or disabled.
     */
    public Thread deliver(final Device.Input type, final Object data) {
        final List<IDataAvailableListener> targets;
        synchronized (this) {
            if (!mAttached.contains(type) || mDisabled.contains(type)) {
                return null;
            }
            targets = listeners(type);
        }
        if (data instanceof BBoxIDCard) {
            mLastIdCard = (BBoxIDCard) data;
        }
        Thread reader = new Thread(new Runnable() {
            @Override
            public void run() {
                for (IDataAvailableListener l : targets) {
                    l.onDataAvailable(type, data);
                }
            }
        }, "Reader-" + type);
        reader.start();
        return reader;
    }

    /** Places a finger with this template on the sensor; the next matchFingerPrint takes it. */
    public synchronized void placeFinger(byte[] template) {
        mFinger = template;
        notifyAll();
    }

    /**
     * Waits up to FINGER_WAIT_MS for a placed finger (else errorCode ERROR_NO_FINGER), then
     * compares it with the last ID card's template: errorCode 0, resultCode 0 and the score as the
     * percentage of equal bytes (100 = same template), or resultCode RESULT_NO_TEMPLATE.
     */
    @Override
    public synchronized MatchResult matchFingerPrint() {
        long end = System.currentTimeMillis() + FINGER_WAIT_MS;
        for (long left = FINGER_WAIT_MS; mFinger == null && left > 0; left = end - System.currentTimeMillis()) {
            try {
                wait(left);
            } catch (InterruptedException e) {
                break;
            }
        }
        byte[] finger = mFinger;
        mFinger = null;
        if (finger == null) {
            return new MatchResult(ERROR_NO_FINGER, -1, 0);
        }
        BBoxIDCard card = mLastIdCard;
        byte[] template = card == null ? null : card.getFingerprint();
        if (template == null || template.length == 0) {
            return new MatchResult(0, RESULT_NO_TEMPLATE, 0);
        }
        int same = 0;
        for (int i = 0; i < Math.min(finger.length, template.length); i++) {
            if (finger[i] == template[i]) {
                same++;
            }
        }
        return new MatchResult(0, 0, same * 100 / Math.max(finger.length, template.length));
    }
}
