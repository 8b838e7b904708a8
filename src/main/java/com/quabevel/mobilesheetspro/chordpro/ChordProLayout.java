/*
 * Lays out ChordPro-style song text into positioned lines, reading the source one line at a time
 * from a ChordSheetView and returning the text that did not fit so the caller can place it on a
 * following page. layoutText drives the process. It rewrites bracketed chords with formatChords
 * and turns {directive} lines into changes on the shared ChordProLayoutState. It sends every other
 * line to layoutLine, which picks a layout routine by whether the line holds chords, text or
 * brackets. Within this class, style is assigned only in layoutText, so resetLine,
 * headerDoesNotFit, drawTitles and the layout helpers need layoutText to have set it first. Chorus
 * lines get chorusIndent prepended, and that indent is cut off again from any text handed back for
 * the next page.
 */
package com.quabevel.mobilesheetspro.chordpro;

import android.graphics.Paint;
import android.graphics.Typeface;

import com.quabevel.mobilesheetspro.settings.ChordSettings;
import com.quabevel.mobilesheetspro.storage.AppUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ChordProLayout extends TextPageLayout {

	/**
	 * The same object as context once layoutText has run, seen through its ChordProLayoutState
	 * type.
	 */
	ChordProLayoutState style;
	/**
	 * The document being laid out; its runCount is read as the transpose amount, and font and size
	 * directives call back into it.
	 */
	ChordProDocument output;
	/**
	 * Set false at the start of layoutLine and true only when layoutLine reaches its end;
	 * layoutText reads it to tell a finished line from one whose remainder must be returned.
	 */
	boolean lineFitted = false;
	
	/**
	 * Shared by all instances and reused through AppUtils.replaceAllMatches; the lazy .*? makes
	 * "{a} x {b}" give two matches instead of one spanning both.
	 */
	static final Matcher braceMatcher = Pattern.compile("(\\{.*?\\})").matcher("");

	/**
	 * Keeps the ChordProDocument-typed reference in output as well as passing it to the
	 * superclass, and clears styled.
	 */
	public ChordProLayout(ChordProDocument output, int mode) {
		super(output, mode);
		this.output = output;
		this.styled = false;
	}
	
	/**
	 * Decides whether a line of tokens is mostly chords: each non-empty token other than a lone
	 * "[" or "]" adds one to chordMax, and each bracketed chord that Chord.parse accepts adds one
	 * to chordCount. The result is true when chordCount reaches 75% of chordMax; "[G]", "[C]",
	 * "la", "[D]" gives 3 >= 3.0, so true, while adding a second "la" gives 3 >= 3.75, so false.
	 * When chords is non-null it is refilled, and each chord added also increments
	 * context.viewMode.
	 */
	@Override
	public boolean scanChords(List<String> parts, ArrayList<Chord> chords) {
		if (chords != null)
			chords.clear();
		int chordCount = 0;
		int chordMax = 0;
		boolean match = false;
		
		for (String part : parts) {
			// don't count breaks
			if (part.equals("[") || part.equals("]"))
				continue;
			if (part.length() > 0)
				++chordMax;
			else
				continue;
			// With no '[' in the part, idx is -1, so start becomes 0 and text before a ']' is
			// still parsed; "G]" yields G.
			int idx = part.indexOf('[');
			
			do {
				int start = idx+1;
				idx = part.indexOf(']', start);
				if (idx >= 0) {
					String c = part.substring(start, idx);
					Chord p = Chord.parse(c, true, this.context.keyNotation, this.context.noteNotation);
					
					if (p != null) {
						if (chords != null) {
							chords.add(p);
							context.viewMode++;
						}
						
						chordCount++;
					}
					
					// Continues after the closing bracket, so a part like "[G]la[C]" yields both
					// chords.
					idx = part.indexOf('[', idx+1);
				}
				else {
					// No closing bracket after this '[', so look for another '[' further on; the
					// loop ends when none is left.
					idx = part.indexOf('[', start);
				}
			} while (idx >= 0);
		}
		
		// chordCount counts chords, not tokens, so a token holding two chords counts twice toward
		// the threshold.
		if (chordMax > 0 && chordCount >= chordMax * .75f)
			match = true;
		
		return match;
	}
	
	/**
	 * Rewrites every bracketed chord with the display name of its transposed form. Whitespace
	 * inside the brackets is kept and unparsable contents are copied unchanged. With runCount 0,
	 * the text is returned untouched unless a flag and its offset are both set.
	 */
	public String formatChords(String text, boolean inChorus) {
		if (output.runCount == 0) {
			// Transposing goes ahead with runCount 0 only when dirty or locked is set and offset
			// or scrollOffset is non-zero.
			if (!this.context.sheet.dirty && !this.context.sheet.locked)
				return text;
			
			if (this.context.sheet.offset == 0 && this.context.sheet.scrollOffset == 0)
				return text;
		}
		
		// A null text reaches this point only when transposing is active; the early returns above
		// hand null back unchanged.
		if (text == null)
			return null;
	
		int idx = text.indexOf('[');
		
		// don't waste time if no chords
		if (idx < 0)
			return text;
		
		StringBuilder builder = new StringBuilder(text.length());
		
		if (idx > 0) {
			builder.append(text, 0, idx);
		}
		
		do {
			int start = idx+1;
			int end = text.indexOf(']', start);
			
			// unclosed bracket, keep the rest as it is
			if (end < 0)
				return builder.append(text.substring(idx)).toString();
			
			// trim whitespace
			int trimStart = start;
			
			// The +1 keeps at least one character, so "[  ]" is trimmed to a single space rather
			// than to nothing.
			while (trimStart+1 < end && Character.isWhitespace(text.charAt(trimStart)))
				trimStart++;
			
			int trimEnd = end-1;
			
			// For "[ Am ]", start is 1 and end is 5; the loops give trimStart 2 and trimEnd 3, so
			// c is "Am" and the rebuilt text is "[ X ]", where X is the display name, with both
			// spaces kept.
			while (trimEnd-1 > trimStart && Character.isWhitespace(text.charAt(trimEnd)))
				trimEnd--;
			
			String c = text.substring(trimStart, trimEnd + 1);
			// Parsed with notation arguments 0 and 0, unlike scanChords, which passes the
			// context's keyNotation and noteNotation.
			Chord p = Chord.parse(c, true, 0, 0);
			
			if (p != null) {
				if (inChorus) {
					// Inside a chorus, both shift arguments are 0. Otherwise offset applies only
					// when dirty is set and scrollOffset only when locked is set. A selectedPage
					// of -1 falls back to bounds.semitone.
					p.transpose(output.runCount, 0, 0, this.context.sheet.selectedPage == -1 ? this.context.sheet.bounds.semitone : this.context.sheet.selectedPage, this.context.sheet.bounds.altSet);
				}
				else {
					p.transpose(output.runCount, this.context.sheet.dirty ? this.context.sheet.offset : 0, this.context.sheet.locked ? this.context.sheet.scrollOffset : 0, this.context.sheet.selectedPage == -1 ? this.context.sheet.bounds.semitone : this.context.sheet.selectedPage, this.context.sheet.bounds.altSet);
				}
				builder.append('[');
				
				if (start != trimStart) {
					builder.append(text, start, trimStart);
				}
				
				builder.append(p.displayName);
				
				if (end - 1 != trimEnd) {
					builder.append(text, trimEnd + 1, end);
				}
					
				
				builder.append(']');
			}
			else {
				// Unparsable contents are copied from the '[' through the ']' unchanged.
				builder.append(text, idx, end+1);
			}
			
			idx = text.indexOf('[', end+1);
			
			// add text we might have been skipping over
			if (idx < 0) {
				if (end+1 < text.length())
					builder.append(text.substring(end+1));
				break;
			}
			else if (idx > end+1)
				builder.append(text, end+1, idx);
		} while (idx >= 0);
		
		return builder.toString();
	}
	
	@Override
	protected void resetLine() {
		// Each non-empty header or footer text takes one sectionSpacing off maxY, the same gap
		// drawTitles puts between the two.
		super.resetLine();
		
		if (style.headerText != null && style.headerText.length() > 0)
			maxY -= style.sectionSpacing;
		if (style.footerText != null && style.footerText.length() > 0)
			maxY -= style.sectionSpacing;
	}
	
	/**
	 * Lays out the titles, subtitles and a comma-joined artist line. Returns true as soon as
	 * one of them does not fit. Bottom padding is added only if something was placed.
	 */
	protected boolean headerDoesNotFit() {
		boolean add = false;
		int lineCount;
		
		// Titles are laid out only when keepAwake is set and use chordPaint with dividerWidth as
		// the line height; subtitles and artists depend on nightMode instead.
		if (context.sheet.keepAwake) {
			lineCount = style.titles.size();
			
			for (int i = 0; i < lineCount; i++) {
				String c = style.titles.get(i);
				
				if (c != null && c.length() > 0) {
					// add this line
					if (!this.layoutSimple(c, style.chordPaint, context.dividerWidth, false))
							return true;
					
					add = true;
				}
			}
		}
		
		if (context.sheet.nightMode) {
			lineCount = style.subtitles.size();
			
			for (int i = 0; i < lineCount; i++) {
				String c = style.subtitles.get(i);
				
				if (c != null && c.length() > 0) {
					// add this line
					if (!this.layoutSimple(c, style.lyricPaint, context.textScale, false))
							return true;
					
					add = true;
				}
			}
		}
		
		if (context.sheet.nightMode && style.artists.size() > 0) {
			String c = AppUtils.joinStrings(", ", context.artists);
			
			if (c.length() > 0) {
				if (!this.layoutSimple(c, style.lyricPaint, context.textScale, false))
						return true;
				
				add = true;
			}
		}
		
		if(add) {
			// The padding goes below the whole header block, once.
			currentY += style.chordPaddingBottom;
		}
		
		return false;
	}
	
	/**
	 * Places the header and footer text as centred lines; both start from pageCount - 10 *
	 * columnOffset, and the footer moves up by one sectionSpacing when a header exists. With
	 * pageCount 1000 and columnOffset 2, the header sits at 980 and the footer at 980 -
	 * sectionSpacing.
	 */
	public void drawTitles() {
		float y;
		
		boolean first = false;
		
		if (style.headerText != null && style.headerText.length() > 0) {
			first = true;
			
			y = style.pageCount - 10 * style.columnOffset;
			
			addTitleLine(style.headerText, y, style.headingPaint);
		}
		
		if (style.footerText != null && style.footerText.length() > 0) {
			y = style.pageCount - 10 * style.columnOffset;
			
			if (first)
				y -= style.sectionSpacing;
			
			addTitleLine(style.footerText, y, context.commentPaint);
		}
	}
	
	/**
	 * Treats a line as blank when nothing but whitespace is left after removing {...} directives;
	 * "{c:} " is blank, while "{soc} la" is not.
	 */
	protected boolean isBlankLine(String text) {
		text = AppUtils.replaceAllMatches(braceMatcher, text, "");
		
		text = AppUtils.replaceAllMatches(TextPageLayout.whitespaceMatcher, text, "");
		
		return text.length() == 0;
	}
	
	/**
	 * Measures the deferred tab lines without placing them, stepping a local y by lyricLineHeight
	 * and wrapping over-wide lines through splitLine. It returns false as soon as a line would
	 * pass maxY. The check applies only when twoPage is set; otherwise every block counts as
	 * fitting.
	 */
	protected boolean fitsOnLine(ArrayList<String> lines) {
		if (!context.sheet.twoPage)
			return true;
		
		// splitLine works on the text field, so the current value is saved here and put back at
		// the checks below.
		String origText = text;
		ChordProLayoutState s = style;
		
		Paint p = s.lyricPaint2;
		float lineH = s.lyricLineHeight;
		float y = currentY;
		for (String l : lines) {
			float w = p.measureText(l);
			
			if (w > availableWidth) {
				// need to wrap
				wrapped = true;
				text = l;
				float wrappedY = y;
				
				// Each wrapped piece costs one line height; the loop runs until the remainder is
				// null or narrow enough to fit.
				do {
					String t = splitLine(p, false, null, false, null);
					
					wrappedY += lineH;
					text = t;
					y = wrappedY + lineH;
					
					if (y > maxY)
						return false;
					
					// need to wrap?
					if (text != null)
						w = p.measureText(text);
				} while (text != null && w > availableWidth);
				
				// When the last split left nothing, y steps back to the final wrapped row instead
				// of counting an extra line.
				if (text == null)
					y = wrappedY;
				
				continue;
			}
			
			y += lineH;
			
			// Requires room for one more line below the current one, not only for the current one.
			if (y + lineH > maxY) {
				text = origText;
				return false;
			}
		}
		
		text = origText;
		
		return true;
	}
	
	/**
	 * Places a deferred tab block: when fitsOnLine passes or this.lines is empty, each line goes
	 * through layoutSimple. On the first failure the remaining lines are handed back to the view
	 * inside {sot}/{eot}. Otherwise the whole block is handed back the same way and false tells
	 * the caller to start a new page. The caller's list is cleared on every path.
	 */
	protected boolean flushColumn(ChordSheetView view, ArrayList<String> lines) {
		if (fitsOnLine(lines) || this.lines.size() == 0) {
			int size = lines.size();
			boolean failed = false;
			
			String line;
			for (int i = 0; i < size; i++) {
				line = lines.get(i);
				
				if (!this.layoutSimple(line, style.lyricPaint2, style.lyricLineHeight, true)) {
					failed = true;
					
					ArrayList<String> newLines = new ArrayList<String>();
					newLines.add("{sot}");
					
					for (; i < size; i++) {
						line = lines.get(i);
						newLines.add(line);
					}
					
					newLines.add("{eot}");
					view.setLines(newLines);
					
					break;
				}
			}
			
			lines.clear();
			
			return !failed;
		}
		
		// Wrapping in {sot}/{eot} makes layoutText meet START_OF_TAB again when it rereads these
		// lines, so they are deferred as one block once more.
		lines.add(0, "{sot}");
		lines.add("{eot}");
		view.setLines(lines);
		lines.clear();
		
		return false;
	}

	
	// lays out the lines of the view and returns the text that still has to
	// be placed on a following page
	@Override
	public String layoutText(ChordSheetView view, DrawState state) {
		// style and context refer to the same object from here on, so context.artists and
		// style.artists are the same list.
		this.context = state;
		// The state passed in must be a ChordProLayoutState, or this cast throws.
		style = (ChordProLayoutState)state;
		// Gaps scale with columnOffset; with 1.5, chordGap and labelGap are 12 and defaultSpacing
		// is 6.
		chordGap = 8*style.columnOffset;
		defaultSpacing = 4*style.columnOffset;
		labelGap = 8*style.columnOffset;
		String line;
		
		// resetLine reads style, so it has to come after the assignment above.
		resetLine();
		
		if (mode == 0)	{
			// get space needed for header
			this.headerDoesNotFit();
		}
		
		// Collects lines between {start_of_tab} and {end_of_tab} so they can be placed as one
		// block by flushColumn.
		ArrayList<String> deferredLines = new ArrayList<String>();
		
		line = view.getTitle();
		int len;
		String directiveValue;
		ChordProDirective dir;
		ArrayList<Chord> chords = new ArrayList<Chord>();
		boolean flush = false;
		
		while (line != null) {
			// comment and directive lines are not laid out as text
			boolean skipLine = line.trim().startsWith("#");
			boolean visible = view.isVisible();
			
			// if we aren't inside of a comment and the line is visible, format it
			if (!skipLine && visible) {
				line = formatChords(line, false);
			}
			
			int idx = line.indexOf('{');
			// Reset for each line; only a highlight directive turns it on, and then the directive
			// line itself is laid out as text.
			tagMode = false;
			
			if (idx >= 0 && !skipLine) {
				// parse command and check for max length
				dir = TextPageLayout.parseTag(line, idx);
				
				if (dir != null) {
					// Directive names with no code make the line skipped outright.
					Integer code = ChordProDirective.directiveCodes.get(dir.name);
					
					if (code != null) {
						int directive = code;
						
						// Replays the stored chorus between {soc} and {eoc}. With runCount 0 the
						// lines are set as they are; otherwise each is reformatted as chorus text.
						// The continue skips the page check at the end of the loop.
						if (directive == ChordProDirective.DIRECTIVE_CHORUS) {
							// replay the stored chorus lines
							view.setTitleSpaced("{soc}", true);
							
							if (output.runCount != 0) {
								ArrayList<String> cl = style.chorusLines;
								for (String l : cl) {
									view.setTitleSpaced(formatChords(l, true), true);
								}
							}
							else
								view.setLines(style.chorusLines);
							
							view.setTitleSpaced("{eoc}", true);
							line = nextText(view);
							continue;
						}
						else if (directive == ChordProDirective.DIRECTIVE_COMMENT && dir.value.length() > 0) {
							
							// If less than one section spacing remains and no new page is
							// available, the line is returned for the next page as it is: a
							// directive line never had the chorus indent prepended. Text lines
							// laid out below are returned with that indent cut off, because it is
							// prepended again when the line is laid out anew.
							if (currentY + context.sectionSpacing > maxY) {
								if (!startNewPage()) {
									return line;
								}
							}
							
							boolean hasChords = false;
							float sp;
							
							// Counts as having chords only when a ']' follows the '['.
							int chordStart = dir.value.indexOf('[');
							int chordEnd = (chordStart >= 0 ? dir.value.indexOf(']', chordStart+1) : -1);
							
							if (chordStart >= 0 && chordEnd > chordStart)
								hasChords = true;
							
							// text with chords needs at least the tab spacing
							if (!hasChords)
								sp = style.chordSpacing;
							else
								sp = Math.max(style.chordSpacing, style.tabSpacing);
							
							// On failure the text field, left by the layout call, is returned as
							// the remainder.
							boolean res = layoutWithChords(dir.value, style.commentPaint2, sp, false, style.sectionPaint);
							
							if (!res)
								return text;
						}
						else if ((directive == ChordProDirective.DIRECTIVE_COMMENT_BOX || directive == ChordProDirective.DIRECTIVE_COMMENT_BOX_ALT) && dir.value.length() > 0) {
							if (currentY + context.sectionSpacing > maxY) {
								if (!startNewPage()) {
									return line;
								}
							}
							
							if (!this.addBoxedLine(dir.value, style.commentPaint, style.sectionSpacing, style.sectionPaint))
								return text;
						}
						else if (directive == ChordProDirective.DIRECTIVE_COMMENT_BOX_ALT || directive == ChordProDirective.DIRECTIVE_COLUMN_BREAK) {
							// Reached by a column break, and by COMMENT_BOX_ALT only when its
							// value is empty, because the branch above takes the other cases; an
							// empty string is returned when no page is left.
							if (!startNewPage())
								return "";
						}
						else if (directive == ChordProDirective.DIRECTIVE_HIGHLIGHT && dir.value.length() > 0) {
							tagMode = true;
						}
						else if (directive == ChordProDirective.DIRECTIVE_START_OF_CHORUS) {
							if (currentY + context.sectionSpacing > maxY) {
								if (!startNewPage()) {
									return line;
								}
							}
							
							// While inChorus is set, text lines are copied into chorusLines and
							// indented with chorusIndent further down.
							style.inChorus = true;
							
							style.skipChorusCopy = false;
							
							// The copy is cleared only for a visible line, so an invisible pass
							// keeps the chorus stored earlier.
							if (visible)
								style.chorusLines.clear();
							
							// remember the comment paint and spacing to restore
							// them at the end of the chorus
							style.titlePaint = style.commentPaint;
							style.lineHeight = style.sectionSpacing;
							
							// Swaps in the chorus paint and spacing; END_OF_CHORUS restores them
							// from titlePaint and lineHeight, so those two fields must not change
							// in between.
							style.commentPaint = style.sectionPaint2;
							
							style.sectionSpacing = style.sectionSpacing2;
							
							String name = dir.value;
							
							// An empty value falls back to chorusLabel, which is "Chorus" unless
							// changed.
							if (name.length() == 0)
								name = style.chorusLabel;
							
							if (!this.layoutSimple(name, style.headingPaint, style.chordLineHeight, true)) {
								return text;
							}					
						}
						else if (directive == ChordProDirective.DIRECTIVE_START_OF_PART || directive == ChordProDirective.DIRECTIVE_START_OF_VERSE) {
							if (currentY + context.sectionSpacing > maxY) {
								if (!startNewPage()) {
									return line;
								}
							}
						
							directiveValue = dir.value;
							
							// make sure here that we have text
							if (directiveValue != null && directiveValue.length() > 0) {
								if (!this.layoutSimple(directiveValue, style.titlePaint2, style.commentSpacing, true))
									return text;
							}
						}
						else if (directive == ChordProDirective.DIRECTIVE_END_OF_CHORUS) {
							// Lines after the chorus are no longer copied, so a later {chorus}
							// replays only this block.
							style.skipChorusCopy = true;
							
							style.inChorus = false;
							
							style.commentPaint = style.titlePaint;
							
							style.sectionSpacing = style.lineHeight;
						}
						else if (directive == ChordProDirective.DIRECTIVE_START_OF_TAB) {
							deferredLines.clear();
							style.deferLines = true;
						}
						else if (directive == ChordProDirective.DIRECTIVE_END_OF_TAB) {
							style.deferLines = false;
							// The flag makes the deferred block placed on this same pass, after
							// the directive is handled.
							flush = true;
						}
						else if (directive == ChordProDirective.DIRECTIVE_NEW_PAGE) {
							// flush the current page
							flushLines();
							return this.pendingText;
						}
						else if (directive == ChordProDirective.DIRECTIVE_TEXTFONT) {
							int font = TextHelper.parseFontFamily(dir.value);
							
							if (font >= 0) {
								output.applyFontStyle(font);
							}
						}
						else if (directive == ChordProDirective.DIRECTIVE_TRANSPOSE) {
							len = dir.value.length();
							
							if (len > 0) {
								// runCount is the document's transpose, read by formatChords and
								// setChordPosition. A value that cannot be parsed gives 0.
								output.runCount = AppUtils.parseIntOrDefault(dir.value, 0);
							}
							else
								output.runCount = 0;
						}
						else if (ChordSettings.useOutputDirectives) {
							// override font sizes
							if (directive == ChordProDirective.DIRECTIVE_TEXTSIZE) {
								len = AppUtils.parseIntOrDefault(dir.value, -1);
								
								if (len > 0) {
									// Sizes are scaled and rounded: 12 with columnOffset 1.5 gives
									// 18.5, then 18; 2 with columnOffset 1.0 gives 2, raised to
									// the minimum of 4.
									len = (int)((len * style.columnOffset) + 0.5);
									
									if (len < 4)
										len = 4;
									
									style.titleSize = len;
									style.chordSize = len;
									style.commentSize = len;
									
									// Labels and the indent are rebuilt because they depend on the
									// sizes just set.
									output.measureLabels();
									output.buildIndent(style.subtitleSize);
								}
							}
							else if (directive == ChordProDirective.DIRECTIVE_CHORDFONT) {
								int font = TextHelper.parseFontFamily(dir.value);
								
								if (font >= 0) {
									Typeface typeface = TextHelper.getTypeface(font, style.sheet.rotation);
									// The paint is rebuilt from lyricSize and the sheet's
									// backgroundColor with the new typeface.
									style.sectionPaint = TextPageLoader.createPaint(style.lyricSize, typeface, style.sheet.backgroundColor, style.columnOffset);
								}
							}
							else if (directive == ChordProDirective.DIRECTIVE_CHORDSIZE) {
								len = AppUtils.parseIntOrDefault(dir.value, -1);
								
								if (len > 0) {
									len = (int)((len * style.columnOffset) + 0.5);
									
									if (len < 4)
										len = 4;
									
									style.lyricSize = len;
									
									output.setScaledTextSize(style.sectionPaint, len);
									// tabSpacing follows the resized sectionPaint, plus
									// leftMargin.
									style.tabSpacing = TextPageLoader.measureLineHeight(style.sectionPaint);
									style.tabSpacing += style.leftMargin;
								}
							}
							else if (directive == ChordProDirective.DIRECTIVE_TABSIZE) {
								len = AppUtils.parseIntOrDefault(dir.value, -1);
								
								if (len > 0) {
									len = (int)((len * style.columnOffset) + 0.5);
									
									if (len < 4)
										len = 4;
									
									style.commentSize = len;
									
									output.setScaledTextSize(style.lyricPaint2, len);
									// Keeps lyricLineHeight in step with the resized lyricPaint2,
									// which tab blocks use.
									style.lyricLineHeight = TextPageLoader.measureLineHeight(style.lyricPaint2); 
									style.lyricLineHeight += style.leftMargin;
								}
							}
							else if (directive == ChordProDirective.DIRECTIVE_CHORUSSIZE) {
								len = AppUtils.parseIntOrDefault(dir.value, -1);
								
								if (len > 0) {
									len = (int)((len * style.columnOffset) + 0.5);
									
									if (len < 4)
										len = 4;
									
									style.chordSize = len;
									
									output.setScaledTextSize(style.sectionPaint2, len);
									// sectionSpacing2 takes effect at the next start of chorus,
									// when it is copied into sectionSpacing.
									style.sectionSpacing2 = TextPageLoader.measureLineHeight(style.sectionPaint2); 
									
									style.sectionSpacing2 += style.leftMargin;
								}
							}
						}
						
						// directive lines are only laid out as text in tag mode
						skipLine = !tagMode;
					}
					else
						skipLine = true;
				}
			}
			
			// add line to the deferred list if we are in defer mode
			if (style.deferLines && !skipLine) {
				// Tab lines are collected rather than laid out; the next line is read with
				// getTitle, and at the end of input the collected block is placed.
				deferredLines.add(line);
				line = view.getTitle();
				
				if (line == null && !flushColumn(view, deferredLines)) {
					if (!startNewPage())
						return this.pendingText;
				}
				
				// Skips the page check below, since nothing was placed.
				continue;
			}
			else if (flush) {
				// When the block cannot be placed here, a new page is tried, and the pending text
				// is returned if none is available.
				if (!flushColumn(view, deferredLines)) {
					if (!startNewPage())
						return this.pendingText;
				}
				
				flush = false;
			}
			
			// add to chorus line list if we are in a chorus block & apply indent
			if (!skipLine && style.inChorus) {
				// The copy is taken before the indent is added, so a replayed chorus does not get
				// the indent twice.
				if (!style.skipChorusCopy && visible)
					style.chorusLines.add(line);
				
				line = style.chorusIndent + line;
			}
			
			if (style.deferLines && !skipLine) {
				if (!this.layoutSimple(line, style.lyricPaint2, style.lyricLineHeight, true)) {
					// reset text and return to previous page
					if (style.inChorus && this.text != null && style.chorusIndent.length() < this.text.length()) {
						this.text = this.text.substring(style.chorusIndent.length());
					}
					
					return this.text;
				}
			}
			else if (!skipLine) {
		        ArrayList<TextSegment> segments = splitSegments(line, tagMode);
		        ArrayList<String> tokens = new ArrayList<String>();
		        
		        // split each segment that isn't an inline tag into tokens
		        for (TextSegment t : segments) {
		        	if (!t.isTag) {
		        		// Adjacent chords are split apart, so "[G][C]la" gives the tokens "[G]"
		        		// and "[C]la".
		        		String[] toks = TextPageLayout.whitespacePattern.split(t.text.trim().replace("][", "] ["));
		        		Collections.addAll(tokens, toks);
		        	}
		        }
		        
		        // skip the line if it starts with a #
		        if (tokens.size() == 0 || !tokens.get(0).startsWith("#")) {
		        	// layoutLine returns the text still to be placed when lineFitted stays false.
		        	line = layoutLine(line, tokens, chords, view, context, segments);
		        	
		        	if (!lineFitted)
		        		return line;
		        }
			}
			
			// After each line, a new page is started when less than one section spacing is left.
			if (currentY + context.sectionSpacing > maxY) {
				if (!startNewPage()) {
					if (style.inChorus && this.pendingText != null && style.chorusIndent.length() < this.pendingText.length()) {
						this.pendingText = this.pendingText.substring(style.chorusIndent.length());
					}
					
					return this.pendingText;
				}
			}
			
			line = nextText(view);
		}
		
		// End of input: remaining lines are flushed and any pending text is returned.
		flushLines();
		
		return this.pendingText;
	}
	
	/**
	 * Picks the layout for one line. Lines with chords and other text go to layoutTagged or
	 * layoutPlainLine, depending on placeChordsAbove. Text without a closed bracket pair goes to
	 * layoutSimple, and chord-only lines to layoutChordsOnly or layoutSplitChords. Null means the
	 * line fitted; otherwise the text still to be placed is returned, with the chorus indent cut
	 * off.
	 */
	protected String layoutLine(String line, ArrayList<String> tokens, ArrayList<Chord> chords, ChordSheetView view, DrawState context, ArrayList<TextSegment> s) {
		boolean hasText = false;
		lineFitted = false;
		
		// check chord list for chords
        boolean hasChords = this.scanChords(tokens, chords);
        
        if (hasChords) {
            for (TextSegment t : s) {
            	if (!t.isTag) {
            		// The check runs on the whole line, once, at the first non-tag segment: it
            		// strips bracketMatcher matches and then whitespace.
            		String stripped = AppUtils.replaceAllMatches(TextPageLayout.bracketMatcher, line, "");
            		hasText = AppUtils.replaceAllMatches(TextPageLayout.whitespaceMatcher, stripped, "").length() > 0;
            		break;
            	}
            }
        }
        // if no chords, display as regular text if it contains characters other than brackets and spaces
        if (!hasChords || hasText) {
        	boolean hasBrackets = false;
        	
        	for (TextSegment t: s) {
        		if (!t.isTag) {
        			// Also tests the whole line, so this finds whether any '[' is followed by a
        			// ']', given at least one non-tag segment.
        			int idx = line.indexOf('[');
        			
        			if (idx < 0)
        				continue;
        			
        			idx = line.indexOf(']', idx+1);
        			
        			if (idx>=0) {
        				hasBrackets = true;
        				break;
        			}
        		}
        	}
        	
        	if (hasBrackets) {
        		if (ChordSettings.placeChordsAbove) {
	        		float h = 0;
	        		
		        	// Room needed before chords above text: tabSpacing with smoothScroll plus
		        	// sectionSpacing with twoPage, so it may be zero.
		        	if (context.sheet.smoothScroll)
		        		h += context.tabSpacing;
		        		
		    		if (context.sheet.twoPage) {
		    			h += context.sectionSpacing;
		    		}
                    
		    		if (currentY + h > maxY) {
						if (!startNewPage()) {
							if (style.inChorus && style.chorusIndent.length() < line.length()) {
								return line.substring(style.chorusIndent.length());
							}
							
							return line;
						}
					}
					if (!this.layoutTagged(line)) {
						if (style.inChorus && this.text != null && style.chorusIndent.length() < this.text.length()) {
							this.text = this.text.substring(style.chorusIndent.length());
						}
						
						return this.text;
					}
        		}
        		else {
            		if (currentY + context.sectionSpacing > maxY) {
    					if (!startNewPage()) {
    						if (style.inChorus && style.chorusIndent.length() < line.length()) {
    							return line.substring(style.chorusIndent.length());
    						}
    						
    						return line;
    					}
        			}
    				
    				if (!this.layoutPlainLine(line)) {
    					if (style.inChorus && this.text != null && style.chorusIndent.length() < this.text.length()) {
    						this.text = this.text.substring(style.chorusIndent.length());
    					}
    					
    					return this.text;
    				}
        		}
        	}
        	else {
	        	if (currentY + context.sectionSpacing > maxY) {
					if (!startNewPage()) {
						if (style.inChorus && style.chorusIndent.length() < line.length()) {
							return line.substring(style.chorusIndent.length());
						}
						
						return line;
					}
	    		}
				
				// Text without brackets is laid out as a plain line with commentPaint and
				// sectionSpacing.
				if (!this.layoutSimple(line, this.context.commentPaint, this.context.sectionSpacing, true)) {
					if (style.inChorus && this.text != null && style.chorusIndent.length() < this.text.length()) {
						this.text = this.text.substring(style.chorusIndent.length());
					}
					
					return this.text;
				}
        	}
        }
        else if (!style.sheet.twoPage) {
        	if (currentY + this.context.tabSpacing > maxY) {
				if (!startNewPage()) {
					if (style.inChorus && style.chorusIndent.length() < line.length()) {
						return line.substring(style.chorusIndent.length());
					}
					
					return line;
				}
    		}
			
    		// Tokens are joined with single spaces; "[G]", "[C]" becomes "[G] [C] ".
    		StringBuilder builder = new StringBuilder(line.length());
    		
        	for (String t : tokens) {
        		builder.append(t);
        		builder.append(" ");
        	}
        	
        	if (!this.layoutChordsOnly(builder.toString(), chords)) {
        		if (style.inChorus && this.pendingRemainder != null && style.chorusIndent.length() < this.pendingRemainder.length()) {
					this.pendingRemainder = this.pendingRemainder.substring(style.chorusIndent.length());
				}
				
				return this.pendingRemainder;
			}
        }
        else {
        	float h = 0;
    		
        	if (context.sheet.smoothScroll)
        		h += context.tabSpacing;
        		
    		if (context.sheet.twoPage) {
    			h += context.sectionSpacing;
    		}

    		if (currentY + h > maxY) {
				if (!startNewPage()) {
					if (style.inChorus && style.chorusIndent.length() < line.length()) {
						return line.substring(style.chorusIndent.length());
					}
					
					return line;
				}
    		}
    		
    		// In two-page mode a chord-only line is paired with the line after it, either the
    		// pending text or a newly read line.
    		String barText = this.pendingText;
    		
    		if (barText == null)
        		barText = view.getTitle();
    		
    		// format the following line if it was just read
    		if (this.pendingText == null && view.isVisible() && barText != null) {
    			// format chords if necessary
    			barText = formatChords(barText, false);
    			
    			// The line is laid out here or read again as not visible, so a chorus keeps its
    			// copy now.
    			if (style.inChorus && !style.skipChorusCopy && !barText.trim().startsWith("#") && !isBlankLine(barText))
    				style.chorusLines.add(barText);
    		}
    		
    		this.pendingText = null;
    		String oTrim = null;
    		
    		if (barText != null)
    			oTrim = barText.trim();
    		
    		// When the next line is missing, empty, a comment, blank or itself chords, it is
    		// handed back to the view and the chords are laid out alone; otherwise
    		// layoutSplitChords combines the chords with that text.
    		if (barText == null || oTrim.length() == 0 || oTrim.startsWith("#")
    				|| isBlankLine(oTrim) || containsChord(oTrim) || 
    				scanChords(Arrays.asList(oTrim.split("\\s+")), null)) {
    			if (barText != null)
    				view.setTitle(barText);
				
    			if (!this.layoutChordsOnly(line, chords)) {
    				if (style.inChorus && this.pendingText != null && style.chorusIndent.length() < this.pendingText.length()) {
    					this.pendingText = this.pendingText.substring(style.chorusIndent.length());
    				}
    				
    				return this.pendingText;
    			}
        	}
        	else {
        		if (!this.layoutSplitChords(line, barText, chords)) {
        			if (style.inChorus && this.pendingRemainder != null && style.chorusIndent.length() < this.pendingRemainder.length()) {
        				this.pendingRemainder = this.pendingRemainder.substring(style.chorusIndent.length());
        			}
        			
        			return this.pendingRemainder;
        		}
        	}
        }
        
		// Reached only when the chosen layout call succeeded.
		lineFitted = true;
		return null;
	}
	
	@Override
	protected String splitLine(Paint p, boolean noWrap, String cacheString, boolean noBreak, Paint p2) {
		// Continuation pieces get chorusIndent while inChorus is set, so wrapped chorus text stays
		// indented; this is why callers cut the indent off returned remainders.
		String line = super.splitLine(p, noWrap, cacheString, noBreak, p2);
		
		if (line != null && style.inChorus)
			line = style.chorusIndent + line;
		
		return line;
	}
	
	/**
	 * Places one centred title line at y; when it is too wide, whatever splitLine leaves in the
	 * text field is what gets measured and placed, and the return value of splitLine is not used.
	 */
	protected void addTitleLine(String lineText, float y, Paint p) {
        // center and add header
        this.text = lineText;
        
        if (p.measureText(lineText) > availableWidth) {
        	wrapped = true;
        	
 			splitLine(p, false, null, false, null);
        }
        
        float w = p.measureText(this.text);

		// center header
    	float x = (context.pageIndex - w) / 2f;
        finishedLines.add(new LineLayout(text, x, y, p));
	}
}
