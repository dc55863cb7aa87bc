/*
 * Contract for the device layer. It lists the attached inputs and lets callers subscribe to attach
 * and detach events. Callers can also subscribe to data read from chosen inputs, switch inputs on
 * or off, and run a fingerprint match.
 */
package com.pelnelio.device;

import android.os.RemoteException;

import com.pelnelio.device.input.IDataAvailableListener;
import com.pelnelio.device.input.IDeviceStatusChangeListener;
import com.pelnelio.device.input.MatchResult;

import java.util.List;

/**
 * The device layer: attached inputs, their data listeners and the fingerprint matcher.
 */
public interface DeviceManager {

    List<Device.Input> getInputDevcies();

    void registerDeviceStatusChangeListener(IDeviceStatusChangeListener listener);

    void unregisterDeviceStatusChangeListener(IDeviceStatusChangeListener listener);

    /**
     * Registers one listener for several input kinds in a single call.
     */
    void registerDataAvailableListener(List<Device.Input> types, IDataAvailableListener listener);

    void registerDataAvailableListener(Device.Input type, IDataAvailableListener listener);

    void unregisterDataAvailableListener(IDataAvailableListener listener);

    /**
     * Removes the listener for just this input kind; the single-argument overload takes no kind.
     */
    void unregisterDataAvailableListener(Device.Input type, IDataAvailableListener listener);

    void disableOrEnableInput(Device.Input type, boolean enable);

    void disableOrEnableAllInput(boolean enable);

    /**
     * Remote call; a failure of the device service surfaces as RemoteException.
     */
    MatchResult matchFingerPrint() throws RemoteException;
}
