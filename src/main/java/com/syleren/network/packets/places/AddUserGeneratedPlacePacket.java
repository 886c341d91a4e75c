package com.syleren.network.packets.places;

import com.syleren.data.QualifiedCoordinate;
import com.syleren.data.places.R2PlaceItem;
import com.syleren.network.NetworkPacket;
import com.syleren.network.packets.NetworkPacketRegistry;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Creates a place entered by the user. placeResponseCode in the reply: 1 invalid entry, 2 a
 * duplicate was found (placeData is that place), 4 profanity (substituteString is shown), other
 * values mean created (placeData is the new place).
 */
public class AddUserGeneratedPlacePacket extends NetworkPacket {

    public String name;
    public String street;
    public String city;
    public String state;
    public String zip;
    public String country;
    public String phone;
    public boolean isPublic;
    public byte category;
    /**
     * Must be set before sending or serialization fails on the null.
     */
    public QualifiedCoordinate coordinates;

    public byte placeResponseCode;
    public String substituteString;
    public R2PlaceItem placeData;

    public AddUserGeneratedPlacePacket() {
        super(NetworkPacketRegistry.PACKET_TYPE_R2_INTL_ADD_PLACE);
    }

    /**
     * Reply: byte placeResponseCode, UTF substituteString, then R2PlaceItem placeData unless the
     * code is 1 or 4.
     */
    @Override
    public void deserializeContents(DataInputStream is, int packetBufferSize) throws IOException {
        placeResponseCode = is.readByte();
        substituteString = is.readUTF();
        if (placeResponseCode != 1 && placeResponseCode != 4) {
            placeData = R2PlaceItem.readFromStream(is);
        }
    }

    /**
     * Request: UTF name, street, city, state, zip, country, phone, boolean isPublic, byte category,
     * int latitude, int longitude, int uncertainty (coordinates).
     */
    @Override
    public void serializeContents(DataOutputStream os) throws IOException {
        os.writeUTF(name);
        os.writeUTF(street);
        os.writeUTF(city);
        os.writeUTF(state);
        os.writeUTF(zip);
        os.writeUTF(country);
        os.writeUTF(phone);
        os.writeBoolean(isPublic);
        os.writeByte(category);
        coordinates.writeQualifiedCoordinateToStream(os);
    }

}
