/*
 * Turns lines of chord-sheet text into positioned rows (LineLayout) and later draws them. The rows
 * can hold inline bracketed chords, inline {highlight:}, {comment_italic:} or {ci:} tags, or whole
 * lines of chords. layoutText is the entry point: it takes a DrawState, calls resetLine,
 * optionally lays out heading lines, then pulls each source line from the ChordSheetView and sends
 * it to the chord-only, chords-above, inline-chord or plain layout helper. Those helpers share
 * mutable state: text, currentX/currentY, availableWidth, usedWidth, maxY, lines and
 * pendingText/pendingRemainder. Long lines are broken with splitLine, and startNewPage is called
 * whenever currentY would pass maxY. Completed rows collect in finishedLines, which draw renders,
 * and text that did not fit is returned to the caller or kept as pending.
 */
package com.quabevel.mobilesheetspro.chordpro;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.quabevel.mobilesheetspro.database.DisplaySettings;
import com.quabevel.mobilesheetspro.settings.AppSettings;
import com.quabevel.mobilesheetspro.settings.ChordSettings;
import com.quabevel.mobilesheetspro.storage.AppUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * When mode is 0, layoutText first lays out the optional title and artist lines before the body
 * text; any other mode skips them.
 */
public class TextPageLayout {
	/**
	 * These three starting values are only defaults: layoutText overwrites them with 4, 8 and 8
	 * times ctx.columnOffset before any layout runs.
	 */
	float defaultSpacing = 4;
	/**
	 * Minimum horizontal distance kept between the right edge of one chord item and the left edge
	 * of the next; closer chords are pushed right.
	 */
	float chordGap = 8;
	/**
	 * resetLine copies this into groupSpacing, which sets the padding of bordered rows and how far
	 * addBoxedLine nudges them down.
	 */
	float labelGap = 8;
	static final Matcher bracketMatcher = Pattern.compile("(\\[.*?\\])").matcher("");
	/**
	 * layoutText splits each trimmed source line on runs of whitespace into the tokens that
	 * scanChords tests.
	 */
	static final Pattern whitespacePattern = Pattern.compile("\\s+");
	static final Matcher whitespaceMatcher = whitespacePattern.matcher("");
	/**
	 * Matches a single '[' or ']'; AppUtils.replaceAllMatches uses it to delete brackets or to
	 * blank them to spaces so that chord names keep their columns.
	 */
	static final Matcher bracketCharMatcher = Pattern.compile("[\\[\\]]").matcher("");
	/**
	 * One piece of a line produced by splitSegments. For a tag, text holds the tag's value and raw
	 * holds the whole tag including its braces; for plain text, both hold the same string.
	 * layoutSegments and findBreakIndex replace text with the chord-free, re-spaced lyric.
	 */
	static class TextSegment {
		public String text;
		public boolean isTag;
		public String raw;

		public TextSegment(String txt, boolean tag, String rawText) {
			text = txt;
			isTag = tag;
			raw = rawText;
		}
	}

	/**
	 * Working line that splitLine reads and shortens: after a split it holds only the part that
	 * fits, and the rest is returned. Callers set it before each splitLine call and read it back
	 * afterwards.
	 */
	protected String text;

	/**
	 * Receives the remainder of a wrapped chords-above line through setTitleSpaced; its runCount
	 * is also the first value used in chord transposition.
	 */
	protected TextPageLoader host;

	public TextPageLayout( TextPageLoader h, int m ) {
		host = h;
		mode = m;
	}

	/**
	 * Row list of the column now being filled; it is the same list object that sits in pages, and
	 * its rows move to finishedLines when the column is flushed or a new column starts.
	 */
	ArrayList<LineLayout> lines; // lines of the current column
	/**
	 * Horizontal offset of the current column. resetLine starts it at the left x, and each
	 * finished column adds its usedWidth plus ctx.rightMargin, so rows of later columns are
	 * translated (or narrowed in autoScroll) by this amount.
	 */
	protected float blockHeight = 0;
	/**
	 * Set whenever a line had to be broken across rows; resetLine clears it.
	 */
	protected boolean wrapped = false;
	/**
	 * When true, inline {highlight:}, {comment_italic:} and {ci:} tags are split into their own
	 * segments and removed before text is measured.
	 */
	protected boolean tagMode = false;
	/**
	 * When true, each chord is passed through setChordPosition before its label is built.
	 */
	protected boolean styled = true;

	/**
	 * Parses the directive that starts with the '{' at endOffset and ends at the next '}'. The
	 * name is the text up to the colon, or up to the first whitespace chunk if there is no colon,
	 * lowercased and trimmed; the value is the trimmed rest. Example: "{title: Song}" with
	 * endOffset 0 gives property "title: Song", name "title" and value "Song". Returns null when
	 * there is no closing brace or the braces are empty, as in "{}".
	 */
	public static ChordProDirective parseTag(String text, int endOffset) {
		int propEnd = text.indexOf('}', endOffset + 1);
		if (propEnd>=0 && endOffset+1 != propEnd) {
			String property = text.substring(endOffset + 1, propEnd);
			// Property value
			int separator = property.indexOf(':');

			// Property name
			int nameStart = TextHelper.findNonWhitespace(property, 0);
			// chunkEnd falls back to the property length when the name is not followed by
			// whitespace, so a bare name such as "{chorus}" takes the whole property.
			int chunkEnd = TextHelper.findWhitespace(property, nameStart);
			if (chunkEnd < 0)
				chunkEnd = property.length();
			String name = property.substring( nameStart, separator>=0 ? separator : chunkEnd ).toLowerCase(AppSettings.appLocale).trim();

			int nextSpot;
			// A colon at or past the end of the name means the value starts after the colon;
			// without a colon the value starts one character past the first whitespace chunk. When
			// neither applies, the value is empty.
			if (separator>=name.length()&&separator<propEnd) {
				separator++;
				nextSpot = TextHelper.findNonWhitespace(property, separator);
			}
			else if (chunkEnd < property.length()-1) {
				nextSpot = chunkEnd + 1;
			}
			else
				nextSpot = -1;

			String value;
			if (nextSpot>=0)
				value = property.substring(nextSpot).trim();
			else
				value = "";

			// Check for meta directive
			if (name.startsWith("meta") && name.length()>6) {
				// A name longer than six characters that starts with "meta" is folded into a plain
				// meta directive. The characters after the fifth one become the first word of the
				// value, so "meta-genre" with value "Jazz" becomes name "meta" and value "genre
				// Jazz".
				value = name.substring(5) + " " + value;
				name = "meta";
			}

			return new ChordProDirective(name, value);
		}

		return null;
	}

	protected int mode = 0;

	// Positioning
	protected DrawState context;
	/**
	 * Set once a further column cannot fit beside those already placed; isFull reports it.
	 */
	protected boolean overflowed = false;
	/**
	 * Width of the widest row in the current column. updateMaxWidth only grows it while it is
	 * below availableWidth, wrapping sets it to availableWidth, and startNewPage zeroes it for the
	 * next column.
	 */
	protected float usedWidth = 0;
	protected float availableWidth = 0;
	protected float currentX = 0;
	protected float currentY = 0;
	/**
	 * Text left over when a page or column fills: nextText hands out pendingRemainder first, then
	 * pendingText, and only then asks the view for its next line.
	 */
	protected String pendingText = null;
	protected String pendingRemainder = null;

	/**
	 * Padding passed to chord labels and boxed rows; a tag segment's measured width includes twice
	 * this value. resetLine restores it to defaultSpacing.
	 */
	float spacing = 3;
	// For group boxes
	float groupSpacing = 10;
	/**
	 * Largest y a row may reach before startNewPage must be called; resetLine sets it to
	 * ctx.pageCount minus ctx.lyricOffset.
	 */
	float maxY = 0;

	/**
	 * Rows ready for draw, in the order they were laid out.
	 */
	ArrayList<LineLayout> finishedLines = new ArrayList<>();
	/**
	 * One row list per column; resetLine adds the first, startNewPage adds more in two-column
	 * mode, and emitPage removes the current one.
	 */
	ArrayList<ArrayList<LineLayout>> pages = new ArrayList<>();


	// Lays out the current text with its inline chords placed above the lyrics
	protected boolean layoutSegments() {
		// Lays out this.text, which layoutTagged has already cut at its break point. In
		// smooth-scroll mode each parsed chord becomes a ChordLabel placed at the measured width
		// of the lyric before it. In two-page mode the chord-free lyric, with tags rewritten as
		// {ci:...}, is added as a text row below the chords. Always returns true.
		ArrayList<TextSegment> segments = splitSegments(text, tagMode);

		ArrayList<TextItem> elements = new ArrayList<>();
		float xOrigin = currentX;
		DrawState ctx = this.context;

		// The chord row moves down by tabSpacing before any label is created, so every ChordLabel
		// gets the new currentY.
		if (ctx.sheet.smoothScroll)
			currentY += ctx.tabSpacing;

		for (TextSegment cur : segments) {
			float segmentWidth;

			if ( cur.isTag ) {
				// Tag segments are measured by their value plus padding on both sides, matching
				// the box drawn around them.
				segmentWidth = ctx.commentPaint.measureText(cur.text) + 2 * spacing;
			}
			else {
				int index = 0;
				int len = cur.text.length();
				StringBuilder sb = new StringBuilder( cur.text );

				while (index < len) {
					// A recognised chord is deleted from the StringBuilder, and index is not
					// advanced. The next pass therefore sees whatever now sits at index: inserted
					// spacing or the lyric that followed the chord.
					if (sb.charAt(index) == '[') {
						int chordStart = index + 1;
						int chordEnd = TextHelper.indexOfChar( ']', chordStart, sb );
						// An unterminated bracket ends the scan of this segment; the rest stays in
						// the lyric as typed.
						if ( chordEnd < 0 )
							break;

						String chord = sb.substring(chordStart, chordEnd);

						Chord c = Chord.parse(chord, true, ctx.keyNotation,
								ctx.noteNotation);
						if (c != null) {
							sb.delete(index, chordEnd + 1);

							if ( ctx.sheet.smoothScroll ) {

								// Adjust if too close to previous
								float posXValue = xOrigin + ctx.commentPaint.measureText(sb.substring(0, index));

								// Worked overlap case: the last label is at posX 100 with width 30
								// and chordGap is 8, and the new chord measures at x 120. Since
								// 120 is within 138, gap becomes 18, spacing is inserted into the
								// lyric at the chord's position, and the chord moves right by the
								// width actually inserted.
								if (elements.size() > 0) {
									TextItem last = elements.get(elements.size() - 1);

									float distance = last.posX + last.getWidth();

									if (posXValue <= distance + chordGap) {
										float gap = distance + chordGap - posXValue;

										// A topMargin of -1 marks the glyph widths as not yet
										// measured. On first use the widths of a space, thin
										// space, hyphen and box-drawing rule are cached in
										// topMargin, headerHeight, headerWidth and titleWidth.
										// They are passed to insertJustifySpacing in that order as
										// spaceWidth, pad, hyphenWidth and ruleWidth.
										if (ctx.topMargin == -1) {
											ctx.topMargin = ctx.commentPaint.measureText(" ");
											ctx.headerHeight = ctx.commentPaint.measureText("\u2009");
											ctx.headerWidth = ctx.commentPaint.measureText("-");
											ctx.titleWidth = ctx.commentPaint.measureText("\u2500");
										}

										// len still holds the length before the chord markup was
										// deleted, so this is the segment length after the
										// deletion and before any spacing is inserted.
										int beforeCount = len - (chordEnd + 1 - index);
										float justifyWidth = insertJustifySpacing(sb, index,
												beforeCount, gap,
												ctx.topMargin, ctx.headerHeight, ctx.headerWidth,
												ctx.titleWidth);
										posXValue += justifyWidth;
									}
								}

								if (styled)
									setChordPosition(c);

								ChordLabel ci = new ChordLabel(c, posXValue,
										currentY, ctx.sectionPaint,
										ctx.tabPaint, this.spacing);
								elements.add(ci);
							}

							// len must be refreshed because both the deletion and the inserted
							// spacing changed the builder's length.
							len = sb.length();
						}
						else {
							// Bracket contents that Chord.parse rejects stay in the lyric;
							// scanning resumes just after the '['.
							index = chordStart;
						}
					}
					else
						++index;
				}

				// The segment now holds the lyric without chords and with any inserted spacing;
				// the two-page text below is rebuilt from it.
				cur.text = sb.toString();
				segmentWidth = ctx.commentPaint.measureText(cur.text);
			}

			// xOrigin is the left edge of the next segment, so chords in later segments are
			// measured from the correct starting x.
			xOrigin += segmentWidth;
		}

		StringBuilder sb = null;
		// Rebuilds the visible lyric: every tag segment is written back as {ci:value} whatever its
		// original tag was, and plain segments are written without their chords.
		if ( ctx.sheet.twoPage ) {
			sb = new StringBuilder();

			for (TextSegment cur : segments) {
				if ( cur.isTag ) {
					sb.append("{ci:");
					sb.append(cur.text);
					sb.append("}");
				}
				else
					sb.append(cur.text);
			}
		}

		LineLayout line = null;
		// In smooth-scroll mode the chord labels form one row, which is added even when no chord
		// was found.
		if ( ctx.sheet.smoothScroll ) {
			line = new LineLayout(elements);
			this.lines.add(line);

			if (elements.size() > 0) {
				TextItem lastElement = elements.get(elements.size() - 1);
				updateMaxWidth(lastElement.posX + lastElement.getWidth());
			}

			DisplaySettings sheet = this.context.sheet;
			// In autoScroll without two-page mode, a row's width is set to the space left to its
			// right. Example: availableWidth 500, currentX 20, row width 300 and chordPaddingTop
			// 20 give 500 - 20 - 300 + 20 = 200.
			if (sheet.autoScroll && !sheet.twoPage) {
				float lineWidth = this.availableWidth - this.currentX
						- line.computeWidth()
						+ ctx.chordPaddingTop;
				line.setWidth(lineWidth);
			}
		}

		if ( ctx.sheet.twoPage ) {
			// The lyric row sits sectionSpacing below the chord row.
			this.currentY += ctx.sectionSpacing;
			this.text = sb.toString();

			float textWidth = this.context.commentPaint.measureText(this.text);

			LineLayout textLine;
			// buildLine adds its row to lines itself, so only the untagged branch adds the row
			// here.
			if ( tagMode ) {
				textLine = buildLine( this.text );
			}
			else {
				textLine = new LineLayout(this.text, this.currentX,
						this.currentY, this.context.commentPaint);
				this.lines.add(textLine);
			}

			if (this.context.sheet.autoScroll) {
				// Need to adjust line widths at the end
				float lineWidth = this.availableWidth
						- this.currentX - textWidth
						+ ctx.chordPaddingTop;
				textLine.setWidth(lineWidth);

				// With both rows present, the chord positions are mirrored to follow the
				// right-aligned text row.
				if (context.sheet.smoothScroll&&line!=null)
					alignLines(textWidth, textLine, line);
			}
			updateMaxWidth(textWidth);
		}

		return true;
	}

	// Inserts spacing at index so that the text under a chord is widened by gap
	public static float insertJustifySpacing(StringBuilder sb, int index, int count,
			float gap, float spaceWidth, float pad, float hyphenWidth, float ruleWidth) {
		// Widens sb at index by roughly gap pixels and returns the width it added, which the
		// caller adds to the chord's x. Nothing is inserted, and gap is returned, when
		// TextHelper.skipWhitespace reports a negative result. Between two letters or digits the
		// word is split with thin spaces around box-rule characters or a hyphen; anywhere else
		// plain spaces are used.
		if ( TextHelper.skipWhitespace(sb, index) >=0 ) {
			// Split word between alphanumeric characters
			boolean variableWidth = false;
			// The index < count test keeps the charAt call inside the text that existed before any
			// insertion.
			if ( index > 0 && Character.isLetterOrDigit(sb.charAt(index - 1)) &&
					index < count && Character.isLetterOrDigit(sb.charAt(index))) {
				variableWidth = true;
			}

			// Rounds to the nearest whole number of spaces. Example: gap 18 and spaceWidth 5 give
			// 3.6 + 0.5, truncated to 4 spaces, so 20 is returned.
			int spaceCount = (int)((gap / spaceWidth) + 0.5f);

			if ( variableWidth ) {
				// Worked rule case: gap 40, ruleWidth 10 and pad 2 pass the 14-pixel test.
				// ruleCount is 4 and rulesTotal is 40, so maxSpace is -4. The thin-space count
				// rounds to 0 and then becomes one per side, and the method returns 40 + 2*1*2 =
				// 44.
				if ( gap >= ruleWidth + 2*pad ) {
					int ruleCount = (int)(gap / ruleWidth);

					float rulesTotal = ruleCount * ruleWidth;

					float maxSpace = gap - (2*pad + rulesTotal);
					int thinSpaceCount = (int)((maxSpace / spaceWidth) + 0.5f);

					// Halving after adding 2 spreads the rounded count over both sides; a rounded
					// count of 0 or 1 still yields one thin space on each side.
					thinSpaceCount = (thinSpaceCount+2) / 2;
					// All three loops insert at the same index, so later inserts land to the left
					// of earlier ones; the result reads thin spaces, rules, thin spaces.
					for (int i = 0; i < thinSpaceCount; i++)
						sb.insert(index, "\u2009");
					for (int i = 0; i < ruleCount; i++)
						sb.insert(index, "\u2500");
					for (int i = 0; i < thinSpaceCount; i++)
						sb.insert(index, "\u2009");

					return rulesTotal + pad * thinSpaceCount * 2;
				}
				else if ( gap >= hyphenWidth + 2*pad ) {
					float maxSpace = gap - (2*pad + hyphenWidth);
					int thinSpaceCount = (int)((maxSpace / spaceWidth) + 0.5f);

					thinSpaceCount = (thinSpaceCount+2) / 2;
					for (int i = 0; i < thinSpaceCount; i++)
						sb.insert(index, "\u2009");

					sb.insert(index, "-");

					for (int i = 0; i < thinSpaceCount; i++)
						sb.insert(index, "\u2009");

					return hyphenWidth + pad * thinSpaceCount * 2;
				}
				else if ( gap >= hyphenWidth ) {
					sb.insert( index, "-");
					return hyphenWidth;
				}

				// A mid-word gap narrower than a hyphen inserts nothing, yet the full gap is
				// returned, so the chord still moves right.
				return gap;
			}

			// Outside a word, plain spaces are inserted and the chord moves by their total width.
			for (int i = 0; i < spaceCount; i++) {
				sb.insert(index, " ");
			}

			return spaceWidth * spaceCount;
		}

		return gap;
	}

	/**
	 * Runs the same chord scan as layoutSegments but adds no rows; it records, for each chord
	 * label, the offset of its '[' in the original text. It returns the index of a whitespace
	 * character at or before the earliest overflow point, or -1 when no break is needed or no
	 * whitespace precedes that point. In the two-page overflow case it overwrites this.text
	 * through splitLine, which is why layoutTagged restores the text afterwards.
	 */
	protected int findBreakIndex() {
		// Keeps the original text, because this.text is replaced during the two-page measurement
		// below.
		String text = this.text;

		ArrayList<TextSegment> segments = splitSegments(text, tagMode);

		ArrayList<TextItem> elements = new ArrayList<>();
		float xOrigin = currentX;
		HashMap<TextItem, Integer> breakPointMap = new HashMap<>();
		int totalCount = 0;
		DrawState ctx = this.context;

		for (TextSegment cur : segments) {
			float segmentWidth;

			if ( cur.isTag ) {
				segmentWidth = ctx.commentPaint.measureText(cur.text) + 2 * spacing;
				// A tag adds the length of its full raw form, so totalCount stays an offset into
				// the original text rather than into the shortened value.
				totalCount += cur.raw.length();
			}
			else {
				int index = 0;
				int len = cur.text.length();
				StringBuilder sb = new StringBuilder( cur.text );

				while (index < len) {
					if (sb.charAt(index) == '[') {
						int chordStart = index + 1;
						int chordEnd = TextHelper.indexOfChar( ']', chordStart, sb );
						if ( chordEnd < 0 )
							break;

						String chord = sb.substring(chordStart, chordEnd);

						Chord c = Chord.parse(chord, true, ctx.keyNotation,
								ctx.noteNotation);
						if (c != null) {
							sb.delete(index, chordEnd + 1);

							if ( ctx.sheet.smoothScroll ) {

								// Adjust if too close to previous
								float posXValue = ctx.commentPaint.measureText(sb.substring(0, index)) + xOrigin;

								if (elements.size() > 0) {
									TextItem last = elements.get(elements.size() - 1);

									float distance = last.posX + last.getWidth();

									if (posXValue <= distance + chordGap) {
										float gap = distance + chordGap - posXValue;

										if (ctx.topMargin == -1) {
											ctx.topMargin = ctx.commentPaint.measureText(" ");
											ctx.headerHeight = ctx.commentPaint.measureText("\u2009");
											ctx.headerWidth = ctx.commentPaint.measureText("-");
											ctx.titleWidth = ctx.commentPaint.measureText("\u2500");
										}

										int beforeCount = len - (chordEnd + 1 - index);
										float justifyWidth = insertJustifySpacing(sb, index,
												beforeCount, gap,
												ctx.topMargin, ctx.headerHeight, ctx.headerWidth,
												ctx.titleWidth);
										posXValue += justifyWidth;
									}
								}

								if (styled)
									setChordPosition(c);

								ChordLabel ci = new ChordLabel(c, posXValue,
										currentY, ctx.sectionPaint,
										ctx.tabPaint, this.spacing);
								elements.add(ci);
								// Links the label to the original-text offset of the chord's
								// opening bracket, for use as a break point.
								breakPointMap.put( ci, totalCount );
							}

							len = sb.length();
							// Skips the removed chord markup in the original-text count; lyric
							// characters are counted one at a time in the else branch.
							totalCount += chordEnd + 1 - index;
						}
						else {
							// A rejected bracket counts only its '[' before scanning resumes
							// inside it.
							++totalCount;
							index = chordStart;
						}
					}
					else {
						++index;
						++totalCount;
					}
				}

				cur.text = sb.toString();
				segmentWidth = ctx.commentPaint.measureText(cur.text);
			}

			xOrigin += segmentWidth;
		}

		String remainder = null;
		float textWidth = 0;
		int maxIndex;

		if ( ctx.sheet.twoPage ) {
			StringBuilder sb = new StringBuilder();

			for (TextSegment cur : segments) {
				if ( cur.isTag ) {
					sb.append("{ci:");
					sb.append(cur.text);
					sb.append("}");
				}
				else
					sb.append(cur.text);
			}

			String btext = sb.toString();
			// Tags are stripped before measuring, so only visible text decides whether a split is
			// needed.
			textWidth = this.context.commentPaint.measureText(stripMarkup(btext));

			if ( textWidth > availableWidth ) {
				// Split at whitespace index
				this.text = btext;
				// After this call this.text holds the fitting part of the rebuilt line; the
				// returned remainder is only tested for null below.
				remainder = splitLine(this.context.commentPaint, false, null, false, null);

				// Map the split position back onto the original text
				String ntext = this.text;
				// Walks the fitting text and the original text in step, skipping inserted spacing
				// symbols and jumping over {...} and [...] in the original wherever the characters
				// differ. Example: original "A[G]bc d" and fitting text "Abc": 'A' matches, 'b'
				// meets '[' and jumps past ']', and 'c' matches, leaving maxIndex at 6, the space.
				int nlen = ntext.length();
				int len = text.length();
				maxIndex = 0;

				for ( int i=0; i < nlen; i++ ) {
					// Skip over inserted spacing characters
					char nchar = ntext.charAt(i);
					if ( nchar == Symbols.rule || nchar == Symbols.hyphen ||
							nchar == Symbols.space || nchar == Symbols.thinSpace )
						continue;

					char chr = text.charAt(maxIndex);

					if ( chr == nchar )
						++maxIndex;
					else {
						// Skip over embedded formatting tags and chords
						while ( chr != nchar ) {
							if ( chr == '{' ) {
								int nextBracePos = text.indexOf('}',maxIndex);
								if ( nextBracePos >= 0 )
									maxIndex = nextBracePos;
							}
							else if ( chr == '[' ) {
								int nextBracketPos = text.indexOf(']',maxIndex);
								if ( nextBracketPos >= 0 )
									maxIndex = nextBracketPos;
							}

							++maxIndex;

							if ( maxIndex >= len ) {
								maxIndex = len - 1;
								break;
							}

							chr = text.charAt(maxIndex);
						}

						++maxIndex;
					}

					if ( maxIndex >= len ) {
						maxIndex = len - 1;
						break;
					}
				}

				// Width of the fitting part, used below to catch chords that fall beyond it.
				textWidth = context.commentPaint.measureText( stripMarkup(ntext) );
			}
			else
				maxIndex = -1;
		}
		else
			maxIndex = -1;

		// With wrapping on, the first chord label that runs past the usable width, or starts
		// beyond the fitting text, can pull the break earlier to its own offset. Only that first
		// label is considered because the loop stops there.
		if ( ctx.sheet.smoothScroll && ChordSettings.wrapText) {
			// See if any would overflow
			for ( TextItem cur : elements ) {
				// Does not fit available space or lies past the split text
				if ( (cur.posX+cur.getWidth() > availableWidth-context.lyricSpacing) ||
					 (remainder!=null && cur.posX > textWidth) ) {
					Integer count = breakPointMap.get(cur);
					if ( count!=null) {

						int value = count;
						if (maxIndex == -1 || value < maxIndex)
							maxIndex = value;
					}

					break;
				}
			}
		}

		// Keeps the index inside the text before the backward search.
		if ( maxIndex >= text.length() )
			maxIndex = text.length() - 1;

		if ( maxIndex >= 0 ) {
			// Moves back to the nearest whitespace so the break falls between words; running off
			// the start leaves -1, which means no break.
			while ( maxIndex >= 0 && !Character.isWhitespace(text.charAt(maxIndex)))
				--maxIndex;
		}

		return maxIndex;
	}

	/**
	 * True only when the first '[' ... ']' pair parses as a chord; later pairs are not examined.
	 */
	public boolean containsChord( String text ) {
		int len= text.indexOf('[');
		if ( len >= 0 ) {
			int len2 = text.indexOf(']', len + 1);
			if ( len2 >= 0 ) {
				text = text.substring(len + 1, len2);

				DrawState ctx = this.context;
				Chord c = Chord.parse(text, true, ctx.keyNotation, ctx.noteNotation);
				if (c != null)
					return true;
			}
		}

		return false;
	}

	/**
	 * Outside tagMode the text is returned unchanged. Otherwise each {...} is replaced by its
	 * value (the text after the colon, or after the first word), and text between tags is kept.
	 * Example: "{ci: Slow} la" becomes "Slow la".
	 */
	protected String stripMarkup(String text) {
		if ( !tagMode )
			return text;

		// Replace each tag with its value
		int pos = text.indexOf('{');
		if ( pos >= 0 ) {
			StringBuilder sb = new StringBuilder();
			if ( pos > 0 )
				sb.append( text, 0, pos );

			int cposEnd = text.indexOf('}', pos+1);
			while ( cposEnd >=0 ) {
				if ( pos+1 == cposEnd )
					break;

				String property = text.substring(pos + 1, cposEnd);

				// Property value
				int separator = property.indexOf(':');

				// Property name
				int nextSpot = TextHelper.findNonWhitespace(property, 0);
				int chunkEnd = TextHelper.findWhitespace(property, nextSpot);
				if (chunkEnd < 0)
					chunkEnd = property.length();

				if (separator>=pos&&separator<cposEnd) {
					separator++;
					nextSpot = TextHelper.findNonWhitespace(property, separator);
				}
				else if ( chunkEnd < property.length()-1) {
					nextSpot = chunkEnd + 1;
				}
				else
					nextSpot = -1;

				String value;
				if (nextSpot >= 0)
					value = property.substring(nextSpot).trim();
				else
					value = "";

				sb.append( value );

				++cposEnd;

				// Continue scanning
				if ( cposEnd < text.length() ) {
					int temp = text.indexOf('{', cposEnd);
					// Copies the plain text between this tag and the next one; when the next tag
					// starts right after the brace, nothing is copied.
					if ( temp > cposEnd )
						sb.append( text, cposEnd, temp );
					else if ( temp < 0 ) {
						// With no further tag, the rest of the line is appended and returned at
						// once.
						sb.append( text.substring( cposEnd ) );
						return sb.toString();
					}

					pos = temp;

					cposEnd = text.indexOf('}', pos+1);
				}
				else
					cposEnd = -1;
			}

			text = sb.toString();
		}

		return text;
	}

	/**
	 * Restores the per-layout defaults, the x position and the width limits. It creates the first
	 * column and resets y only when pages is empty, so calling it again keeps columns that already
	 * exist.
	 */
	protected void resetLine() {
		wrapped = false;

		// Reset parameters
		spacing = defaultSpacing;
		groupSpacing = labelGap;

		DrawState ctx = this.context;
		currentX = ctx.chordPaddingTop;
		// Usable width is ctx.pageIndex minus the left x and ctx.lyricSpacing; every wrap and
		// overflow test compares against it.
		availableWidth = ctx.pageIndex - currentX - ctx.lyricSpacing;
		maxY = ctx.pageCount - ctx.lyricOffset;
		pendingText = null;
		pendingRemainder = null;
		// The column offset starts at the left x, so the first flushed column is measured from
		// there.
		blockHeight = currentX;

		// Start the first column
		if ( pages.size() == 0 ) {
			this.lines = new ArrayList<>();
			pages.add(lines);

			// New columns in startNewPage start at the same y.
			currentY = ctx.chordPaddingBottom;
		}
	}

	/**
	 * Moves the current column's rows into finishedLines. In two-column mode, for any column after
	 * the first, the rows are first translated right by blockHeight (or narrowed by it in
	 * autoScroll). If the column's usedWidth no longer fits in what is left, overflowed is set
	 * instead and the rows stay in lines.
	 */
	protected void flushLines() {
		// Add lines to drawn items
		if ( ChordSettings.useTwoColumns && pages.size() > 1 && this.lines.size()>0) {
			if ( this.usedWidth <= this.context.pageIndex - blockHeight - context.lyricSpacing ) {
				for ( LayoutElement cur : lines ) {
					if (this.context.sheet.autoScroll) {
						float lineWidth = cur.getWidth()
								- blockHeight
								+ this.context.chordPaddingTop;
						cur.setWidth(lineWidth);
					}
					else
						cur.translate(blockHeight, 0);
				}
				// The next column starts after this column's width plus ctx.rightMargin.
				blockHeight += this.usedWidth + this.context.rightMargin;
				finishedLines.addAll(this.lines);
				this.lines.clear();
			}
			else {
				overflowed = true;
			}
		}
		else {
			finishedLines.addAll(this.lines);
			this.lines.clear();
		}
	}

	/**
	 * Returns pendingText only when a pending remainder is also recorded, which layoutSplitChords
	 * does when it stops on a full page with chord text still left over.
	 */
	public String getRemainder() {
		String remainderText = null;

		if ( pendingRemainder != null )
			remainderText = pendingText;

		return remainderText;
	}

	/**
	 * Counts how many characters of text fit in available pixels, measuring lyric with textPaint
	 * and the contents of brackets with chordPaint; brackets themselves are counted as text.
	 * Worked example with every character 10 wide and available 60, text "ab[C]defg": "ab["
	 * measures 30, and "C" brings the total to 40 with 4 characters counted. The rest, "]defg",
	 * would end at 90, so breakText fits 2 more characters in the remaining 20, and the result is
	 * 6.
	 */
	protected int fitCount(String text, float available, Paint textPaint, Paint chordPaint) {
		// Scan through text looking for chords
		int index = text.indexOf('[');
		if ( index < 0 )
			return textPaint.breakText(text, true, available, null);

		float nextX = 0;
		int lastChordStart = 0;
		int chordCount = 0;
		int fit;
		while (true) {
			if ( index < 0 ) {
				// Measure text after the last chord
				if ( lastChordStart >= 0 ) {
					String remainingText = text.substring(lastChordStart);
					if ( textPaint.measureText( remainingText ) + nextX > available ) {
						fit = textPaint.breakText(remainingText, true, available-nextX, null);
						break;
					}
				}
				return chordCount;
			}

			int nextIndex = text.indexOf(']', index);

			// If last chord is incomplete, use remaining text
			if ( nextIndex < 0 ) {
				String remainingText = text.substring(lastChordStart);
				// An unterminated chord measures everything from the last chord onward as text; if
				// that fits, the whole length is returned.
				if ( !(textPaint.measureText( remainingText ) + nextX > available) )
					return text.length();

				fit = textPaint.breakText(remainingText, true, available-nextX, null);
				break;
			}

			index++;
			String leadingText = text.substring( lastChordStart, index );

			float nextTextX = textPaint.measureText( leadingText ) + nextX;
			// If this chunk is off the edge, we're done
			if ( nextTextX > available ) {
				fit = textPaint.breakText(leadingText, true, available-nextX, null);
				break;
			}

			chordCount += leadingText.length();

			// Measure the chord
			String chord = text.substring( index, nextIndex );

			nextX = chordPaint.measureText( chord ) + nextTextX;
			// The chord itself crosses the edge, so only part of its name is counted, measured
			// with chordPaint.
			if ( nextX > available ) {
				fit = chordPaint.breakText(chord, true, available-nextTextX, null );
				break;
			}

			chordCount += chord.length();

			// Find next chord from end
			index = text.indexOf('[',nextIndex+1);
			// The next measurement starts at the ']' just passed, so that bracket is measured as
			// text along with the following lyric.
			lastChordStart = nextIndex;
		}

		return chordCount + fit;
	}

	public boolean isFull() {
		return overflowed;
	}

	// Breaks the current text at the available width and returns the remainder
	protected String splitLine(Paint textPaint, boolean stripBrackets, String oldText,
							   boolean chordFmt, Paint chordPaint) {
		// Shortens this.text to what fits in availableWidth and returns the rest, or null when
		// nothing is left or wrapping is off. It measures this.text, or oldText when stripBrackets
		// is set; in tagMode the markup is stripped, and brackets are removed if any remain. The
		// fit count is moved back to a word start and then mapped onto this.text by adding back
		// the tag and chord markup characters that were removed before the break.
		int l; // find the amount of text that will fit within the given
			   // pixels
		String startText;
		int index = 0;
		int startPos = -1;

		if ( stripBrackets )
			startText = oldText;
		else
			startText = text;

		if ( tagMode ) {
			startText = stripMarkup( startText );
			if (startText.indexOf('[')>=0) {
				startText = AppUtils.replaceAllMatches(bracketCharMatcher, startText, "");
				stripBrackets = true;
			}
		}

		if ( !stripBrackets && chordFmt && chordPaint != null )
			l = fitCount( startText, availableWidth, textPaint, chordPaint );
		else
			l = textPaint.breakText(startText, true, availableWidth, null);

		// If no word start is found before the fit point, the raw fit count is used.
		if ( (index=TextHelper.findWordStart(startText, l)) < 0 )
			index = l;
		else { // Fix tag markers
			if ( tagMode ) {
				// Find tag start and end
				int len = text.length();
				int cindex = 0;

				while ( cindex < index && cindex < len ) {
					char c = text.charAt(cindex);

					// Each inline tag before the break adds back its prefix, the colon, whitespace
					// after the colon, the closing brace and whitespace before it, because those
					// characters were removed from the measured text. For "{ci: x}" that adds 6.
					if ( c == '{' && (text.startsWith("{highlight:", cindex)
							|| text.startsWith("{comment_italic:", cindex)
							|| text.startsWith("{ci:", cindex)) ) {
						while ( c != ':' ) {
							++cindex;
							++index;
							c = text.charAt(cindex);
						}

						++cindex;
						++index;
						c = text.charAt(cindex);
						while ( Character.isWhitespace(c) && c != '}' ) {
							++cindex;
							++index;

							if ( cindex >= len )
								break;

							c = text.charAt(cindex);
						}

						int endTag = text.indexOf('}', cindex);
						if (endTag >= 0) {
							++index;
							--endTag;
							c = text.charAt(endTag);

							while (Character.isWhitespace(c)) {
								--endTag;
								++index;
								c = text.charAt(endTag);
							}
						}
					}

					++cindex;
				}
			}

			// Fix chord markers
			if ( stripBrackets ) {
				int len = text.length();
				int cindex = 0;
				boolean inChord = false;

				// Each '[' and ']' before the break, and each character between them, adds one to
				// index, since the measured text had the brackets removed.
				while ( cindex < index && cindex < len ) {
					char c = text.charAt(cindex);

					if (!inChord&&c == '[') {
						inChord = true;
						++index;
					}
					else if (c == ']') {
						inChord = false;
						++index;
					}
					else if (inChord)
						++index;

					++cindex;
				}
			}
		}

		// Clamps the index to the text; an empty text is cleared and null is returned, ending the
		// caller's wrap loop.
		if ( index >= text.length() ) {
			index = text.length() - 1;
			if (index<0) {
				text = "";
				return null;
			}
		}

		// Wrap if necessary
		if (stripBrackets)
			index = TextHelper.findWordStart(text, index);

		// If no word start is found in this.text, the raw fit count is used.
		if ( index < 0 )
			index = l;

		if ( index >= text.length() ) {
			index = text.length() - 1;
			if (index<0) {
				text = "";
				return null;
			}
		}

		// A space at the break point is dropped rather than carried to the start of the remainder.
		String r = text.substring(0, index);
		boolean skip = text.charAt(index) == ' ';
		String remainder = null;
		if (skip)
			index++;

		remainder = text.substring(index);
		text = r;

		// Balances an inline tag still open at the break: the fitting part is scanned backwards,
		// and reaching a '}' first means every tag is already closed. An open highlight is closed
		// here and reopened as "{highlight:" on the remainder. Any other open tag is moved whole
		// to the remainder when it is not at the start of the line; otherwise it is closed here
		// and the remainder reopens with "{ci:".
		if ( tagMode ) {
			int len = text.length();

			// Balance a tag that is still open at the break
			for ( int i=len-1; i >= 0; i-- ) {
				char ch = text.charAt(i);
				if ( ch == '}')
					break;
				else if ( ch == '{' ) {
					// parseTag receives the brace position, and the parsed name is looked up in
					// directiveCodes to decide whether it is a highlight.
					ChordProDirective d = parseTag(text, i);
					Integer dCode = d !=null? ChordProDirective.directiveCodes.get(d.name) : null;
					if (dCode != null && dCode == ChordProDirective.DIRECTIVE_HIGHLIGHT)
						startPos = i;
					else {
						int tagPos = text.indexOf("{highlight:", i);
						if ( tagPos < 0 ) {
							tagPos = text.indexOf("{comment_italic:", i);
							if ( tagPos < 0 ) {
								tagPos = text.indexOf("{ci:", i);
								if ( tagPos < 0 )
									break;
							}
						}

						if (tagPos != 0 && tagPos != TextHelper.findNonWhitespace(text, 0)) {
							String fullText = text;
							if (skip)
								remainder = fullText.substring(tagPos) + " " + remainder;
							else
								remainder = fullText.substring(tagPos) + remainder;
							text = fullText.substring(0, tagPos);
						}
						else {
							text += "}";
							remainder = "{ci:" + remainder;
						}
					}

					break;
				}
			}

			if ( startPos >= 0 ) {
				text += "}";
				remainder = "{highlight:" + remainder;
			}
		}

		// With wrapping off, the remainder is discarded, so callers lay out only the first row.
		if (!ChordSettings.wrapText)
			remainder = null;

		return remainder;
	}

	/**
	 * Lays out a line with its chords kept inline in the row, using the larger of sectionSpacing
	 * and tabSpacing as the row offset; brackets are kept unless hideChordBrackets is set.
	 */
	protected boolean layoutPlainLine( String curText ) {
		DrawState ctx = this.context;
		float spacing = Math.max(ctx.sectionSpacing, ctx.tabSpacing);
		return layoutWithChords( curText, ctx.commentPaint, spacing, !ChordSettings.hideChordBrackets, ctx.sectionPaint );
	}

	/**
	 * Supplies the next line for layoutText, in order: pendingRemainder, then pendingText, then
	 * the view's next title. Taking a pending value clears it and calls sv.setVisible(false). A
	 * null from getTitle ends the layout loop.
	 */
	String nextText( ChordSheetView sv ) {
		String line = this.pendingRemainder;
		if ( line == null ) {
			line = this.pendingText;
			if (line == null )
				line = sv.getTitle();
			else {
				pendingText = null;
				sv.setVisible(false);
			}
		}
		else {
			pendingRemainder = null;
			sv.setVisible(false);
		}

		return line;
	}

	protected boolean layoutTagged( String curText ) {
		// This may be more than can fit in text box
		this.text = curText;

		// findBreakIndex can replace this.text, so the line is set again right after it.
		int idealFit = findBreakIndex();

		this.text = curText;

		// A positive break index lays out only the text before it and hands the rest, which starts
		// with the break whitespace, to the host when wrapping is on. A break at index 0 is
		// treated like no break.
		if ( idealFit > 0 ) {
			wrapped = ChordSettings.wrapText;
			usedWidth = availableWidth;
			String oldText = curText;
			curText = curText.substring(idealFit);
			this.text = oldText.substring( 0, idealFit );

			if ( host != null && ChordSettings.wrapText )
				host.setTitleSpaced( curText, false );
		}

		return layoutSegments();
	}

	/**
	 * Builds one row from tagged text: each tag becomes a BoxedRow of the runs made from its
	 * value, and each plain segment becomes a single TextItem. The row is added to lines and
	 * returned.
	 */
	protected LineLayout buildLine( String curText ) {
		ArrayList<TextSegment> segments = splitSegments(curText, tagMode);
		ArrayList<TextItem> items = new ArrayList<>();

		float xOrigin = currentX;
		float yPos = currentY;

		int i = 0;
		for ( TextSegment cur : segments ) {
			if ( cur.isTag ) {
				ArrayList<TextItem> inlineItems = new ArrayList<>();
				DrawState ctx = this.context;
				// Add runs in
				addRunsAt( inlineItems, cur.text, xOrigin, yPos, false, ctx.commentPaint, ctx.sectionPaint );
				// A tag whose value yields no runs is skipped, and i is not advanced, so the width
				// lookup below stays in step with items.
				if ( inlineItems.size() <= 0 )
					continue;

				BoxedRow boxedRow = new BoxedRow(inlineItems, xOrigin, yPos,
						ctx.commentPaint, ctx.dividerPaint, spacing);
				items.add(boxedRow);
			}
			else {
				TextItem t = new TextItem(cur.text, xOrigin, yPos, this.context.commentPaint);
				items.add(t);
			}

			// i counts only the segments that produced an item, so it always names the item just
			// added.
			xOrigin += items.get(i++).getWidth();
		}

		LineLayout ll = new LineLayout(items);
		this.lines.add(ll);

		return ll;
	}

	/**
	 * Lays out a line made only of chords; nothing is added unless the sheet is in smooth-scroll
	 * mode. If the line is too wide, it is split repeatedly, each piece goes to addChordRuns, and
	 * chordIndex carries over so pieces match successive chords. Returns false, with pendingText
	 * set to the unplaced rest, when no new column can be started.
	 */
	protected boolean layoutChordsOnly( String curText, ArrayList<Chord> parsedChords ) {
		DisplaySettings sheet = this.context.sheet;
		if (!sheet.smoothScroll)
			return true;

		// Blank out brackets
		String sectionText = AppUtils.replaceAllMatches(bracketCharMatcher, curText, " ");
		float sectionWidth = this.context.sectionPaint.measureText(sectionText);

		if (sectionWidth > availableWidth) {
			// Keep breaking until everything fits
			this.wrapped = true;
			this.usedWidth = availableWidth;
			this.text = sectionText;
			float offsetY = this.context.tabSpacing;
			int chordIndex = 0;

			do {
				// Break off part
				sectionText = splitLine(this.context.sectionPaint, false, null, false, null);

				// Layout chords
				chordIndex = addChordRuns(this.text, parsedChords, chordIndex);
				this.text = sectionText;

				// The page check runs after each piece, using tabSpacing as the height of the next
				// row.
				if (currentY + offsetY > maxY) {
					if (!startNewPage()) {
						pendingText = this.text;
						return false;
					}
				}

				if (this.text != null)
					sectionWidth = this.context.sectionPaint.measureText(this.text);
			} while (this.text != null && sectionWidth > availableWidth);

			sectionText = this.text;
			if (sectionText != null) {
				addChordRuns(sectionText, parsedChords, chordIndex);
			}

			return true;
		}

		addChordRuns(sectionText, parsedChords, 0);

		return true;
	}

	/**
	 * Splits the block at whitespace into tokens. A token whose parsed display name equals the
	 * next expected chord becomes a ChordLabel at tabSpacing below currentY; any other token
	 * becomes a TextItem at sectionSpacing. Each token's x is the sectionPaint width of the text
	 * before it, pushed right to keep chordGap from the previous item. Returns the updated
	 * position in parsedChords for the next call.
	 */
	protected int addChordRuns( String curBlock, ArrayList<Chord> parsedChords, int chordIndex ) {
		DisplaySettings sheet = this.context.sheet;
		if (!sheet.smoothScroll)
			return chordIndex;

		int currentIndex = TextHelper.findNonWhitespace( curBlock, 0 );
		float maxHeight = this.context.tabSpacing;

		Chord currentChord = null;
		if (currentIndex >= 0 && chordIndex<parsedChords.size())
			currentChord = parsedChords.get(chordIndex);
		// The first expected chord is taken only when the block has a non-blank token.
		if ( currentChord != null )
			++chordIndex;

		ArrayList<TextItem> items = new ArrayList<>();

		while (currentIndex >= 0) {
			int nextIndex = TextHelper.findWhitespace( curBlock, currentIndex );
			String token;
			if (nextIndex >= 0)
				token = curBlock.substring( currentIndex, nextIndex );
			else
				token = curBlock.substring( currentIndex );

			int tokenLen = token.length();
			float tokenX = this.currentX
					+ this.context.sectionPaint.measureText(curBlock.substring(0, currentIndex));

			if (items.size() > 0) {
				TextItem last = items.get(items.size() - 1);
				float distance = last.posX + last.getWidth();
				if (tokenX <= distance + chordGap)
					tokenX = distance + chordGap;
			}

			// Check if token is chord and process
			DrawState ctx = this.context;
			Chord nextChord = Chord.parse(token, true, ctx.keyNotation,
						ctx.noteNotation);
			if ( currentChord != null && nextChord != null &&
					nextChord.displayName.equals( currentChord.displayName ) ) {

				if ( styled )
					setChordPosition( currentChord );

				float y = currentY + ctx.tabSpacing;
				ChordLabel ci = new ChordLabel(currentChord, tokenX, y,
						ctx.sectionPaint, ctx.tabPaint, this.spacing);
				items.add(ci);

				if (chordIndex<parsedChords.size())
					currentChord = parsedChords.get(chordIndex);
				else
					currentChord = null;

				currentIndex = TextHelper.findNonWhitespace( curBlock, currentIndex + tokenLen );
				// The position in parsedChords advances only when another token follows.
				if (currentIndex>=0)
					chordIndex++;
			}
			else { // Full size text for block
				float y = currentY + ctx.sectionSpacing;
				TextItem ti = new TextItem(token, tokenX, y, ctx.commentPaint);
				items.add(ti);

				// Any non-chord token makes the row as tall as sectionSpacing when that is larger
				// than tabSpacing.
				if (ctx.sectionSpacing > ctx.tabSpacing)
					maxHeight = ctx.sectionSpacing;

				currentIndex = TextHelper.findNonWhitespace( curBlock, currentIndex + tokenLen );
			}
		}

		if ( items.size()>0 ) {
			// Compute positions for writing
			currentY += maxHeight;
			LineLayout temp = new LineLayout(items);
			this.lines.add(temp);

			if (this.context.sheet.autoScroll) {
				// Need to adjust line widths at the end
				float lineWidth = this.availableWidth - this.currentX
						- temp.computeWidth()
						+ this.context.chordPaddingTop;
				temp.setWidth(lineWidth);
			}

			// usedWidth grows to the right edge of the row's last item, measured with
			// sectionPaint.
			if ( usedWidth < availableWidth ) {
				ArrayList<TextItem> elements = temp.elements;
				TextItem last = elements.get(elements.size() - 1);
				float gap = last.posX + this.context.sectionPaint.measureText(last.text);
				if (gap > usedWidth)
					usedWidth = gap;
			}
		}

		return chordIndex;
	}

	/**
	 * Lays out a chord line above sectionText and returns the updated chordIndex. A chord token at
	 * character column n is placed at the commentPaint width of the first n lyric characters. Past
	 * the end of the lyric, each extra column adds one space width; for example, with lyric
	 * "Hello" a chord at column 8 sits at width("Hello") + 3 spaces. In two-page mode the lyric
	 * row is added below.
	 */
	protected int addChordLine( String chordText, String sectionText,
	                             ArrayList<Chord> parsedChords, int chordIndex ) {
		DisplaySettings sheet = this.context.sheet;

		LineLayout temp = null;
		if (sheet.smoothScroll) {
			if (chordText == null)
				chordText = "";

			// Brackets are blanked to spaces so that token columns match lyric columns.
			chordText = chordText.replace(']', ' ');
			chordText = chordText.replace('[', ' ');

			int currentIndex = TextHelper.findNonWhitespace(chordText, 0);
			int textLen = sectionText.length();
			float maxHeight = this.context.tabSpacing;

			Chord currentChord = null;
			if (currentIndex >= 0 && chordIndex < parsedChords.size())
				currentChord = parsedChords.get(chordIndex);
			if (currentChord != null)
				++chordIndex;

			ArrayList<TextItem> items = new ArrayList<>();

			while (currentIndex >= 0) {
				int nextIndex = TextHelper.findWhitespace(chordText, currentIndex);
				String token;
				if (nextIndex >= 0)
					token = chordText.substring(currentIndex, nextIndex);
				else
					token = chordText.substring(currentIndex);

				int tokenLen = token.length();
				float tokenX = this.currentX;
				if (textLen > currentIndex) {
					float adjustment = 0;
					if (currentIndex > 0)
						adjustment = this.context.commentPaint.measureText(sectionText.substring(0, currentIndex));
					tokenX += adjustment;
				}
				else {
					// The token starts beyond the lyric, so its x is measured from the end of the
					// lyric.
					tokenX += this.context.commentPaint.measureText(sectionText);

					// Adjust for extra length on chords
					int diff = currentIndex - textLen;
					tokenX += this.context.commentPaint.measureText(" ") * diff;
				}

				if (items.size() > 0) {
					TextItem last = items.get(items.size() - 1);
					float distance = last.posX + last.getWidth();
					if (tokenX <= distance + chordGap)
						tokenX = distance + chordGap;
				}

				// Check if token is chord and process
				DrawState ctx = this.context;
				Chord nextChord = Chord.parse(token, true, ctx.keyNotation,
						ctx.noteNotation);
				if ( currentChord != null && nextChord != null &&
						nextChord.displayName.equals( currentChord.displayName ) ) {
					if ( styled )
						setChordPosition( currentChord );

					float y = currentY + this.context.tabSpacing;
					ChordLabel ci = new ChordLabel(currentChord, tokenX, y,
							this.context.sectionPaint, this.context.tabPaint, spacing);
					items.add(ci);

					if (chordIndex < parsedChords.size())
						currentChord = parsedChords.get(chordIndex);
					else
						currentChord = null;

					currentIndex = TextHelper.findNonWhitespace(chordText, currentIndex + tokenLen);
					if (currentIndex >= 0)
						chordIndex++;
				}
				else { // Full size text for block
					float y = currentY + this.context.sectionSpacing;
					TextItem ti = new TextItem(token, tokenX, y, this.context.commentPaint);
					items.add(ti);

					if (this.context.sectionSpacing > this.context.tabSpacing)
						maxHeight = this.context.sectionSpacing;

					currentIndex = TextHelper.findNonWhitespace(chordText, currentIndex + tokenLen);
				}
			}

			if (items.size() > 0) {
				// Compute positions for writing
				currentY += maxHeight;

				temp = new LineLayout(items);
				this.lines.add(temp);

				if (this.context.sheet.autoScroll&&!sheet.twoPage) {
					// Need to adjust line widths at the end
					float lineWidth = this.availableWidth - this.currentX
							- temp.computeWidth()
							+ this.context.chordPaddingTop;
					temp.setWidth(lineWidth);
				}

				if (this.usedWidth < availableWidth) {
					ArrayList<TextItem> elements = temp.elements;
					TextItem last = elements.get(elements.size() - 1);
					float gap = last.posX + this.context.sectionPaint.measureText(last.text);
					if (gap > usedWidth)
						this.usedWidth = gap;
				}
			}
		}

		if ( this.context.sheet.twoPage ) {
			float textWidth = this.context.commentPaint.measureText(stripMarkup(sectionText));
			updateMaxWidth(textWidth);

			// The lyric row is placed sectionSpacing below the chord row.
			this.currentY += this.context.sectionSpacing;

			LineLayout textLine;
			if ( tagMode ) {
				textLine = buildLine( sectionText );
			}
			else {
				textLine = new LineLayout(sectionText,
						this.currentX, this.currentY, this.context.commentPaint);
				this.lines.add(textLine);
			}

			if (this.context.sheet.autoScroll) {
				// Need to adjust line widths at the end
				float lineWidth = this.availableWidth - this.currentX
						- textWidth
						+ this.context.chordPaddingTop;
				textLine.setWidth(lineWidth);

				if ( sheet.smoothScroll && temp != null) {
					alignLines(textWidth, textLine, temp);
				}
			}
		}

		return chordIndex;
	}

	// Mirrors the chord line positions to match the right-aligned text line
	protected void alignLines(float textWidth, LineLayout textLine, LineLayout temp) {
		// Gives the chord row the text row's width and mirrors each chord x across the text:
		// textWidth - (x - text start) + currentX. Example: currentX 20, text starting at 20 with
		// width 200, and a chord at 70 give 200 - 50 + 20 = 170. If the first chord would then
		// start past pageIndex - lyricSpacing, it is pulled back, and both widths drop to 0 when
		// no room is left.
		temp.setWidth(textLine.getWidth());
		for ( TextItem cur : temp.elements ) {
			cur.posX = textWidth - (cur.posX - textLine.elements.get(0).posX) + this.currentX;
		}

		if ( temp.elements.size() > 0 ) {
			TextItem start = temp.elements.get(0);
			float rightStart = start.posX + start.getWidth() + temp.getWidth();

			float maxAvailableX = this.context.pageIndex - this.context.lyricSpacing;
			if ( rightStart > maxAvailableX ) {
				if ( textLine.getWidth() - (rightStart - maxAvailableX) <= 0 ) {
					textLine.setWidth(0);
					temp.setWidth(0);
				}

				start.posX = maxAvailableX - start.getWidth() - textLine.getWidth();

				// Fix spacing if required
				float minGap = this.context.columnOffset * 5;
				for ( int i=1; i < temp.elements.size(); i++ ) {
					TextItem ti = temp.elements.get(i);

					if (ti.posX+ti.getWidth() >= temp.elements.get(i-1).posX - minGap) {
						ti.posX -= 2 * minGap;
					}
				}
			}
		}
	}

	/**
	 * Lays out a chord line followed by its lyric line. When the lyric is too wide, it is broken
	 * into pieces and the chord line is cut to each piece's length so that columns stay aligned.
	 * Leftover chord text is carried to the next piece only when wrapping is on. Returns false
	 * when the page fills and no column is left.
	 */
	protected boolean layoutSplitChords( String chordText, String sectionText, ArrayList<Chord> parsedChords ) {
		if ( chordText == null ) {
			return true;
		}

		float textWidth = this.context.commentPaint.measureText(stripMarkup(sectionText));
		if (textWidth > availableWidth) {
			// Add chord line and split
			this.wrapped = true;
			this.usedWidth = availableWidth;
			this.text = sectionText;

			DrawState ctx = this.context;
			// Height of one chord-and-lyric pair, used in the page check after each piece.
			float offsetY = ctx.sheet.smoothScroll ? ctx.tabSpacing : 0;

			if ( ctx.sheet.twoPage )
				offsetY += ctx.sectionSpacing;

			int chordIndex = 0;
			String chordSplit;

			while (true) {
				// Break off part
				String remainder = splitLine(this.context.commentPaint, false, null, false, null);
				String lineText = this.text;

				// Make sure all of chord line fits
				int sectionLen = lineText.length();

				chordSplit = null;
				// Example: a 20-character piece with a 30-character chord line uses the first 20
				// chord columns, and the last 10 become chordSplit.
				if (chordText != null && sectionLen < chordText.length()) {
					String chordRest = chordText.substring(sectionLen);
					chordText = chordText.substring(0, sectionLen);

					if (ChordSettings.wrapText) {
						chordSplit = chordRest;
					}
				}

				// Layout chords
				if (chordText != null) {
					chordIndex = addChordLine(chordText, lineText, parsedChords, chordIndex);
				}

				if (currentY + offsetY > maxY) {
					if (!startNewPage()) {
						// On a full page the current piece and the leftover chord text are stored
						// as pending, and layoutText returns pendingRemainder.
						pendingText = lineText;
						pendingRemainder = chordSplit;
						return false; // Returns remainder of section as pending
					}
				}

				this.text = remainder;
				if (this.text != null)
					textWidth = ctx.commentPaint.measureText(stripMarkup(this.text));

				if (this.text == null || !(textWidth > availableWidth))
					break;

				// The next piece uses the leftover chord columns, or no chord line when wrapping
				// is off.
				chordText = chordSplit;
			}

			sectionText = this.text;
			if (sectionText != null) {
				// The last lyric piece goes under any leftover chords; otherwise it is laid out as
				// plain text, which happens only in two-page mode.
				if (chordSplit != null) {
					addChordLine(chordSplit, sectionText, parsedChords, chordIndex);
					return true;
				}

				layoutSimple(sectionText, ctx.commentPaint,
						ctx.sectionSpacing, true);
			}

			return true;
		}
		else {
			addChordLine(chordText, sectionText, parsedChords, 0);
		}


		return true;
	}

	/**
	 * Lays out plain text as one or more rows, each moved down by offset. With twoCheck set,
	 * nothing is laid out unless the sheet is in two-page mode. Text wider than availableWidth is
	 * split with splitLine until the rest fits. Returns false when a page fills and no new column
	 * can be started.
	 */
	protected boolean layoutSimple( String curText, Paint p, float offset, boolean twoCheck ) {
		if ( twoCheck && !this.context.sheet.twoPage )
			return true;

		// In tagMode the markup and any brackets are removed before measuring, so only visible
		// characters count.
		String testText = stripMarkup(curText);
		if (tagMode && testText.indexOf('[')>=0 )
			testText = AppUtils.replaceAllMatches(bracketCharMatcher, testText, "");

		float textWidth = p.measureText(testText);
		if ( textWidth > availableWidth ) {
			// Split across several lines
			this.wrapped = true;
			this.usedWidth = availableWidth;
			this.text = curText;
			curText = null;

			do {
				// Break off part
				curText = splitLine( p, false, null, false, null );

				// Layout line
				currentY += offset;

				LineLayout temp;
				if ( tagMode ) {
					temp = buildLine( this.text );
				}
				else {
					temp = new LineLayout(this.text, this.currentX, this.currentY, p);
					this.lines.add(temp);
				}

				if (this.context.sheet.autoScroll) {
					// Need to adjust line widths at the end
					float lineWidth = this.availableWidth - this.currentX
							- temp.computeWidth()
							+ this.context.chordPaddingTop;
					temp.setWidth( lineWidth );
				}

				this.text = curText;
				// The page check tests whether one more row would pass maxY; after a successful
				// startNewPage, the loop continues in the new column.
				if ( currentY+offset > maxY ) {
					if ( !startNewPage() )
						return false;
				}

				curText = this.text;

				if (curText!=null)
					textWidth = p.measureText(stripMarkup(curText));
			} while ( curText != null && textWidth > availableWidth );


			curText = this.text;
			if ( curText != null ) {
				// Layout line
				currentY += offset;

				LineLayout temp;
				if ( tagMode ) {
					temp = buildLine( curText );
				}
				else {
					temp = new LineLayout(curText, this.currentX, this.currentY, p);
					this.lines.add(temp);
				}

				if (this.context.sheet.autoScroll) {
					// Need to adjust line widths at the end
					float lineWidth = this.availableWidth - this.currentX
							- temp.computeWidth()
							+ this.context.chordPaddingTop;
					temp.setWidth( lineWidth );
				}
			}
		} else {
			updateMaxWidth( textWidth );

			// Layout line
			currentY += offset;

			LineLayout temp;
			if ( tagMode ) {
				temp = buildLine( curText );
			}
			else {
				temp = new LineLayout(curText, this.currentX, this.currentY, p);
				this.lines.add(temp);
			}

			if (this.context.sheet.autoScroll) {
				// Need to adjust line widths at the end
				float lineWidth = this.availableWidth - this.currentX
						- temp.computeWidth()
						+ this.context.chordPaddingTop;
				temp.setWidth( lineWidth );
			}
		}

		return true;
	}

	/**
	 * Lays out a line with its chords inline; nothing is added unless the sheet is in
	 * smooth-scroll or two-page mode. With brackets set, the bracketed text is measured with chord
	 * widths by measureWidth and split with fitCount. Without brackets, the brackets are removed
	 * for measuring and the break is mapped back onto the bracketed text. Returns false when a
	 * page fills and no column can be started.
	 */
	protected boolean layoutWithChords(String curText, Paint p, float offset, boolean brackets, Paint chordPaint) {
		DisplaySettings sheet = this.context.sheet;
		if ( !sheet.smoothScroll && !sheet.twoPage )
			return true;

        ArrayList<TextItem> rowItems = new ArrayList<>();

		String testText = stripMarkup(curText);
		if (!brackets && curText.indexOf('[')>=0 )
			testText = AppUtils.replaceAllMatches(bracketCharMatcher, curText, "");

		float streamX = brackets ? measureWidth( testText, p, chordPaint ) : p.measureText( testText );
		// The offset is applied once before the first row and again after each wrapped row.
		currentY += offset; // Apply first

		if ( streamX > availableWidth ) {
			// Add chord line and split
			this.wrapped = true;
			this.usedWidth = availableWidth;
			this.text = curText;
			curText = null;
			
			do {
				// Break off part with chords
				if ( brackets )
					curText = splitLine( p, false, null, true, chordPaint );
				else {
					String strippedText = AppUtils.replaceAllMatches(bracketCharMatcher, this.text, "");
					curText = splitLine( p, true, strippedText, false, null );
				}

				// Add text to rowItems
				addRunsAt( rowItems, this.text, this.currentX, this.currentY, brackets, p, chordPaint );

				LineLayout temp = new LineLayout(rowItems);
				this.lines.add(temp);
				if (this.context.sheet.autoScroll) {
					// Need to adjust line widths at the end
					float lineWidth = this.availableWidth - this.currentX
							- temp.computeWidth()
							+ this.context.chordPaddingTop;
					temp.setWidth(lineWidth);	
				}
				
				rowItems.clear();
				this.text = curText;

				// Layout first row
				currentY += offset; // Apply again

				// Page check for the next row, made after moving down.
				if ( currentY+offset > maxY ) {
					if ( !startNewPage() )
						return false;
				}

				// Calculate stream width for new text
				curText = this.text;

				if (curText!=null)
				{
					streamX = brackets ? measureWidth(stripMarkup(curText), p, chordPaint) : p.measureText(stripMarkup(curText));
				}
			} while ( curText != null && streamX > this.availableWidth );

			curText = this.text;
			if ( curText != null ) {
				// Add text to rowItems
				addRunsAt( rowItems, curText, this.currentX, this.currentY, brackets, p, chordPaint );
			}
		}
		else {
			addRunsAt( rowItems, curText, this.currentX, this.currentY, brackets, p, chordPaint );
			updateMaxWidth(streamX);
		}

		LineLayout temp = new LineLayout(rowItems);
		this.lines.add(temp);
		if (sheet.autoScroll) {
			// Need to adjust line widths at the end
			float lineWidth = this.availableWidth - this.currentX
					- temp.computeWidth()
					+ this.context.chordPaddingTop;
			temp.setWidth(lineWidth);
		}
		
		return true;
	}

	/**
	 * Adds one line of text wrapped in a BorderedRow padded by groupSpacing, as a single-item row;
	 * it is not wrapped. The row is moved down by offset plus 1.4 times groupSpacing.
	 */
	protected boolean addBoxedLine( String curText, Paint p, float offset, Paint chordPaint ) {
		DisplaySettings sheet = this.context.sheet;
		if ( !sheet.smoothScroll && !sheet.twoPage )
			return true;

        ArrayList<TextItem> rowItems = new ArrayList<>();

		float textWidth = p.measureText( curText );

		// Nudge line down a little to accommodate divider
		currentY += offset + this.groupSpacing * 1.4f;

		addRunsAt( rowItems, curText, this.currentX, this.currentY, false, p, chordPaint );
		updateMaxWidth(textWidth);

		BorderedRow row = new BorderedRow(rowItems, this.currentX, this.currentY, p, 
				this.groupSpacing);
        ArrayList<TextItem> full = new ArrayList<>();
		full.add(row);
		LineLayout temp = new LineLayout(full);
		this.lines.add(temp);

		if (sheet.autoScroll) {
			// Need to adjust line widths at the end
			float lineWidth = this.availableWidth - this.currentX
					- row.totalWidth + this.context.chordPaddingTop;
			// The autoScroll width uses the bordered row's totalWidth instead of computeWidth.
			temp.setWidth(lineWidth);
		}

		return true;
	}

	/**
	 * Sums the width of lyric text measured with p and chord names measured with chordPaint. The
	 * '[' is measured with the text before it and the ']' with the text after it. Example: "a[C]b"
	 * is measured as p("a["), then chordPaint("C"), then p("]b"). An unmatched '[' measures the
	 * rest of the line with p.
	 */
	protected float measureWidth(String text, Paint p, Paint chordPaint) {
		float w = 0;

		int pos = text.indexOf('[');
		if ( pos < 0 )
			return p.measureText(text);

		int lastStart = 0;
		while ( pos >= 0 ) {
			int newPos = text.indexOf(']', pos);
			// Unmatched brackets, measure out
			if ( newPos < 0 ) {
				return w + p.measureText( text.substring( lastStart ) );
			}

			// Measuring previous text
			pos++;
			w = w + p.measureText( text.substring(lastStart, pos) )
					+ chordPaint.measureText( text.substring(pos, newPos) );

			pos = text.indexOf('[', newPos+1);
			lastStart = newPos;
		}

		// Measure out any leftover text
		if ( lastStart >=0 ) {
			String chunk = text.substring(lastStart);
			w += p.measureText( chunk );
		}

		return w;
	}

	/**
	 * Splits the text at inline tags: each tag becomes a BoxedRow of runs, and the next segment
	 * starts 2 * spacing past that box's content. Plain segments add their runs straight to
	 * rowItems. Brackets are only kept in smooth-scroll mode.
	 */
	protected void addRunsAt( ArrayList<TextItem> rowItems, String curText, float posX, float posY,
	                           boolean brackets, Paint textPaint, Paint chordPaint ) {
		DisplaySettings sheet = this.context.sheet;
		if ( !sheet.smoothScroll )
			brackets = false;

		float nextX;

		ArrayList<TextSegment> segments = splitSegments(curText, tagMode);
		for ( TextSegment cur : segments ) {
			if ( cur.isTag ) {
				String temp = cur.text;
				ArrayList<TextItem> inlineItems = new ArrayList<>();

				nextX = addRuns(inlineItems, temp, posX, false, textPaint, chordPaint);

				BoxedRow boxedRow = new BoxedRow(inlineItems, posX, posY,
						textPaint, context.dividerPaint, spacing);
				rowItems.add(boxedRow);

				posX = nextX + spacing * 2;
			}
			else {
				nextX = addRuns(rowItems, cur.text, posX, brackets, textPaint, chordPaint);
				posX = nextX;
			}
		}
	}

	/**
	 * Turns text into run items and chord labels starting at posX and returns the x after the last
	 * item. Leading whitespace becomes its own item. A run closes at each '[' and at the first of
	 * any spaces, and each parsed chord becomes a ChordLabel whose width is measured from its
	 * display name. Text after the last break is added only in two-page mode.
	 */
	protected float addRuns(ArrayList<TextItem> rowItems, String curText, float posX,
							boolean brackets, Paint textPaint, Paint chordPaint) {
		// Find first chunk of whitespace
		int index = TextHelper.findNonWhitespace( curText, 0 );

		// Add leading whitespace to row
		if ( index > 0 ) {
			TextItem textItem = new TextItem(curText.substring( 0, index ), posX, this.currentY, textPaint);
			rowItems.add(textItem);
			posX += textItem.getWidth();
		}

		int len = curText.length();
		int i = index;
		int lastMatch = i;
		boolean lastSpace = false;

		for ( ; i >= 0 && i < len; i++ ) {
			char chr = curText.charAt(i);
			if ( chr == '[' ) {
				// Add run for previous text
				if ( lastMatch != i || i == index ) {
					String run = curText.substring( lastMatch, brackets ? i + 1 : i );

					// Outside two-page mode, each run is passed through
					// TextHelper.extractWhitespace before it is measured.
					if ( !this.context.sheet.twoPage )
						run = TextHelper.extractWhitespace(run);

					float textWidth = textPaint.measureText( run );

					// Add run to row
					TextItem textItem = new TextItem(run, posX, this.currentY, textPaint);
					rowItems.add(textItem);

					posX += textWidth;
				}

				int start = i+1;
				int end = curText.indexOf(']', start);
				// Unterminated chord
				if ( end < 0 ) {
					// For an unterminated chord, the rest up to the next whitespace is added as
					// plain text only in two-page mode, and processing stops at once.
					int pos = TextHelper.findWhitespace( curText, start );
					String chord = curText.substring( brackets ? i : start, pos < 0 ? curText.length() : pos );

					if ( this.context.sheet.twoPage ) {
						TextItem textItem = new TextItem(chord, posX, this.currentY, textPaint);
						rowItems.add(textItem);
					}

					return posX;
				}

				String chord = curText.substring( start, end );

				Chord c = Chord.parse(chord, true, this.context.keyNotation, this.context.noteNotation);
				// Bracket contents that do not parse leave i unchanged, so the loop continues
				// after the '[' and the contents join the next run.
				if ( c != null ) {
					if ( this.context.sheet.smoothScroll ) {
						if ( styled )
							setChordPosition( c );

						// Add chord item
						float chordWidth = chordPaint.measureText(c.displayName);
						ChordLabel ci = new ChordLabel(c, posX,
								this.currentY, chordPaint, this.context.tabPaint, this.spacing);
						rowItems.add(ci);

						posX += chordWidth;
					}

					// With brackets, the run starts at ']' so the closing bracket is drawn;
					// otherwise it starts just after it.
					if (brackets)
						lastMatch = end;
					else
						lastMatch = end + 1;

					i = end;
				}
			} else if (chr == ' ' && !lastSpace) {
				// Add run with bare text
				if ( lastMatch != i ) {
					// Only the first of several consecutive spaces closes a run, and the run that
					// follows starts at that space.
					String run = curText.substring( lastMatch, i );
					if ( !this.context.sheet.twoPage )
						run = TextHelper.extractWhitespace(run);

					TextItem textItem = new TextItem(run, posX, this.currentY, textPaint);
					rowItems.add(textItem);
					posX += textPaint.measureText(run);
				}

				lastMatch = i;
				lastSpace = true;
				continue;
			}

			lastSpace = false;
		}

		// If two page add stray current line runs
		if ( lastMatch != i && this.context.sheet.twoPage ) {
			// Text after the last space or chord is added only in two-page mode.
			String run = curText.substring( lastMatch, i );
			TextItem textItem = new TextItem(run, posX, this.currentY, textPaint);
			rowItems.add(textItem);
			posX += textItem.getWidth();
		}
		
		return posX;
	}

	protected void updateMaxWidth( float textWidth ) {
		// usedWidth grows only while it is below availableWidth, so once wrapping has set it to
		// availableWidth it stays there.
		if ( this.usedWidth < this.availableWidth && textWidth > this.usedWidth )
			this.usedWidth = textWidth;
	}

	protected void setChordPosition( Chord c ) {
		DisplaySettings sheet = this.context.sheet;
		// Chords are left unchanged unless the sheet is dirty or locked or host.runCount is
		// non-zero. A selectedPage of -1 falls back to bounds.semitone.
		if (sheet.dirty || sheet.locked || host.runCount!=0) {
			// The local values map as follows: transpose is host.runCount, capoPosition is
			// sheet.offset when the sheet is dirty, capoFret is sheet.scrollOffset when it is
			// locked, and numStrings is bounds.altSet; each is passed to Chord.transpose in that
			// order.
			int transpose = host.runCount;
			int capoPosition = sheet.dirty ? sheet.offset : 0;
			int capoFret = sheet.locked ? sheet.scrollOffset : 0;
			int numFrets = sheet.selectedPage == -1 ? sheet.bounds.semitone : sheet.selectedPage;
			boolean numStrings = sheet.bounds.altSet;

			c.transpose( transpose, capoPosition, capoFret, numFrets, numStrings );
		}
	}

	// Splits text into plain segments and inline comment/highlight tags
	protected static ArrayList<TextSegment> splitSegments(String text, boolean tagMode) {
		ArrayList<TextSegment> segments = new ArrayList<TextSegment>();

		if ( !tagMode ) {
			segments.add( new TextSegment(text, false, text) );
			return segments;
		}

		String[] tags = new String[] { "{highlight:", "{comment_italic:", "{ci:" };

		int len = text.length();
		int start = 0;

		for ( int i=0; i < len; i++ ) {
			char chr = text.charAt(i);
			if ( chr == '{' ) {
				for ( String cur : tags ) {
					if ( text.startsWith( cur, i ) ) {
						// Look for ending bracket
						int endSpot = text.indexOf('}', i+1);
						if ( endSpot >= 0 ) {
							if ( i != start ) {
								String newText = text.substring(start, i);
								TextSegment nts = new TextSegment(newText, false, newText);
								segments.add(nts);
							}

							// Each tag prefix ends with ':', so the first colon after the brace is
							// the tag's own colon.
							int propIndex = text.indexOf(':', i+1);
							int nextIndex = TextHelper.findNonWhitespace(text, propIndex + 1);
							String value;
							if (nextIndex >= 0)
								value = text.substring(nextIndex, endSpot).trim();
							else
								value = "";

							TextSegment cts = new TextSegment(value, true,
									text.substring(i, endSpot + 1));
							segments.add(cts);

							// Scanning resumes after the closing brace, and the next plain segment
							// starts there.
							i = endSpot;
							start = endSpot + 1;
						}

						break;
					}
				}
			}
		}

		// If end of text, add what's left
		if ( start < len ) {
			String lastText = text.substring(start, len);
			TextSegment lts = new TextSegment(lastText, false, lastText);
			segments.add(lts);
		}

		return segments;
	}

	/**
	 * Treats the tokens as a chord line when at least 75% of the non-empty ones parse as chords;
	 * for example 3 of 4 qualifies and 2 of 4 does not. parsedChords is cleared and then filled
	 * with the parsed chords in order. Each parsed chord also increments ctx.viewMode, including
	 * on calls where parsedChords is null.
	 */
	public boolean scanChords( List<String> items, ArrayList<Chord> parsedChords ) {
		if ( items == null )
			return false;

		if ( parsedChords != null )
			parsedChords.clear();

		// Make sure at least 75% of items are chords
		int valid = 0;
		int total = 0;
		for ( String cur : items ) {
			if ( cur.length() > 0 ) {
				total++;

				DrawState ctx = this.context;
				Chord c = Chord.parse(cur, false, ctx.keyNotation,
							ctx.noteNotation);
				if ( c != null ) {
					if ( parsedChords != null )
						parsedChords.add( c );

					valid++;
					this.context.viewMode++;
				}
			}
		}

		// Requiring total > 0 means an empty or all-blank line is never a chord line.
		return total > 0 && valid >= 0.75f * total;
	}

	/**
	 * Main layout loop: it stores the DrawState, scales the gaps by columnOffset and resets
	 * position. It then reads source lines until nextText returns null, sending each to a layout
	 * helper. Returns the text that did not fit when a page fills and no column remains, or
	 * pendingText at the natural end. If a heading line does not fit, it returns null.
	 */
	public String layoutText( ChordSheetView sv, DrawState ds ) {
		this.context = ds;
		DrawState ctx = this.context;
		// The gaps scale with ctx.columnOffset: chordGap and labelGap are 8 times it and
		// defaultSpacing is 4 times it.
		chordGap = ctx.columnOffset * 8;
		defaultSpacing = 4 * ctx.columnOffset;
		labelGap = ctx.columnOffset * 8;
		resetLine();

		boolean breakForMargin = false;
		// Mode 0 first lays out the first title when keepAwake is set and the artists joined by ",
		// " when nightMode is set. Because twoCheck is true, these appear only in two-page mode;
		// if either is placed, an extra chordPaddingBottom gap follows.
		if ( mode == 0 ) {
			if (ctx.sheet.keepAwake && ctx.titles.size()>0 && ctx.titles.get(0).length() > 0) {
				if ( !layoutSimple( ctx.titles.get(0), ctx.chordPaint, ctx.dividerWidth, true ) )
					return null;
				breakForMargin = true;
			}

			if ( ctx.sheet.nightMode && ctx.artists.size() > 0 ) {
				String lyricLine = AppUtils.joinStrings(", ",ctx.artists);
				if ( lyricLine.length() > 0 ) {
					if ( !layoutSimple( lyricLine, ctx.lyricPaint, ctx.textScale, true ) )
						return null;
					breakForMargin = true;
				}
			}

			if ( breakForMargin )
				currentY += ctx.chordPaddingBottom;
		}

		// Draw text
		String curText = sv.getTitle();
		ArrayList<Chord> parsedChords = new ArrayList<>();

		for ( ; curText != null; curText = nextText(sv) ) {
			// "][" becomes "] [" so that adjacent chords split into separate tokens.
			String[] pieces = whitespacePattern.split(curText.trim().replace("][", "] ["));
			List<String> items = Arrays.asList(pieces);

			float offset = 0;

			// See if line contains chords
			if ( scanChords(items, parsedChords) ) {
				// In two-page mode a chord line takes the following line as its lyric, unless that
				// line is blank, contains a chord, or is itself a chord line. In that case the
				// line is handed back with sv.setTitle and the chord line is laid out alone.
				if ( ctx.sheet.twoPage ) {
					// Process as chord line, next line is text
					if ( ctx.sheet.smoothScroll )
						offset += ctx.tabSpacing;

					offset += ctx.sectionSpacing;
					if ( currentY+offset > maxY ) {
						if (!startNewPage())
							return curText;
					}

					// The candidate lyric line is the pending text if one is held; otherwise it is
					// the view's next title.
					String newText = this.pendingText;
					if ( newText == null )
						newText = sv.getTitle();

					this.pendingText = null;

					if (newText != null && newText.trim().length() != 0 && !containsChord(newText)
							&& !scanChords(Arrays.asList(newText.trim().split("\\s+")), null)) {
						// Layout chords above the text line
						if ( !layoutSplitChords(curText, newText, parsedChords) )
							return this.pendingRemainder;
					}
					else {
						if ( newText != null )
							sv.setTitle(newText);

						// Layout section
						if ( !layoutChordsOnly( curText, parsedChords ) )
							return this.pendingText;
					}
				}
				else {
					if ( currentY + ctx.tabSpacing > maxY ) {
						if (!startNewPage())
							return curText;
					}

					// Tokens are rejoined with single spaces, so chord positions follow token
					// order rather than the original spacing.
					StringBuilder sb = new StringBuilder(curText.length());
					for ( String item : items ) {
						sb.append(item);
						sb.append(" ");
					}

					if ( !layoutChordsOnly( sb.toString(), parsedChords ) )
						return this.pendingText;
				}
			}
			else {
				boolean handled = false;
				int chordStart = curText.indexOf('[');
				// A line with a '[' ... ']' pair that is not a chord line is laid out with chords
				// above the lyric when placeChordsAbove is set; otherwise its chords stay inline.
				if ( chordStart >= 0 && curText.indexOf(']', chordStart + 1) >= 0 ) {
					if ( ChordSettings.placeChordsAbove ) {
						// Layout chord line and compute offset
						if ( ctx.sheet.smoothScroll )
							offset += ctx.tabSpacing;
						if ( ctx.sheet.twoPage )
							offset += ctx.sectionSpacing;

						if ( currentY+offset > maxY ) {
							if (!startNewPage())
								return curText;
						}

						if (!layoutTagged(curText))
							return this.text;
					}
					else if (!layoutPlainLine(curText))
						return this.text;

					handled = true;
				}

				if ( !handled ) {
					if (! layoutSimple(curText, ctx.commentPaint, ctx.sectionSpacing, true) )
						return this.text;
				}
			}

			// After each source line, if another sectionSpacing row would pass maxY and no column
			// can be started, the pending text is returned.
			if ( currentY + ctx.sectionSpacing > maxY && !startNewPage() )
				return pendingText;
		}

		// The loop ended normally, so the last column's rows are moved to finishedLines.
		flushLines();

		return pendingText;
	}

	/**
	 * Starts another column when two-column mode is on and the current column's usedWidth fits
	 * within pageIndex - lyricSpacing - blockHeight. If it does not fit, the rows of a first
	 * column are kept in finishedLines, or overflowed is set for later columns, and false is
	 * returned. Otherwise y resets, rows after the first column are translated by blockHeight, and
	 * blockHeight grows. Without two columns it still moves the rows to finishedLines but returns
	 * false, so callers stop.
	 */
	protected boolean startNewPage() {
		if ( ChordSettings.useTwoColumns && !(this.usedWidth <= this.context.pageIndex - this.context.lyricSpacing - blockHeight) ) {
			// No room for another column
			if (this.pages.size()==1) {
				finishedLines.addAll(this.lines);
				return false;
			}

			overflowed = true;
			return false;
		}

		currentY = this.context.chordPaddingBottom;

		if ( pages.size() > 1 ) {
			for (LayoutElement cur : lines) {
				if (this.context.sheet.autoScroll)
					cur.setWidth(cur.getWidth() - blockHeight + this.context.chordPaddingTop);
				else
					cur.translate(blockHeight, 0);
			}
		}

		blockHeight += (this.usedWidth + this.context.rightMargin);
		usedWidth = 0;
		finishedLines.addAll(this.lines);

		if (ChordSettings.useTwoColumns) {
			// A new column's rows start at x 0; they are shifted to their place by blockHeight
			// when that column is finished.
			currentX = 0;
			lines = new ArrayList<>();
			this.pages.add(this.lines);
			return true;
		}

		return false;
	}

	/**
	 * Hands the current column's rows to the view together with usedWidth and currentY as its
	 * extent, then removes that column from pages.
	 */
	public void emitPage( ChordSheetView ds ) {
		ds.layoutRows( lines, usedWidth, currentY );
		pages.remove( lines );
	}


	/**
	 * Draws nothing until layoutText has set context; only rows already moved into finishedLines
	 * are drawn, in layout order.
	 */
	public void draw( Canvas canvas ) {
		if ( context == null )
			return;

		final int len = finishedLines.size();
		for ( int i = 0; i < len; i++ ) {
			finishedLines.get(i).draw(canvas, context);
		}
	}
}
