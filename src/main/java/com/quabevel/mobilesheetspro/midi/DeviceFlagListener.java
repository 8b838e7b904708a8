/*
 * Callback told that the boolean flag of the device at an address changed.
 */
package com.quabevel.mobilesheetspro.midi;

public interface DeviceFlagListener {
    void onFlagChanged(String address, boolean flag);
}
