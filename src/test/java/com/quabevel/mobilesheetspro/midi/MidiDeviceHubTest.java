/*
 * Feeds MidiTrigger commands through a MidiDeviceHub and compares the exact bytes collected in the
 * device's sent buffer. Setup puts static MidiSettings values in place, adds the device to
 * e_2.connected, then builds, initializes and connects the hub, in that order. Teardown releases
 * the hub and empties e_2.connected so the next test starts with only its own device. usbDevice()
 * builds the UsbDevice by reflection and is reused by MidiJobsTest.
 */
package com.quabevel.mobilesheetspro.midi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbDevice;

import com.quabevel.mobilesheetspro.database.MidiTrigger;
import com.quabevel.mobilesheetspro.settings.MidiSettings;

import d.a.b.a.a.e_2;
import d.a.b.a.b.f_2;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Constructor;
import java.util.ArrayList;

/** A song's MIDI commands reach a USB device as the bytes of their messages. */
@RunWith(RobolectricTestRunner.class)
public class MidiDeviceHubTest {
    /**
     * This is a field initializer, and JUnit makes a new instance for each test, so every test
     * starts with an empty sent buffer.
     */
    final f_2 device = new f_2(usbDevice());

    static UsbDevice usbDevice() {
        try {
            // The constructor is not public, so it is looked up by its exact sixteen parameter
            // types. Any mismatch throws NoSuchMethodException, which becomes an AssertionError
            // below.
            Constructor<UsbDevice> c = UsbDevice.class.getDeclaredConstructor(String.class, int.class, int.class, int.class, int.class,
                    int.class, String.class, String.class, String.class, UsbConfiguration[].class, IUsbSerialReader.class,
                    boolean.class, boolean.class, boolean.class, boolean.class, boolean.class);
            c.setAccessible(true);
            return c.newInstance("/dev/bus/usb/001/002", 0x0944, 0x0101, 0, 0, 0, "KORG", "Pa", "1.0",
                    new UsbConfiguration[0], new IUsbSerialReader.Stub() {
                        // Whatever package asks gets the same fixed serial.
                        public String getSerial(String packageName) { return "1"; }
                    }, false, false, false, false, false);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
    MidiDeviceHub hub;

    @Before
    public void plugIn() {
        // MidiSettings fields are static and outlive a test, so setup sets them again before each
        // hub is built.
        MidiSettings.midiManagerType = 0;
        MidiSettings.midiSourceType = 0;
        MidiSettings.supportMultipleMidiChannels = true;
        MidiSettings.midiDeviceType = 0;
        e_2.connected.add(device);
        hub = new MidiDeviceHub(RuntimeEnvironment.getApplication());
        hub.initialize();
        hub.connect();
    }

    @After
    public void unplug() {
        hub.release();
        e_2.connected.clear();
    }

    /** Type, cable, channel, MSB, LSB, value, custom value, send MSB/LSB/value, as the library's columns. */
    static MidiTrigger command(int type, int channel, int msb, int lsb, int value, int custom, boolean sendMsb, boolean sendLsb, boolean sendValue) {
        // The 1 after the name and the 0 after the type are the same for every command. The
        // true/false pair after the custom value sits where MidiJobsTest passes its send-on-load
        // and load-on-receive flags.
        return new MidiTrigger("", 1, type, 0, channel, msb, lsb, value, custom, true, false, sendMsb, sendLsb, sendValue, "", "");
    }

    @Test
    public void programChangeWithBankSelectIsSentOnTheSongsChannel() {
        assertTrue(hub.hasConnections());
        hub.sendTrigger(command(0, 1, 3, 4, 5, 0, true, true, true), null);
        // All three send flags are on, and channel 1 gives status nibble 1. The expected bytes are
        // bank select as controller 0 = 3 and controller 32 = 4 on 0xB1, then program change 0xC1
        // to 5.
        assertArrayEquals(new byte[]{(byte) 0xB1, 0, 3, (byte) 0xB1, 32, 4, (byte) 0xC1, 5}, device.sent.toByteArray());
    }

    @Test
    public void commandsFollowTheChannelAndNrpnSettings() {
        MidiSettings.supportMultipleMidiChannels = false;
        MidiSettings.midiChannel = 2;
        MidiSettings.midiDeviceType = 1;
        MidiTrigger group = new MidiTrigger("", 1, 0, 9, new ArrayList<>(), true, false, "", "");
        // Every child says channel 9, yet every expected status byte ends in 2. With multiple
        // channels off, MidiSettings.midiChannel decides the channel, and the children go out in
        // the order they were added.
        group.getChildren().add(command(1, 9, 7, 0, 100, 0, false, false, false));
        group.getChildren().add(command(4, 9, 0, 0, 0, 1234, false, false, false));
        // Only the value flag is on, so this program change is expected as 0xC2 6 with no bank
        // select controllers before it.
        group.getChildren().add(command(0, 9, 1, 2, 6, 0, false, false, true));
        hub.sendTrigger(group, null);
        // Type 1 gives controller 7 = 100. With midiDeviceType 1, the type 4 command with custom
        // value 1234 is expected as controllers 99 = 2, 98 = 64, 6 = 12 and 38 = 34. These are the
        // NRPN parameter and data-entry pairs of the MIDI standard.
        assertArrayEquals(new byte[]{(byte) 0xB2, 7, 100,
                (byte) 0xB2, 99, 2, (byte) 0xB2, 98, 64, (byte) 0xB2, 6, 12, (byte) 0xB2, 38, 34,
                (byte) 0xC2, 6}, device.sent.toByteArray());
    }
}
