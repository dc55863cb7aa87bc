/*
 * Attach and detach notices, with overloads for input and output devices.
 */
package com.pelnelio.device.input;

import com.pelnelio.device.Device;

public interface IDeviceStatusChangeListener {

    void onDeviceStatusChanged(Device.Input type, boolean attached);

    void onDeviceStatusChanged(Device.Output type, boolean attached);
}
