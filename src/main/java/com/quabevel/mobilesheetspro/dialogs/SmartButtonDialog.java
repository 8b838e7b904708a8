/*
 * Dialog that edits a smart button held as a DrawElement; all edits go to workingButton, which is
 * a copy of the caller's element, an element the caller supplies, or a fresh one for a song. The
 * finished button goes back through SmartButtonListener together with originalSmartButton, which
 * is null for a new button. The action spinner's row is the button's kind, and kind decides which
 * section is shown: MIDI commands, song and page, file, audio file with start time, or URL. Every
 * add, edit, remove or drag rebuilds the command list from workingButton.children. With MIDI
 * device type 2, genosLinkButton can also fill that list from a two-step SysEx exchange, during
 * which host.isInitialized acts as a busy flag.
 */
package com.quabevel.mobilesheetspro.dialogs;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.mobeta.android.dslv.DragSortListView;
import com.quabevel.mobilesheetspro.settings.MidiSettings;
import com.quabevel.mobilesheetspro.database.DrawElement;
import com.quabevel.mobilesheetspro.database.MidiTrigger;
import com.quabevel.mobilesheetspro.database.SetlistItem;
import com.quabevel.mobilesheetspro.database.Song;
import com.quabevel.mobilesheetspro.database.SongDatabase;
import com.quabevel.mobilesheetspro.common.LayoutIds;
import com.quabevel.mobilesheetspro.common.ResourceIds;
import com.quabevel.mobilesheetspro.common.StringResourceIds;
import com.quabevel.mobilesheetspro.common.ViewIds;
import com.quabevel.mobilesheetspro.core.CoreApplication;
import com.quabevel.mobilesheetspro.core.LinkSubject;
import com.quabevel.mobilesheetspro.adapter.StringListAdapter;
import com.quabevel.mobilesheetspro.storage.AppUtils;
import com.quabevel.mobilesheetspro.storage.TimeUtils;
import com.quabevel.mobilesheetspro.storage.ViewUtils;
import com.quabevel.mobilesheetspro.midi.DeviceFlagListener;
import com.quabevel.mobilesheetspro.midi.DeviceFlagSetter;
import com.quabevel.mobilesheetspro.midi.MidiMessageSink;
import com.quabevel.mobilesheetspro.ui.common.ClearableEditText;
import com.quabevel.mobilesheetspro.ui.common.TintableImageButton;
import com.quabevel.mobilesheetspro.ui.common.Toaster;
import com.quabevel.mobilesheetspro.ui.editor.SingleMidiCommandDialog;
import com.quabevel.mobilesheetspro.ui.editor.MidiCommandFormatter;

import java.util.ArrayList;
import java.util.List;

public class SmartButtonDialog extends DialogBase implements SingleMidiCommandDialog.CommandEditListener, DragSortListView.RemoveListener, DragSortListView.DropListener, DeviceFlagListener, MidiMessageSink, DeviceFlagSetter {
    TextView songNameLabel;
    TextView fileLabel;
    TextView maxPageLabel;
    TintableImageButton findSongButton;
    View loadSongLayout;
    View midiLayout;
    View pageLayout;
    DragSortListView commandList;
    EditText pageEdit;
    EditText urlEdit;
    TintableImageButton newCommandButton;
    TintableImageButton editCommandButton;
    TintableImageButton fileButton;
    View fileLayout;
    View urlLayout;
    View audioFileLayout;
    Spinner audioFileSpinner;
    ImageButton genosLinkButton;
    EditText startTimeEdit;
    Spinner buttonSizeSpinner;
    Spinner actionSpinner;
    ClearableEditText labelEditText;

    /**
     * Set once setupLoadSong has run, so its listeners and page watcher are attached only once per
     * dialog.
     */
    boolean loadSongInitialized = false;
    int lastSelectedPosition = -1;

    /**
     * Null for a new button; getTitle and the button-size default both test it.
     */
    DrawElement originalSmartButton;
    DrawElement workingButton;
    MidiCommandFormatter commandFormatter;

    Song selectedSong;
    SmartButtonListener listener;
    CoreApplication host;
    SongDatabase songRepository;
    StringListAdapter commandAdapter;
    /**
     * Page total of the song chosen in showSongInfo.
     */
    int pageCount = 0;
    /**
     * True only while showSongInfo writes the page field itself.
     */
    boolean updatingPageText = false;
    /**
     * Field initializers run after the DialogBase constructor returns, so this reads context as
     * that constructor left it.
     */
    String pagesWord = context.getString(StringResourceIds.pages);

    ProgressDialog progressDialog;
    /**
     * Both flags are raised by startRegistration; each is cleared when its SysEx reply is handled,
     * and cancelling the progress dialog clears both, so late replies are then ignored.
     */
    boolean awaitingSecondReply;
    boolean awaitingFirstReply;
    /**
     * Posted on commandList 2000 ms after a registration request and removed once the second reply
     * is handled.
     */
    final Runnable registrationTimeout = new LinkPdfFailedRunnable(this);
    /**
     * SysEx command built from the first reply, held until the second reply decides how it joins
     * the list.
     */
    MidiTrigger pendingSong;
    /**
     * Song the layout engine shows when the content is set up; its annotations fill the audio-file
     * spinner and bound the start-time picker.
     */
    Song currentSong;

    /**
     * onButtonSaved comes from the file button with (original, working), onButtonUpdated from OK
     * with (working, original), so the argument order differs between the two.
     */
    public interface SmartButtonListener {
        void onButtonSaved(DrawElement originalButton, DrawElement workingButton);
        void onButtonUpdated(DrawElement workingButton, DrawElement originalButton);
    }

    public SmartButtonDialog(Context c, CoreApplication coreApplication, DrawElement originalButton, SmartButtonListener buttonListener) {
        super(c, LayoutIds.smart_button_dialog);

        originalSmartButton = originalButton;
        // The dialog edits a copy made by copyForOwner with the same owner; the caller receives
        // both elements back through the listener.
        workingButton = originalSmartButton.copyForOwner(originalSmartButton.owner);
        listener = buttonListener;
        commandFormatter = new MidiCommandFormatter(c, false);
        host = coreApplication;
        songRepository = coreApplication.database;
    }

    public SmartButtonDialog(Context c, CoreApplication coreApplication, DrawElement originalButton, DrawElement workingButton, SmartButtonListener buttonListener) {
        super(c, LayoutIds.smart_button_dialog);

        originalSmartButton = originalButton;
        // The caller's element is used as is, so edits land directly in that object.
        this.workingButton = workingButton;
        listener = buttonListener;
        commandFormatter = new MidiCommandFormatter(c, false);

        host = coreApplication;
        songRepository = coreApplication.database;
    }

    public SmartButtonDialog(Context c, CoreApplication coreApplication, Song song, SmartButtonListener buttonListener) {
        super(c, LayoutIds.smart_button_dialog);

        // originalSmartButton stays null here, so the title reads as a new button and the size
        // comes from saved display settings; children starts empty so the command list and
        // registration code can use it.
        workingButton = new DrawElement();
        workingButton.children = new ArrayList<>();
        workingButton.owner = song;

        listener = buttonListener;
        commandFormatter = new MidiCommandFormatter(c, false);

        host = coreApplication;
        songRepository = coreApplication.database;
    }

    @Override
    protected void setupContent(View content, final AlertDialog.Builder builder) {
        labelEditText = (ClearableEditText) content.findViewById(ViewIds.editLabel);
        actionSpinner = (Spinner)content.findViewById(ViewIds.spinnerAction);
        buttonSizeSpinner = (Spinner)content.findViewById(ViewIds.spinnerButtonSize);
        songNameLabel = (TextView)content.findViewById(ViewIds.labelSongName);
        findSongButton = (TintableImageButton)content.findViewById(ViewIds.btnFindSong);
        midiLayout = content.findViewById(ViewIds.midiLayout);
        loadSongLayout = content.findViewById(ViewIds.loadSongLayout);
        pageLayout = content.findViewById(ViewIds.pageLayout);
        fileLayout = content.findViewById(ViewIds.fileLayout);
        audioFileLayout = content.findViewById(ViewIds.audioFileLayout);
        urlLayout = content.findViewById(ViewIds.urlLayout);
        pageEdit = (EditText)content.findViewById(ViewIds.editPage);
        maxPageLabel = (TextView)content.findViewById(ViewIds.maxPageLabel);
        commandList = (DragSortListView) content.findViewById(ViewIds.midiCommandList);
        newCommandButton = (TintableImageButton)content.findViewById(ViewIds.btnNewCmd);
        editCommandButton = (TintableImageButton)content.findViewById(ViewIds.btnEditCmd);
        fileLabel = (TextView)content.findViewById(ViewIds.labelFile);
        fileButton = (TintableImageButton)content.findViewById(ViewIds.btnFile);
        genosLinkButton = (ImageButton)content.findViewById(ViewIds.btnGenosLink);
        startTimeEdit = (EditText)content.findViewById(ViewIds.editStartTime);
        urlEdit = (EditText)content.findViewById(ViewIds.editUrl);
        audioFileSpinner = (Spinner)content.findViewById(ViewIds.spinnerAudioFile);

        ViewUtils.populateSpinner(context, actionSpinner, ResourceIds.smart_button_actions);

        // Without a current song the audio-file spinner gets no adapter and the start-time field
        // gets no picker.
        currentSong = host.layoutEngine.getCurrentSong();
        if(currentSong != null) {
            List<String> audioFiles = new ArrayList<>();
            for(SetlistItem annotation : currentSong.annotations) {
                audioFiles.add(annotation.getDisplayTitle());
            }

            ArrayAdapter<String> adapter = new ArrayAdapter<>(audioFileSpinner.getContext(), android.R.layout.simple_list_item_1, audioFiles);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            audioFileSpinner.setAdapter(adapter);

            int cnt = 0;
            boolean updatedAudioFile = false;
            // 13: play audio file
            if(workingButton.kind == 13) {
                // Looks for the annotation whose file path equals the stored label; cnt is its
                // position, which matches the spinner row because both follow
                // currentSong.annotations order.
                for(SetlistItem a : currentSong.annotations) {
                    if(a.getFilePath().equals(workingButton.label)) {
                        audioFileSpinner.setSelection(cnt, true);
                        updatedAudioFile = true;
                        startTimeEdit.setText(TimeUtils.formatTime(workingButton.paramA));
                        startTimeEdit.setEnabled(true);
                        break;
                    }
                    cnt++;
                }
            }

            // When no annotation matched, falls back to the first one with start 0:00; for an
            // audio-file button, label and paramA are rewritten too, so a label matching no
            // annotation becomes annotations[0]'s path.
            if(!updatedAudioFile && audioFiles.size() > 0) {
                audioFileSpinner.setSelection(0, true);
                startTimeEdit.setEnabled(true);
                startTimeEdit.setText("0:00");
                if(workingButton.kind == 13) {
                    workingButton.label = currentSong.annotations.get(0).getFilePath();
                    workingButton.paramA = 0;
                }
            }

            audioFileSpinner.setOnItemSelectedListener(new AudioFileSelectListener(this));
            // A null key listener blocks typing, so the time changes only through the picker
            // opened on touch.
            startTimeEdit.setKeyListener(null);
            startTimeEdit.setFocusable(true);
            startTimeEdit.setOnTouchListener((view, motionEvent) -> {
                if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    // paramA holds total seconds, e.g. 1 h 2 min 3 s gives 3600 + 120 + 3 = 3723.
                    DurationPickerDialog durationDialog = new DurationPickerDialog(context, workingButton.paramA, (picker, hours, minutes, seconds) -> {
                        try {
                            workingButton.paramA = hours * 3600 + minutes * 60 + seconds;
                            startTimeEdit.setText(TimeUtils.formatTime(workingButton.paramA));
                        } catch (Exception ignored) {
                        }
                    }, "");
                    int selectedItem = audioFileSpinner.getSelectedItemPosition();
                    if (selectedItem >= 0) {
                        SetlistItem annotation = currentSong.annotations.get(selectedItem);
                        // Limits come from the selected annotation's length in ms, each capped:
                        // e.g. 150000 ms is 150 s, giving hours 0, minutes 2 and seconds min(59,
                        // 150) = 59.
                        int songLengthSeconds = annotation.getLength() / 1000;
                        int minutesLen = Math.min(59, songLengthSeconds / 60);
                        int hoursLen = Math.min(23, songLengthSeconds / 3600);
                        int secondsLen = Math.min(59, songLengthSeconds);
                        durationDialog.setMaxValues(hoursLen, minutesLen, secondsLen);
                        durationDialog.show();
                    }
                }
                // Returning false leaves the touch to the view's normal handling.
                return false;
            });
        }

        urlEdit.addTextChangedListener(new UrlTextWatcher(this));

        newCommandButton.setOnClickListener(view -> {
            // This class is the CommandEditListener, so the result comes back through
            // onCommandEdited, which appends when the old command is null.
            SingleMidiCommandDialog dlg = new SingleMidiCommandDialog(context, SmartButtonDialog.this, true, true, true, false,
                    MidiSettings.isMidiManagerTypeOne(), host.midiHelper);
            dlg.show();
        });

        editCommandButton.setOnClickListener(view -> {
            int pos = commandAdapter.getSelectedPosition();
            // Needs a selected row; pos indexes workingButton.children directly because
            // refreshCommandList builds the adapter from it in the same order.
            if (pos >= 0) {
                SingleMidiCommandDialog dlg = new SingleMidiCommandDialog(context, workingButton.children.get(pos), SmartButtonDialog.this,
                        true, true, true, false, MidiSettings.isMidiManagerTypeOne(), host.midiHelper);
                dlg.show();
            }
        });

        fileButton.setOnClickListener(view -> {
            // Closes the dialog and hands back the label, kept in fontName, through onButtonSaved
            // rather than the onButtonUpdated path used by OK.
            dialog.dismiss();
            workingButton.fontName = labelEditText.getText().toString();
            listener.onButtonSaved(originalSmartButton, workingButton);
        });

        genosLinkButton.setOnClickListener(v -> startRegistration());

        if(workingButton.fontName != null) {
            labelEditText.setText(workingButton.fontName);
        }
        commandList.setOnItemClickListener((adapterView, view, i, l) -> commandAdapter.setSelectedPosition(i, true));
        commandList.setRemoveListener(this);
        commandList.setDropListener(this);

        refreshCommandList(false);

        // Starts at row 1, then moves to weight; a new button first takes weight from the saved
        // button_size setting, keeping its current weight if none is stored.
        buttonSizeSpinner.setSelection(1, true);
        if(originalSmartButton == null) {
            // If this is a new button, set button size to default setting
            SharedPreferences prefs = context.getSharedPreferences("display_settings", Context.MODE_PRIVATE);
            workingButton.weight = prefs.getInt("button_size", workingButton.weight);
        }
        buttonSizeSpinner.setSelection(workingButton.weight, true);

        buttonSizeSpinner.setOnItemSelectedListener(new ButtonSizeSelectListener(this));
        // kind doubles as the action spinner's row, and any kind above 0 hides the MIDI command
        // section.
        actionSpinner.setSelection(workingButton.kind, true);
        actionSpinner.setOnItemSelectedListener(new DisplayModeSelectListener(this));
        if(workingButton.kind > 0) {
            midiLayout.setVisibility(View.GONE);
        }

        // 9: file, 13: audio file, 14: URL, 7: load song
        if(workingButton.kind == 9) {
            fileLayout.setVisibility(View.VISIBLE);
            fileLabel.setText(workingButton.label);
        } else if(workingButton.kind == 13) {
            audioFileLayout.setVisibility(View.VISIBLE);
        } else if(workingButton.kind == 14) {
            urlLayout.setVisibility(View.VISIBLE);
            urlEdit.setText(workingButton.label);
        } else if(workingButton.kind == 7) {
            setupLoadSong();
        }

        // Only with a MIDI helper and device type 2: the link button appears when connections
        // exist, this dialog registers for MIDI callbacks, and dismissListener unregisters them
        // when the dialog closes.
        if (host.midiHelper != null && MidiSettings.midiDeviceType == 2) {
            genosLinkButton.setOnLongClickListener(v -> {
                ViewUtils.showTooltip(genosLinkButton, context.getString(StringResourceIds.link_pdf_registration));
                return true;
            });

            if (host.midiHelper.hasConnections()) {
                genosLinkButton.setVisibility(View.VISIBLE);
            }
            host.midiHelper.addListeners(this, this, this);
            dismissListener = dialog -> host.midiHelper.removeListeners(SmartButtonDialog.this, SmartButtonDialog.this, SmartButtonDialog.this);
        }
    }

    protected void setupLoadSong() {
        // Later calls return at once, so the page-number watcher is never added twice.
        if(loadSongInitialized) return;

        songNameLabel.setText(context.getString(StringResourceIds.none));

        findSongButton.setOnClickListener(view -> {
            // A song picked in the quick-find dialog goes to showSongInfo, which stores it on the
            // button.
            QuickFindDialog dlg = new QuickFindDialog(context, host, context.getString(StringResourceIds.songs), (song, position) -> showSongInfo(song));
            if(host.currentActivity != null) {
                ((LinkSubject) host.currentActivity).addObserver(dlg);
            }
            dlg.show();
        });

        loadSongLayout.setVisibility(View.VISIBLE);
        loadSongInitialized = true;

        // For a load-song button paramA holds the chosen song's id; when that id finds a song, its
        // title and page show right away.
        if(workingButton.paramA >= 0) {
            Song song = songRepository.getSongById(workingButton.paramA);
            if (song != null) {
                showSongInfo(song);
            }
        }

        pageEdit.addTextChangedListener(new PageNumberWatcher(this));
    }

    @SuppressLint("SetTextI18n")
    protected void showSongInfo(Song song) {
        songNameLabel.setText(song.title);
        // Picking a different song stores its index and resets paramB, the zero-based page, to 0;
        // picking the same song again keeps the page.
        if(song.index != workingButton.paramA) {
            workingButton.paramA = song.index;
            workingButton.paramB = 0;
        }

        selectedSong = song;

        pageLayout.setVisibility(workingButton.paramA >= 0 ? View.VISIBLE : View.GONE);
        pageCount = song.totalPages;
        // The field shows paramB + 1, so paramB 0 reads as page 1; the flag stays raised only for
        // this write.
        updatingPageText = true;
        pageEdit.setText(String.valueOf(workingButton.paramB + 1));
        updatingPageText = false;
        // Shows the page total in parentheses followed by pagesWord, e.g. "(12 " then pagesWord
        // then ")" for a 12-page song.
        maxPageLabel.setText("(" + song.totalPages + " " + pagesWord + ")");
    }

    void startRegistration() {
        // host.isInitialized is the busy flag: a request while one is running is ignored, and the
        // flag is cleared on cancel or once the second reply is handled.
        if (host.isInitialized) {
            return;
        }

        host.isInitialized = true;

        if (progressDialog == null) {
            progressDialog = ProgressDialog.show(context, "",
                    context.getString(StringResourceIds.waiting_for_registration_message), true, true,
                    dialog -> {
                        awaitingFirstReply = false;
                        awaitingSecondReply = false;
                        host.isInitialized = false;
                        progressDialog = null;
                    });
        }

        // Captured commands replace the whole list, so existing ones are cleared first.
        if (workingButton.children != null && workingButton.children.size() > 0) {
            workingButton.children.clear();
            refreshCommandList(true);
        }

        awaitingFirstReply = true;
        awaitingSecondReply = true;

        // First request; onSysEx handles its reply and sends the follow-up request itself.
        host.midiHelper.sendSystemExclusive(MidiTrigger.SYSEX_PREFIX_FULL, MidiTrigger.SYSEX_PREFIX_FULL.length, "");

        // Runs registrationTimeout on the UI thread unless the second reply removes it within 2000
        // ms.
        commandList.postDelayed(registrationTimeout, 2000);
    }

    @Override
    protected String getTitle() {
        return context.getString(originalSmartButton != null ? StringResourceIds.edit_smart_button_title : StringResourceIds.new_smart_button_title);
    }

    @Override
    public void remove(int which) {
        // Called by DragSortListView on removal; which indexes children directly since rows follow
        // children order.
        workingButton.children.remove(which);
        refreshCommandList(true);
    }

    protected void refreshCommandList(boolean keepPosition) {
        // Scroll position and selection are saved because the adapter is replaced below.
        int firstVisible = -1;

        if(keepPosition) {
            firstVisible = commandList.getFirstVisiblePosition();
        }

        int selectedPos = -1;
        if(commandAdapter != null) {
            selectedPos = commandAdapter.getSelectedPosition();
        }

        // One description per child; a null children list gives an empty adapter.
        String[] commands = new String[workingButton.children != null ? workingButton.children.size() : 0];
        if(commands.length > 0) {
            for (int i = 0; i < commands.length; i++) {
                MidiTrigger trigger = workingButton.children.get(i);
                commands[i] = commandFormatter.getCommandDescription(trigger);
            }
        }

        commandAdapter = new StringListAdapter(context, commands, true);
        // The old selection is kept only while still in range, e.g. selected row 3 is dropped once
        // only 3 commands remain.
        if(selectedPos >= 0 && selectedPos < commands.length) {
            commandAdapter.setSelectedPosition(selectedPos, false);
        }
        commandList.setAdapter(commandAdapter);

        if (keepPosition && firstVisible >= 0) {
            if(commandList != null) {
                commandList.setSelectionFromTop(firstVisible, 0);
            }
        }
    }

    @Override
    public void onCommandEdited(MidiTrigger newCommand, MidiTrigger oldCommand) {
        // Replaces the old command at its position; if it is no longer in the list the edit is
        // dropped. With a null old command, newCommand is appended.
        if(oldCommand != null) {
            int i = workingButton.children.indexOf(oldCommand);
            if(i >= 0) {
                workingButton.children.remove(i);
                workingButton.children.add(i, newCommand);
            }
        } else {
            workingButton.children.add(newCommand);
        }

        refreshCommandList(true);
    }

    @Override
    public void drop(int from, int to) {
        // Moves one entry: e.g. [A, B, C] with from 0 and to 2 becomes [B, C] then [B, C, A].
        workingButton.children.add(to, workingButton.children.remove(from));
        refreshCommandList(true);
    }

    @Override
    protected void onOk() {
        if(listener != null) {
            // The label text is stored in fontName and reported only when a listener is set.
            workingButton.fontName = labelEditText.getText().toString();
            listener.onButtonUpdated(workingButton, originalSmartButton);
        }
    }

    // Genos implementation

    @Override
    public void onFlagSet(String deviceName, boolean isAttached) {
        // On detach, post runs the block on the UI thread: a toast names the device, and the link
        // button hides once no connections remain.
        if (!isAttached) {
            commandList.post(() -> {
                Toaster.makeText(context, context.getString(StringResourceIds.usb_device_detached, deviceName), Toast.LENGTH_LONG).show();
                if (!host.midiHelper.hasConnections()) {
                    genosLinkButton.setVisibility(View.GONE);
                }
            });
        }
    }

    @Override
    public void onNameEvent(String deviceName, int offset, String name) {

    }

    @Override
    public void onControlEvent(String deviceName, final int slot, final int value) {

    }

    @Override
    public void onTimingEvent(String deviceName, int timing) {

    }

    // Handles the two SysEx replies to the registration request sent in startRegistration()
    @Override
    public void onSysEx(final String deviceName, byte[] array, final int count, final String status) {
        // First reply: must be longer than SYSEX_PREFIX_BASE and start with it; while this reply
        // is awaited, a longer message with another prefix is dropped without reaching the
        // second-reply check.
        if(awaitingFirstReply && count > MidiTrigger.SYSEX_PREFIX_BASE.length) {
            for(int i = 0; i < MidiTrigger.SYSEX_PREFIX_BASE.length; i++) {
                if(array[i] != MidiTrigger.SYSEX_PREFIX_BASE[i]) {
                    return;
                }
            }

            byte[] message = new byte[count];
            System.arraycopy(array, 0, message, 0, message.length);
            // The stored copy differs from the reply only in byte 7, which is set to 0.
            message[7] = 0;
            pendingSong = new MidiTrigger("", -1, 0, MidiSettings.midiChannel, message, true, false, "", "");

            awaitingFirstReply = false;
            // Sends the follow-up request from the UI thread, passing on the reply's status.
            commandList.post(() -> host.midiHelper.sendSystemExclusive(MidiTrigger.SYSEX_PREFIX_ALT, MidiTrigger.SYSEX_PREFIX_ALT.length, status));

            return;
        }

        // Second reply: must be longer than SYSEX_PREFIX_ALT2 and start with it.
        if(awaitingSecondReply && count > MidiTrigger.SYSEX_PREFIX_ALT2.length) {
            for(int i = 0; i < MidiTrigger.SYSEX_PREFIX_ALT2.length; i++) {
                if(array[i] != MidiTrigger.SYSEX_PREFIX_ALT2[i]) {
                    return;
                }
            }

            // Second-to-last byte, read as a signed Java byte, e.g. 5 when that byte is 0x05; the
            // cast below restores the same byte value.
            final int index = array[count-2];
            // Index 0x7f adds only the captured command, marked active, through onCommandEdited;
            // any other index appends three commands: the captured one, a second built from the
            // fixed values shown, and a copy of SYSEX_PREFIX_ALT3 carrying the index. Both paths
            // cancel the timeout, close the progress dialog and free the busy flag.
            if(index == 0x7f) {
                commandList.post(() -> {
                    commandList.removeCallbacks(registrationTimeout);
                    pendingSong.setActive(true);
                    onCommandEdited(pendingSong, null);
                    pendingSong = null;
                    if (progressDialog != null) {
                        AppUtils.dismissSafely(progressDialog);
                    }
                    progressDialog = null;
                    host.isInitialized = false;
                });
            } else {
                byte[] bytes = new byte[MidiTrigger.SYSEX_PREFIX_ALT3.length];
                System.arraycopy(MidiTrigger.SYSEX_PREFIX_ALT3, 0, bytes, 0, bytes.length);
                bytes[bytes.length-2] = (byte)index;

                commandList.post(() -> {
                    commandList.removeCallbacks(registrationTimeout);
                    workingButton.children.add(pendingSong);
                    workingButton.children.add(new MidiTrigger("", -1, 8, 0, MidiSettings.midiChannel, 0, 0, 0, 500, true, false, false, false, false, "", ""));
                    workingButton.children.add(new MidiTrigger("", -1, 0, MidiSettings.midiChannel, bytes, true, false, "", ""));
                    pendingSong = null;
                    refreshCommandList(true);
                    if (progressDialog != null) {
                        AppUtils.dismissSafely(progressDialog);
                    }
                    progressDialog = null;
                    host.isInitialized = false;
                });
            }

            // Cleared on the receiving thread before the posted block runs, so later replies skip
            // this branch.
            awaitingSecondReply = false;
            return;
        }
    }

    @Override
    public void onProgramChange(String deviceName, int channel, int program, String source) {

    }

    @Override
    public void onNoteOn(String deviceName, int channel, int note, int velocity, String source) {

    }

    @Override
    public void onNoteOff(String deviceName, int channel, int note, int velocity, String source) {

    }

    @Override
    public void onControlChange(String deviceName, int channel, int function, int value, String source) {

    }

    @Override
    public void onDeviceAdded(String deviceName, String line) {

    }

    @Override
    public void onDeviceRemoved(String deviceName, String line) {

    }

    @Override
    public void onFlagChanged(String deviceName, final boolean isAttached) {
        if (!isAttached) {
            commandList.post(() -> {
                Toaster.makeText(context, context.getString(StringResourceIds.usb_device_attached, deviceName), Toast.LENGTH_LONG).show();
                genosLinkButton.setVisibility(View.VISIBLE);
            });
        }
    }

    @Override
    public void onStatusChanged(String status, String message) {

    }
}
