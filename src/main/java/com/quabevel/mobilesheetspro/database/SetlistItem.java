package com.quabevel.mobilesheetspro.database;

/**
 * One item in a setlist, pointing at a library entry through entryId and carrying per-item
 * playback settings. The library keeps a song's audio files in it (AudioFiles rows): entryId is
 * the row Id, the entry's file path the File, rotation the FileSource, dateAdded and dateModified
 * the FileSize and LastModified, startOffset and endOffset the StartPos and EndPos, groupId,
 * sectionId and hidden the A and B loop points and ABEnabled, sortOrder the FullDuration, speed the
 * Volume, notes the Artist, transpose the PitchShift and tempo the TempoSpeed.
 */
public class SetlistItem extends Entry {
    /** Id of the linked entry */
    int entryId = -1;
    /** Display title for the song item */
    String title;
    /** Start offset for the list item */
    int startOffset = 0;
    /** End offset for the list item */
    int endOffset = 0;
    /** Position of the item in the list */
    int sortOrder = 0;
    /** Group of the setlist item, -1 if none */
    int groupId = -1;
    /** Section of the setlist item, -1 if none */
    int sectionId = -1;
    /** If set, the setlist item is hidden */
    boolean hidden = false;
    /** The playback speed */
    float speed = 0.75f;
    /** Notes associated with the setlist item */
    String notes = "";
    /** The transpose value, kept within -12 to 12 */
    int transpose;
    /** The tempo, kept within 0.01 to 3.0 */
    float tempo;
    /** The date that the song item was added to the setlist */
    long dateAdded = 0;
    /** The date that the last change was made to the setlist item */
    long dateModified = 0;

    /** Size in bytes of the audio file */
    long fileSize = 0;

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public int getGroupId() {
        return groupId;
    }

    /**
     * Notes, when present, are put before the title. For example, notes "Capo 2" and title "Intro"
     * give "Capo 2 -  Intro", with two spaces after the dash.
     */
    public String getDisplayTitle()
    {
        if(notes.length() > 0)
        {
            return notes + " -  " + title;
        }

        return title;
    }

    public float getSpeed()
    {
        return speed;
    }

    public boolean isHidden()
    {
        return hidden;
    }

    public void setHidden(boolean hidden)
    {
        this.hidden = hidden;
    }

    public void setSectionId(int sectionId)
    {
        this.sectionId = sectionId;
    }

    public String getNotes()
    {
        return notes;
    }

    public int getSectionId()
    {
        return sectionId;
    }

    /**
     * For example, start 10 and end 25 give 15. The result is negative if endOffset is below
     * startOffset, since neither value is checked.
     */
    public int getLength()
    {
        return endOffset - startOffset;
    }

    public int getEndOffset()
    {
        return endOffset;
    }

    public void setEndOffset(int endOffset) {
        this.endOffset = endOffset;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public long getDateAdded() {
        return dateAdded;
    }

    public int getSortOrder()
    {
        return sortOrder;
    }

    /**
     * transpose and tempo are stored as given here. Only setTranspose and setTempo clamp them.
     */
    public SetlistItem(int entryId, String title, String path, int position, long added, long modified, int start, int end, int sortOrder,
                       float speed, String notes, int transpose, float tempo)
    {
        super(path, position, 6);
        this.entryId = entryId;
        this.title = title;

        this.startOffset = start;
        this.endOffset = end;
        this.sortOrder = sortOrder;
        this.speed = speed;


        this.dateAdded = added;
        this.dateModified = modified;

        this.notes = notes;
        this.transpose = transpose;
        this.tempo = tempo;
    }

    /**
     * groupId, sectionId and hidden are applied after the shorter constructor has run.
     */
    public SetlistItem(int entryId, String title, String path, int position, long added, long modified, int start, int end, int groupId, int sectionId,
                       boolean hidden, int sortOrder, float speed, String notes, int transpose, float tempo)
    {
        this(entryId, title, path, position, added, modified, start, end, sortOrder, speed, notes ,transpose, tempo);

        this.groupId = groupId;
        this.sectionId = sectionId;
        this.hidden = hidden;
        this.speed = speed;
    }

    /**
     * Copies every field. The Entry part is handled by super(clone).
     */
    public SetlistItem(SetlistItem clone)
    {
        super(clone);
        this.entryId = clone.entryId;
        this.title = clone.title;
        this.startOffset = clone.startOffset;
        this.endOffset = clone.endOffset;
        this.groupId = clone.groupId;
        this.sectionId = clone.sectionId;
        this.hidden = clone.hidden;
        this.sortOrder = clone.sortOrder;
        this.speed = clone.speed;
        this.notes = clone.notes;
        this.transpose = clone.transpose;
        this.tempo = clone.tempo;
        this.dateAdded = clone.dateAdded;
        this.dateModified = clone.dateModified;
        this.fileSize = clone.fileSize;
    }

    public int getEntryId() {
        return entryId;
    }

    public void setEntryId(int entryId) {
        this.entryId = entryId;
    }

    public long getDateModified() {
        return dateModified;
    }

    public int getTranspose() {
        return transpose;
    }

    public float getTempo() {
        return tempo;
    }

    public void setGroupId(int groupId) {
        this.groupId = groupId;
    }

    public int getStartOffset()
    {
        return startOffset;
    }

    public void setStartOffset(int startOffset) {
        this.startOffset = startOffset;
    }

    /**
     * Clamps to -12..12, so 15 becomes 12 and -20 becomes -12.
     */
    public void setTranspose(int transpose) {
        if (transpose < -12) {
            transpose = -12;
        }
        else if(transpose > 12) {
            transpose = 12;
        }

        this.transpose = transpose;
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public String getTitle() {
        return title;
    }

    public void setSortOrder(int order) {
        this.sortOrder = order;
    }

    public void setDateAdded(long dateAdded) {
        this.dateAdded = dateAdded;
    }

    public void setDateModified(long dateModified) {
        this.dateModified = dateModified;
    }

    /**
     * Zero or negative becomes 0.01, and anything above 3.0 becomes 3.0. NaN fails both tests and
     * is stored unchanged.
     */
    public void setTempo(float tempo) {
        if (tempo <= 0) {
            tempo = 0.01f;
        }
        else if(tempo > 3.0f) {
            tempo = 3.0f;
        }
        this.tempo = tempo;
    }


}
