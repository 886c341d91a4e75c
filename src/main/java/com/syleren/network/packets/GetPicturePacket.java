package com.syleren.network.packets;

import com.syleren.network.NetworkPacket;
import com.syleren.network.NetworkUtils;
import com.syleren.util.LptUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 *  A network packet used to get profile pictures
 */

public class GetPicturePacket extends NetworkPacket {
    /**
     * These values are sent verbatim as scaleMode.
     */
    public static final byte SCALE_TO_FIT = 0;
    public static final byte SCALE_AND_CROP_TO_FIT = 1;

    public byte[][] picturesToRequestIDs;
    public byte[][] imageRawData;

    public short maxWidth;
    public short maxHeight;
    public byte scaleMode;

    public GetPicturePacket(byte[][] newPictureIDs, int newMaxWidth, int newMaxHeight, byte newScaleMode) {
        super(NetworkPacketRegistry.PACKET_TYPE_GET_PICTURE);

        // Only the first 16 bytes of each ID are copied. A source shorter than 16 bytes throws,
        // and any bytes past 16 are ignored.
        picturesToRequestIDs = new byte[newPictureIDs.length][16];
        for (int i = 0; i < picturesToRequestIDs.length; i++) {
            System.arraycopy(newPictureIDs[i], 0, picturesToRequestIDs[i], 0, 16);
        }
        // These int-to-short casts truncate. For example, 70000 becomes 4464.
        maxHeight = (short) newMaxHeight;
        maxWidth = (short) newMaxWidth;
        scaleMode = newScaleMode;
    }

    /**
     * Request the pictures
     */
    public void serializeContents(DataOutputStream out) throws IOException {
        out.writeByte(scaleMode);
        out.writeShort(maxWidth);
        out.writeShort(maxHeight);
        out.writeShort(picturesToRequestIDs.length);

        // Write our pictureIDs
        for (int i = 0; i < picturesToRequestIDs.length; i++) {
            out.write(picturesToRequestIDs[i]);
        }
    }

    public void deserializeContents(DataInputStream in, int size) throws IOException {
        // The results are indexed like the request array, not the reply, so callers can look up
        // image i for requested ID i.
        imageRawData = new byte[picturesToRequestIDs.length][];

        // The return values here can be in any order, so we need a temporary result holder
        short numReturnedImages = in.readShort();

        // The whole reply is buffered first, because matching can only start once every returned
        // ID is known.
        byte[][] currentPicID = new byte[numReturnedImages][];
        byte[][] currentImageData = new byte[numReturnedImages][];

        // Read in all the pictures returned
        for (int i = 0; i < numReturnedImages; i++) {
            currentPicID[i] = NetworkUtils.readGUID(in);
            currentImageData[i] = NetworkUtils.readImageData(in);
        }

        // Default all our return contents to empty
        for (int i = 0; i < picturesToRequestIDs.length; i++) {
            // Requested pictures the server did not return stay as empty arrays, never null.
            imageRawData[i] = new byte[0];
        }

        // Loop through all the returned values and match the results accordingly
        for (int currentResult = 0; currentResult < numReturnedImages; currentResult++) {
            int index;

            // Try to match the currentResult to a GUID that we requested
            for (index = 0; index < picturesToRequestIDs.length &&
                            !LptUtil.areByteArraysEqual(currentPicID[currentResult], picturesToRequestIDs[index]);
                 index++) {
                // intentionally blank, the actual match logic is in the for loop
            }

            // If we found the matching index in our list put it in the right place
            if (index < picturesToRequestIDs.length) {
                // A returned ID that was never requested is dropped. If an ID repeats, the last
                // result wins.
                imageRawData[index] = currentImageData[currentResult];
            }
        }
    }

}
