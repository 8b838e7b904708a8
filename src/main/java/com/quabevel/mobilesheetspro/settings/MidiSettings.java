/*
 * Loads and saves MIDI options. Channel, echo and device type come from the main preferences
 * passed in. Manager type, source type and the saved input and output port lists live in a
 * separate private "midi_settings" preferences file. save writes that separate file in the same
 * count-plus-indexed-key layout that load reads. load adjusts the manager type and port lists to
 * the MIDI support the device reports.
 */
package com.quabevel.mobilesheetspro.settings;

import android.content.Context;
import android.content.SharedPreferences;

import com.quabevel.mobilesheetspro.storage.AppUtils;
import com.quabevel.mobilesheetspro.storage.DeviceCapabilities;

import java.util.ArrayList;

public class MidiSettings {
	public static int midiChannel;
	public static boolean supportMultipleMidiChannels=false;
	public static boolean midiEcho=false;
	public static int midiDeviceType;
	
	public static boolean showOnlyMidi=true;
	public static int midiManagerType;
	public static ArrayList<String> inputPorts=new ArrayList<>();
	public static ArrayList<String> outputPorts=new ArrayList<>();
	public static int midiSourceType=0;

	public static void load(Context context, SharedPreferences prefs)
	{
        // The stored channel is 1-based and the field is 0-based, clamped to 0..15. For example,
        // "1" gives 0 and "17" gives 16, which is clamped to 15.
        String temp=prefs.getString("midi_channel", "1");
        midiChannel=AppUtils.parseIntOrDefault(temp, 1)-1;
        if(midiChannel<0)
        	midiChannel=0;
        
        if(midiChannel>15)
        	midiChannel=15;
        
        supportMultipleMidiChannels =prefs.getBoolean("support_multiple_midi_channels", false);
        
        midiEcho =prefs.getBoolean("midi_echo", false);
        // Mirror the echo flag into the MIDI library
        d.a.b.a.a.e_2.a = midiEcho;
        
        temp=prefs.getString("midi_device_type", "Generic");
        // Unlisted device names, including "Generic", give code 0. "KORG" gives 1 and "Genos"
        // gives 2.
        switch(temp)
        {
        default:
        	midiDeviceType=0;
        	break;
        case "KORG":
        	midiDeviceType=1;
        	break;
        case "Genos":
        	midiDeviceType=2;
        	break;
        }        
        
        SharedPreferences midiPrefs=context.getSharedPreferences("midi_settings", Context.MODE_PRIVATE);
        showOnlyMidi=midiPrefs.getBoolean("show_only_midi", true);
        midiManagerType=midiPrefs.getInt("midi_manager_type", midiManagerType);
        midiSourceType=midiPrefs.getInt("midi_source_type", 0);
        
        // The lists are cleared first so repeated loads do not duplicate ports. When the manager
        // is unsupported, the lists stay empty.
        inputPorts.clear();
        outputPorts.clear();
        
        // With no MIDI support the manager type is forced to 0. With MIDI but no manager support,
        // only type 1 is reset to 0, and other types are kept.
        if(!DeviceCapabilities.supportsMidi())
        	midiManagerType=0;
        else if(!DeviceCapabilities.supportsMidiManager())
        {
        	if(midiManagerType==1)
        		midiManagerType=0;
        }
        else
        {
        	int numInputs=midiPrefs.getInt("num_input_ports", 0);
        	for(int i=0; i<numInputs; i++)
        	{
        		String portName=midiPrefs.getString("input_port_"+i, "");
        		// Empty names are skipped, so the list can end up shorter than num_input_ports.
        		if(portName.length()>0)
        			inputPorts.add(portName);
        	}
        	
        	int numOutputs=midiPrefs.getInt("num_output_ports", 0);
        	for(int i=0; i<numOutputs; i++)
        	{
        		String portName=midiPrefs.getString("output_port_"+i, "");
        		if(portName.length()>0)
        			outputPorts.add(portName);
        	}
        }
	}
	
	public static void save(Context context)
	{
		SharedPreferences midiPrefs=context.getSharedPreferences("midi_settings", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor=midiPrefs.edit();
		// Clearing first drops port keys beyond the new counts. For example, going from three
		// ports to one removes input_port_1 and input_port_2.
		editor.clear();

		editor.putBoolean("show_only_midi", showOnlyMidi);
		editor.putInt("midi_manager_type", midiManagerType);
		editor.putInt("midi_source_type", midiSourceType);
		
		editor.putInt("num_input_ports", inputPorts.size());
		for(int i=0; i<inputPorts.size(); i++)
			editor.putString("input_port_"+i, inputPorts.get(i));
		
		editor.putInt("num_output_ports", outputPorts.size());
		for(int i=0; i<outputPorts.size(); i++)
			editor.putString("output_port_"+i, outputPorts.get(i));
		
		editor.apply();
	}

	public static boolean isMidiManagerTypeOne()
	{
		return midiManagerType==1;
	}
}
