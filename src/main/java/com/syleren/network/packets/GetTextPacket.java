/*
 * Fetches one server-held text by key. The request is the key as a modified UTF-8 string, and the
 * reply is a single UTF string stored in message. The constants are key strings that callers can
 * pass in, but the packet sends whatever key it is given.
 */
package com.syleren.network.packets;

import com.syleren.network.NetworkPacket;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A network packet used to request a server text by its key.
 */
public class GetTextPacket extends NetworkPacket {

    public static final String TMOBILE_TERMS = "TMobileTermsAndConditionsHTML";

    public static final String ATT_TERMS = "ATTTermsAndConditionsHTML";
    
    public static final String VERIZON_TERMS = "VerizonTermsAndConditionsHTML";

    public static final String SPRINT_TERMS = "SprintTermsAndConditionsHTML";

    public static final String METRO_TERMS = "MetroPCSTermsAndConditionsHTML";

    /**
     * DEFAULT_TERMS and DEFAULT_TERMS_TITLE repeat the strings of the first terms key and the
     * first title key, so either name sends the same request.
     */
    public static final String DEFAULT_TERMS = "TMobileTermsAndConditionsHTML";
    
    public static final String TMOBILE_TERMS_TITLE = "TMobileTermsAndConditionsTitle";

    public static final String ATT_TERMS_TITLE = "ATTTermsAndConditionsTitleBB";
    
    public static final String VERIZON_TERMS_TITLE = "VerizonTermsAndConditionsTitle";

    public static final String SPRINT_TERMS_TITLE = "SprintTermsAndConditionsTitle";

    public static final String METRO_TERMS_TITLE = "MetroPCSTermsAndConditionsTitle";

    public static final String DEFAULT_TERMS_TITLE = "TMobileTermsAndConditionsTitle";
    
    public static final String LOOPT_TOU_URL = "LooptTermsOfUseUrl";

    public static final String LOOPT_PRIVACY_NOTICE_URL = "LooptPrivacyNoticeUrl";

    private String messageKey;

    public String message;

    public GetTextPacket(String key) {
        super(NetworkPacketRegistry.PACKET_TYPE_GET_LEGAL_PACKET);
        messageKey = key;
    }

    public void deserializeContents(DataInputStream in, int size) throws IOException {
        message = in.readUTF();
    }

    public void serializeContents(DataOutputStream out) throws IOException {
        // writeUTF throws UTFDataFormatException if the key encodes to more than 65535 bytes, and
        // a null key throws NullPointerException.
        out.writeUTF(messageKey);
    }
}
