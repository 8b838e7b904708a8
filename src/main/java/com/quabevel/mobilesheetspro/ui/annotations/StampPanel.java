/*
 * Floating panel for choosing a stamp and setting its size and opacity, passing each change to the
 * owning AnnotationsActivity. The stamp icon list is built on the activity's executor and handed
 * to the UI thread through StampHandler, which installs it in the spinner and reselects the index
 * saved under "StampIndex". Listeners are attached only in setupListeners, so it has to be called
 * after construction. Opacity runs from 1 to 255 on a slider whose progress is one less, and size
 * runs from 1 to 500 percent; both can also be typed into dialogs whose results come back in
 * onValueChanged.
 */
package com.quabevel.mobilesheetspro.ui.annotations;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.quabevel.mobilesheetspro.common.LayoutIds;
import com.quabevel.mobilesheetspro.common.ResourceIds;
import com.quabevel.mobilesheetspro.common.StringResourceIds;
import com.quabevel.mobilesheetspro.common.ViewIds;
import com.quabevel.mobilesheetspro.core.AnnotationCache;
import com.quabevel.mobilesheetspro.adapter.IconSpinnerAdapter;
import com.quabevel.mobilesheetspro.bookmarks.ReaderOverlay;
import com.quabevel.mobilesheetspro.dialogs.InputNumberDialog;
import com.quabevel.mobilesheetspro.storage.ViewUtils;
import com.quabevel.mobilesheetspro.ui.common.RepeatTouchListener;
import com.quabevel.mobilesheetspro.ui.common.SpinnerWrapper;
import com.quabevel.mobilesheetspro.ui.views.AnchoredPopup;
import com.quabevel.mobilesheetspro.ui.views.PanelSettings;

public class StampPanel extends AnchoredPopup implements View.OnClickListener, SeekBar.OnSeekBarChangeListener,
                                                        View.OnTouchListener, InputNumberDialog.Listener,
                                                        SpinnerWrapper.SpinnerListener, RepeatTouchListener.RepeatListener
{
	/**
	 * Created without a Looper argument, so it handles messages on the looper of the thread that
	 * constructs it, the one running the StampPanel constructor.
	 */
	private static class StampHandler extends Handler
	{
		StampPanel owner = null;

		public StampHandler(StampPanel owner)
		{
			this.owner = owner;
		}

		/*
		 * Message 0 is sent once the stamp list has been loaded.
		 */
		@Override
		public void handleMessage(Message inputMessage)
		{
			if(inputMessage.what == 0)
			{
				owner.stampSpinner.setAdapter(owner.stampList);

				// The same preference file that AnnotationSettings uses.
				SharedPreferences prefs = owner.annotationsActivity.getSharedPreferences("annotation_settings", Context.MODE_PRIVATE);
				int sIndex = prefs.getInt("StampIndex", 0);
				// Index 0 leaves the spinner at its default entry and does not call selectStamp.
				if(sIndex > 0)
				{
					owner.stampSpinner.setSelection(sIndex, true);
					owner.annotationsActivity.selectStamp(sIndex);
				}
			}
		}
	}

	ImageButton closeButton = null;
	SeekBar alphaSlider = null;
	TextView alphaValueText = null;
	SpinnerWrapper stampSpinner = null;
	EditText sizeEditText = null;
	ImageButton sizeMinusButton = null;
	ImageButton sizePlusButton = null;
    TextView sizeLabel;
    TextView alphaLabel;

	RepeatTouchListener sizeMinusRepeater = null;
	RepeatTouchListener sizePlusRepeater = null;

	/**
	 * Assigned on the executor thread and used by the spinner only after message 0 arrives.
	 */
	IconSpinnerAdapter stampList = null;
	StampHandler stampHandler = null;

	AnnotationsActivity annotationsActivity;
	PanelSettings panelSettings;

	public StampPanel(AnnotationsActivity _activity)
	{
		super(_activity, ViewIds.floatingStampLayout, ViewIds.stampMoveButton);
		annotationsActivity = _activity;
		sizeEditText = (EditText) view.findViewById(ViewIds.editStampSize);
		stampSpinner = new SpinnerWrapper((Spinner) view.findViewById(ViewIds.spinnerStamp));
		closeButton = (ImageButton) view.findViewById(ViewIds.stampCloseButton);
		alphaSlider = (SeekBar) view.findViewById(ViewIds.sliderStampAlpha);
		alphaValueText = (TextView) view.findViewById(ViewIds.stampAlphaValue);
		sizeMinusButton = (ImageButton) view.findViewById(ViewIds.btnMinusStampSize);
		sizePlusButton = (ImageButton) view.findViewById(ViewIds.btnPlusStampSize);
		stampHandler = new StampHandler(this);
        sizeLabel = (TextView) view.findViewById(ViewIds.stampSizeLabel);
        alphaLabel = (TextView) view.findViewById(ViewIds.labelStampAlpha);

		// Replaces the wrapper created above; this one has the panel registered as its listener,
		// so it is the one that reports selections.
		stampSpinner = this.createStampSpinner(ViewIds.spinnerStamp, ResourceIds.stamps,
                null,
                false,
                LayoutIds.spinner_image_item_white,
                LayoutIds.spinner_image_dropdown_item_white);

		// Load the stamp icons in the background, then hand them to the spinner on the UI thread
		_activity.executor.execute(() -> {
            stampList = ViewUtils.createIconSpinnerAdapter(annotationsActivity,
                    stampSpinner.getSpinner(), ResourceIds.stamps, AnnotationCache.annotationIcons, false,
                        LayoutIds.spinner_image_item_white,
                        LayoutIds.spinner_image_dropdown_item_white, false);

            // Posting only after stampList is assigned means the handler sees the finished
            // adapter.
            stampHandler.sendEmptyMessage(0);
        });

        this.panelSettings = new PanelSettings(this.activity, this, "annotation_settings_stamp");
	}

    @Override
    public void onRelease(ImageButton button) {
        // Runs when a held size button is released and commits the size changes made since
        // onPress, then redraws.
        annotationsActivity.commitChanges();
        annotationsActivity.drawingView.notifyChanged();
    }

    public void setupListeners()
	{
		alphaSlider.setOnSeekBarChangeListener(this);
		alphaValueText.setClickable(true);
		alphaValueText.setOnTouchListener(this);
		sizeEditText.setOnKeyListener(null);
		sizeEditText.setOnTouchListener(this);
		closeButton.setOnClickListener(this);

		// The size buttons get repeat listeners rather than click listeners, so holding one steps
		// the size through onPress and onRepeat.
		sizeMinusRepeater = new RepeatTouchListener(this, sizeMinusButton, 100);
		sizePlusRepeater = new RepeatTouchListener(this, sizePlusButton, 100);
	}

	@Override
	public void onClick(View v)
	{
		if(v == closeButton)
		{
			this.hideWithKeyboard();
		}
		else if(v == sizeMinusButton)
		{
			// Keeps the size within 1 to 500, the same range the size dialog offers.
			if(annotationsActivity.stampSize > 1)
			{
				annotationsActivity.setStampSize(annotationsActivity.stampSize - 1, true);
				sizeEditText.setText(String.valueOf(annotationsActivity.stampSize));
			}
		}
		else if(v == sizePlusButton)
		{
			if(annotationsActivity.stampSize < 500)
			{
				annotationsActivity.setStampSize(annotationsActivity.stampSize + 1, true);
				sizeEditText.setText(String.valueOf(annotationsActivity.stampSize));
			}
		}
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		// Changes made in code, such as restoreSettings setting the progress, are ignored.
		if(!fromUser)
			return;

		// Progress is 0-based, so 0 to 254 becomes alpha 1 to 255. This passes false while the
		// thumb moves and onStopTrackingTouch passes true on release; 3 is the type number
		// StampAnnotation gives its base.
		annotationsActivity.setAlpha(progress + 1, false, 3);
		alphaValueText.setText(String.valueOf(progress + 1));
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		annotationsActivity.setAlpha(seekBar.getProgress()+1, true, 3);
		alphaValueText.setText(String.valueOf(seekBar.getProgress()+1));
	}

	@Override
	public boolean onTouch(View view, MotionEvent me) {

		// Only lifting the finger opens a dialog; every other action goes to AnchoredPopup's
		// onTouch.
		if(me.getAction() != MotionEvent.ACTION_UP)
			return super.onTouch(view, me);

		if(view == alphaValueText)
		{
			new InputNumberDialog(annotationsActivity, annotationsActivity.getString(StringResourceIds.alpha_value_prompt),
                    alphaSlider.getProgress()+1,
                    1, 255, this, alphaValueText).show();
			return true;
		}
		else if(view == sizeEditText)
		{
			// Opens at the current stamp size and shows the stamp preview bitmap zoomed to that
			// size.
			new PreviewSliderDialog(annotationsActivity, annotationsActivity.getString(StringResourceIds.stamp_size_prompt),
                    annotationsActivity.stampSize,
                    1, 500, this, sizeEditText, previewWindow -> {
                previewWindow.setBitmap(annotationsActivity.stampPreviewBitmap);
                previewWindow.setZoom(annotationsActivity.stampSize);
                previewWindow.setPreviewMode(PreviewWindow.Mode.Symbol);
            }).show();
			return true;
		}

		return super.onTouch(view, me);
	}

	@Override
	public void onValueChanged(View view, int value) {

		// The view passed to each dialog tells which one answered.
		if(view == alphaValueText)
		{
			annotationsActivity.setAlpha(value, true, 3);
			alphaValueText.setText(String.valueOf(value));
		}
		else if(view == sizeEditText)
		{
			annotationsActivity.setStampSize(value, true);
			String text = String.valueOf(value) + "%";
			sizeEditText.setText(text);
		}
	}

	@Override
	public void onDismissed() {

		// Gives focus back to the drawing view and hides any keyboard a dialog opened, then
		// reapplies the system UI visibility.
		annotationsActivity.drawingView.focusView.requestFocus();
		annotationsActivity.drawingView.hideSoftKeyboard();
		ReaderOverlay.applySystemUiVisibility(annotationsActivity);
	}

	@Override
	public void onSpinnerItemSelected(SpinnerWrapper wrapper, Spinner spinner, int position) {

		// -1 means no item and is ignored.
		if(position == -1) return;

		if(wrapper == stampSpinner)
		{
			annotationsActivity.selectStamp(position);
		}
	}

    @Override
    public void onPress(ImageButton button) {

        // Remember the current state of the selected stamps before they are resized
        annotationsActivity.originalAnnotations.clear();
        // Only type 3 annotations, the stamps, are snapshotted, each clone keyed by its live
        // object.
        for(Annotation ann : annotationsActivity.selectedAnnotations)
        {
            if(ann.getType() == 3)
            {
                annotationsActivity.originalAnnotations.put(ann, ann.clone());
            }
        }

        // An immediate step means a single tap changes the size by one.
        this.onRepeat(button, 100);
    }

    @Override
    public void onRepeat(ImageButton button, int duration) {
        if(button == sizeMinusButton)
        {
            // Uses the same 1 to 500 limits as onClick.
            if(annotationsActivity.stampSize > 1)
            {
                annotationsActivity.setStampSize(annotationsActivity.stampSize - 1, true);
                sizeEditText.setText(String.valueOf(annotationsActivity.stampSize));
            }
        }
        else if(button == sizePlusButton)
        {
            if(annotationsActivity.stampSize < 500)
            {
                annotationsActivity.setStampSize(annotationsActivity.stampSize + 1, true);
                sizeEditText.setText(String.valueOf(annotationsActivity.stampSize));
            }
        }
    }

    public void restoreSettings(SharedPreferences prefs) {
        panelSettings.restore();
        int size = prefs.getInt("StampSize", 100);
        // Only values that differ from the defaults are applied; a stored 100 or a missing key
        // leaves the field and the activity's size as they are.
        if(size != 100)
        {
            sizeEditText.setText(String.valueOf(size));
            annotationsActivity.setStampSize(size, false);
        }

        int alpha = prefs.getInt("StampAlpha", 255);
        if(alpha != 255)
        {
            // Slider progress is the alpha value minus one.
            alphaSlider.setProgress(alpha-1);
            alphaValueText.setText(String.valueOf(alpha));
        }
    }

    public SpinnerWrapper createStampSpinner(int spinnerResId,
            int symbolsResId, int[] iconsResId, boolean fromAssets,
            int spinnerItemResId, int spinnerDropdownResId)
    {
        // Finds the spinner in this panel's layout, fills it with icons, and registers this panel
        // as its listener.
        Spinner spin = (Spinner) view.findViewById(spinnerResId);
        SpinnerWrapper wrapper = new SpinnerWrapper(spin);
        ViewUtils.setupIconSpinner(annotationsActivity,
                wrapper.getSpinner(), symbolsResId, iconsResId, fromAssets,
                spinnerItemResId, spinnerDropdownResId);

        wrapper.setListener(this);
        return wrapper;
    }
}
