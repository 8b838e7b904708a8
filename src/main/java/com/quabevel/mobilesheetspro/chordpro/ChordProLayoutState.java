package com.quabevel.mobilesheetspro.chordpro;

import android.graphics.Paint;

import com.quabevel.mobilesheetspro.storage.IntList;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Extra ChordPro layout state. During layoutText, the same object serves as both context and
 * style.
 */
public class ChordProLayoutState extends DrawState {
	Paint lyricPaint2;
	
	ArrayList<String> subtitles = new ArrayList<String>();
	
	public int capo = -1;
	
	// line height for lyricPaint2
	float lyricLineHeight = 0;
	
	float chordLineHeight = 0;
	
	float chordSpacing = 0;
	
	float sectionSpacing2 = 0;
	
	float commentSpacing = 0;
	
	Paint titlePaint2, commentPaint2;
	
	Paint headingPaint;
	
	Paint sectionPaint2;
	
	// text used for chorus labels
	String chorusLabel = "Chorus";
	
	// indent prepended to chorus lines
	String chorusIndent = "    ";
	
	// lines of text in the chorus
	ArrayList<String> chorusLines = new ArrayList<String>();

	HashMap<String, ArrayList<String>> metadata = new HashMap<String, ArrayList<String>>();
	
	// font sizes
	public int titleSize = 0;
	public int subtitleSize = 0;
	public int lyricSize = 0;
	public int chordSize = 0;
	public int commentSize = 0;
		
	// we are parsing a chorus
	boolean skipChorusCopy = false;
	/**
	 * Set by directive 12 and cleared by 13. While it is set, laid out lines get chorusIndent.
	 */
	boolean inChorus = false;
	
	/**
	 * Set by directive 14 and cleared by 15.
	 */
	boolean deferLines = false;
	
	public ArrayList<String> books = new ArrayList<String>();
	public ArrayList<String> timeSignatures = new ArrayList<String>();
	// {define} lines
	ArrayList<String> defineLines = new ArrayList<String>();
	
	String headerText;
	String footerText;
	public String structure = null;
	
	public int lastFontIndex = -1;
	
	public IntList tempos = new IntList();
	
	public int duration = -1;
	
	/**
	 * Resets the per-document lists and sets duration and lastFontIndex to -1. Labels, sizes and
	 * chorus flags keep their values.
	 */
	@Override
	public void clearLists() {
		super.clearLists();
		subtitles.clear();
		books.clear();
		timeSignatures.clear();
		tempos.clear();
		metadata.clear();
		defineLines.clear();
		duration = -1;
		lastFontIndex = -1;
		chorusLines.clear();
	}
}
