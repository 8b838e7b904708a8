/*
 * Edits a length of time with separate hours, minutes and seconds pickers, and hands the three
 * values to a DurationListener when OK is pressed. The constructor splits a seconds count into the
 * fields, and setupContent applies the limits and initial values to the pickers. toSeconds joins
 * the parts again.
 */
package com.quabevel.mobilesheetspro.dialogs;

import android.content.Context;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.quabevel.mobilesheetspro.common.LayoutIds;
import com.quabevel.mobilesheetspro.common.StringResourceIds;
import com.quabevel.mobilesheetspro.common.ViewIds;
import com.quabevel.mobilesheetspro.ui.views.NumberPicker;

public class DurationPickerDialog extends DialogBase
{
	public interface DurationListener
	{
		public void onDurationSet(DurationPickerDialog dlg, int hours, int minutes, int seconds);
	}

	String title;
	DurationListener listener;

	NumberPicker hoursPicker;
	NumberPicker minutesPicker;
	NumberPicker secondsPicker;
	/**
	 * Initial picker values, filled by splitDuration.
	 */
	int hours = 0, minutes = 0, seconds = 0;
	/**
	 * Upper limits for the pickers. Change them with setMaxValues before the content is set up,
	 * since setupContent reads them only once.
	 */
	int maxHours = 23, maxMinutes = 59, maxSeconds = 59;

	public DurationPickerDialog(Context context, int nSeconds, final DurationListener listener)
	{
		this(context, nSeconds, listener, context.getString(StringResourceIds.durationTitle));
	}

	@Override
	protected void setupContent(View v, AlertDialog.Builder alert)
	{
		hoursPicker = (NumberPicker)v.findViewById(ViewIds.hoursPicker);
		minutesPicker = (NumberPicker)v.findViewById(ViewIds.minutesPicker);
		secondsPicker = (NumberPicker)v.findViewById(ViewIds.secondsPicker);

		hoursPicker.setMinValue(0);
		hoursPicker.setMaxValue(maxHours);
		minutesPicker.setMinValue(0);
		minutesPicker.setMaxValue(maxMinutes);
		secondsPicker.setMinValue(0);
		secondsPicker.setMaxValue(maxSeconds);

		hoursPicker.setValue(hours);
		minutesPicker.setValue(minutes);
		secondsPicker.setValue(seconds);
	}

	public void setMaxValues(int maxHours, int maxMinutes, int maxSeconds)
	{
		this.maxHours = maxHours;
		this.maxMinutes = maxMinutes;
		this.maxSeconds = maxSeconds;
	}

	@Override
	protected String getTitle()
	{
		return title;
	}

	@Override
	protected void onShown()
	{

	}

	/**
	 * Reports the raw picker values; the caller can join them with toSeconds.
	 */
	@Override
	protected void onOk()
	{
		if(listener != null)
		{
			listener.onDurationSet(this, hoursPicker.getValue(), minutesPicker.getValue(), secondsPicker.getValue());
		}
	}

	public DurationPickerDialog(Context context, int nSeconds, final DurationListener listener, String title)
	{
		super(context, LayoutIds.duration_picker_dialog);
		splitDuration(nSeconds);
		this.listener = listener;
		this.title = title;
	}

	/**
	 * Example: 3725 seconds gives hours 1 and a remainder of 125, which gives minutes 2 and
	 * seconds 5. Hours are not capped here, so 90000 gives 25.
	 */
	private void splitDuration(int nSeconds)
	{
		hours = nSeconds/3600;
		int remainder = nSeconds%3600;
		minutes = remainder/60;
		seconds = remainder%60;
	}

	/**
	 * Inverse of splitDuration: (1, 2, 5) gives 3725.
	 */
	public static int toSeconds(int nHours, int nMinutes, int nSeconds)
	{
		return nHours*3600 + nMinutes*60 + nSeconds;
	}
}
