/*
 * Builds the whole SQLite schema for the music library in one pass: a central Songs table,
 * per-song settings tables keyed by a SongId column, lookup tables paired with join tables for
 * grouping songs, annotation and MIDI tables, and the indexes that serve their lookups. Every
 * statement uses IF NOT EXISTS, so running it against an existing database leaves present tables,
 * indexes and rows as they are and adds only what is absent; it does not add columns to a table
 * that already exists. The statements run inside a single transaction, either one opened here or
 * one the caller already holds.
 */
package com.quabevel.mobilesheetspro.database;

import io.requery.android.database.sqlite.SQLiteDatabase;

/**
 * Holds no state; its one static method can be called at any time with an open, writable database.
 */
public class DatabaseSchema {
	/**
	 * Each table is created before the indexes on it, because CREATE INDEX fails on a table that
	 * does not exist yet, so new tables and indexes must keep that order.
	 */
	public static void createTables(SQLiteDatabase db) {
		// wrap everything in a transaction unless one is already open
		boolean retval = db.inTransaction();
		if(!retval)
		{
			// A transaction opened here makes the whole schema apply as one unit and avoids a
			// separate implicit commit for each of the many statements below.
			db.beginTransaction();
		}
		
		// Id INTEGER PRIMARY KEY aliases SQLite's rowid, so an insert that omits Id gets the next
		// key assigned; the same holds for every table below. Columns with a DEFAULT take that
		// value when an insert leaves them out, e.g. Stars becomes 0 and VerticalZoom 1.
		db.execSQL("CREATE TABLE IF NOT EXISTS Songs(Id INTEGER PRIMARY KEY,Title VARCHAR(255),Difficulty INTEGER," +
				"Custom VARCHAR(255) DEFAULT '',Custom2 VARCHAR(255) DEFAULT '',LastPage INTEGER,OrientationLock INTEGER,Duration INTEGER," +
				"Stars INTEGER DEFAULT 0,VerticalZoom FLOAT DEFAULT 1,SortTitle VARCHAR(255) DEFAULT '',Sharpen INTEGER DEFAULT 0,SharpenLevel INTEGER DEFAULT 4," +
				"CreationDate INTEGER DEFAULT 0,LastModified INTEGER DEFAULT 0,Keywords VARCHAR(255) DEFAULT ''," +
				"AutoStartAudio INTEGER,SongId INTEGER)");
		
		// Song display settings
		db.execSQL("CREATE TABLE IF NOT EXISTS SongDisplaySettings(Id INTEGER PRIMARY KEY,SongId INTEGER,UseDefaultAdapter INTEGER,PortraitAdapterType INTEGER," +
				"LandscapeAdapterType INTEGER,UseDefaultScaleMode INTEGER,PortraitScaleMode INTEGER,LandscapeScaleMode INTEGER)");
		// No table here declares a foreign key, so SongId is a plain integer and deleting a song
		// does not by itself remove the rows that point to it; this index lets reads by SongId
		// avoid scanning the table.
		db.execSQL("CREATE INDEX IF NOT EXISTS song_ds_id_idx ON SongDisplaySettings(SongId)");
		
		// Song type
		db.execSQL("CREATE TABLE IF NOT EXISTS SourceType(Id INTEGER PRIMARY KEY,Type VARCHAR(255),SortBy INTEGER DEFAULT 1,Ascending INTEGER DEFAULT 1,DateCreated INTEGER DEFAULT 0,LastModified INTEGER DEFAULT 0)");
		// Same pattern as each grouping below: a lookup table with name, sort and date columns,
		// plus a join table where one row links one lookup entry to one song, giving a
		// many-to-many relation.
		db.execSQL("CREATE TABLE IF NOT EXISTS SourceTypeSongs(Id INTEGER PRIMARY KEY,SourceTypeId INTEGER,SongId INTEGER)");
		// The join table gets one index per side, so both "songs of this type" and "types of this
		// song" can be read through an index.
		db.execSQL("CREATE INDEX IF NOT EXISTS scrtype_type_id_idx ON SourceTypeSongs(SourceTypeId)");
		db.execSQL("CREATE INDEX IF NOT EXISTS srctype_song_id_idx ON SourceTypeSongs(SongId)");
		
		// Custom group
		db.execSQL("CREATE TABLE IF NOT EXISTS CustomGroup(Id INTEGER PRIMARY KEY,Name VARCHAR(255),SortBy INTEGER DEFAULT 1,Ascending INTEGER DEFAULT 1,DateCreated INTEGER DEFAULT 0,LastModified INTEGER DEFAULT 0)");
		// Nothing here makes a GroupId/SongId pair unique, so the same link can be inserted twice.
		db.execSQL("CREATE TABLE IF NOT EXISTS CustomGroupSongs(Id INTEGER PRIMARY KEY,GroupId INTEGER,SongId INTEGER)");
		db.execSQL("CREATE INDEX IF NOT EXISTS cgroup_group_id_idx ON CustomGroupSongs(GroupId)");
		db.execSQL("CREATE INDEX IF NOT EXISTS cgroup_song_id_idx ON CustomGroupSongs(SongId)");
		
		// Composer
		db.execSQL("CREATE TABLE IF NOT EXISTS Composer(Id INTEGER PRIMARY KEY,Name VARCHAR(255),SortBy INTEGER DEFAULT 1,Ascending INTEGER DEFAULT 1,DateCreated INTEGER DEFAULT 0,LastModified INTEGER DEFAULT 0)");
		// Composer follows the same lookup-plus-join layout as the groupings above.
		db.execSQL("CREATE TABLE IF NOT EXISTS ComposerSongs(Id INTEGER PRIMARY KEY,ComposerId INTEGER,SongId INTEGER)");
		db.execSQL("CREATE INDEX IF NOT EXISTS composer_composer_id_idx ON ComposerSongs(ComposerId)");
		db.execSQL("CREATE INDEX IF NOT EXISTS cgroup_song_id_idx ON ComposerSongs(SongId)");
		
		//Files table
		db.execSQL("CREATE TABLE IF NOT EXISTS Files(Id INTEGER PRIMARY KEY,SongId INTEGER,Path VARCHAR(255),PageOrder VARCHAR(255),FileSize INTEGER," +
				"LastModified INTEGER,Source INTEGER,Type INTEGER,Password VARCHAR(255) DEFAULT '')");
		// A song can have several rows in Files, each with its own path, page order, size and
		// modification time, all found through this SongId index.
		db.execSQL("CREATE INDEX IF NOT EXISTS files_song_id_idx ON Files(SongId)");
		
		//Books table
		db.execSQL("CREATE TABLE IF NOT EXISTS Books(Id INTEGER PRIMARY KEY,Title VARCHAR(255),SortBy INTEGER DEFAULT 1,Ascending INTEGER DEFAULT 1,DateCreated INTEGER DEFAULT 0,LastModified INTEGER DEFAULT 0)");
		// Books, Artists, Genres, Key, Signature and Years below all repeat this two-table layout,
		// differing only in the names of the lookup and link columns.
		db.execSQL("CREATE TABLE IF NOT EXISTS BookSongs(Id INTEGER PRIMARY KEY,BookId INTEGER,SongId INTEGER)");
		db.execSQL("CREATE INDEX IF NOT EXISTS book_book_id_idx ON BookSongs(BookId)");
		db.execSQL("CREATE INDEX IF NOT EXISTS book_song_id_idx ON BookSongs(SongId)");
		
		//Artists table
		db.execSQL("CREATE TABLE IF NOT EXISTS Artists(Id INTEGER PRIMARY KEY,Name VARCHAR(255),SortBy INTEGER DEFAULT 1,Ascending INTEGER DEFAULT 1,DateCreated INTEGER DEFAULT 0,LastModified INTEGER DEFAULT 0)");
		db.execSQL("CREATE TABLE IF NOT EXISTS ArtistsSongs(Id INTEGER PRIMARY KEY,ArtistId INTEGER,SongId INTEGER)");
		db.execSQL("CREATE INDEX IF NOT EXISTS artist_artist_id_idx ON ArtistsSongs(ArtistId)");
		db.execSQL("CREATE INDEX IF NOT EXISTS artist_song_id_idx ON ArtistsSongs(SongId)");
		
		//Genres table
		db.execSQL("CREATE TABLE IF NOT EXISTS Genres(Id INTEGER PRIMARY KEY,Type VARCHAR(255),SortBy INTEGER DEFAULT 1,Ascending INTEGER DEFAULT 1,DateCreated INTEGER DEFAULT 0,LastModified INTEGER DEFAULT 0)");
		// GenresSongs links through GenreId, matching the layout of the other join tables.
		db.execSQL("CREATE TABLE IF NOT EXISTS GenresSongs(Id INTEGER PRIMARY KEY,GenreId INTEGER,SongId INTEGER)");
		db.execSQL("CREATE INDEX IF NOT EXISTS genre_genre_id_idx ON GenresSongs(GenreId)");
		db.execSQL("CREATE INDEX IF NOT EXISTS genre_song_id_idx ON GenresSongs(SongId)");
		
		//Keys table
		db.execSQL("CREATE TABLE IF NOT EXISTS Key(Id INTEGER PRIMARY KEY,Name VARCHAR(255),SortBy INTEGER DEFAULT 1,Ascending INTEGER DEFAULT 1,DateCreated INTEGER DEFAULT 0,LastModified INTEGER DEFAULT 0)");
		// Key is used as a table name and a column name elsewhere in this schema; SQLite accepts
		// it here as an identifier.
		db.execSQL("CREATE TABLE IF NOT EXISTS KeySongs(Id INTEGER PRIMARY KEY,KeyId INTEGER,SongId INTEGER)");
		db.execSQL("CREATE INDEX IF NOT EXISTS key_key_id_idx ON KeySongs(KeyId)");
		db.execSQL("CREATE INDEX IF NOT EXISTS key_song_id_idx ON KeySongs(SongId)");
		
		//Signatures table
		db.execSQL("CREATE TABLE IF NOT EXISTS Signature(Id INTEGER PRIMARY KEY,Name VARCHAR(255),SortBy INTEGER DEFAULT 1,Ascending INTEGER DEFAULT 1,DateCreated INTEGER DEFAULT 0,LastModified INTEGER DEFAULT 0)");
		db.execSQL("CREATE TABLE IF NOT EXISTS SignatureSongs(Id INTEGER PRIMARY KEY,SignatureId INTEGER,SongId INTEGER)");
		db.execSQL("CREATE INDEX IF NOT EXISTS sig_sig_id_idx ON SignatureSongs(SignatureId)");
		db.execSQL("CREATE INDEX IF NOT EXISTS sig_song_id_idx ON SignatureSongs(SongId)");
		
		//Years table
		db.execSQL("CREATE TABLE IF NOT EXISTS Years(Id INTEGER PRIMARY KEY,Name VARCHAR(255),SortBy INTEGER DEFAULT 1,Ascending INTEGER DEFAULT 1,DateCreated INTEGER DEFAULT 0,LastModified INTEGER DEFAULT 0)");
		db.execSQL("CREATE TABLE IF NOT EXISTS YearsSongs(Id INTEGER PRIMARY KEY,YearId INTEGER,SongId INTEGER)");
		db.execSQL("CREATE INDEX IF NOT EXISTS year_year_id_idx ON YearsSongs(YearId)");
		db.execSQL("CREATE INDEX IF NOT EXISTS year_song_id_idx ON YearsSongs(SongId)");
        
        // Zoom per page
        db.execSQL("CREATE TABLE IF NOT EXISTS ZoomPerPage(Id INTEGER PRIMARY KEY,SongId INTEGER,Page INTEGER,Zoom FLOAT,PortPanX FLOAT,PortPanY FLOAT," +
        		"LandZoom FLOAT,LandPanX FLOAT,LandPanY FLOAT,FirstHalfY INTEGER,SecondHalfY INTEGER)");
        // ZoomPerPage keeps one row per page of a song, with separate portrait and landscape zoom
        // and pan values, read back by SongId.
        db.execSQL("CREATE INDEX IF NOT EXISTS zoom_song_id_idx ON ZoomPerPage(SongId)");
        
        // Crop
        db.execSQL("CREATE TABLE IF NOT EXISTS Crop(Id INTEGER PRIMARY KEY,SongId INTEGER,Page INTEGER,Left INTEGER,Top INTEGER,Right INTEGER,Bottom INTEGER," +
        		"Rotation INTEGER)");
        // Crop rows are per song and page like ZoomPerPage; lookups go through SongId only and the
        // page is filtered within those rows.
        db.execSQL("CREATE INDEX IF NOT EXISTS crop_song_id_idx ON Crop(SongId)");
        
        // Autoscroll
        db.execSQL("CREATE TABLE IF NOT EXISTS AutoScroll(Id INTEGER PRIMARY KEY,SongId INTEGER,Behavior INTEGER," +
        		"PauseDuration INTEGER,Speed INTEGER,FixedDuration INTEGER,ScrollPercent INTEGER,ScrollOnLoad INTEGER," +
        		"TimeBeforeScroll INTEGER)");
        // AutoScroll holds the scroll timing settings for a song and is read through its SongId.
        db.execSQL("CREATE INDEX IF NOT EXISTS auto_scroll_song_id_idx ON AutoScroll(SongId)");
        
        // Metronome settings
        db.execSQL("CREATE TABLE IF NOT EXISTS MetronomeSettings(Id INTEGER PRIMARY KEY,SongId INTEGER," +
        		"Sig1 INTEGER,Sig2 INTEGER,Subdivision INTEGER,SoundFX INTEGER,AccentFirst INTEGER," +
        		"AutoStart INTEGER DEFAULT 0,CountIn INTEGER DEFAULT 0,NumberCount INTEGER DEFAULT 0,AutoTurn INTEGER DEFAULT 0)");
        // Only the last four metronome columns have defaults (all 0); inserts must supply the
        // others or they are stored as NULL.
        db.execSQL("CREATE INDEX IF NOT EXISTS metronome_song_id_idx ON MetronomeSettings(SongId)");
        
        // Metronome beats per page
        db.execSQL("CREATE TABLE IF NOT EXISTS MetronomeBeatsPerPage(Id INTEGER PRIMARY KEY,SongId INTEGER,Page INTEGER,BeatsPerPage INTEGER)");
        // Beats per page are stored one row per page, so a song with four pages can have up to
        // four rows here.
        db.execSQL("CREATE INDEX IF NOT EXISTS bpp_song_id_idx ON MetronomeBeatsPerPage(SongId)");
        // Page has its own single-column index rather than a combined (SongId, Page) index, so a
        // query on both uses one of the two and filters the rest.
        db.execSQL("CREATE INDEX IF NOT EXISTS bpp_page_idx ON MetronomeBeatsPerPage(Page)");
        
        // Tempos
        db.execSQL("CREATE TABLE IF NOT EXISTS Tempos(Id INTEGER PRIMARY KEY,SongId INTEGER,Tempo INTEGER,TempoIndex INTEGER)");
        // TempoIndex is stored next to Tempo, so several tempos can be kept for one song.
        db.execSQL("CREATE INDEX IF NOT EXISTS tempo_song_id_idx ON Tempos(SongId)");
        
        // Audio files
        db.execSQL("CREATE TABLE IF NOT EXISTS AudioFiles(Id INTEGER PRIMARY KEY,SongId INTEGER,Title VARCHAR(255),File VARCHAR(255)," +
        		"FileSource INTEGER,StartPos INTEGER,EndPos INTEGER,FileSize INTEGER,LastModified INTEGER,"+
        		"APosition INTEGER DEFAULT -1,BPosition INTEGER DEFAULT -1," +
        		"ABEnabled INTEGER DEFAULT 0,FullDuration INTEGER DEFAULT 0,Volume FLOAT DEFAULT 0.75,Artist VARCHAR(255) DEFAULT '',"+
        		"PitchShift INTEGER DEFAULT 0,TempoSpeed FLOAT DEFAULT 1.0)");
        // The A/B, volume, artist, pitch and tempo-speed columns all carry defaults, e.g. an
        // insert that sets none of them stores Volume 0.75 and TempoSpeed 1.0.
        db.execSQL("CREATE INDEX IF NOT EXISTS audio_song_id_idx ON AudioFiles(SongId)");
        
        // Song notes
        db.execSQL("CREATE TABLE IF NOT EXISTS SongNotes(Id INTEGER PRIMARY KEY,SongId INTEGER,ShowNotesOnLoad INTEGER,DisplayTime INTEGER,Notes VARCHAR(1024),TextSize INTEGER DEFAULT 24,Alignment INTEGER DEFAULT 0)");
        // SongNotes defaults TextSize to 24 and Alignment to 0 when an insert omits them.
        db.execSQL("CREATE INDEX IF NOT EXISTS song_notes_id_idx ON SongNotes(SongId)");
        
        // Bookmarks
        db.execSQL("CREATE TABLE IF NOT EXISTS Bookmarks(Id INTEGER PRIMARY KEY,SongId INTEGER,Name VARCHAR(255),PageNum INTEGER," +
        		"ShowInLibrary INTEGER,DateCreated INTEGER DEFAULT 0,LastModified INTEGER DEFAULT 0)");
        // Bookmarks point at a page of a song and are read through SongId.
        db.execSQL("CREATE INDEX IF NOT EXISTS bookmark_song_id_idx ON Bookmarks(SongId)");
        
        // Recent table
        db.execSQL("CREATE TABLE IF NOT EXISTS Recent(Id INTEGER PRIMARY KEY,Song INTEGER,RecentType INTEGER DEFAULT 0)");

        // Setlists
        db.execSQL("CREATE TABLE IF NOT EXISTS Setlists(Id INTEGER PRIMARY KEY," +
        		"Name VARCHAR(255),LastPage INTEGER,LastIndex INTEGER,SortBy INTEGER,Ascending INTEGER DEFAULT 1,DateCreated INTEGER DEFAULT 0,LastModified INTEGER DEFAULT 0)");
        // SetlistSong is the join between Setlists and songs, indexed on both sides like the other
        // join tables.
        db.execSQL("CREATE TABLE IF NOT EXISTS SetlistSong(Id INTEGER PRIMARY KEY," +
        		"SetlistId INTEGER,SongId INTEGER)");
        // Recent, created just above, keys its rows by a column named Song rather than SongId and
        // gets no index, so every read of it scans the table.
        db.execSQL("CREATE INDEX IF NOT EXISTS setlist_setlist_id_idx ON SetlistSong(SetlistId)");
        db.execSQL("CREATE INDEX IF NOT EXISTS setlist_song_id_idx ON SetlistSong(SongId)");
        
        // Setlist song notes
        db.execSQL("CREATE TABLE IF NOT EXISTS SetlistSongNotes(Id INTEGER PRIMARY KEY,SetlistId INTEGER," +
        		"SongId INTEGER,ShowNotesOnLoad INTEGER,DisplayTime INTEGER,Notes VARCHAR(1024),TextSize INTEGER DEFAULT 24,Alignment INTEGER DEFAULT 0)");
        // SetlistSongNotes repeats the SongNotes columns with an added SetlistId, so a song can
        // have notes that belong to one setlist; it is indexed on both ids.
        db.execSQL("CREATE INDEX IF NOT EXISTS setlist_notes_id_idx ON SetlistSongNotes(SetlistId)");
        db.execSQL("CREATE INDEX IF NOT EXISTS setlist_notes_song_id_idx ON SetlistSongNotes(SongId)");
        
        // Collections
        db.execSQL("CREATE TABLE IF NOT EXISTS Collections(Id INTEGER PRIMARY KEY,Name VARCHAR(255),SortBy INTEGER DEFAULT 1,Ascending INTEGER DEFAULT 1,DateCreated INTEGER DEFAULT 0,LastModified INTEGER DEFAULT 0)");
        // Collections uses the same lookup-plus-join layout as the groupings earlier in this
        // method.
        db.execSQL("CREATE TABLE IF NOT EXISTS CollectionSong(Id INTEGER PRIMARY KEY,CollectionId INTEGER,SongId INTEGER)");
        db.execSQL("CREATE INDEX IF NOT EXISTS col_col_id_idx ON CollectionSong(CollectionId)");
        db.execSQL("CREATE INDEX IF NOT EXISTS col_song_id_idx ON CollectionSong(SongId)");
        
        // Links
        db.execSQL("CREATE TABLE IF NOT EXISTS Links(Id INTEGER PRIMARY KEY," +
        		"SongId INTEGER,StartPointX FLOAT,StartPointY FLOAT,EndPointX FLOAT,EndPointY FLOAT," +
        		"StartPage INTEGER,EndPage INTEGER," +
        		"ZoomXStart FLOAT,ZoomYStart FLOAT,ZoomXEnd FLOAT,ZoomYEnd FLOAT,Radius INTEGER)");
        // Links store start and end points, pages and zoom values for a song and are read through
        // SongId.
        db.execSQL("CREATE INDEX IF NOT EXISTS links_song_id_idx ON Links(SongId)");
        
        // All our annotations
        
        // Base annotation table
        db.execSQL("CREATE TABLE IF NOT EXISTS AnnotationsBase(Id INTEGER PRIMARY KEY,SongId INTEGER,Page INTEGER," +
        		"Type INTEGER,GroupNum INTEGER,Alpha INTEGER,Zoom FLOAT,ZoomY FLOAT,Version INTEGER)");
        // AnnotationsBase holds the columns shared by all annotations; DrawAnnotations,
        // StampAnnotations and TextboxAnnotations each add their own columns in rows that point
        // back here through BaseId.
        db.execSQL("CREATE INDEX IF NOT EXISTS ann_song_id_idx ON AnnotationsBase(SongId)");
        
        // Draw annotation table
        db.execSQL("CREATE TABLE IF NOT EXISTS DrawAnnotations(Id INTEGER PRIMARY KEY,BaseId INTEGER,LineColor INTEGER," +
        		"FillColor INTEGER,LineWidth INTEGER,DrawMode INTEGER,PenMode INTEGER,SmoothMode INTEGER)");
        // Each subtype table is indexed on BaseId, so the extra columns for a given base row are
        // read through an index.
        db.execSQL("CREATE INDEX IF NOT EXISTS draw_ann_id_idx ON DrawAnnotations(BaseId)");
        
        // Stamp annotation
        db.execSQL("CREATE TABLE IF NOT EXISTS StampAnnotations(Id INTEGER PRIMARY KEY,BaseId INTEGER," +
        		"StampIndex INTEGER,CustomSymbol VARCHAR(255),StampSize INTEGER)");
        // StampAnnotations stores StampIndex alongside CustomSymbol and StampSize for each stamp.
        db.execSQL("CREATE INDEX IF NOT EXISTS stamp_ann_id_idx ON StampAnnotations(BaseId)");
        
        // Textbox annotation
        db.execSQL("CREATE TABLE IF NOT EXISTS TextboxAnnotations(Id INTEGER PRIMARY KEY,BaseId INTEGER,TextColor INTEGER," +
        "Text VARCHAR(255),FontFamily INTEGER,FontSize INTEGER,FontStyle INTEGER," +
        "FillColor INTEGER,BorderColor INTEGER,TextAlign INTEGER,HasBorder INTEGER,BorderWidth INTEGER,AutoSize INTEGER,Density FLOAT)");
        db.execSQL("CREATE INDEX IF NOT EXISTS stamp_ann_id_idx ON TextboxAnnotations(BaseId)");
        
        // Points table
        db.execSQL("CREATE TABLE IF NOT EXISTS AnnotationPoints(Id INTEGER PRIMARY KEY," +
        		"AnnotationId INTEGER,Points BLOB,Count INTEGER)");
        // Point data is kept as one BLOB per row together with a Count, and rows are found through
        // AnnotationId.
        db.execSQL("CREATE INDEX IF NOT EXISTS ann_ann_id_idx ON AnnotationPoints(AnnotationId)");

        // extra bitmaps
        db.execSQL("CREATE TABLE IF NOT EXISTS ExtraBitmaps(Id INTEGER PRIMARY KEY,Path VARCHAR(255))");
        
        // All our text settings
        db.execSQL("CREATE TABLE IF NOT EXISTS TextDisplaySettings(Id INTEGER PRIMARY KEY,FileId INTEGER,SongId INTEGER," +
        		"FontFamily INTEGER,TitleSize INTEGER,MetaSize INTEGER,LyricsSize INTEGER,ChordsSize INTEGER,LineSpacing FLOAT," +
        		"ChordHighlight INTEGER,ChordColor INTEGER,ChordStyle INTEGER,Transpose INTEGER,TransposeKey INTEGER,Capo INTEGER," +
        		"NumberChords INTEGER,ShowTitle INTEGER,ShowMeta INTEGER,ShowLyrics INTEGER," +
        		"ShowChords INTEGER,EnableTranpose INTEGER,EnableCapo INTEGER,ShowTabs INTEGER," +
        		"Structure VARCHAR(255),Key INTEGER,Encoding INTEGER,TabSize INTEGER,ChorusSize INTEGER,RTL INTEGER)");
        // TextDisplaySettings carries both FileId and SongId, but only SongId is indexed.
        db.execSQL("CREATE INDEX IF NOT EXISTS text_display_id_idx ON TextDisplaySettings(SongId)");
        
        // MIDI
        // Base MIDI table
        db.execSQL("CREATE TABLE IF NOT EXISTS MIDI(Id INTEGER PRIMARY KEY,SongId INTEGER,CommandType INTEGER,Cable INTEGER," +
        		"Channel INTEGER,MSB INTEGER,LSB INTEGER,Value INTEGER,CustomField INTEGER,SendOnLoad INTEGER,LoadOnRecv INTEGER," +
        		"SendMSB INTEGER DEFAULT 1,SendLSB INTEGER DEFAULT 1,SendValue INTEGER DEFAULT 1," +
        		"InputPort VARCHAR(255) DEFAULT '',OutputPort VARCHAR(255) DEFAULT '',Label VARCHAR(255) DEFAULT '')");
        // MIDI holds the commands stored for a song; their SysEx payloads go in MidiSysex rows
        // keyed by MidiId.
        db.execSQL("CREATE INDEX IF NOT EXISTS midi_song_id_idx ON MIDI(SongId)");
        
        // MIDI Sysex
        db.execSQL("CREATE TABLE IF NOT EXISTS MidiSysex(Id INTEGER PRIMARY KEY,MidiId INTEGER,SongId INTEGER,SysexBytes BLOB)");
        // SysEx bytes are stored as a raw BLOB, one row per MIDI command that has them.
        db.execSQL("CREATE INDEX IF NOT EXISTS midi_sysex_midi_id_idx ON MidiSysex(MidiId)");
        
        // Batch MIDI
        db.execSQL("CREATE TABLE IF NOT EXISTS BatchMIDI(Id INTEGER PRIMARY KEY,ParentId INTEGER,SongId INTEGER,CommandType INTEGER,Cable INTEGER," +
        		"Channel INTEGER,MSB INTEGER,LSB INTEGER,Value INTEGER,CustomField INTEGER," +
        		"SendMSB INTEGER DEFAULT 1,SendLSB INTEGER DEFAULT 1,SendValue INTEGER DEFAULT 1," +
        		"Label VARCHAR(255) DEFAULT '')");
        // BatchMIDI rows hang under a parent row through ParentId and under a song through SongId,
        // so each gets its own index.
        db.execSQL("CREATE INDEX IF NOT EXISTS batch_midi_song_id_idx ON BatchMIDI(SongId)");
        // Reading every command in a batch goes through this ParentId index.
        db.execSQL("CREATE INDEX IF NOT EXISTS batch_midi_parent_id_idx ON BatchMIDI(ParentId)");
        // Batch MIDI Sysex
        db.execSQL("CREATE TABLE IF NOT EXISTS BatchMidiSysex(Id INTEGER PRIMARY KEY,MidiId INTEGER,SongId INTEGER,SysexBytes BLOB)");
        // BatchMidiSysex repeats the MidiSysex layout for batch commands, keyed by MidiId.
        db.execSQL("CREATE INDEX IF NOT EXISTS batch_midi_sysex_midi_id_idx ON BatchMidiSysex(MidiId)");
        
        // Smart Buttons
        db.execSQL("CREATE TABLE IF NOT EXISTS SmartButtons(Id INTEGER PRIMARY KEY,SongId INTEGER,Label VARCHAR(255),Page INTEGER,Action INTEGER," +
        		"Value INTEGER,Value2 INTEGER,XPos FLOAT,YPos FLOAT,ZoomX FLOAT,ZoomY FLOAT,File VARCHAR(255),Size INTEGER)");
        // SmartButtons places a labelled button at a position and zoom on one page of a song.
        db.execSQL("CREATE INDEX IF NOT EXISTS smart_buttons_song_id_idx ON SmartButtons(SongId)");
        
        // Smart Button MIDI
        db.execSQL("CREATE TABLE IF NOT EXISTS SmartButtonMIDI(Id INTEGER PRIMARY KEY,ButtonId INTEGER,SongId INTEGER,CommandType INTEGER,Cable INTEGER," +
        		"Channel INTEGER,MSB INTEGER,LSB INTEGER,Value INTEGER,CustomField INTEGER," +
        		"SendMSB INTEGER DEFAULT 1,SendLSB INTEGER DEFAULT 1,SendValue INTEGER DEFAULT 1," +
        		"OutputPort VARCHAR(255) DEFAULT '',Label VARCHAR(255) DEFAULT '')");
        // The MIDI commands of a smart button are found through ButtonId.
        db.execSQL("CREATE INDEX IF NOT EXISTS smart_midi_button_id_idx ON SmartButtonMIDI(ButtonId)");
        
        // Smart Midi Sysex
        db.execSQL("CREATE TABLE IF NOT EXISTS SmartMidiSysex(Id INTEGER PRIMARY KEY,MidiId INTEGER,SongId INTEGER,SysexBytes BLOB)");
        // SmartMidiSysex holds SysEx payloads for smart-button commands, read through MidiId.
        db.execSQL("CREATE INDEX IF NOT EXISTS smart_midi_sysex_midi_id_idx ON SmartMidiSysex(MidiId)");
        
        // Actions
        db.execSQL("CREATE TABLE IF NOT EXISTS MidiAction(Id INTEGER PRIMARY KEY,Action VARCHAR(255))");
        
        // Actions commands
        db.execSQL("CREATE TABLE IF NOT EXISTS BatchMidiAction(Id INTEGER PRIMARY KEY,ParentId INTEGER,CommandType INTEGER,Cable INTEGER,Channel INTEGER," +
        		"MSB INTEGER,LSB INTEGER,Value INTEGER,CustomField INTEGER," +
        		"SendMSB INTEGER DEFAULT 1,SendLSB INTEGER DEFAULT 1," +
        		"SendValue INTEGER DEFAULT 1,InputPort VARCHAR(255) DEFAULT '',Label VARCHAR(255) DEFAULT '')");
        // MidiAction rows own their commands in BatchMidiAction through ParentId; unlike the song
        // tables above, these carry no SongId.
        db.execSQL("CREATE INDEX IF NOT EXISTS midi_action_commands_parent_id_idx ON BatchMidiAction(ParentId)");
        // MidiActionSysex keeps only MidiId and the bytes, with no SongId column.
        db.execSQL("CREATE TABLE IF NOT EXISTS MidiActionSysex(Id INTEGER PRIMARY KEY,MidiId INTEGER,SysexBytes BLOB)");
        // SysEx for action commands is read through this MidiId index.
        db.execSQL("CREATE INDEX IF NOT EXISTS midi_action_sysex_midi_id_idx ON MidiActionSysex(MidiId)");
        
		// The transaction is committed only when it was opened here; when the caller's transaction
		// was active, these changes become permanent only when the caller commits.
		if(!retval)
		{
			// Marking the transaction successful must come before endTransaction, because ending
			// an unmarked transaction rolls back every statement above.
			db.setTransactionSuccessful();
			// Ending the transaction now commits the whole schema at once.
			db.endTransaction();
		}
	}
}
