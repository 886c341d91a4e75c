/*
 * Models one journal item, such as a status update, shout-out, or place or event share, and parses
 * it from the binary layout read by readFromStream. Fields are public and mutable. The
 * eight-argument constructor fills the core fields plus defaults, while the no-argument
 * constructor leaves everything null or zero for the parser to fill. Identity is the journalId
 * bytes, falling back to FBjournalId when journalId is null, and a non-zero FBjournalId switches
 * the author name to the Facebook user name.
 */
package com.syleren.data.journal;

import com.facebook.data.FBFriend;
import com.syleren.data.QualifiedCoordinate;
import com.syleren.network.NetworkUtils;
import com.syleren.util.LptUtil;

import java.io.DataInputStream;
import java.io.IOException;

public class JournalEntry implements ITimestampedRecord {

    /**
     * Possible entryType values; readFromStream reads entryType as one raw byte without checking
     * it against this list.
     */
    public static final byte TYPE_ENTRY = 1;
    public static final byte TYPE_STATUS_UPDATE = 2;
    public static final byte TYPE_SHOUT_OUT = 3;
    public static final byte TYPE_PLACE_SHARE = 4;
    public static final byte TYPE_EVENT_SHARE = 5;
    public static final byte TYPE_THREADED_COMMENT = 6;
    public static final byte TYPE_PLACE_LIKE = 7;
    public static final byte TYPE_EVENT_LIKE = 8;
    public static final byte TYPE_PLACE_TIP = 9;
    public static final byte TYPE_EVENT_TIP = 10;

    public byte[] journalId;
    public byte[] pictureId;
    public byte[] friendId;
    public byte[] authorWebId;
    public String authorFirstName;
    public String authorLastName;
    public long timestamp;
    public String text;
    public QualifiedCoordinate coordinates;
    public String locationDescription;
    public byte locationType;
    public byte entryType;
    public JournalComment[] comments;

    public byte[] poiId;
    public String name;
    public String address;
    public long phone;
    public byte[] eventId;
    public long facebookCheckinId;

    public FBFriend[] taggedFBFriends;

    public String FBUserName;
    public long FBFriendID;
    public long FBjournalId;

    public JournalEntry(byte[] journalId, byte[] pictureId, byte[] friendId, byte[] authorWebId,
            String authorFirstName, String authorLastName, long timestamp, String text) {
        this.journalId = journalId;
        this.pictureId = pictureId;
        this.friendId = friendId;
        this.authorWebId = authorWebId;
        this.authorFirstName = authorFirstName;
        this.authorLastName = authorLastName;
        this.timestamp = timestamp;
        this.text = text;

        // These defaults give readers non-null coordinates, strings and an empty comment array, so
        // calls such as locationDescription.length() need no null checks.
        coordinates = new QualifiedCoordinate(0, 0, 0);
        locationDescription = "";
        locationType = 0;
        comments = new JournalComment[0];
        name = "";
        phone = 0;
        address = "";
        poiId = null;
        eventId = null;
    }
    public JournalEntry(){

    }

    public long getTimestamp() {
        return timestamp;
    }

    public byte[] getID() {
        return journalId;
    }

    /**
     * Fields must appear in exactly this order: four GUIDs, two UTF names, the timestamp, the
     * text, coordinates, location description, two type bytes, two more GUIDs, the comment list
     * and a check-in flag. Fields not in the stream, such as name, address, phone and the Facebook
     * ones, keep their Java defaults.
     */
    public static JournalEntry readFromStream(DataInputStream theStream)
            throws IOException {
        JournalEntry toReturn = new JournalEntry();

        toReturn.friendId = NetworkUtils.readGUID(theStream);
        toReturn.authorWebId = NetworkUtils.readGUID(theStream);
        toReturn.journalId = NetworkUtils.readGUID(theStream);
        toReturn.pictureId = NetworkUtils.readGUID(theStream);
        toReturn.authorFirstName = theStream.readUTF();
        toReturn.authorLastName = theStream.readUTF();
        toReturn.timestamp = theStream.readLong();
        toReturn.text = theStream.readUTF();
        toReturn.coordinates = QualifiedCoordinate.readFromStream(theStream);
        toReturn.locationDescription = theStream.readUTF();

        toReturn.locationType = theStream.readByte();
        toReturn.entryType = theStream.readByte();
        toReturn.poiId = NetworkUtils.readGUID(theStream);
        toReturn.eventId = NetworkUtils.readGUID(theStream);

        byte[] commentId;
        byte[] commentAuthorId;
        String commentFirstName;
        String commentLastName;
        String commentText;
        long commentTimestamp;

        // The count is a signed short, so it is at most 32767, and a negative value makes the
        // array allocation throw.
        int numberComments = theStream.readShort();

        JournalComment[] vComments = new JournalComment[numberComments];

        // Comments fill the array from its end, which reverses stream order: with three comments,
        // the first one read lands at index 2 and the last at index 0.
        for (int x = numberComments - 1; x >= 0; --x) {

            commentId = NetworkUtils.readGUID(theStream);
            commentAuthorId = NetworkUtils.readGUID(theStream);

            commentFirstName = theStream.readUTF();
            commentLastName = theStream.readUTF();
            commentText = theStream.readUTF();
            commentTimestamp = theStream.readLong();

            vComments[x] = new JournalComment(commentId, commentAuthorId,
                    commentFirstName, commentLastName, commentText,
                    commentTimestamp);
        }
        toReturn.comments = vComments;

        // Only a flag byte equal to 1 is followed by an eight-byte check-in id; any other value
        // leaves facebookCheckinId at 0 and ends the record.
        boolean fbCheckin = theStream.readByte()==1;
        if(fbCheckin){
            toReturn.facebookCheckinId = theStream.readLong();
        }
        return toReturn;
    }

    public String getAuthorName() {
        return FBjournalId!=0 ? FBUserName : authorFirstName + " " + authorLastName;
    }
    public boolean equals(Object obj) {
        if(obj instanceof JournalEntry){
            return journalId!=null ? LptUtil.areByteArraysEqual(this.journalId, ((JournalEntry)obj).journalId) : FBjournalId == ((JournalEntry)obj).FBjournalId;
        }else{
            return false;
        }
    }
}
