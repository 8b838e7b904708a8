/*
 * Edits the MIDI commands of a song in a drag-sort list. After onEditorReady, commands is the
 * song's own links list, so every add, edit, move or removal changes the song directly; each
 * change rebuilds the adapter through refreshCommandList, and most of them set
 * editorManager.modified. Commands come from the edit dialogs, whose results arrive in
 * onCommandEdited, or from MidiListenDialog. When midiDeviceType is 2, the fragment also listens
 * to midiHelper and runs a sysex exchange started by genosLinkButton: onClick sends
 * SYSEX_PREFIX_FULL, onSysEx turns the device's replies into request and response commands, and a
 * runnable posted for 2000 ms covers the wait.
 */
package com.quabevel.mobilesheetspro.ui.editor;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.mobeta.android.dslv.DragSortListView;
import com.quabevel.mobilesheetspro.common.LayoutIds;
import com.quabevel.mobilesheetspro.common.StringResourceIds;
import com.quabevel.mobilesheetspro.common.ViewIds;
import com.quabevel.mobilesheetspro.database.MidiTrigger;
import com.quabevel.mobilesheetspro.database.Song;
import com.quabevel.mobilesheetspro.midi.DeviceFlagListener;
import com.quabevel.mobilesheetspro.midi.DeviceFlagSetter;
import com.quabevel.mobilesheetspro.midi.MidiMessageSink;
import com.quabevel.mobilesheetspro.settings.MidiSettings;
import com.quabevel.mobilesheetspro.storage.AppUtils;
import com.quabevel.mobilesheetspro.storage.ViewUtils;
import com.quabevel.mobilesheetspro.ui.common.Toaster;
import com.quabevel.mobilesheetspro.adapter.StringListAdapter;
import com.quabevel.mobilesheetspro.dialogs.DialogBase;

import java.util.ArrayList;

public class SongEditorMidiFragment extends SongEditorFragmentBase
	implements View.OnClickListener, AdapterView.OnItemClickListener, MidiCommandDialog.CommandSaveListener,
		SingleMidiCommandDialog.CommandEditListener, DeviceFlagListener, DeviceFlagSetter, MidiMessageSink {

	DragSortListView commandList = null;
	ImageButton newCommandButton = null;
	ImageButton editButton = null;
	ImageButton listenButton = null;
	ImageButton genosLinkButton = null;
	TextView genosLinkLabel;
	Song song = null;
	/**
	 * Replaced by song.links in onEditorReady; this initial list is used only before then.
	 */
	ArrayList<MidiTrigger> commands = new ArrayList<>();
	StringListAdapter commandAdapter = null;
	MidiCommandFormatter formatter;
	/**
	 * awaitingRegistration waits for the first sysex reply and awaitingResponse for the second.
	 * Both are set together in onClick and cleared as each reply is handled or when the progress
	 * dialog is cancelled.
	 */
	boolean awaitingRegistration = false;
	boolean awaitingResponse = false;
	ProgressDialog progressDialog;
	/**
	 * Built from the first reply and consumed when the second reply arrives.
	 */
	MidiTrigger requestCommand;
	MidiTrigger responseCommand;
	String genosLinkPrefix;
	MidiTrigger selectedCommand = null;
	/**
	 * Posted on commandList for 2000 ms after each request and removed once a second reply is
	 * handled.
	 */
	final Runnable timeoutRunnable = new RegistrationTimeoutRunnable(this);

	protected void selectCommand(int keyIndex) {
		// An index past the end, or a missing adapter, only disables editing and leaves
		// selectedCommand as it was.
		if (commandAdapter == null || keyIndex >= commandAdapter.getCount()) {
			editButton.setEnabled(false);

		} else {
			editButton.setEnabled(true);
			commandAdapter.setSelectedPosition(keyIndex, true);
			selectedCommand = commands.get(keyIndex);
		}
	}

	/**
	 * Rebuilds the adapter from the current commands, since every call makes a new one. The old
	 * selection carries over only while it is still in range, so with selection 4 and three
	 * commands left it is dropped. With rememberScroll, the first visible row is restored.
	 */
	protected void refreshCommandList(boolean rememberScroll) {
		int yPos = -1;
		int selection = -1;
		if (rememberScroll) {
			yPos = commandList.getFirstVisiblePosition();
		}

		if (commandAdapter != null) {
            selection = commandAdapter.getSelectedPosition();
		}

		String commandNames[] = new String[commands.size()];
		int i = 0;
		for (MidiTrigger mt : commands) {

			commandNames[i] = formatter.getCommandDescription(mt);
			i++;
		}

		commandAdapter = new StringListAdapter(getHostActivity(), commandNames, true);
		if (selection >= 0 && selection < commandNames.length) {
			commandAdapter.setSelectedPosition(selection, false);
		}

		commandList.setAdapter(commandAdapter);
		if (rememberScroll && yPos >= 0 && commandList != null) {
			commandList.setSelectionFromTop(yPos, 0);
		}

		if (MidiSettings.midiDeviceType == 2) {
			updateGenosLinkLabel();
		}
	}

	@Override
	public int getLayoutId() {
		return LayoutIds.song_editor_midi_fragment;
	}

	@Override
	public void onClick(View v) {
		// A new command opens the dialog with no command passed in, and the saved result arrives
		// in onCommandEdited.
		if (v == newCommandButton) {
			SingleMidiCommandDialog dlg = new SingleMidiCommandDialog(
					editorManager.activity,
					this,
					false,
					true,
					true,
					MidiSettings.isMidiManagerTypeOne(),
					MidiSettings.isMidiManagerTypeOne(),
					appContext.midiHelper
			);
			dlg.show();

		} else if (v == editButton) {
			// Type 7 commands are edited in MidiCommandDialog. All other types use
			// SingleMidiCommandDialog.
			if (selectedCommand.getType() == 7) {
				MidiCommandDialog dlg = new MidiCommandDialog(editorManager.activity, selectedCommand, this, appContext.midiHelper);
				dlg.show();
			} else {
				SingleMidiCommandDialog dlg = new SingleMidiCommandDialog(
						editorManager.activity,
						selectedCommand,
						this,
						false,
						true,
						true,
						MidiSettings.isMidiManagerTypeOne(),
						MidiSettings.isMidiManagerTypeOne(),
						appContext.midiHelper
				);
				dlg.show();
			}

		} else if (v == listenButton) {
			DialogBase dlg = new MidiListenDialog(editorManager.activity,
					appContext.midiHelper,
					triggers -> {
						// Several captured triggers are wrapped into one new command holding the
						// whole list, on the first trigger's port and the global MIDI channel; a
						// single trigger is added as it is.
						if (triggers.size() > 1) {
							MidiTrigger newCommand = new MidiTrigger("",
									-1,
									triggers.get(0).getPort(),
									MidiSettings.midiChannel,
									triggers,
									false,
									true,
									"",
									"");
							commands.add(newCommand);
							Activity a = editorManager.activity;
							AppUtils.showLongToast(a, a.getString(
									StringResourceIds.added_midi_command,
									formatter.getCommandName(newCommand)
							));
						} else {
							commands.add(triggers.get(0));
							Activity a = editorManager.activity;
							AppUtils.showLongToast(a, a.getString(
									StringResourceIds.added_midi_command,
									formatter.getCommandName(triggers.get(0))
							));
						}
						// The new command is last in the list, so it is selected after the
						// rebuild.
						refreshCommandList(true);
						selectCommand(commands.size() - 1);
						editorManager.modified = true;
					},
					MidiSettings.midiDeviceType == 2,
					false
			);
			dlg.show();
		} else if (v == genosLinkButton) {
			// Only one progress dialog is made. Cancelling it clears both wait flags, so later
			// replies are ignored.
			if (progressDialog == null) {
				progressDialog = ProgressDialog.show(editorManager.activity, "", editorManager.activity.getString(StringResourceIds.waiting_for_registration_message), true, true, dialog -> {
					awaitingRegistration = false;
					awaitingResponse = false;
					progressDialog = null;
				});
			}

			// First, we need to remove any existing registration commands
			boolean modified = false;
			// Walking backwards keeps remove(i) from shifting commands not yet checked. A command
			// is dropped when its sysex starts with SYSEX_PREFIX_BASE, either as a type 3 command
			// itself or as the first child of a type 7 command that has at least two children.
			for (int i = commands.size() - 1; i >= 0; i--) {
				MidiTrigger mt = commands.get(i);
				byte[] prefix = null;
				if (mt.getType() == 7) {
					if (mt.getChildren().size() < 2) {
						continue;
					}
					MidiTrigger firstTrigger = mt.getChildren().get(0);
					if (firstTrigger.getType() == 3) {
						prefix = firstTrigger.getSysex();
					} else {
						continue;
					}
				} else if (mt.getType() == 3) {
					prefix = mt.getSysex();
				} else {
					continue;
				}

				if (MidiTrigger.startsWith(prefix, MidiTrigger.SYSEX_PREFIX_BASE)) {
					commands.remove(i);
					modified = true;
				}
			}

			if (modified) {
				refreshCommandList(true);
			}

			// Both flags are set before the request goes out, so onSysEx can match the first
			// reply.
			awaitingRegistration = true;
			awaitingResponse = true;
			appContext.midiHelper.sendSystemExclusive(MidiTrigger.SYSEX_PREFIX_FULL, MidiTrigger.SYSEX_PREFIX_FULL.length, "");
			// If no second reply removes it, timeoutRunnable runs after 2000 ms.
			commandList.postDelayed(timeoutRunnable, 2000);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		selectCommand(position);
	}

	@Override
	protected void onEditorReady() {
		// Registration with editorManager happens before the host check, so it takes place even
		// when setup stops early.
		editorManager.setMidiFragment(this);

		Activity a = getHostActivity();
		if (a == null) {
			return;
		}

		// set up the configuration of the list
		formatter = new MidiCommandFormatter(a, true);
		commandList = a.findViewById(ViewIds.midiCommandList);
		newCommandButton = a.findViewById(ViewIds.btnNewCommand);
		editButton = a.findViewById(ViewIds.btnEditMidi);
		listenButton = a.findViewById(ViewIds.btnListenMidi);
		genosLinkButton = a.findViewById(ViewIds.btnGenosLink);

		// The label views are looked up only for device type 2, and every call to
		// updateGenosLinkLabel is guarded by the same check.
		if (MidiSettings.midiDeviceType == 2) {
			genosLinkLabel = a.findViewById(ViewIds.genosLinkLabel);
			genosLinkPrefix = a.getString(StringResourceIds.genosFileLabel);
		}
		newCommandButton.setOnClickListener(this);
		editButton.setOnClickListener(this);
		listenButton.setOnClickListener(this);
		genosLinkButton.setOnClickListener(this);
		editButton.setEnabled(false);


		commandList.setDropListener((from, to) -> {
			// The selection is read before the rebuild, which replaces the adapter. A moved item
			// keeps its selection only if it was the selected one: moving from 0 to 2 with row 0
			// selected selects row 2.
			int selectedPos = commandAdapter.getSelectedPosition();
			commands.add(to, commands.remove(from));
			refreshCommandList(true);
			if (selectedPos == from) {
				commandAdapter.setSelectedPosition(to, true);
			}
		});

		commandList.setRemoveListener(where -> {
			int selectedPos = commandAdapter.getSelectedPosition();
			// When the selected last row is removed, the selection first steps back one row so it
			// stays in range after the rebuild; with three rows, removing selected row 2 leaves
			// row 1 selected. Otherwise the index is kept while it is still in range, and with no
			// selection editing is disabled.
			if (selectedPos == commandAdapter.getCount() - 1 && selectedPos == where) {
				commandAdapter.setSelectedPosition(selectedPos - 1, true);
			}
			commands.remove(where);
			refreshCommandList(true);
			int newPos = commandAdapter.getSelectedPosition();
			if (newPos >= 0) {
				selectCommand(newPos);
			} else {
				editButton.setEnabled(false);
			}
		});

		commandList.setOnItemClickListener(this);

		song = editorManager.song;
		commands = song.links;
		refreshCommandList(false);
		if (commands.size() > 0) {
			selectCommand(0);

			if(MidiSettings.midiDeviceType == 2) {
				updateGenosLinkLabel();
			}
		}

		if (appContext.midiHelper != null) {
			if (MidiSettings.midiDeviceType == 2) {
				genosLinkButton.setOnLongClickListener(v -> {
					ViewUtils.showTooltip(
							genosLinkButton,
							editorManager.activity.getString(StringResourceIds.link_pdf_registration));
					return true;
				});

				// The button starts visible only when a connection already exists; onFlagChanged
				// and onFlagSet show or hide it later.
				if (appContext.midiHelper.hasConnections()) {
					genosLinkButton.setVisibility(View.VISIBLE);
				}

				// The fragment passes itself in all three listener roles, and resumeMidiListening
				// removes them again.
				appContext.midiHelper.addListeners(this, this, this);
			}

			// Matched by resume in resumeMidiListening.
			appContext.midiHelper.scheduleSuspend();

		}

		// Keeps the soft keyboard hidden for the host window.
		getHostActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}

	// type 7 commands hold a list of sub-commands, type 3 commands hold raw sysex data
	@SuppressLint("SetTextI18n")
	protected void updateGenosLinkLabel() {
		// A type 3 command whose sysex starts with SYSEX_PREFIX_BASE ends the search. A match
		// among a type 7 command's children only leaves the child loop, so a later matching
		// command can still replace the label.
		String label = null;
		for (MidiTrigger mt : commands) {
			if (mt.getType() == 7) {
				for (MidiTrigger gt : mt.getChildren()) {
					if (gt.getType() == 3) {
						if (MidiTrigger.startsWith(gt.getSysex(), MidiTrigger.SYSEX_PREFIX_BASE)) {
							label = formatter.getValueDescription(gt);
							break;
						}
					}
				}
			} else if (mt.getType() == 3) {
				if (MidiTrigger.startsWith(mt.getSysex(), MidiTrigger.SYSEX_PREFIX_BASE)) {
					label = formatter.getValueDescription(mt);
					break;
				}
			}
		}
		// With no match, the label is hidden rather than left showing an old value.
		if (label != null) {
			genosLinkLabel.setVisibility(View.VISIBLE);
			genosLinkLabel.setText(genosLinkPrefix + " " + label);
		} else {
			genosLinkLabel.setVisibility(View.GONE);
		}
	}

	/**
	 * Removes the listeners added for device type 2 before resuming midiHelper.
	 */
	public void resumeMidiListening() {
		if (appContext.midiHelper != null) {
			if (MidiSettings.midiDeviceType == 2) {
				appContext.midiHelper.removeListeners(this, this, this);
			}
			appContext.midiHelper.resume();
		}
	}

	@Override
	public void onCommandSaved(MidiTrigger commandToSave, MidiTrigger originalCommand) {
		onCommandEdited(commandToSave, originalCommand);
	}

	@Override
	public void onFlagChanged(String text, boolean flagSet) {
		// Only a cleared flag produces the attached message and shows the button, and the work
		// runs on the UI thread because it touches views.
		if (!flagSet) {
			editorManager.activity.runOnUiThread(() -> {
                Activity a = editorManager.activity;
                Toaster.makeText(a, a.getString(StringResourceIds.usb_device_attached, text), Toast.LENGTH_LONG).show();
                genosLinkButton.setVisibility(View.VISIBLE);
            });
		}
	}

	@Override
	public void onCommandEdited(MidiTrigger commandToSave, MidiTrigger originalCommand) {
		// An existing command is found with indexOf and replaced in place, keeping its position;
		// if it is no longer in the list, nothing changes. A null original appends the command and
		// selects it.
		if (originalCommand != null) {
			int cmdIdx = commands.indexOf(originalCommand);
			if (cmdIdx >= 0) {
				commands.remove(cmdIdx);
				commands.add(cmdIdx, commandToSave);
				refreshCommandList(true);
				editorManager.modified = true;
				selectedCommand = commandToSave;
			}
		} else {
			commands.add(commandToSave);
			refreshCommandList(true);
            selectCommand(commands.size() - 1);
			editorManager.modified = true;
		}
	}

	@Override
	public void onSysEx(String deviceName, byte[] data, int count, String transport) {
		// First phase: a reply longer than SYSEX_PREFIX_BASE that starts with it. Any mismatch
		// returns with both flags still waiting.
		if (awaitingRegistration && count > MidiTrigger.SYSEX_PREFIX_BASE.length) {
			for (int i = 0; i < MidiTrigger.SYSEX_PREFIX_BASE.length; i++) {
				if (data[i] != MidiTrigger.SYSEX_PREFIX_BASE[i]) {
					return;
				}
			}

			// Create a trigger for the current value
			byte[] value = new byte[count];
			byte[] offValue = new byte[count];
			System.arraycopy(data, 0, value, 0, value.length);
			// Byte 7 is zeroed before the response copy is taken, so the request and the response
			// carry the same bytes and differ only in the two flags passed to MidiTrigger.
			value[7] = 0;

			System.arraycopy(value, 0, offValue, 0, value.length);

			requestCommand = new MidiTrigger("", -1, 0, MidiSettings.midiChannel, value, true, false, "", "");

			responseCommand = new MidiTrigger("", -1, 0, MidiSettings.midiChannel, offValue, false, true, "", "");

			// The second request is posted to the list view's thread and sent on the transport the
			// reply came from.
			awaitingRegistration = false;

			commandList.post(() ->
					appContext.midiHelper.sendSystemExclusive(MidiTrigger.SYSEX_PREFIX_ALT, MidiTrigger.SYSEX_PREFIX_ALT.length, transport));

			// Returning here keeps this reply from also being checked as the second one.
			return;
		}

		// Second phase: a reply starting with SYSEX_PREFIX_ALT2.
		if (awaitingResponse && count > MidiTrigger.SYSEX_PREFIX_ALT2.length) {
			for (int i = 0; i < MidiTrigger.SYSEX_PREFIX_ALT2.length; i++) {
				if (data[i] != MidiTrigger.SYSEX_PREFIX_ALT2[i]) {
					return;
				}
			}

			// The second-to-last byte decides the result; with count 12 it is data[10].
			byte subvalue = data[count - 2];
			// A value of 127 adds only the request command, marked active, and responseCommand is
			// discarded.
			if (subvalue == 127) {
				editorManager.activity.runOnUiThread(() -> {
					commandList.removeCallbacks(timeoutRunnable);
					requestCommand.setActive(true);
					onCommandEdited(requestCommand, null);
					requestCommand = null;
					responseCommand = null;

					if (progressDialog != null) {
						AppUtils.dismissSafely(progressDialog);
					}
					progressDialog = null;
				});
			} else {
				// Otherwise two grouped commands are added: the request group built below, whose
				// last item is a SYSEX_PREFIX_ALT3 copy carrying the received byte, and the stored
				// response followed by an exact copy of this reply.
				byte[] offDisconnectedValue = new byte[MidiTrigger.SYSEX_PREFIX_ALT3.length];
				System.arraycopy(MidiTrigger.SYSEX_PREFIX_ALT3, 0, offDisconnectedValue, 0, offDisconnectedValue.length);

				offDisconnectedValue[offDisconnectedValue.length - 2] = subvalue;

				// Request command: the original request, a 500 ms delay, then the modified value
				ArrayList<MidiTrigger> requestCommands = new ArrayList<>();
				requestCommands.add(requestCommand);
				requestCommands.add(new MidiTrigger("", -1, 8, 0, MidiSettings.midiChannel, 0, 0, 0, 500, true, false, false, false, false, "", ""));
				requestCommands.add(new MidiTrigger("", -1, 0, MidiSettings.midiChannel, offDisconnectedValue, true, false, "", ""));

				MidiTrigger modifiedRequestCommand = new MidiTrigger("", -1, 0, MidiSettings.midiChannel, requestCommands, true, false, "", "");

				byte[] newResponse = new byte[count];
				System.arraycopy(data, 0, newResponse, 0, newResponse.length);
				ArrayList<MidiTrigger> responseCommands = new ArrayList<>();
				responseCommands.add(responseCommand);
				responseCommands.add(new MidiTrigger("", -1, 0, MidiSettings.midiChannel, newResponse, false, true, "", ""));
				MidiTrigger modifiedResponseCommand = new MidiTrigger("", -1, 0, MidiSettings.midiChannel, responseCommands, false, true, "", "");

				// The fields are cleared before posting, because the lambda uses only the finished
				// local commands.
				requestCommand = null;
				responseCommand = null;

				editorManager.activity.runOnUiThread(() -> {
					commandList.removeCallbacks(timeoutRunnable);

					onCommandEdited(modifiedRequestCommand, null);
					onCommandEdited(modifiedResponseCommand, null);

					if (progressDialog != null) {
						AppUtils.dismissSafely(progressDialog);
					}
					progressDialog = null;
				});
			}

			// Cleared on both result paths, so later replies are ignored until the next request.
			awaitingResponse = false;

		}
	}

	@Override
	public void onFlagSet(String text, boolean flagSet) {
		// A cleared flag shows the detached message, and the button is hidden only once no
		// connection remains.
		if (!flagSet) {
			editorManager.activity.runOnUiThread(() -> {
                Activity a = editorManager.activity;
                Toaster.makeText(a, a.getString(StringResourceIds.usb_device_detached, text), Toast.LENGTH_LONG).show();
                if (!appContext.midiHelper.hasConnections()) {
                    genosLinkButton.setVisibility(View.GONE);
                }
            });
		}
	}

	/**
	 * The remaining MIDI callbacks do nothing; only sysex replies are used here.
	 */
	@Override
	public void onNoteOn(String string, int channel, int noteNumber, int velocity, String transport) {

	}

	@Override
	public void onNoteOff(String string, int channel, int noteNumber, int velocity, String transport) {

	}

	@Override
	public void onControlEvent(String text, int port, int statusReceived) {

	}

	@Override
	public void onProgramChange(String text, int channel, int program, String transport) {

	}

	@Override
	public void onNameEvent(String text, int port, String statusReceived) {

	}

	@Override
	public void onTimingEvent(String text, int byteReceived) {

	}

	@Override
	public void onControlChange(String text, int channel, int controller, int value, String transport) {

	}

	@Override
	public void onDeviceAdded(String text, String transport) {

	}

	@Override
	public void onDeviceRemoved(String text, String transport) {

	}

	@Override
	public void onStatusChanged(String text, String transport) {

	}

	@Override
	public boolean onBackPressed() {
		return false;
	}
}
