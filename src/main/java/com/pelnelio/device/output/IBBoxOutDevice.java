/*
 * Output device contract: send commands, report its kind and accept the binder it is driven
 * through.
 */
package com.pelnelio.device.output;

import android.os.IBinder;
import android.os.RemoteException;

import com.pelnelio.device.Device;

/**
 * An output device driven through a binder the device layer hands over.
 */
public interface IBBoxOutDevice {

    int sendCmd(Object cmd) throws RemoteException;

    Device.Output getDeviceType();

    int setAidlInterface(IBinder remote);
}
