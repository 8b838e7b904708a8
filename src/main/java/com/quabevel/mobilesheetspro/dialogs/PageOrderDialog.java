/*
 * Edits a song's page order string, limits what can be typed, and enables OK only when
 * PageOrderTextWatcher finds the text valid with every page inside the document. The page count
 * comes from the constructor or, when that value is not positive, from the DocumentLoader in
 * onShown. A -2 answer starts a load, and PageOrderLoadListener calls onShown again once the
 * document opens. The accepted text goes to the PageOrderCallback.
 */
package com.quabevel.mobilesheetspro.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.text.InputFilter;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.DigitsKeyListener;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.quabevel.mobilesheetspro.common.LayoutIds;
import com.quabevel.mobilesheetspro.common.StringResourceIds;
import com.quabevel.mobilesheetspro.common.ViewIds;
import com.quabevel.mobilesheetspro.core.DocumentLoader;
import com.quabevel.mobilesheetspro.database.PageOrder;
import com.quabevel.mobilesheetspro.database.PdfHandle;
import com.quabevel.mobilesheetspro.database.Song;
import com.quabevel.mobilesheetspro.settings.AppSettings;
import com.quabevel.mobilesheetspro.storage.AppUtils;

public class PageOrderDialog extends DialogBase
{
	EditText orderEdit;
	TextView totalPagesText;
	Spinner keyboardSpinner;
	String initialOrder;
	/**
	 * Number of pages used for bounds checks. Zero or less means unknown until onShown asks the
	 * loader.
	 */
	int totalPages = 0;
	PdfHandle file;
	/**
	 * True when no positive page count was supplied, so onShown must ask the loader.
	 */
	boolean autoLoad = true;
	PageOrderCallback callback;
	Song song;
	DocumentLoader loader;

	public interface PageOrderCallback
	{
		void onOrderChanged(String orderStr);
	}

	public PageOrderDialog(Context context, String order, Song doc, PdfHandle file, DocumentLoader loader,
		PageOrderCallback callback)
	{
		this(context, order, doc, file, loader, -1, callback);
	}

	public PageOrderDialog(Context context, String order, Song doc, PdfHandle file, DocumentLoader loader, int nTotalPages,
		PageOrderCallback callback)
	{
		super(context, LayoutIds.page_order_dialog_layout);
		this.callback = callback;
		initialOrder = order;
		this.file = file;
		song = doc;
		this.loader = loader;
		autoLoad = nTotalPages <= 0;
		totalPages = nTotalPages;
	}

	@Override
	protected void setupContent(View v, AlertDialog.Builder alert)
	{
		orderEdit = (EditText)v.findViewById(ViewIds.orderEditText);
		totalPagesText = (TextView)v.findViewById(ViewIds.totalPagesValue);
		keyboardSpinner = (Spinner)v.findViewById(ViewIds.keyboardSpinner);

		// The keyboard choice persists under page_order_keyboard and defaults to position 1.
		int type = PreferenceManager.getDefaultSharedPreferences(context).getInt("page_order_keyboard", 1);
		keyboardSpinner.setSelection(type, true);
		setKeyboardType(type);

		keyboardSpinner.setOnItemSelectedListener(new PageOrderKeyboardListener(this));
	}

	/**
	 * Type 0 uses a text keyboard with the character filter. Type 1 uses a number keyboard
	 * accepting digits, '-', ',' and '.', with dots turned into commas. Type 2 uses a phone
	 * keyboard with the character filter. Other values change nothing.
	 */
	final void setKeyboardType(int type)
	{
		if(type == 0)
		{
			orderEdit.setKeyListener(null);
			orderEdit.setInputType(android.text.InputType.TYPE_CLASS_TEXT);
			orderEdit.setFilters(new InputFilter[] {new PageOrderCharFilter()});
		}
		else if(type == 1)
		{
			orderEdit.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
			orderEdit.setKeyListener(DigitsKeyListener.getInstance("0123456789-,."));
			orderEdit.setFilters(new InputFilter[] {new DotToCommaFilter()});
		}
		else if(type == 2)
		{
			orderEdit.setInputType(android.text.InputType.TYPE_CLASS_PHONE);
			orderEdit.setFilters(new InputFilter[] {new PageOrderCharFilter()});
		}
	}

	@Override
	protected String getTitle()
	{
		return context.getString(StringResourceIds.page_order_title);
	}

	@Override
	protected void onShown()
	{
		// The initial text is set before the watcher is attached at the end, so it is not
		// validated and OK stays disabled until the user edits.
		if(initialOrder.length() > 0)
		{
			orderEdit.setText(initialOrder);
			orderEdit.setSelection(orderEdit.length());
		}

		int nPageCount = totalPages;

		if(autoLoad)
		{
			nPageCount = loader.getPageCount(song, file, AppSettings.usesQualityRender());
		}

		// A count of -1 means the file could not be read, so the user is told and the dialog
		// closes.
		if(nPageCount == -1)
		{
			AppUtils.showOkDialog(context, context.getString(StringResourceIds.unable_to_load_file, file.getFileName()),
				(dialogInterface, which) -> dialog.dismiss());
			return;
		}
		else if(nPageCount == -2)
		{
			// The count is not ready yet, so the dialog listens for the load. The dismiss listener
			// is replaced so that the loader listener is cleared and the caller's dismissListener
			// still runs.
			loader.setListener(new PageOrderLoadListener(PageOrderDialog.this));
			dialog.setOnDismissListener(dialogInterface -> {
				loader.setListener(null);
				if(dismissListener != null)
					dismissListener.onDismiss(dialogInterface);
			});

			if(AppSettings.usesQualityRender())
			{
				// If the load returns no handle or the status is -4, setup stops here and finishes
				// when the listener calls onShown again.
				if(loader.loadRender(file, song, file.getPath(), true, true, null, 0) == null || file.getRenderStatus() == -4)
					return;
			}
			else
			{
				if(loader.loadDocument(file, song, file.getPath(), true, true, null, 0) == null || file.getDocumentStatus() == -4)
					return;
			}

			nPageCount = loader.getPageCount(song, file, AppSettings.usesQualityRender());
		}

		totalPages = nPageCount;

		// The watcher receives the OK button so it can enable it only for valid input.
		Button okButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
		orderEdit.addTextChangedListener(new PageOrderTextWatcher(this, 100, okButton));
		okButton.setEnabled(false);
		totalPagesText.setText(String.valueOf(totalPages));
	}

	@Override
	protected void onOk()
	{
		if(callback != null)
			callback.onOrderChanged(orderEdit.getText().toString());
	}

	/**
	 * Page indices are zero-based: with 5 total pages, indices 0 to 4 pass and 5 fails. An empty
	 * order passes.
	 */
	boolean isWithinPageCount(PageOrder order)
	{
		int count = order.getCount();
		for(int i = 0; i < count; i++)
		{
			int page = order.getPageIndex(i);
			if(page >= totalPages || page < 0)
				return false;
		}
		return true;
	}

	/**
	 * Keeps only digits, ',' and '-', and also accepts '.'.
	 */
	public class PageOrderCharFilter implements InputFilter
	{
		private final char[] allowedChars = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', ',', '-'};

		public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart,
			int dend)
		{
			// Editable sources are trimmed in place, walking backwards so that a deletion does not
			// shift characters not yet checked. Other sources are rebuilt into a new string with
			// each '.' written as ','.
			if(source instanceof SpannableStringBuilder)
			{
				SpannableStringBuilder sourceBuilder = (SpannableStringBuilder)source;
				for(int i = end - 1; i >= start; i--)
				{
					char currentChar = source.charAt(i);
					boolean allowedChar = false;
					for(char allowedChar1 : allowedChars)
					{
						if(currentChar == '.')
							currentChar = ',';
						if(currentChar == allowedChar1)
						{
							allowedChar = true;
							break;
						}
					}
					if(!allowedChar)
					{
						sourceBuilder.delete(i, i + 1);
					}
				}
				return source;
			}
			else
			{
				StringBuilder filteredStringBuilder = new StringBuilder(end);
				for(int i = 0; i < end; i++)
				{
					char currentChar = source.charAt(i);
					boolean allowedChar = false;
					for(char allowedChar1 : allowedChars)
					{
						if(currentChar == '.')
							currentChar = ',';
						if(currentChar == allowedChar1)
						{
							allowedChar = true;
							break;
						}
					}
					if(allowedChar)
					{
						filteredStringBuilder.append(currentChar);
					}
				}
				return filteredStringBuilder.toString();
			}
		}

	}

	/**
	 * Turns every '.' typed on the number keyboard into ','. Editable sources are changed in
	 * place; other sources become a new string.
	 */
	public class DotToCommaFilter implements InputFilter
	{
		public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend)
		{
			if(source instanceof SpannableStringBuilder)
			{
				SpannableStringBuilder builder = (SpannableStringBuilder)source;
				for(int i = end - 1; i >= start; i--)
				{
					char currentChar = source.charAt(i);
					if(currentChar == '.')
					{
						builder.replace(i, i + 1, ",");
					}
				}
				return source;
			}
			else
			{
				StringBuilder stringBuilder = new StringBuilder(end);
				for(int i = 0; i < end; i++)
				{
					char currentChar = source.charAt(i);
					if(currentChar == '.')
					{
						currentChar = ',';
					}
					stringBuilder.append(currentChar);
				}
				return stringBuilder.toString();
			}
		}
	}
}
