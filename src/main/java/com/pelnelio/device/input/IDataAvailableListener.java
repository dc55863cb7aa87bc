/*
 * Callback for data read from an input device, tagged with its kind.
 */
package com.pelnelio.device.input;

import com.pelnelio.device.Device;

public interface IDataAvailableListener {

    /**
     * device is the data read, one of the classes in device.input.devices.
     */
    void onDataAvailable(Device.Input type, Object device);
}
