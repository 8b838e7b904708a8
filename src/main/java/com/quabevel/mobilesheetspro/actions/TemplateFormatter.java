/*
 * Turns a text template with %KEY% placeholders and %KEY:...% conditional sections into a token
 * list, then renders that list against a Song. parse walks the template and hands each conditional
 * section to parseBlock, which builds ConditionalToken trees with a true branch and an optional
 * false branch. format calls appendTo on each token, which uses isTokenPresent to pick a branch
 * and resolveToken to produce text. loadExtraKeys must run before parse for the extra keys to be
 * recognised, and setSongList and setContext supply the state that the setlist-notes and MIDI keys
 * read. The token list, output buffer and date objects are reused on every call of one instance.
 */
package com.quabevel.mobilesheetspro.actions;

import android.content.Context;

import com.quabevel.mobilesheetspro.database.Entry;
import com.quabevel.mobilesheetspro.database.MidiTrigger;
import com.quabevel.mobilesheetspro.database.PdfHandle;
import com.quabevel.mobilesheetspro.database.Setlist;
import com.quabevel.mobilesheetspro.database.SetlistItem;
import com.quabevel.mobilesheetspro.database.SetlistSongEntry;
import com.quabevel.mobilesheetspro.database.Song;
import com.quabevel.mobilesheetspro.database.SongList;
import com.quabevel.mobilesheetspro.settings.AppSettings;
import com.quabevel.mobilesheetspro.storage.TimeUtils;
import com.quabevel.mobilesheetspro.ui.editor.MidiCommandFormatter;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class TemplateFormatter {
    /**
     * Maps each built-in key name, as written between '%' signs, to the type id stored in tokens;
     * id -1 is reserved for literal text, and lookups are case-sensitive.
     */
    static HashMap<String, Integer> keyIds = new HashMap<String, Integer>();
    static
    {
        keyIds.put("TITLE", 0);
        keyIds.put("ARTISTS", 1);
        keyIds.put("ALBUMS", 2);
        keyIds.put("GENRES", 3);
        keyIds.put("COMPOSERS", 4);
        keyIds.put("SOURCE_TYPES", 5);
        keyIds.put("CUSTOM_GROUPS", 6);
        keyIds.put("KEYS", 7);
        keyIds.put("SIGNATURES", 8);
        keyIds.put("CUSTOM", 9);
        keyIds.put("CUSTOM2", 10);
        keyIds.put("TEMPOS", 11);
        keyIds.put("DIFFICULTY", 12);
        keyIds.put("DURATION", 13);
        keyIds.put("RATING", 14);
        keyIds.put("YEARS", 15);
        keyIds.put("COLLECTIONS", 16);
        keyIds.put("PAGE_ORDER", 17);
        keyIds.put("FILE_NAMES", 18);
        keyIds.put("FILE_PATHS", 19);
        keyIds.put("AUDIO_NAMES", 20);
        keyIds.put("AUDIO_PATHS", 21);
        keyIds.put("AUDIO_TITLES", 22);
        keyIds.put("AUDIO_DURATIONS", 23);
        keyIds.put("FILE_COUNT", 24);
        keyIds.put("CREATION_DATE", 25);
        keyIds.put("SONG_LAST_MOD", 26);
        keyIds.put("FILES_LAST_MOD", 27);
        keyIds.put("SONG_ID", 28);
    }
    /**
     * Holds keys with ids from 30 up; it stays null until loadExtraKeys runs, which is why
     * lookupKeyId checks extraKeysLoaded before reading it.
     */
    HashMap<String, Integer> extraKeyIds;
    /**
     * Set once by loadExtraKeys and never reset, so the extra keys stay active for the life of the
     * instance.
     */
    boolean extraKeysLoaded = false;

    /**
     * One parsed piece of a template: type -1 holds literal text in text, and any other type names
     * a key that is resolved for each song.
     */
    class TemplateToken
    {
        int type = -1;
        String text = null;
        /**
         * Separator taken from a ${VALUE...} body inside a conditional, e.g. ${VALUE / } gives " /
         * "; null makes the join helpers fall back to ", ".
         */
        String value = null;

        public TemplateToken(int type, String text)
        {
            this.type = type;
            this.text = text;
        }

        /**
         * Literal tokens are copied as is; key tokens go through resolveToken and add nothing when
         * it yields null or an empty string.
         */
        public void appendTo(StringBuilder sb, Song song)
        {
            if(type == -1)
                sb.append(text);
            else
            {
                String textVal = resolveToken(song, this);
                if(textVal != null && textVal.length() > 0)
                    sb.append(textVal);
            }
        }
    }

    /**
     * A %KEY:...% section whose own type is the tested key: trueTokens render when isTokenPresent
     * holds, and falseTokens (the text after '|') render otherwise.
     */
    class ConditionalToken extends TemplateToken
    {
        ArrayList<TemplateToken> trueTokens = null;
        ArrayList<TemplateToken> falseTokens = null;
        public ConditionalToken(int type, String text, ArrayList<TemplateToken> trueTokens, ArrayList<TemplateToken> falseTokens)
        {
            super(type, text);
            this.trueTokens = trueTokens;
            this.falseTokens = falseTokens;
        }

        @Override
        public void appendTo(StringBuilder sb, Song song) {
            List<TemplateToken> tokens = null;
            // Without a '|' section falseTokens is null and an absent key renders nothing, e.g.
            // %ARTISTS:by ${VALUE}% prints "by " plus the artists only when the song has any.
            if( falseTokens != null )
            {
                if(isTokenPresent(song, this))
                    tokens = trueTokens;
                else
                    tokens = falseTokens;
            }
            else
            {
                if(isTokenPresent(song, this))
                    tokens = trueTokens;
            }
            if( tokens != null)
            {
                // Branch tokens may themselves be conditionals, so nested sections render
                // recursively through this same method.
                for( TemplateToken token : tokens)
                    token.appendTo(sb, song);
            }
        }
    }

    /**
     * Scratch Date reset to each timestamp before formatting; together with dateFormat and buffer
     * it is mutated on every call, so calls on one instance must not overlap across threads.
     */
    Date now = new Date();
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", AppSettings.appLocale);
    /**
     * Top-level tokens built by parse and walked in order by format; parse clears the list before
     * filling it.
     */
    ArrayList<TemplateToken> tokens = new ArrayList<TemplateToken>();
    StringBuilder buffer = new StringBuilder();
    /**
     * Setlist whose songStyles supply SETLIST_NOTES, looked up by song.index; while it is null
     * that key counts as absent.
     */
    Setlist songList;
    /**
     * Held weakly so the formatter does not keep the Context from being garbage collected; once it
     * is gone and no MIDI formatter was built, MIDI_COMMANDS renders nothing.
     */
    WeakReference<Context> contextRef;
    /**
     * Created on first use of MIDI_COMMANDS from the context, then kept for later songs.
     */
    MidiCommandFormatter midiFormatter;

    public TemplateFormatter()
    {

    }

    /**
     * A null context is ignored, leaving any earlier reference in place.
     */
    public void setContext(Context context)
    {
        if( context != null )
            contextRef = new WeakReference<Context>(context);
    }

    /**
     * Scans for pairs of '%' signs: text between pairs becomes literal tokens, '%%' becomes a
     * single '%', a known name becomes a key token, and a known name followed by ':' starts a
     * conditional built by parseBlock. start holds the index of the last closing '%' consumed, so
     * each pass resumes just after it.
     */
    public void parse(String template)
    {
        clearTokens();
        int start = -1;
        while(true)
        {
            try
            {
                int startIndex = start + 1;
                int end = template.indexOf('%', startIndex);
                if( end >= 0 )
                {
                    // Literal text before the opening '%'; on the first pass startIndex is 0, so
                    // both branches take the same substring.
                    if( startIndex < end )
                    {
                        if (start >= 0)
                            tokens.add(new TemplateToken(-1, template.substring(startIndex, end)));
                        else
                            tokens.add(new TemplateToken(-1, template.substring(0, end)));
                    }

                    start = template.indexOf('%', end + 1);
                    if(start >= 0)
                    {
                        // we have a token

                        // replace %% with %
                        if(start <= end+1)
                        {
                            tokens.add(new TemplateToken(-1, "%"));
                            continue;
                        }

                        // A ':' before the closing '%' marks a conditional only when the text
                        // before it is a known key; otherwise the whole span falls through to the
                        // plain-key check below, fails lookup and stays literal.
                        int conditionalIndex = template.indexOf(':', end+1);
                        if( conditionalIndex > 0 && conditionalIndex < start )
                        {
                            String conditional = template.substring(end+1, conditionalIndex);
                            int typeId = lookupKeyId(conditional);
                            if( typeId > -1 )
                            {
                                // we need to find the end of the conditional
                                start = parseBlock(typeId, template.substring(conditionalIndex + 1), conditionalIndex + 1, tokens, true);
                                // parseBlock returns the absolute index of the section's closing
                                // '%', which becomes start; -1 means nothing followed the ':', and
                                // parsing stops with the tokens gathered so far.
                                if(start < 0)
                                    return;
                                continue;
                            }
                        }

                        String replaceable = template.substring(end+1, start);
                        int typeId = lookupKeyId(replaceable);
                        if( typeId > -1 )
                        {
                            // A plain %KEY% carries no separator, so list keys are joined with ",
                            // ".
                            tokens.add(new TemplateToken(typeId, null));
                        }
                        else
                        {
                            // Unknown names stay literal, including the opening '%'. E.g. in "50%
                            // off %TITLE%" the span "% off " is kept, start steps back to the '%'
                            // before TITLE, and that '%' then opens the TITLE key.
                            tokens.add(new TemplateToken(-1, template.substring(end, start)));
                            // the closing '%' may open the next token
                            start--;
                        }
                    }
                    else
                    {
                        // A lone '%' with no partner is kept as literal text together with the
                        // rest of the template.
                        if( end < template.length() )
                            tokens.add(new TemplateToken(-1, template.substring(end)));
                        break;
                    }
                }
                else
                {
                    // No '%' remains, so the tail is literal.
                    if(startIndex < template.length())
                        tokens.add(new TemplateToken(-1, template.substring(startIndex)));
                    break;
                }
            }
            catch(Exception ex)
            {
                // error parsing template at this point
                if(start == -1)
                    tokens.add(new TemplateToken(-1, template));
                else if( start+1 < template.length())
                    tokens.add(new TemplateToken(-1, template.substring(start+1)));
                break;
            }
        }
    }

    /**
     * Registers CAPO, SETLIST_NOTES, SONG_NOTES and MIDI_COMMANDS as ids 30 to 33. It runs once
     * per instance and must precede parse, because templates parsed earlier keep those names as
     * literal text.
     */
    public void loadExtraKeys()
    {
        if(extraKeysLoaded)
            return;
        extraKeysLoaded = true;

        extraKeyIds = new HashMap<String, Integer>();
        int id = 30;
        extraKeyIds.put("CAPO", id++);
        extraKeyIds.put("SETLIST_NOTES", id++);
        extraKeyIds.put("SONG_NOTES", id++);
        extraKeyIds.put("MIDI_COMMANDS", id++);
    }

    public void clearTokens()
    {
        // Drops only the tokens; the song list, the context and any loaded extra keys are kept.
        tokens.clear();
    }

    public void setSongList(Setlist songList) {
        this.songList = songList;
    }

    /**
     * Builds one ConditionalToken for typeId and appends it to childTokens. With advanceParent the
     * source runs to the next '%', which ends the top-level section; without it the whole source
     * is a nested ${KEY:...} body. Inside, each depth-one ${...} becomes a child token, text up to
     * the first depth-zero '|' goes to the true branch and the rest goes to the false branch.
     */
    protected int parseBlock(int typeId, String source, int startIndex, ArrayList<TemplateToken> childTokens, boolean advanceParent)
    {
        String substring;
        int nestCount = 0;
        int parentEndIndex;
        int stopIndex;
        if( advanceParent )
        {
            parentEndIndex = source.indexOf('%');
            if(parentEndIndex <= 0) // sanity check that we have an argument
            {
                return -1;
            }
            // stopIndex equals the scanned substring's length in both branches, so the lookahead
            // checks below stay inside it.
            stopIndex = parentEndIndex;
            substring = source.substring(0, parentEndIndex);
        }
        else
        {
            parentEndIndex = stopIndex = source.length();
            substring = source;
        }

        ArrayList<TemplateToken> trueTokenCache = new ArrayList<TemplateToken>();
        ArrayList<TemplateToken> cache = trueTokenCache;
        // check if we have false sections
        ArrayList<TemplateToken> falseTokenCache = null;
        // The false list exists only when some '|' appears; a '|' that appears only inside nested
        // braces still creates it, leaving an empty false branch that renders nothing.
        if( substring.indexOf('|') >= 0 )
            falseTokenCache = new ArrayList<TemplateToken>();

        StringBuilder sb = new StringBuilder(substring.length());
        final int len = substring.length();
        for(int i=0; i < len; i++)
        {
            char c = substring.charAt(i);
            switch(c)
            {
                case '$':
                {
                    // '${' opens a child. Only the outermost opening flushes pending text and
                    // swallows the brace; deeper openings are copied raw so the nested body can be
                    // reparsed recursively.
                    if (i + 1 < stopIndex)
                    {
                        char next = substring.charAt(i + 1);
                        if (next == '{')
                        {
                            nestCount++;
                            if (nestCount == 1)
                            {
                                if (sb.length() > 0)
                                {
                                    // Add this to the cache
                                    cache.add(new TemplateToken(-1, sb.toString()));
                                    sb.setLength(0);
                                }
                                // skip the opening brace
                                i++;
                            }
                            else
                                sb.append(c);
                        }
                        else
                            sb.append(c);
                    }
                    else
                        sb.append(c);

                    break;
                }
                case '|':
                {
                    // This must be an alternate for the parent token
                    if( nestCount == 0 && falseTokenCache != null && cache != falseTokenCache )
                    {
                        if (sb.length() > 0)
                        {
                            // Add this to the cache
                            cache.add(new TemplateToken(-1, sb.toString()));
                            sb.setLength(0);
                        }

                        cache = falseTokenCache;
                    }
                    else
                        sb.append(c);
                    break;
                }
                case '}':
                {
                    // A '}' with no open '${' is literal. One that closes depth one ends the child
                    // body, while deeper closings are kept for the recursive parse.
                    if(nestCount > 0 )
                    {
                        nestCount--;
                        // We need to ready the body and add to the token to the list and clear the buffer
                        if (nestCount > 0)
                            sb.append(c);
                        else
                        {
                            String body = sb.toString();
                            // Add the token to the list
                            if(body.startsWith("VALUE"))
                            {
                                // ${VALUE} renders the section's own key, and any text after VALUE
                                // becomes the join separator, e.g. ${VALUE; } joins artists with
                                // "; ".
                                TemplateToken childToken = new TemplateToken(typeId, null);
                                if (body.length() > 5)
                                    childToken.value = body.substring(5);
                                cache.add(childToken);
                            }
                            else
                            {
                                // ${KEY:...} becomes a nested conditional built recursively into
                                // the current branch, while ${KEY} alone is a plain key token.
                                // Unknown keys in either form are dropped together with their body
                                // text.
                                int childIndex = body.indexOf(':');
                                if (childIndex > 0 && childIndex < stopIndex)
                                {
                                    int childTypeId = lookupKeyId(body.substring(0, childIndex));
                                    if (childTypeId > -1)
                                    {
                                        // The returned index is not needed here because this loop
                                        // already knows where the body ends.
                                        parseBlock(childTypeId, body.substring(childIndex + 1), childIndex + 1, cache, false);
                                    }
                                }
                                else // handle implied value
                                {
                                    int childTypeId = lookupKeyId(body);
                                    if (childTypeId > -1)
                                        cache.add(new TemplateToken(childTypeId, null));
                                }
                            }
                            sb.setLength(0);
                        }
                    }
                    else
                        sb.append(c);
                    break;
                }
                default:
                    // a valid character
                    sb.append(c);
                    break;
            }
        }

        // Trailing text after the last child joins whichever branch was active.
        if( sb.length() > 0 )
            cache.add(new TemplateToken(-1, sb.toString()));

        // Add the main token
        childTokens.add(new ConditionalToken(typeId, null, trueTokenCache, falseTokenCache));

        // E.g. for "A %ARTISTS:x% B", parse passes startIndex 11 and source "x% B"; parentEndIndex
        // is 1, giving 12, the closing '%' in the full template.
        return parentEndIndex + startIndex;
    }

    public boolean startsWithTitle()
    {
        // True when the first token has type 0, whether it is a plain %TITLE% or a conditional
        // section on TITLE.
        return tokens.size() > 0 && tokens.get(0).type == 0;
    }

    /**
     * Decides whether a conditional's true branch applies. List fields count when non-null and
     * text fields when non-empty, several keys always count as present, and ids with no case count
     * as absent.
     */
    protected boolean isTokenPresent(Song song, TemplateToken token)
    {
        switch (token.type)
        {
            case -1:
                // Only reached for literal tokens, since conditional sections always carry a key
                // id.
                return token.text != null && token.text.length() > 0;
            case 0:
                return song.title.length() > 0;
            case 1:
                return song.artists != null;
            case 2:
                return song.books != null;
            case 3:
                return song.genres != null;
            case 4:
                return song.composers != null;
            case 5:
                return song.sourceTypes != null;
            case 6:
                return song.customGroups != null;
            case 7:
                return song.keys != null;
            case 8:
                return song.signatures != null;
            case 9:
                return song.subtitle != null && song.subtitle.length() > 0;
            case 10:
                return song.filePath != null && song.filePath.length() > 0;
            case 11:
                return song.tempos.count > 0;
            case 12:
                return true;
            case 13:
                return song.getDisplayPath().length() > 0;
            case 14:
                return true;
            case 15:
                return song.years != null;
            case 16:
                return song.collections != null;
            case 17: // PAGE_ORDER
            case 18: // FILE_NAMES
            case 19: // FILE_PATHS
            case 24: // FILE_COUNT
                return true;
            case 20: // AUDIO_NAMES
            case 21: // AUDIO_PATHS
            case 22: // AUDIO_TITLES
            case 23: // AUDIO_DURATIONS
                // All four audio keys depend on the song having at least one annotation.
                return song.annotations.size() > 0;
            case 25: // CREATION_DATE
            case 26: // SONG_LAST_MOD
            case 27: // FILES_LAST_MOD
                return true;
            case 28: // SONG_ID
                return song.rotation > 0;
            case 30: // CAPO
                return song.hasLockedSong();
            case 31: // SETLIST_NOTES
                // Present when a setlist is set and its entry for song.index has a non-null name;
                // an empty name still counts as present here but renders nothing.
                return songList != null && songList.songStyles.get(song.index) != null && songList.songStyles.get(song.index).name != null;
            case 32: // SONG_NOTES
                return song.songNotes != null && song.songNotes.name != null;
            case 33: // MIDI_COMMANDS
                // Builds the MIDI formatter here as well, so a conditional on MIDI_COMMANDS can be
                // present before resolveToken has ever run.
                if(midiFormatter == null && contextRef != null)
                {
                    Context context = contextRef.get();
                    if( context != null )
                    {
                        midiFormatter = new MidiCommandFormatter(context, false);
                    }
                }
                return midiFormatter != null && song.links.size() > 0;
            default:
                return false;
        }
    }
    int lookupKeyId(String keyName)
    {
        // Built-in names take priority and extra names are consulted only after loadExtraKeys.
        // Unknown names give -1, which callers keep as literal text or drop.
        Integer val = keyIds.get(keyName);
        if(extraKeysLoaded && val == null)
            val = extraKeyIds.get(keyName);
        return val == null ? -1 : val;
    }

    /**
     * Renders the tokens from the last parse against one song, reusing the shared buffer; with no
     * parse yet it returns an empty string.
     */
    public String format(final Song song)
    {
        buffer.delete(0, buffer.length());
        int count = tokens.size();
        for( int i=0; i < count; i++ )
            tokens.get(i).appendTo(buffer, song);
        return buffer.toString();
    }

    /**
     * Turns a key token into text for one song: scalar fields are returned or stringified, array
     * fields are joined with the token's separator, and keys whose data is missing fall out of the
     * switch to an empty string.
     */
    protected String resolveToken(final Song song, TemplateToken token)
    {
        switch (token.type)
        {
            case -1:
                return token.text;
            case 0:
                return song.title;
            case 1: // ARTIST
                return joinObjects(token.value, song.artists);
            case 2: // ALBUM
                return joinObjects(token.value, song.books);
            case 3: // GENRE
                return joinObjects(token.value, song.genres);
            case 4: // COMPOSER
                return joinObjects(token.value, song.composers);
            case 5: // source type
                return joinObjects(token.value, song.sourceTypes);
            case 6: // CUSTOM_GROUPS
                return joinObjects(token.value, song.customGroups);
            case 7: // KEY
                return joinObjects(token.value, song.keys);
            case 8: // SIGNATURES
                return joinObjects(token.value, song.signatures);
            case 9: // CUSTOM1
                return song.subtitle;
            case 10: // CUSTOM2
                return song.filePath;
            case 11: // TEMPOS
                return song.tempos.join(", ");
            case 12: // DIFFICULTY
                return String.valueOf(song.year+1);
            case 13: // DURATION
                return song.getDisplayPath();
            case 14: // RATING
                return String.valueOf(song.pageCount);
            case 15:
                return joinObjects(token.value, song.years);
            case 16:
                return joinObjects(token.value, song.collections);
            case 17: // PAGE_ORDER
                // Only the first file's page cache is shown; a song with no files gives an empty
                // string.
                return song.songs.size() > 0 ? song.songs.get(0).getPageCache().toString() : "";
            case 18: // FILE_NAMES
                return joinEntries(token.value, song.songs, true);
            case 19: // FILE_PATHS
                return joinEntries(token.value, song.songs, false);
            case 20: // AUDIO_NAMES
                return joinEntries(token.value, song.annotations, true);
            case 21: // AUDIO_PATHS
                return joinEntries(token.value, song.annotations, false);
            case 22: // AUDIO_TITLES
                return joinTitles(token.value, song.annotations);
            case 23: // AUDIO_DURATIONS
                return joinDurations(token.value, song.annotations);
            case 24: // FILE_COUNT
                return String.valueOf(song.songs.size());
            case 25: // CREATION_DATE
            {
                // now is reused for every timestamp, so each date case resets it before
                // formatting.
                now.setTime(song.createdTime);
                return dateFormat.format(now);
            }
            case 26: // SONG_LAST_MOD
            {
                now.setTime(song.modifiedTime);
                return dateFormat.format(now);
            }
            case 27: // FILES_LAST_MOD
            {
                ArrayList<String> dateStrings = new ArrayList<String>();
                // Produces one formatted date per file, joined with the token separator, so two
                // files give two timestamps separated by ", " by default.
                for(PdfHandle handle : song.songs)
                {
                    now.setTime(handle.getLastModified());
                    dateStrings.add(dateFormat.format(now));
                }
                return joinStrings(token.value, dateStrings);
            }
            case 28: // SONG_ID
                return String.valueOf(song.rotation);
            case 30: // CAPO
                // Empty unless hasLockedSong holds; in that case the first file's bookmark
                // scrollOffset is shown.
                if( song.hasLockedSong() )
                {
                    return String.valueOf(song.songs.get(0).getBookmarks().scrollOffset);
                }
                break;
            case 31: // SETLIST_NOTES
                if (songList != null && songList.songStyles != null)
                {
                    SetlistSongEntry entry = songList.songStyles.get(song.index);
                    // Notes are wrapped in line breaks so they sit on their own lines, and empty
                    // notes give nothing.
                    if (entry != null && entry.name != null && entry.name.length() > 0)
                        return "\n"+entry.name+"\n";
                }
                break;
            case 32: // SONG_NOTES
                if( song.songNotes != null && song.songNotes.name != null && song.songNotes.name.length() > 0)
                    return "\n"+song.songNotes.name+"\n";
                break;
            case 33: // MIDI_COMMANDS
                // Lazily creates the formatter. If the context is gone and none exists yet,
                // control falls through to the default case and an empty string.
                if(midiFormatter == null && contextRef != null)
                {
                    Context context = contextRef.get();
                    if( context != null )
                    {
                        midiFormatter = new MidiCommandFormatter(context, false);
                    }
                }

                if(midiFormatter != null)
                {
                    StringBuilder sb = new StringBuilder(128);
                    for (MidiTrigger link : song.links) {
                        // The song's MIDI trigger descriptions are separated by "| ", e.g. two
                        // triggers give "A| B".
                        if (sb.length() > 0)
                            sb.append("| ");
                        sb.append(midiFormatter.getShortDescription(link));
                    }
                    return sb.toString();
                }
            default:
                break;
        }
        return "";
    }

    /**
     * Joins each item's getTitle() with token, which defaults to ", "; a null or empty list gives
     * an empty string.
     */
    public static String joinTitles(String token, List<SetlistItem> items)
    {
        if (token == null)
            token = ", ";
        if (items == null)
            return "";
        int len = items.size();
        if (len == 0)
            return "";
        // The initial capacity counts one character per item plus the separators and is only a
        // starting size for the builder.
        StringBuilder bdr = new StringBuilder(len + (len - 1) * token.length());
        bdr.append(items.get(0).getTitle());
        for (int i = 1; i < len; i++)
        {
            bdr.append(token);
            bdr.append(items.get(i).getTitle());
        }
        return bdr.toString();
    }

    /**
     * Joins the toString() of each array element with token, which defaults to ", "; a null or
     * zero-length array gives an empty string.
     */
    public static <T extends SongList> String joinObjects(String token, T[] items)
    {
        if (token == null)
            token = ", ";
        if (items == null)
            return "";
        int len = items.length;
        if (len == 0)
            return "";
        StringBuilder bdr = new StringBuilder(len + (len - 1) * token.length());
        T item0 = items[0];
        // Null slots render as empty text but keep their separators, e.g. [A, null, B] gives "A, ,
        // B".
        bdr.append(item0 != null ? item0.toString() : "");
        for (int i = 1; i < len; i++)
        {
            bdr.append(token);
            T item = items[i];
            bdr.append(item != null ? item.toString() : "");
        }
        return bdr.toString();
    }

    /**
     * Joins plain strings with token, which defaults to ", ", and is used for the per-file date
     * list; null or empty input gives an empty string.
     */
    public static String joinStrings(String token, ArrayList<String> items)
    {
        if (token == null)
            token = ", ";
        if (items == null)
            return "";
        int len = items.size();
        if (len == 0)
            return "";
        StringBuilder bdr = new StringBuilder(len + (len - 1) * token.length());
        bdr.append(items.get(0));
        for (int i = 1; i < len; i++)
        {
            bdr.append(token);
            bdr.append(items.get(i));
        }
        return bdr.toString();
    }

    /**
     * Joins entry file names or file paths with token, which defaults to ", "; titleOnly chooses
     * getFileName over getFilePath for every item.
     */
    public static <T extends Entry> String joinEntries(String token, List<T> items, boolean titleOnly)
    {
        if (token == null)
            token = ", ";
        if (items == null)
            return "";
        int len = items.size();
        if (len == 0)
            return "";
        StringBuilder bdr = new StringBuilder(len + (len - 1) * token.length());

        if(titleOnly)
            bdr.append(items.get(0).getFileName());
        else
            bdr.append(items.get(0).getFilePath());
        for (int i = 1; i < len; i++)
        {
            if(titleOnly)
            {
                bdr.append(token);
                bdr.append(items.get(i).getFileName());
            }
            else
            {
                bdr.append(token);
                bdr.append(items.get(i).getFilePath());
            }
        }
        return bdr.toString();
    }

    /**
     * Joins formatted item lengths with token, which defaults to ", "; a null or empty list gives
     * an empty string.
     */
    public static String joinDurations(String token, List<SetlistItem> items)
    {
        if (token == null)
            token = ", ";
        if (items == null)
            return "";
        int len = items.size();
        if (len == 0)
            return "";
        StringBuilder bdr = new StringBuilder(len + (len - 1) * token.length());
        // Each item's getLength() is divided by 1000 before TimeUtils.formatTime renders it.
        bdr.append(TimeUtils.formatTime(items.get(0).getLength() / 1000));
        for (int i = 1; i < len; i++)
        {
            bdr.append(token);
            bdr.append(TimeUtils.formatTime(items.get(i).getLength() / 1000));
        }
        return bdr.toString();
    }
}
