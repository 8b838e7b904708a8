/* Stand-in for the USB MIDI driver library's device filter (a device library that can't be had):
   its one filter takes the devices with a USB MIDI streaming interface (audio class 1, subclass 3). */
package usbmidi.driver.usb.device.filter;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;

import java.util.Collections;
import java.util.List;

public class UsbDeviceFilter {
    public static List<UsbDeviceFilter> loadFilters(Context context) {
        return Collections.singletonList(new UsbDeviceFilter());
    }

    public boolean matches(UsbDevice device) {
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface usbInterface = device.getInterface(i);
            if (usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_AUDIO && usbInterface.getInterfaceSubclass() == 3)
                return true;
        }
        return false;
    }
}
