/*
 * Drives a metronome panel for the current song. It wires the panel's own widgets, keeps the
 * song's metronome state in a SongState, and saves changes through the song database or through
 * shared preferences. Clicks are rendered as 16-bit mono PCM on a background thread that streams
 * into an AudioTrack. UI-thread methods change the timing fields and call recomputeTiming, and
 * playLoop reads those fields each time a playback run begins. start() sets playing and notifies
 * the thread parked in wait(), while stop() and stopThread() clear the flags, notify and join it.
 * Visual feedback uses one of four overlay views added to the window's decor layout, and a song
 * can keep several tempo pages selected by pageIndex.
 */
package com.quabevel.mobilesheetspro.bookmarks;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.quabevel.mobilesheetspro.database.Song;
import com.quabevel.mobilesheetspro.database.SongDatabase;
import com.quabevel.mobilesheetspro.database.SongState;
import com.quabevel.mobilesheetspro.common.LayoutIds;
import com.quabevel.mobilesheetspro.common.ResourceIds;
import com.quabevel.mobilesheetspro.common.StringResourceIds;
import com.quabevel.mobilesheetspro.common.ViewIds;
import com.quabevel.mobilesheetspro.dialogs.InputNumberDialog;
import com.quabevel.mobilesheetspro.dialogs.MetronomeDialog;
import com.quabevel.mobilesheetspro.dialogs.MetronomePlaybackDialog;
import com.quabevel.mobilesheetspro.storage.AppUtils;
import com.quabevel.mobilesheetspro.storage.DeviceCapabilities;
import com.quabevel.mobilesheetspro.storage.IntList;
import com.quabevel.mobilesheetspro.storage.ViewUtils;
import com.quabevel.mobilesheetspro.core.CoreApplication;
import com.quabevel.mobilesheetspro.core.MainActivity;
import com.quabevel.mobilesheetspro.core.SheetViewController;
import com.quabevel.mobilesheetspro.ui.audio.BalanceDialog;
import com.quabevel.mobilesheetspro.ui.common.AutoScaleTextView;
import com.quabevel.mobilesheetspro.ui.common.SpinnerWrapper;
import com.quabevel.mobilesheetspro.ui.common.Toaster;
import com.quabevel.mobilesheetspro.ui.views.BarMetronomeView;
import com.quabevel.mobilesheetspro.ui.views.BeatBarsView;
import com.quabevel.mobilesheetspro.ui.views.BeatIndicatorView;
import com.quabevel.mobilesheetspro.ui.views.MetronomeImageView;
import com.quabevel.mobilesheetspro.ui.views.PageView;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Acts as the listener for its own widgets and as the Runnable of the audio thread, so each
 * handler tells the firing view or spinner apart by identity comparison.
 */
public class MetronomeController implements View.OnClickListener,
        CompoundButton.OnCheckedChangeListener,
        SeekBar.OnSeekBarChangeListener,
        Runnable,
        SpinnerWrapper.SpinnerListener,
        InputNumberDialog.Listener
{

    /**
     * Resource ids of the sounds now held in firstClickData and secondClickData. They start at
     * placeholder values, so the first playLoop run finds a mismatch and loads both sounds.
     */
    int loadedFirstClick= -1;
    int loadedSecondClick= -2;
    /**
     * Raw PCM bodies of the click wavs, copied unchanged into the 44.1 kHz mono 16-bit stream.
     * subClickData is loaded once and reused for every sub-beat.
     */
    byte firstClickData[]= null;
    byte secondClickData[]= null;
    byte subClickData[]= null;
    /**
     * Left/right balance from 0 (left channel only) to 1 (right channel only), with .5 centred;
     * applyVolume turns it into channel gains.
     */
    float speakerBalance= .5f;
    /**
     * Read by the audio thread without locking, hence volatile; the inner loop of playLoop runs
     * only while this is true.
     */
    public volatile boolean playing= false;
    /**
     * Copied from settings.countIn in start(). While it is true, pressing the start toggle skips
     * the count-in instead of stopping.
     */
    public volatile boolean countInActive= false;
    /**
     * Mode 0 plays sound and visuals, 1 is visual only (no audio thread or track), and 2 is audio
     * only (no overlay view). Persisted under playback_mode.
     */
    public int playbackMode= 0;

    CoreApplication app;
    Activity activity;
    SheetViewController host;
    View rootView;
    TextView tempoLabel;
    Button tapButton;
    TextView tempoDescription;
    ImageButton minusTempoButton;
    ImageButton plusTempoButton;
    SeekBar tempoSlider;
    SpinnerWrapper tempoSpinner;
    SpinnerWrapper beatUnitSpinner;
    SpinnerWrapper beatsPerMeasureSpinner;
    SpinnerWrapper beatSoundSpinner;
    SpinnerWrapper beatSubSpinner;
    SpinnerWrapper modeSpinner;
    SeekBar volumeSlider;
    CheckBox accentCheck;
    TextView beatCountLabel;
    TextView measureCountLabel;
    ToggleButton startToggle;
    ImageButton optionsButton;
    ImageButton displayButton;
    ImageButton addPageButton;
    ImageButton deletePageButton;
    ImageButton panButton;
    /**
     * Resource ids supplied by the application. The click mappings index up to entry 17, and entry
     * 0 doubles as the sub-beat click.
     */
    int clickSoundIds[];

    BeatIndicatorView circleView;
    BarMetronomeView barView;
    MetronomeImageView pendulumView;
    BeatBarsView flashView;
    /**
     * The window's root decor view cast to FrameLayout. The four metronome views are added to it
     * so they overlay the activity, and pauseForEdit posts its restart on it.
     */
    FrameLayout decorLayout;

    AudioTrack audioTrack= null;
    Handler handler= new Handler();
    /**
     * Posted by start() after one beat or sub-beat period and removed by stop().
     */
    Runnable tickTask= new AutoAdvanceTask(this);
    // re-enables the start button and restarts playback after an edit
    final Runnable restartTask= () -> {
        startToggle.setEnabled(true);
        start();
    };

    /**
     * Capacity of the tap-tempo ring buffer tapIntervals.
     */
    final int MAX_BEATS= 30;

    SongState settings= null;
    int beatIndex= 0;
    int beatPosition= 0;
    /**
     * Clicks per beat: setBeatCount stores index + 1, so 1 means no sub-beats and 3 splits each
     * beat into three clicks.
     */
    int beatsPerMeasure= 0;
    /**
     * Beats in a measure, sig1 + 2. chunkIndex in playLoop wraps at this count to find the first
     * beat.
     */
    int measureBeats= 4;
    /**
     * Note value of the beat (2, 4 or 8), which picks the item array of the sub-beat spinner.
     */
    int subdivision= 4;
    /**
     * Beats per minute, kept within 10..280 by setTempo and by the slider's progress + 10 offset.
     */
    int tempo= 10;
    /**
     * Remainder of beatPeriod divided by beatsPerMeasure, expressed as a fraction of a millisecond
     * per sub-beat; evenBeat is true when it is zero.
     */
    float beatFraction= 0;
    float swingFraction= 0;
    boolean evenBeat= true;
    int clickSound= 0;
    /**
     * Created on the first refreshPageList call and then refilled in place.
     */
    ArrayAdapter<String> pageAdapter;


    /**
     * Gain 0..1 taken from sliderVolume / 100; applyVolume multiplies it by the balance factors.
     */
    float volume= 1;
    int sliderVolume= 100;
    /**
     * Beat length in whole milliseconds and, with sub-beats, the truncated length of one sub-beat;
     * both are set by recomputeTiming.
     */
    long beatPeriod= 0;
    long subBeatPeriod= 0;
    /**
     * The bpm of the previous tap interval; a new interval that differs by 30 or more restarts the
     * tap series.
     */
    long lastTempo= 0;
    long lastTapTime= 0;
    long pausedAt= 0;
    /**
     * Index into settings.tempos of the selected tempo page.
     */
    int pageIndex= 0;
    boolean accentFirst= false;
    /**
     * Holds the bpm values of accepted taps, not their gaps in milliseconds; their average becomes
     * the tempo.
     */
    float tapIntervals[]= new float[MAX_BEATS];
    /**
     * tapCount is the number of slots averaged, and tapIndex is the next slot to overwrite.
     */
    int tapCount= 0;
    int tapIndex= 0;
    /**
     * Reset by start(), which also sets nextTickTime to the uptime of the first scheduled visual
     * tick.
     */
    int tickIndex= 0;
    long nextTickTime= 0;
    Thread playThread= null;
    /**
     * True from startThread until stopThread or an exception in run(). Every loop in playLoop
     * checks it so the thread exits promptly.
     */
    volatile boolean threadRunning= false;

    /**
     * Starts at -1, so the constructor's call with a stored mode from 0 to 3 switches views. 0 is
     * the flash bars, 1 the bar, 2 the pendulum and 3 the circle.
     */
    int displayMode= -1;
    /**
     * ARGB color given to the circle, bar and flash views; saved under the color preference.
     */
    int color= 0;
    View currentView= null;
    /**
     * Records whether dragging the tempo slider stopped playback, so that onStopTrackingTouch
     * restarts it.
     */
    boolean tempoTracking;

    /**
     * Visual counters reset by start(); measureCount restarts at 1.
     */
    int visualBeat= 0;
    int visualSubBeat= 0;
    int visualTicks= 0;
    int measureCount= 0;

    /**
     * Maps the beat sound index to the clickSoundIds entry used for the first beat, or for every
     * beat when accenting is off. Sound 0 and unknown values use entry 1, sound 1 uses entry 3,
     * and sound k from 2 to 8 uses entry 2k; for example, sound 5 gives entry 10.
     */
    int firstClickResId(int clickSound) {
        switch(clickSound)
        {
            case 1:
                return this.clickSoundIds[3];

            case 2:
                return this.clickSoundIds[4];

            case 3:
                return this.clickSoundIds[6];

            case 4:
                return this.clickSoundIds[8];

            case 5:
                return this.clickSoundIds[10];

            case 6:
                return this.clickSoundIds[12];

            case 7:
                return this.clickSoundIds[14];

            case 8:
                return this.clickSoundIds[16];

        }

        return this.clickSoundIds[1];
    }

    /**
     * Gives the partner click used for the other beats when accentFirst is set. Sound 0 and
     * unknown values use entry 2, sound 1 uses entry 0, and sound k from 2 to 8 uses entry 2k + 1;
     * for example, sound 5 gives entry 11.
     */
    int secondClickResId(int clickSound) {
        switch(clickSound)
        {

            case 0:
                return this.clickSoundIds[2];

            case 1:
                return this.clickSoundIds[0];

            case 2:
                return this.clickSoundIds[5];

            case 3:
                return this.clickSoundIds[7];

            case 4:
                return this.clickSoundIds[9];

            case 5:
                return this.clickSoundIds[11];

            case 6:
                return this.clickSoundIds[13];

            case 7:
                return this.clickSoundIds[15];

            case 8:
                return this.clickSoundIds[17];

        }

        return this.clickSoundIds[2];
    }

    /**
     * Builds the panel: it inflates the layout without attaching it, creates the overlay views,
     * restores device preferences and starts the audio thread, which parks in wait() until start()
     * sets playing. settings stays null until setSettings runs, so start() and spinner selections
     * do nothing before then.
     */
    public MetronomeController(final Activity activity, SheetViewController host)
    {
        this.activity= activity;
        this.host= host;
        // The application supplies the click resource ids and the database used by the save tasks.
        this.app= (CoreApplication) activity.getApplicationContext();
        clickSoundIds= this.app.getClickSounds();

        // inflate the layout container
        rootView= activity.getLayoutInflater().inflate(LayoutIds.metronome_window, (ViewGroup) activity.findViewById(ViewIds.overlayBottomLayout), false);

        // locate the framelayout parent so that it can become a parent to the different metronomes
        decorLayout= (FrameLayout) activity.getWindow().getDecorView().getRootView();

        tempoLabel = (TextView)rootView.findViewById(ViewIds.tempoValueLabel);
        tapButton = (Button)rootView.findViewById(ViewIds.tapTempoButton);
        tempoDescription = (TextView)rootView.findViewById(ViewIds.tempoDescription);
        minusTempoButton = (ImageButton)rootView.findViewById(ViewIds.minusTempoButton);
        plusTempoButton = (ImageButton)rootView.findViewById(ViewIds.plusTempoButton);
        tempoSlider = (SeekBar)rootView.findViewById(ViewIds.tempoSlider);
        accentCheck = (CheckBox)rootView.findViewById(ViewIds.checkAccentFirst);
        beatCountLabel = (TextView)rootView.findViewById(ViewIds.beatCountNum);
        measureCountLabel = (TextView)rootView.findViewById(ViewIds.measureCountNum);
        startToggle = (ToggleButton)rootView.findViewById(ViewIds.buttonStartMetronome);
        volumeSlider = (SeekBar)rootView.findViewById(ViewIds.volumeSlider);
        optionsButton = (ImageButton)rootView.findViewById(ViewIds.metOptionsButton);
        displayButton = (ImageButton)rootView.findViewById(ViewIds.metDisplayButton);
        addPageButton = (ImageButton)rootView.findViewById(ViewIds.metAddButton);
        deletePageButton = (ImageButton)rootView.findViewById(ViewIds.metDeleteButton);
        panButton= (ImageButton) rootView.findViewById(ViewIds.btnPanAudio);

        AutoScaleTextView titleLabel= (AutoScaleTextView)rootView.findViewById(ViewIds.metronomeTitle);
        titleLabel.setAutoScale(true);

        // setup the spinners
        tempoSpinner = new SpinnerWrapper((android.widget.Spinner)rootView.findViewById(ViewIds.tempoSpinner));
        // These spinners get their items from array resources; the tempo page spinner is filled
        // later by refreshPageList.
        beatsPerMeasureSpinner = new SpinnerWrapper((android.widget.Spinner)rootView.findViewById(ViewIds.beatsPerMeasureSpinner));
        ViewUtils.populateSpinner(this.activity, beatsPerMeasureSpinner.getSpinner(), ResourceIds.beatsPerMeasure);
        beatUnitSpinner= new SpinnerWrapper((android.widget.Spinner)rootView.findViewById(ViewIds.beatUnitSpinner));
        ViewUtils.populateSpinner(this.activity, beatUnitSpinner.getSpinner(), ResourceIds.beatUnitArray);
        beatSoundSpinner= new SpinnerWrapper((android.widget.Spinner)rootView.findViewById(ViewIds.beatSoundSpinner));
        ViewUtils.populateSpinner(this.activity, beatSoundSpinner.getSpinner(), ResourceIds.beatSounds);
        beatSubSpinner= new SpinnerWrapper((android.widget.Spinner)rootView.findViewById(ViewIds.beatSubSpinner));
        ViewUtils.populateSpinner(this.activity, beatSubSpinner.getSpinner(), ResourceIds.beatSubArray);
        modeSpinner= new SpinnerWrapper((android.widget.Spinner)rootView.findViewById(ViewIds.modeSpinner));
        ViewUtils.populateSpinner(this.activity, modeSpinner.getSpinner(), ResourceIds.modes);

        // setup the different metronomes
        BeatProvider beatProvider= new BeatProvider() {

            // Shared by the circle and bar views. It reads the live accentFirst field, so toggling
            // the checkbox takes effect without rebuilding the views.
            @Override
            public boolean isFirstBeat() {
                return accentFirst;
            }

        };

        FrameLayout.LayoutParams flp;
        // Sizes are given in dp and converted to pixels with rounding; at density 2, 60dp becomes
        // (int)120.5, which is 120 px.
        float density= this.activity.getResources().getDisplayMetrics().density;

        // 60dp wide and 185dp tall (60 plus 125 of padding), placed 25dp from the top-left corner.
        circleView= new BeatIndicatorView(activity);
        int size= (int)(60 * density + 0.5f);
        int padding= (int)(125 * density + 0.5f);
        flp= new FrameLayout.LayoutParams(size, size + padding);
        int margins= (int)(25 * density + 0.5f);
        flp.setMargins(margins, margins, 0, 0);
        circleView.setLayoutParams(flp);
        circleView.setVisibility(View.GONE);
        circleView.setFirstBeatProvider(beatProvider);

        // Fills the whole decor layout.
        barView= new BarMetronomeView(activity);
        flp= new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        barView.setLayoutParams(flp);
        barView.setVisibility(View.GONE);
        barView.setFirstBeatProvider(beatProvider);

        // 150dp tall, with a 15dp left margin and a 30dp top margin. The height in size is reused
        // by the flash view below.
        pendulumView= new MetronomeImageView(activity);
        size= (int)(150 * density + 0.5f);
        flp= new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, size);
        margins= (int)(15 * density + 0.5f);
        int topMargin= (int)(30 * density + 0.5f);
        flp.setMargins(margins, topMargin, 0, 0);
        pendulumView.setLayoutParams(flp);
        pendulumView.setVisibility(View.GONE);

        // Full width and 150dp tall, because size still holds the pendulum height.
        flashView= new BeatBarsView(activity);
        flp= new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, size);
        margins= (int)(25 * density + 0.5f);
        flp.setMargins(margins, margins, 0, 0);
        flashView.setLayoutParams(flp);
        flashView.setVisibility(View.GONE);

        // All four views start GONE; setDisplayMode picks currentView and start() makes it
        // visible.
        decorLayout.addView(circleView);
        decorLayout.addView(barView);
        decorLayout.addView(pendulumView);
        decorLayout.addView(flashView);

        // init the display
        tempoSlider.setProgress(tempo - 10);
        // Index 2 means four beats (index + 2), which matches the initial measureBeats of 4.
        beatsPerMeasureSpinner.setSelection(2, true);

        // add the listeners
        tapButton.setOnClickListener(this);
        startToggle.setOnClickListener(this);
        minusTempoButton.setOnClickListener(this);
        plusTempoButton.setOnClickListener(this);
        optionsButton.setOnClickListener(this);
        displayButton.setOnClickListener(this);
        addPageButton.setOnClickListener(this);
        deletePageButton.setOnClickListener(this);
        panButton.setOnClickListener(this);
        accentCheck.setOnCheckedChangeListener(this);
        beatsPerMeasureSpinner.setListener(this);
        beatUnitSpinner.setListener(this);
        beatSubSpinner.setListener(this);
        beatSoundSpinner.setListener(this);
        modeSpinner.setListener(this);
        tempoSpinner.setListener(this);
        tempoSlider.setOnSeekBarChangeListener(this);
        volumeSlider.setOnSeekBarChangeListener(this);

        for(int i= 0; i < MAX_BEATS; i++) {
            tapIntervals[i]= 0;
        }

        // Display, color, volume, balance and playback mode are device-wide preferences rather
        // than per-song settings.
        SharedPreferences prefs= this.activity.getSharedPreferences("metronome_settings", Context.MODE_PRIVATE);
        playbackMode= prefs.getInt("playback_mode", 0);
        sliderVolume= prefs.getInt("volume", 100);
        // The display mode is applied before the color so that setColor repaints the view just
        // chosen.
        setDisplayMode(prefs.getInt("display_mode", 0), false);
        setColor(prefs.getInt("color", Color.BLUE), false);
        volumeSlider.setProgress(sliderVolume);
        // The slider range 0..100 maps to an AudioTrack gain of 0..1.
        volume= sliderVolume / 100.0f;
        speakerBalance= prefs.getFloat("speaker_balance", .5f);

        // At the initial 10 bpm, recomputeTiming gives a 6000 ms beat. startThread then launches
        // the audio thread unless the playback mode is 1.
        setTempo(tempo);
        recomputeTiming();
        startThread();

        this.tempoLabel.setClickable(true);
        // On release, tapping the tempo text opens a number dialog bounded to 10..280; its result
        // arrives through onValueChanged.
        this.tempoLabel.setOnTouchListener((v, me) -> {
            // run for action up only

            if(me.getAction() != MotionEvent.ACTION_UP)
                return false;

            if(v == MetronomeController.this.tempoLabel)
            {
                Activity inputActivity= MetronomeController.this.host.getActivity();
                InputNumberDialog inputDialog= new InputNumberDialog(inputActivity, inputActivity.getString(StringResourceIds.tempo), tempo, 10, 280, MetronomeController.this, MetronomeController.this.tempoLabel);
                inputDialog.show();
                return true;
            }

            return false;
        });
    }

    /**
     * Returns the inflated but unattached panel for the host to place.
     */
    public View getView() {
        return rootView;
    }

    /**
     * Body of the audio thread. Each playback run recomputes loopLength, the bytes per beat or
     * sub-beat, and reloads click sounds whose resource changed. It then fills 44100-byte buffers
     * (half a second) with clicks and zero silence and writes each one to audioTrack. Clicks are
     * never split: a click that would overrun the buffer is parked in foundation, the buffer is
     * written short, and the click opens the next buffer. Silence that would overrun is carried in
     * torso. When playing clears, the thread waits on this object.
     */
    void playLoop() {
        try
        {
            // holds click data that did not fit at the end of the previous buffer
            byte[] foundation= new byte[44100];
            byte[] buffer= new byte[44100];
            int chunkIndex= 0;
            float subBeatProgress= 0;
            int subIndex= 0;
            int firstClickBytes= 0;
            int secondClickBytes= 0;
            int subClickBytes= 0;
            int leftover= 0;
            int torso= 0;
            int useSubs= 0;
            int loopLength= 0;
            while (this.threadRunning) {
                if (this.playing) {
                    // Starting at beatsPerMeasure makes the first increment below wrap to slot 0,
                    // so the stream opens on a main beat rather than a sub-click.
                    subIndex= beatsPerMeasure;
                    useSubs= beatsPerMeasure > 1 ? 1 : 0;
                    // bytes per (sub)beat: 44100 samples per second, 2 bytes per sample
                    loopLength= (int) ((useSubs != 0 ? this.subBeatPeriod : this.beatPeriod) * 44100L * 2L / 1000.0f + 0.5f);
                    // Keeps each slot a whole number of 2-byte samples, so later clicks stay on
                    // sample boundaries.
                    if (loopLength % 2 != 0) {
                        loopLength--;
                    }

                    int firstResId= firstClickResId(this.clickSound);
                    int secondResId= secondClickResId(this.clickSound);
                    // Reloads only when the sound index maps to a different resource, so a restart
                    // with the same sound reuses the loaded bytes.
                    if (this.loadedFirstClick != firstResId) {
                        this.firstClickData= loadRawSound(firstResId);
                        this.loadedFirstClick= firstResId;
                    }

                    // A click longer than one slot is cut to loopLength so it cannot run into the
                    // next slot.
                    firstClickBytes= Math.min(this.firstClickData.length, loopLength);

                    if(this.loadedSecondClick != secondResId) {
                        this.secondClickData= loadRawSound(secondResId);
                        this.loadedSecondClick= secondResId;
                    }

                    secondClickBytes= Math.min(this.secondClickData.length, loopLength);

                    // subClickData is loaded on first use only. The progress, leftover and torso
                    // counters restart at zero either way, so a new run begins on an empty buffer.
                    if (useSubs != 0) {
                        if (subClickData == null)
                            subClickData= loadRawSound(this.clickSoundIds[0]);

                        subClickBytes= Math.min(this.subClickData.length, loopLength);
                        subBeatProgress= 0;
                        leftover= 0;
                        torso= 0;
                    } else {
                        subBeatProgress= 0;
                        leftover= 0;
                        torso= 0;
                    }
                    // chunkIndex 0 marks the first beat of the measure.
                    chunkIndex= 0;
                }
                // Each pass fills one buffer and writes it. sampleOffset is the byte count filled
                // so far and is also the length written.
                while (this.playing) {
                    int sampleOffset= 0;
                    boolean addPadding= false;
                    int silenceLength= 0;
                    // Each iteration places the carried data, or one click with its following
                    // silence. It ends when the buffer is full or when the next piece would
                    // overrun it.
                    while (true) {
                        int savedLeftover;
                        // Leaving this block falls through to restore leftover from savedLeftover
                        // and end the buffer. The plain breaks in the click branches skip that
                        // restore, so leftover keeps the size of the click parked in foundation.
                        fill: {
                            if (sampleOffset < buffer.length) {
                                if (!this.threadRunning) {
                                    return;
                                }

                                // A click parked by the previous buffer goes first, at offset 0;
                                // its trailing silence is then computed from leftover below.
                                if (leftover > 0) {
                                    System.arraycopy(foundation, 0, buffer, 0, leftover);
                                    sampleOffset+= leftover;
                                    savedLeftover= 0;
                                } else {
                                    // Silence still owed from the previous buffer. If it also
                                    // fills this buffer, the rest stays in torso for the next one;
                                    // for example, a torso of 10000 from offset 0 fills 10000
                                    // bytes and clears torso.
                                    if (torso > 0) {
                                        savedLeftover= leftover;
                                        int silence;
                                        if (torso + sampleOffset > buffer.length) {
                                            silence= buffer.length - sampleOffset;
                                            torso-= silence;
                                        } else {
                                            silence= torso;
                                            torso= 0;
                                        }

                                        int silenceEnd= silence + sampleOffset;
                                        Arrays.fill(buffer, sampleOffset, silenceEnd, (byte) 0);
                                        sampleOffset= silenceEnd;
                                        if (silenceEnd >= buffer.length) {
                                            break fill;
                                        }
                                    } else {
                                        savedLeftover= leftover;
                                    }
                                    if (!this.threadRunning) {
                                        return;
                                    }
                                    int clickOffset;
                                    boolean playBeat;
                                    if (useSubs != 0) {
                                        // When the sub-beat period was truncated, each sub-slot
                                        // adds beatFraction, and each time the sum reaches 1 the
                                        // slot gets 88 extra bytes (44 samples, 1 ms). At 90 bpm
                                        // split in three, the 667 ms beat becomes 3 * 222 ms, and
                                        // the lost 1 ms is restored about once every three
                                        // sub-slots.
                                        if (!this.evenBeat) {
                                            subBeatProgress+= this.beatFraction;
                                            while (subBeatProgress >= 1.0f) {
                                                subBeatProgress-= 1.0f;
                                                addPadding= true;
                                            }
                                        }

                                        ++subIndex;

                                        // Slot 0 of each beat carries the main click, handled the
                                        // same way as without sub-beats; the other slots carry
                                        // subClickData.
                                        if (subIndex >= beatsPerMeasure) {
                                            clickOffset= sampleOffset;
                                            leftover= silenceLength;
                                            playBeat= true;
                                            subIndex= 0;
                                        } else {
                                            // Here clickOffset is the end of the sub-click, and it
                                            // is checked against the buffer size before any copy.
                                            clickOffset= subClickBytes + sampleOffset;
                                            if (clickOffset > buffer.length) {
                                                System.arraycopy(this.subClickData, 0, foundation, 0, subClickBytes);
                                                leftover= subClickBytes;
                                                break;
                                            }
                                            System.arraycopy(this.subClickData, 0, buffer, sampleOffset, subClickBytes);
                                            leftover= subClickBytes;
                                            playBeat= false;
                                        }
                                    } else {
                                        leftover= silenceLength;
                                        clickOffset= sampleOffset;
                                        playBeat= true;
                                    }
                                    if (!this.threadRunning) {
                                        return;
                                    }
                                    if (playBeat && clickOffset < buffer.length) {
                                        // chunkIndex counts beats modulo measureBeats. With
                                        // measureBeats 4 and accentFirst set, beats 0 to 3 use the
                                        // first, second, second and second clicks. With accenting
                                        // off, every beat uses firstClickData.
                                        boolean firstBeat= chunkIndex == 0;
                                        chunkIndex++;
                                        if (chunkIndex >= measureBeats) {
                                            chunkIndex= 0;
                                        }

                                        if (this.accentFirst && !firstBeat) {
                                            leftover= secondClickBytes;
                                        } else {
                                            leftover= firstClickBytes;
                                        }

                                        byte[] clickData= this.accentFirst && !firstBeat ? this.secondClickData : this.firstClickData;
                                        sampleOffset= leftover + clickOffset;

                                        // sampleOffset now marks the click's end. If that is past
                                        // the buffer, the click is parked in foundation and the
                                        // buffer is written only up to clickOffset.
                                        if (sampleOffset > buffer.length) {
                                            System.arraycopy(clickData, 0, foundation, 0, leftover);
                                            sampleOffset= clickOffset;
                                            break;
                                        }
                                        System.arraycopy(clickData, 0, buffer, clickOffset, leftover);
                                    } else {
                                        sampleOffset= clickOffset;
                                    }
                                }

                                if (!this.threadRunning) {
                                    return;
                                }
                                // Silence fills the rest of the slot after the click, so a click
                                // plus its silence spans loopLength bytes, plus 88 when padding is
                                // due.
                                silenceLength= loopLength - leftover;
                                if (addPadding) {
                                    silenceLength+= 88;
                                    addPadding= false;
                                }
                                int fillEnd= silenceLength + sampleOffset;
                                // If the silence fits, the loop moves to the next slot. Otherwise
                                // none of it is written here: the whole length moves to torso, and
                                // the buffer is written up to the click's end.
                                if (fillEnd <= buffer.length) {
                                    Arrays.fill(buffer, sampleOffset, fillEnd, (byte) 0);
                                    sampleOffset= fillEnd;
                                    // leftover returns to savedLeftover, which is 0 on this path,
                                    // so the next iteration does not replay foundation.
                                    leftover= savedLeftover;
                                    continue;
                                }
                                torso= silenceLength;
                            } else {
                                savedLeftover= leftover;
                            }
                        }
                        leftover= savedLeftover;
                        break;
                    }

                    // Writes only the filled part. In stream mode this call blocks while the
                    // track's buffer is full, which paces the loop to real time.
                    if (this.playing && this.audioTrack != null && this.threadRunning) {
                        this.audioTrack.write(buffer, 0, sampleOffset);
                    }
                }

                // Parks the thread until start() or stopThread() calls notify; the outer loop then
                // sets up a new run or exits.
                if (this.threadRunning) {
                    synchronized (this) {
                        try {
                            this.wait();
                        } catch (InterruptedException e) {
                        }
                    }
                }
            }
        }
        catch(OutOfMemoryError e) {
            // Playback stops from the UI thread because stop() touches views.
            activity.runOnUiThread(this::stop);
        }
    }

    /**
     * Ends the audio thread only; resume() starts a new thread, and sound returns once start()
     * sets playing again.
     */
    public void pause()
    {
        stopThread();
    }

    /**
     * Resets the beat counters and posts the first tick after one beat period.
     */
    public void start() {
        // Nothing plays until setSettings has supplied a song's state.
        if (this.settings == null)
            return;

        startToggle.setChecked(true);
        visualBeat= 0;
        visualSubBeat= 0;
        measureCount= 1;
        visualTicks= 0;
        countInActive= settings.countIn;
        long period;
        // With sub-beats, the first tick comes after one sub-beat, matching the audio slots.
        if (beatsPerMeasure > 1)
            period= subBeatPeriod;
        else
            period= beatPeriod;

        nextTickTime= SystemClock.uptimeMillis() + period;
        handler.postDelayed(tickTask, period);

        // playback mode 1 is visual only
        if (playbackMode != 1) {
            // Created once and reused: 44.1 kHz, mono, 16-bit, with an 88200-byte buffer that
            // holds one second of audio.
            if (audioTrack == null) {
                audioTrack= new AudioTrack(AudioManager.STREAM_MUSIC,
                        44100,
                        AudioFormat.CHANNEL_OUT_MONO,
                        AudioFormat.ENCODING_PCM_16BIT,
                        88200,
                        AudioTrack.MODE_STREAM);
            }

            applyVolume();

            try {
                // An IllegalStateException from play() is swallowed, so start() still completes
                // its visual part.
                audioTrack.play();
            } catch (IllegalStateException ex) {

            }
        }

        // Set before the notify below, so the woken thread sees playing as true and enters its
        // playback setup.
        playing= true;
        tickIndex= 0;
        beatCountLabel.setText(String.valueOf(beatIndex + 1));
        measureCountLabel.setText(String.valueOf(measureCount));

        // playback mode 2 is audio only
        if (playbackMode != 2) {
            currentView.setVisibility(View.VISIBLE);
            if (this.displayMode == 3)
                circleView.fadeOut(period, 0);
            else if (this.displayMode == 1)
                barView.fadeOut(period, 0);
            else if (this.displayMode == 0) {
                // The flash view is given measureBeats × beatsPerMeasure; 4 beats split in 2 gives
                // 2 × 4 = 8.
                if (beatsPerMeasure > 1) flashView.setBeats(0, this.beatsPerMeasure * this.measureBeats);
                else flashView.setBeats(0, this.measureBeats);
            }
        }

        // Wakes the audio thread if it is parked in the wait() of playLoop.
        synchronized (this) {
            this.notify();
        }

        // Creates a thread only when none is running, for example after pause() or stop().
        if (playbackMode != 1) {
            startThread();
        }
    }

    /**
     * Rebuilds the tempo spinner from settings.tempos, one item per page showing its bpm, then
     * reselects pageIndex.
     */
    protected void refreshPageList() {
        ArrayList<String> list= new ArrayList<>();
        for (int i= 0; i < settings.tempos.size; i++) {
            list.add(String.valueOf(settings.tempos.get(i)));
        }

        if (pageAdapter == null) {
            pageAdapter= new ArrayAdapter<>(activity, LayoutIds.ms_spinner_item, new ArrayList<String>());
            pageAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            tempoSpinner.setAdapter(pageAdapter);
        }

        pageAdapter.clear();
        pageAdapter.addAll(list);
        pageAdapter.notifyDataSetChanged();
        tempoSpinner.setSelection(pageIndex, true);
    }

    // stops playback and restarts it after a short delay
    protected void pauseForEdit() {
        stop();
        startToggle.setEnabled(false);
        // Removing a pending restart first means several edits in a row lead to a single restart
        // after the last one: 400 ms later on API 18 and above, 1500 ms on older releases.
        decorLayout.removeCallbacks(restartTask);
        int delay= DeviceCapabilities.isApiAtLeast(18) ? 400 : 1500;
        decorLayout.postDelayed(restartTask, delay);
    }

    /**
     * Restarts the audio thread after pause(); playback itself resumes through start().
     */
    public void resume() {
        startThread();
    }

    /**
     * Uses the single-gain setVolume when the device supports it and the balance is centred;
     * otherwise it scales the two channels separately. For example, balance .75 with volume .8
     * gives left (1 - .25 * 2) * .8 = .4 and right .8, while balance .25 gives left .8 and right
     * .4.
     */
    void applyVolume() {
        if (audioTrack == null)
            return;

        if (DeviceCapabilities.supportsTrackVolume() && speakerBalance == .5f) {
            audioTrack.setVolume(volume);
        } else {
            float balance= speakerBalance;
            if (balance == .5f) {
                audioTrack.setStereoVolume(volume, volume);
            } else {
                float left= balance < .5f ? 1.0f : 1.0f - (balance - .5f) * 2.0f;
                float right= !(speakerBalance > .5f) ? 1.0f - (.5f - speakerBalance) * 2.0f : 1.0f;
                audioTrack.setStereoVolume(left * volume, right * volume);
            }
        }
    }

    /**
     * Posts a long toast on the UI thread, so the save tasks run through host.executeTask can call
     * it.
     */
    protected void showError() {
        activity.runOnUiThread(() ->
                Toaster.makeText(activity, activity.getString(StringResourceIds.db_update_failed), Toast.LENGTH_LONG).show());
    }

    /**
     * Does nothing while a thread is running or in visual-only mode.
     */
    void startThread() {
        if (threadRunning)
            return;

        if (playbackMode != 1) {
            threadRunning= true;
            playThread= new Thread(this);
            playThread.start();
        }
    }

    // region Runnable
    @Override
    public void run()
    {
        // Any exception from playLoop ends the thread by clearing threadRunning, which lets
        // startThread launch a new one later.
        try
        {
            this.playLoop();
        }
        catch(Exception e)
        {
            this.threadRunning= false;
        }
    }
    // endregion

    public void stop()
    {
        // Unchecking first keeps the toggle in step when stop() is called from code rather than
        // from a click.
        startToggle.setChecked(false);
        stopThread();

        if(currentView != null)
            currentView.setVisibility(View.GONE);

        // stopThread returns early when no thread runs, as in visual-only mode, so playing is also
        // cleared here.
        playing= false;
        // Removing tickTask ends the visual beat.
        handler.removeCallbacks(tickTask);
        beatCountLabel.setText("");
        measureCountLabel.setText("");
        beatIndex= 0;
        beatPosition= 0;
    }

    void stopThread() {
        if (!threadRunning)
            return;

        // Both flags are cleared before the notify, so the thread leaves playLoop whether it is
        // waiting or filling a buffer.
        playing= false;
        threadRunning= false;
        // Pausing and flushing drop queued audio, so the clicks stop at once.
        AudioTrack track= audioTrack;
        if (track != null) {
            try {
                track.pause();
                audioTrack.flush();
            } catch (Exception e) {
            }
        }

        synchronized (this) {
            this.notify();
        }

        Thread thread= playThread;
        // Waits up to 4 seconds for the thread to finish its current buffer and exit.
        if (thread != null && thread.isAlive() && !playThread.isInterrupted()) {
            try {
                playThread.join(4000);
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * Writes the current tempo into the selected page and saves it through host.executeTask. A
     * song with no pages gets its first entry, and if that save fails the entry is removed again
     * on the UI thread.
     */
    protected void persistTempo() {
        final Song song= host.getCurrentSong();
        // Page and value are captured now, so the task saves them even if the user moves on before
        // it runs.
        final int index= pageIndex;
        final int value= tempo;
        IntList tempos= settings.tempos;
        if (tempos.size == 0) {
            tempos.add(value);
            host.executeTask(() -> {
                if (!app.database.saveTempo(value, 0, song)) {
                    showError();
                    activity.runOnUiThread(() -> tempos.removeAt(0));
                }
            });
        } else {
            tempos.set(index, value);
            host.executeTask(() -> {
                if (!app.database.saveTempoValue(song, index)) {
                    showError();
                }
            });
        }
    }

    // reads a raw wav resource, skipping its 44 byte header
    byte[] loadRawSound(int resId) {
        byte[] data;
        try {
            AssetFileDescriptor descriptor= activity.getResources().openRawResourceFd(resId);
            // The PCM length is the file length minus the header. data holds exactly that many
            // bytes, which are later played as 44.1 kHz mono 16-bit without the header being
            // checked.
            long length= descriptor.getLength() - 44L;
            descriptor.close();
            InputStream stream= activity.getResources().openRawResource(resId);
            data= new byte[(int) length];
            // The header bytes land in data and are then overwritten by the loop below.
            stream.read(data, 0, 44);
            int total= 0;
            while (total < length) {
                int offset= 0;
                while (offset < data.length) {
                    int read= stream.read(data, offset, data.length - offset);
                    if (read < 0) {
                        break;
                    }
                    offset+= read;
                    total+= read;
                }
            }
            stream.close();
        } catch (IOException e) {
            // Returns null when an IOException occurs.
            data= null;
        }
        return data;
    }

    /**
     * Picks the sub-beat choices for the beat's note value: 8 and 2 have their own arrays, and any
     * other value uses the default one. The selection returns to the first item.
     */
    protected void updateSubdivisionSpinner(int subdivisionValue) {
        int arrayId= ResourceIds.beatSubArray;
        if (subdivisionValue == 8) {
            arrayId= ResourceIds.beatSubHalfArray;
        } else if (subdivisionValue == 2) {
            arrayId= ResourceIds.beatSubArray2;
        }
        ArrayAdapter<CharSequence> adapter= ArrayAdapter.createFromResource(activity, arrayId, LayoutIds.ms_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        beatSubSpinner.setAdapter(adapter);
        beatSubSpinner.setSelection(0, true);
    }

    // region OnClickListener
    @Override
    public void onClick(View v)
    {
        // Tap tempo. Each tap within 2 seconds of the last gives bpm = ceil(60000 / gap), clamped
        // to 10..280; a 480 ms gap gives 125. A bpm within 30 of the previous interval is stored,
        // and the tempo becomes the average of the stored values, while a bigger jump restarts the
        // series.
        if(v == tapButton) {
            if(playing)
                stop();

            long now= SystemClock.uptimeMillis();
            boolean tooSlow= now - lastTapTime > 2000;
            // The check that lastTapTime differs from now avoids a zero gap; the very first tap
            // only records its time.
            if (lastTapTime != 0 && lastTapTime != now && !tooSlow) {
                double interval= now - lastTapTime;
                interval= 60000.0 / interval;
                long bpm= (long) Math.ceil(interval);
                if (bpm < 10) {
                    bpm= 10;
                } else if (bpm > 280) {
                    bpm= 280;
                }
                // lastTempo starts at 0 and gaps over 2 s are rejected, so the first interval only
                // sets the reference. With taps at 0, 500 and 1000 ms, the third tap is the first
                // stored one, giving 120.
                if (Math.abs(lastTempo - bpm) < 30) {
                    lastTempo= bpm;
                    tapIntervals[tapIndex]= bpm;
                    ++tapIndex;
                    ++tapCount;
                    float sum= 0;
                    for (int i= 0; i < tapCount; i++) {
                        sum+= tapIntervals[i];
                    }
                    float average= sum / tapCount;

                    // After 30 stored taps, the count is held at 29 and tapIndex wraps, so new
                    // taps overwrite the oldest slots.
                    if (tapCount >= MAX_BEATS) {
                        tapCount= MAX_BEATS - 1;
                    }
                    if (tapIndex >= MAX_BEATS) {
                        tapIndex= 0;
                    }

                    // The average is truncated, so 120.6 becomes 120.
                    setTempo((int) (long) average);
                    recomputeTiming();
                    persistTempo();

                    if (this.settings.tempos.size > 1)
                        refreshPageList();
                } else {
                    lastTempo= bpm;
                    tapCount= 0;
                    tapIndex= 0;
                }
            } else if (tooSlow) {
                tapCount= 0;
                tapIndex= 0;
            }
            lastTapTime= now;
        } else if (v == startToggle) {
            // While the count-in runs, a press skips it instead of stopping. The press has already
            // unchecked the toggle, so it is checked again.
            if (playing) {
                if (countInActive) {
                    countInActive= false;
                    startToggle.setChecked(true);
                    AppUtils.showToastFromResource(host.getActivity(), StringResourceIds.skip_count_in, Toast.LENGTH_SHORT);
                } else {
                    stop();
                }
            } else {
                start();
            }
        } else if (v == minusTempoButton) {
            // The tempo steps by one bpm within 10..280, and a running metronome restarts shortly
            // afterwards with the new timing.
            if (tempo > 10) {
                setTempo(tempo - 1);
                recomputeTiming();
                if (playing) pauseForEdit();
                persistTempo();

                if (this.settings.tempos.size > 1)
                    refreshPageList();
            }
        } else if (v == plusTempoButton) {
            if (tempo < 280) {
                setTempo(tempo + 1);
                recomputeTiming();
                if (playing) pauseForEdit();
                persistTempo();

                if (this.settings.tempos.size > 1)
                    refreshPageList();
            }
        } else if (v == optionsButton) {
            new MetronomePlaybackDialog(activity, host.getCurrentPages(), host.getCurrentSong(), host.getCurrentSubPage(), new MetronomeApplyListener(this), this.app.database).show();
        } else if (v == displayButton) {
            new MetronomeDialog(activity,
                    displayMode,
                    color,
                    new MetronomeDialog.Listener() {
                        // Only values that changed are applied and saved.
                        public void onSet(int displayMode, int color) {
                            if (displayMode != MetronomeController.this.displayMode)
                                setDisplayMode(displayMode, true);
                            if (color != MetronomeController.this.color)
                                setColor(color, true);
                        }
                    }).show();
        } else if (v == addPageButton) {
            // A new page starts at 10 bpm and is saved at the end of the list. This save runs
            // directly on the calling thread, and the page is kept in memory even when the save
            // fails.
            final Song song= MetronomeController.this.host.getCurrentSong();
            if (!this.app.database.saveTempo(10, this.settings.tempos.size, song)) {
                showError();
            }
            this.settings.tempos.add(10);
            if (this.deletePageButton.getVisibility() != View.VISIBLE)
                this.deletePageButton.setVisibility(View.VISIBLE);
            if (this.tempoSpinner.getSpinner().getVisibility() != View.VISIBLE)
                this.tempoSpinner.getSpinner().setVisibility(View.VISIBLE);
            this.pageIndex= this.settings.tempos.size - 1;
            setTempo(this.settings.tempos.get(this.pageIndex));
            recomputeTiming();

            if (this.playing)
                pauseForEdit();

            refreshPageList();
        } else if (v == this.deletePageButton) {
            // The last remaining page cannot be deleted.
            if (this.settings.tempos.size == 1)
                return;

            int index= this.pageIndex;
            this.settings.tempos.removeAt(index);

            if(!this.app.database.deleteTempo(index, MetronomeController.this.host.getCurrentSong())) {
                showError();
            }

            // Selection moves to the previous page, wrapping to the last one; deleting page 0 of
            // [80, 100, 120] leaves [100, 120] and selects 120.
            --index;
            if (index < 0)
                index= this.settings.tempos.size - 1;

            this.pageIndex= index;
            setTempo(this.settings.tempos.get(this.pageIndex));
            recomputeTiming();

            if (this.playing)
                pauseForEdit();

            // With one page left, the page spinner and the delete button are hidden.
            if (this.settings.tempos.size == 1) {
                this.deletePageButton.setVisibility(View.GONE);
                this.tempoSpinner.getSpinner().setVisibility(View.GONE);
            }

            refreshPageList();
        } else if (v == panButton) {
            BalanceDialog balance= new BalanceDialog(activity, new BalanceDialog.Listener() {
                @Override
                public void onBalanceChanged(int balanceSize, boolean ok, boolean useVolume) {
                    // The dialog reports 0..100, which maps to 0..1. The change is heard at once
                    // but saved only when confirmed.
                    speakerBalance= (float) balanceSize / 100.0f;
                    applyVolume();

                    if (ok) {
                        SharedPreferences prefs= activity.getSharedPreferences("metronome_settings", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor= prefs.edit();
                        editor.putFloat("speaker_balance", speakerBalance);
                        AppUtils.applyPreferences(editor);
                    }
                }
            }, (int)(speakerBalance * 100.0f), false, false);
            balance.showAt(panButton);
        }
    }
    // endregion

    // region SeekBar.OnSeekBarChangeListener
    @Override
    @SuppressLint("SetTextI18n")
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
    {
        // Programmatic changes, such as setTempo moving the slider, are ignored so they do not
        // feed back.
        if(!fromUser)
            return;

        if(seekBar == tempoSlider)
        {
            // The slider's origin is 10 bpm. The field is set directly, so saving and
            // scheduleTimer wait until onStopTrackingTouch.
            tempo= progress + 10;
            recomputeTiming();

            tempoLabel.setText(String.valueOf(tempo) + " bpm");
            tempoDescription.setText(tempoName(tempo));
        }
        else if(seekBar == volumeSlider)
        {
            sliderVolume= progress;
            volume= ((float)progress / 100);

            // A stopped metronome picks up the new volume from the applyVolume call in start().
            if(playing && audioTrack != null)
                applyVolume();
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar)
    {
        // Dragging the tempo slider stops a running metronome, and tempoTracking records this for
        // the restart on release.
        if(seekBar == tempoSlider)
        {
            if(playing)
            {
                tempoTracking= true;
                stop();
            }
            else
            {
                tempoTracking= false;
            }
        }
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar)
    {
        if(seekBar == tempoSlider)
        {
            // The dragged tempo is saved once at release rather than at every step, and
            // MainActivity is told of it through scheduleTimer.
            persistTempo();

            if(activity instanceof MainActivity)
                ((MainActivity)activity).scheduleTimer(tempo);

            if(this.settings.tempos.size > 1)
                refreshPageList();

            if(tempoTracking)
                start();
        }
        else if(seekBar == volumeSlider)
        {
            SharedPreferences prefs= activity.getSharedPreferences("metronome_settings", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor= prefs.edit();
            editor.putInt("volume", sliderVolume);
            AppUtils.applyPreferences(editor);
        }
    }
    // endregion

    // region CompoundButton.OnCheckedChangeListener
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
    {
       // Comparing with both copies means a setChecked call from setSettings with an unchanged
       // value writes nothing, while a mismatch between the field and the stored state is still
       // saved.
       if(accentFirst != isChecked || this.settings.accentFirst != isChecked)
       {
           accentFirst= isChecked;
           settings.accentFirst= isChecked;

           if(playing)
               pauseForEdit();

           final Song song= host.getCurrentSong();
           host.executeTask(() -> {
               SongDatabase db= app.database;

               if (db == null || !db.saveAccentFirst(song)) {
                   showError();
               }
           });
        }
    }
    // endregion

    // region SpinnerWrapper.SpinnerListener
    @Override
    public void onSpinnerItemSelected(SpinnerWrapper parentWrapper, Spinner parentSpinner, int itemIndex) {
        // Selections made while no song settings are loaded are ignored.
        if(this.settings== null)
            return;

        if (parentWrapper == this.beatsPerMeasureSpinner) {
            setMeasureLength(itemIndex);

        } else if (parentWrapper == this.beatUnitSpinner) {
            // The sub-beat spinner has received a new item array. Unless the stored sub-beat index
            // is already 0, it is reset here to one click per beat; the early return also skips
            // the restart at the end.
            setSubdivision(itemIndex);

            if(this.settings.subdivision == 0)
                return;

            setBeatCount(0);

        } else if (parentWrapper == beatSubSpinner) {
            setBeatCount(itemIndex);

        } else if (parentWrapper == beatSoundSpinner) {
            // Only a real change is saved. clickSound is read when a playLoop run begins, so the
            // restart at the end applies it.
            boolean changed= settings.soundFx != itemIndex;
            settings.soundFx= itemIndex;
            clickSound= itemIndex;

            if (changed) {

                final Song song= host.getCurrentSong();
                host.executeTask(() -> {
                    if (!MetronomeController.this.app.database.saveSoundFx(song)) {
                        showError();
                    }
                });
            }

        } else if (parentWrapper == this.modeSpinner) {
            // The playback mode is a device preference, not a per-song setting.
            this.playbackMode= itemIndex;
            final SharedPreferences prefs= activity.getSharedPreferences("metronome_settings", Context.MODE_PRIVATE);
            final SharedPreferences.Editor editor= prefs.edit();
            editor.putInt("playback_mode", this.playbackMode);
            AppUtils.applyPreferences(editor);

        } else if (parentWrapper == tempoSpinner) {
            // Switching pages loads that page's tempo.
            this.pageIndex= itemIndex;
            setTempo(settings.tempos.get(itemIndex));
            recomputeTiming();
        }

        // A change made during playback restarts it, so playLoop and the tick task pick up the new
        // timing.
        if(playing)
            pauseForEdit();
    }

    public void onNothingSelected() {
    }
    // endregion

    // region InputNumberDialog.Listener
    @Override
    public void onValueChanged(View v, int value) {
        // setTempo clamps the value to 10..280 again.
        setTempo(value);
        recomputeTiming();

        if(playing)
            pauseForEdit();

        persistTempo();

        if(settings.tempos.size > 1)
            refreshPageList();
    }

    @Override
    public void onDismissed() {
    }
    // endregion

    // region Getters\Setters
    // converts a stored subdivision value to a beat unit spinner index
    protected int beatUnitIndex(int subdivisionValue) {
        // Stored 0 (note value 4) maps to index 1, stored 1 (8) to index 2, and stored 2 (2) to
        // index 0; subdivisionIndex is the inverse. Unknown values fall back to index 1.
        switch (subdivisionValue) {
            case 0:
                return 1;

            case 1:
                return 2;

            case 2:
                return 0;
        }
        return 1;
    }

    // converts a beat unit spinner index to a stored subdivision value
    protected int subdivisionIndex(int beatUnitIndex) {
        // Unknown indices fall back to stored value 0.
        switch (beatUnitIndex) {
            case 0:
                return 2;

            case 1:
                return 0;

            case 2:
                return 1;
        }
        return 0;
    }

    /**
     * Maps bpm to a tempo term by fixed bands: 72 gives Adagio, 120 gives Allegro, and 200 or more
     * gives Prestissimo.
     */
    protected String tempoName(int tempoValue) {
        if(tempoValue < 40)
            return "Lento assai";
        if(tempoValue < 60)
            return "Largo";
        if(tempoValue < 66)
            return "Larghetto";
        if(tempoValue < 76)
            return "Adagio";
        if(tempoValue < 108)
            return "Andante";
        if(tempoValue < 120)
            return "Moderato";
        if(tempoValue < 140)
            return "Allegro";
        if(tempoValue < 168)
            return "Vivace";
        if(tempoValue < 200)
            return "Presto";

        return "Prestissimo";
    }

    /**
     * beatPeriod is in rounded milliseconds, so 90 bpm gives 666.67 + .5, which becomes 667. With
     * 3 clicks per beat, subBeatPeriod is 222 and the 1 ms remainder gives a beatFraction of 1/3,
     * which playLoop pays back as padding. Without sub-beats, beatFraction and evenBeat keep their
     * previous values.
     */
    public void recomputeTiming() {
        beatPeriod= (int)(60000f / tempo + 0.5f);

        if (beatsPerMeasure <= 1) {
            subBeatPeriod= 0;

        } else {
            subBeatPeriod= beatPeriod / beatsPerMeasure;
            beatFraction= (float)((int)(beatPeriod % beatsPerMeasure)) / (float) beatsPerMeasure;
            evenBeat= beatFraction == 0;
        }
    }

    /**
     * Index 0 means one click per beat, and index n gives n + 1 clicks. The value is saved only
     * when it differs from the stored one.
     */
    protected void setBeatCount(int beatCountIndex) {
        boolean changed= settings.subdivision != beatCountIndex;
        settings.subdivision= beatCountIndex;
        beatPosition= 0;
        beatsPerMeasure= beatCountIndex + 1;
        recomputeTiming();

        if (changed) {
            final Song song= host.getCurrentSong();
            host.executeTask(() -> {
                if (!MetronomeController.this.app.database.saveSubdivision(song)) {
                    showError();
                }
            });
        }
    }

    /**
     * Spinner index i means i + 2 beats, so index 2 is four beats. The beat label restarts at 1,
     * and sig1 is saved on every call.
     */
    protected void setMeasureLength(int measureLengthIndex) {
        settings.sig1= measureLengthIndex;
        beatIndex= 0;
        measureBeats= measureLengthIndex + 2;
        beatCountLabel.setText(String.valueOf(beatIndex + 1));

        final Song song= host.getCurrentSong();
        host.executeTask(() -> {
            if (!app.database.saveSig1(song)) showError();
        });
    }

    /**
     * Spinner indices 0, 1 and 2 select note values 2, 4 and 8, while the stored sig2 uses the
     * coding of subdivisionIndex.
     */
    protected void setSubdivision(int subdivisionIndex) {
        settings.sig2= subdivisionIndex(subdivisionIndex);

        if (subdivisionIndex == 0) {
            subdivision= 2;
        } else if (subdivisionIndex == 1) {
            subdivision= 4;
        } else if (subdivisionIndex == 2) {
            subdivision= 8;
        }

        updateSubdivisionSpinner(subdivision);
        final Song song= host.getCurrentSong();
        host.executeTask(() -> {
            if (!app.database.saveSig2(song)) showError();
        });
    }

    public int getTempo() {
        return tempo;
    }
    public int getMeasureBeats() {
        return measureBeats;
    }

    public int getMeasureCount() {
        return measureCount;
    }

    /**
     * Advances to the next tempo page, wrapping from the last to the first; with one page or none,
     * nothing changes.
     */
    public void nextPage() {
        if (this.settings == null)
            return;

        int totalIndices = this.settings.tempos.size;
        if (totalIndices > 1) {
            ++this.pageIndex;
            if (this.pageIndex >= totalIndices)
                this.pageIndex = 0;

            this.tempoSpinner.setSelection(this.pageIndex, true);
            setTempo(this.settings.tempos.get(this.pageIndex));
            recomputeTiming();

            if (this.playing)
                pauseForEdit();
        }
    }

    // starts playback once the displayed page is ready, as long as the song has not changed
    protected void startWhenReady(final Song song) {
        PageView displayedView= host.getPageView().getDisplayedView();
        if (displayedView != null && displayedView.isReady()) {
            start();
        } else {
            // Otherwise a task polls every 100 ms until the displayed page is ready, giving up if
            // it is interrupted or the current song changes, and then calls start() on the UI
            // thread.
            host.executeTask(() -> {
                PageView currentView= host.getPageView().getDisplayedView();
                if (currentView == null || !currentView.isReady()) {
                    PageView view;
                    do {
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            return;
                        }
                        view= host.getPageView().getDisplayedView();
                        if (song != host.getCurrentSong()) {
                            return;
                        }
                    } while (view == null || !view.isReady());
                    host.getActivity().runOnUiThread(this::start);
                }
            });
        }
    }

    /**
     * Clamps the value to 10..280 and updates the label, description and slider only when the
     * tempo really changes, so repeated calls with the same value do nothing. MainActivity learns
     * of the new tempo through scheduleTimer.
     */
    @SuppressLint("SetTextI18n")
    public void setTempo(int tempoValue) {
        if(tempoValue < 10)
            tempoValue= 10;
        else if(tempoValue > 280)
            tempoValue= 280;

        if(tempo != tempoValue) {
            tempo= tempoValue;
            String newText= tempoName(tempo);

            if(!tempoDescription.getText().equals(newText))
                tempoDescription.setText(tempoName(tempo));

            tempoLabel.setText(String.valueOf(tempo) + " bpm");
            // Slider progress is tempo - 10, and onProgressChanged ignores this non-user change.
            tempoSlider.setProgress(tempo - 10);

            if(activity instanceof MainActivity)
                ((MainActivity) activity).scheduleTimer(tempoValue);
        }
    }

    /**
     * Skips an unchanged color; when save is true, the new color is also written to the shared
     * preferences.
     */
    protected void setColor(int newColor, boolean save) {
        if (newColor == color)
            return;

        // Only the active view is repainted, and the pendulum (mode 2) takes no color.
        // setDisplayMode repaints the circle, bar and flash views when switching to them.
        if (displayMode == 3) {
            circleView.setColor(newColor);
        } else if (displayMode == 1) {
            barView.setColor(newColor);
        } else if (displayMode == 0) {
            flashView.setColor(newColor);
        }

        color= newColor;

        if (save) {
            SharedPreferences prefs= activity.getSharedPreferences("metronome_settings", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor= prefs.edit();
            editor.putInt("color", newColor);
            AppUtils.applyPreferences(editor);
        }
    }

    /**
     * Hides the old view, makes the view for the new mode current and gives it the stored color,
     * showing it only while playing. For a mode outside 0..3, currentView keeps the previous view,
     * which is now hidden.
     */
    protected void setDisplayMode(int displayMode, boolean save) {
        if (displayMode == this.displayMode)
            return;

        if (this.currentView != null)
            this.currentView.setVisibility(View.GONE);

        this.displayMode= displayMode;

        if (this.displayMode == 3) {
            currentView= circleView;
            circleView.setColor(color);

        } else if (this.displayMode == 1) {
            currentView= barView;
            barView.setColor(color);

        } else if (this.displayMode == 2) {
            currentView= pendulumView;

        } else if (this.displayMode == 0) {
            currentView= flashView;
            flashView.setColor(color);
        }

        if (this.playing && this.currentView != null)
            this.currentView.setVisibility(View.VISIBLE);

        if (save) {
            SharedPreferences prefs= activity.getSharedPreferences("metronome_settings", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor= prefs.edit();
            editor.putInt("display_mode", displayMode);
            AppUtils.applyPreferences(editor);
        }

    }

    /**
     * Loads a song's metronome state into the controls, stopping playback first. pageIndex returns
     * to 0. A null state returns early with settings left null, which makes start() and the
     * spinner handling do nothing.
     */
    public void setSettings(SongState newSettings) {
        if (playing)
            stop();

        boolean tempoListChanged;
        // The page spinner is rebuilt unless the new tempo list equals the previous one by
        // equals().
        if (newSettings != null && settings != null && settings.tempos != null && settings.tempos.equals(newSettings.tempos))
            tempoListChanged= false;
        else
            tempoListChanged= true;

        settings= newSettings;
        pageIndex= 0;
        if (settings == null)
            return;

        IntList tempos= newSettings.tempos;
        // A song without pages shows 10 bpm.
        if (tempos.size == 0)
            setTempo(10);
        else
            setTempo(tempos.get(0));

        measureBeats= newSettings.sig1 + 2;
        if (beatsPerMeasureSpinner.getSelectedPosition() != newSettings.sig1)
            beatsPerMeasureSpinner.setSelection(newSettings.sig1, true);

        if (beatIndex != 0) {
            beatIndex= 0;
            beatCountLabel.setText(String.valueOf(beatIndex + 1));
        }

        // Stored sig2 values 0, 1 and 2 mean note values 4, 8 and 2.
        int newSubdivision= 4;
        if (newSettings.sig2 == 1)
            newSubdivision= 8;
        else if (newSettings.sig2 == 2)
            newSubdivision= 2;

        if (newSubdivision != subdivision) {
            subdivision= newSubdivision;
            updateSubdivisionSpinner(subdivision);
        }

        // These are set again from newSettings.subdivision below, after the beat unit and sound
        // spinners are synced.
        beatsPerMeasure= 0;
        beatPosition= 0;
        subBeatPeriod= 0;
        if (subdivisionIndex(beatUnitSpinner.getSelectedPosition()) != newSettings.sig2)
            beatUnitSpinner.setSelection(beatUnitIndex(newSettings.sig2), true);

        if (newSettings.soundFx != clickSound) {
            clickSound= newSettings.soundFx;
            beatSoundSpinner.setSelection(clickSound, true);
        }

        beatPosition= 0;
        // Clicks per beat is the stored sub-beat index + 1.
        beatsPerMeasure= newSettings.subdivision + 1;
        if (beatSubSpinner.getSelectedPosition() != newSettings.subdivision)
            beatSubSpinner.setSelection(newSettings.subdivision, true);

        // Timing is recomputed once both the tempo and the clicks per beat are final.
        recomputeTiming();
        accentFirst= newSettings.accentFirst;
        accentCheck.setChecked(accentFirst);

        if (modeSpinner.getSelectedPosition() != playbackMode)
            modeSpinner.setSelection(playbackMode, true);

        // Page controls are shown only for songs with more than one tempo.
        int visibility= View.VISIBLE;
        if (newSettings.tempos.size <= 1)
            visibility= View.GONE;

        if (tempoSpinner.getSpinner().getVisibility() != visibility)
            tempoSpinner.getSpinner().setVisibility(visibility);
        if (deletePageButton.getVisibility() != visibility)
            deletePageButton.setVisibility(visibility);

        if (tempoListChanged)
            refreshPageList();
        else if (tempoSpinner.getSelectedPosition() != pageIndex)
            tempoSpinner.setSelection(pageIndex, true);
    }

    /**
     * Gives a song without metronome state a new SongState that shares the song's own tempos list
     * object, then applies it. When both the stored state and the caller allow auto-start,
     * playback begins once the page is ready.
     */
    public void loadSettings(boolean allowAutoStart) {
        Song song= host.getCurrentSong();
        if (song == null)
            return;

        if (song.metronome == null) {
            song.metronome= new SongState();
            song.metronome.tempos= song.tempos;
        }

        setSettings(song.metronome);
        if (settings.autoStart && allowAutoStart)
            startWhenReady(song);
    }
    // endregion

    public void setOverlayController(ReaderOverlay overlay) {
        // Passes the overlay to the circle, pendulum and flash views.
        this.circleView.setOverlayController(overlay);
        this.pendulumView.setOverlayController(overlay);
        this.flashView.setOverlayController(overlay);
    }

    /**
     * Lets the circle and bar views ask whether the first beat of each measure is accented.
     */
    public interface BeatProvider {
        boolean isFirstBeat();
    }
}
