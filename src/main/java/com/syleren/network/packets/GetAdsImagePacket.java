/*
 * Downloads an image for a banner ad. imageType chooses which of the ad's two URLs is sent, and
 * NetworkUtils.readImageData reads the image data from the reply.
 */
package com.syleren.network.packets;

import com.syleren.data.BannerAd;
import com.syleren.network.NetworkPacket;
import com.syleren.network.NetworkUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class GetAdsImagePacket extends NetworkPacket
{
    public byte[] imageBytes;
    public BannerAd theAds;
    public byte imageType;
    

    public GetAdsImagePacket(BannerAd theAds, byte imageType)
    {
        super(NetworkPacketRegistry.PACKET_TYPE_GET_ADS_IMAGES);
        this.theAds=theAds;
        this.imageType=imageType;
    }

    @Override
    public void deserializeContents(DataInputStream din, int responseSize)
            throws IOException
    {
        // responseSize is not passed on to the image reader.
        imageBytes = NetworkUtils.readImageData(din);
    }

    @Override
    public void serializeContents(DataOutputStream dout) throws IOException
    {
        // 0 requests the banner image, 1 the coupon image
        if(imageType==0){
            dout.writeUTF(theAds.imageUrl);
        }else if(imageType==1){
            dout.writeUTF(theAds.couponUrl);
        }

    }

}
