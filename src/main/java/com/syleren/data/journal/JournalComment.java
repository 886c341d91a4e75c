/*
 * Holds one comment on a journal entry in public mutable fields. Its id bytes act as its identity
 * in equals and break ties in compare. The displayed author name comes from the Facebook fields
 * when a Facebook post id is present, and otherwise from the first and last name.
 */
package com.syleren.data.journal;

import com.syleren.util.LptUtil;

public class JournalComment implements ITimestampedRecord {
    public byte[] id;
    public byte[] authorId;
    public String firstName;
    public String lastName;
    public String comment;
    public long timestamp;

    /**
     * Neither constructor sets these Facebook fields, so they stay null or zero unless assigned
     * directly.
     */
    public String FBUsername;
    public String FBPostId;
    public long FBAuthorId;

    public JournalComment(){

    }

    public JournalComment(byte[] id, byte[] authorId, String firstName,
            String lastName, String comment, long timestamp) {
        this.id = id;
        this.authorId = authorId;
        this.firstName = firstName;
        this.lastName = lastName;
        this.comment = comment;

        this.timestamp = timestamp;

    }
    public long getTimestamp() {
        return timestamp;
    }

    // Orders by timestamp; equal timestamps with different ids sort as smaller.
    public int compare(Object o1, Object o2) {
        int result;
        long t1 = ((JournalComment) o1).timestamp;
        long t2 = ((JournalComment) o2).timestamp;
        if (t1<t2) result =  -1;
        else if (t1>t2) result = 1;
        else{
            result = LptUtil.areByteArraysEqual(((JournalComment)o1).getID(), ((JournalComment)o2).getID()) ? 0 : -1;
        }
        return result;
    }

    public byte[] getID() {
        return id;
    }

    /**
     * Returns false for null or a non-comment; otherwise compares ids.
     * hashCode is not overridden to match.
     */
    public boolean equals(Object obj) {
        if (!(obj instanceof JournalComment)) return false;
        JournalComment that = (JournalComment) obj;
        return LptUtil.areByteArraysEqual(this.id, that.id);
    }

    public String getAuthorName() {
        // A non-null FBPostId picks FBUsername even when that name is null; otherwise a null first
        // or last name appears as the text null in the result.
        return (FBPostId!=null) ? FBUsername : firstName + " " + lastName;
    }
}
