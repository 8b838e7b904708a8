/*
 * Callback invoked with an address and the boolean flag set for it.
 */
package com.quabevel.mobilesheetspro.midi;

public interface DeviceFlagSetter {
    void onFlagSet(String address, boolean flag);
}
