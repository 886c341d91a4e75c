/*
 * Reads an ad from a binary DataInputStream into a serializable holder with text, contact,
 * location and up to three image payloads. readFromStream fills the fields in one fixed pass and
 * builds a comma-joined address as it goes. Equality rests on adsId alone, and getCord turns the
 * integer coordinates into a QualifiedCoordinate.
 */
package com.syleren.data;

import com.syleren.network.NetworkUtils;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.Serializable;

/**
 * Holds the ad data.
 */
public class BannerAd implements Serializable {
	private static final long serialVersionUID = 5872394643956952539L;
	public static final byte TYPE_IMAGE_BINARY = 0;
	public static final byte TYPE_COUPON_BINARY = 1;
	public String adsId;
	public String name;
	public String bannerUrl;
	public String imageUrl;
	public String destinationUrl;
	public String couponUrl;
	public String street;
	public String city;
	public String state;
	public String zip;
	public long phoneNumber;
	public String detail;
	public int latitude;
	public int longitude;
	public byte[] bannerBinary;
	public byte[] imageBinary;
	public byte[] couponBinary;
	public String intoText;
	public String bannerText;
	public String couponText;
	public String mapName;
	private String formatedAddress;
	public boolean hasAddress = false;

	/**
	 * Each read depends on the ones before it, so adding, removing or reordering a read shifts
	 * every later field. A truncated stream ends in an EOFException, which is an IOException.
	 */
	public static BannerAd readFromStream(DataInputStream in)
			throws IOException {
		BannerAd ad = new BannerAd();
		StringBuilder addressBuilder=new StringBuilder();
		ad.adsId = in.readUTF();
		ad.name = in.readUTF();
		ad.bannerUrl = in.readUTF();
		ad.imageUrl = in.readUTF();
		ad.destinationUrl = in.readUTF();
		ad.couponUrl = in.readUTF();
		
		// Each nonempty address part sets hasAddress and is appended. Street, city and state take
		// a trailing comma, so "A", "B", "C", "D" gives "A,B,C,D".
		ad.street = in.readUTF();
		if(ad.street.length()>0){
		  ad.hasAddress=true;
		  addressBuilder.append(ad.street).append(",");
		}
		ad.city = in.readUTF();
		if(ad.city.length()>0){
	      ad.hasAddress=true;
		  addressBuilder.append(ad.city).append(",");
		}
		ad.state = in.readUTF();
		if(ad.state.length()>0){
		  ad.hasAddress=true;
		  addressBuilder.append(ad.state).append(",");
		}
		ad.zip = in.readUTF();
		if(ad.zip.length()>0){
		  ad.hasAddress=true;
		  addressBuilder.append(ad.zip);
		}
		
		ad.phoneNumber = in.readLong();
		ad.detail = in.readUTF();
		ad.latitude = in.readInt();
		ad.longitude = in.readInt();
		// The count gates the image reads in the order banner, image, coupon. A count of 2 reads
		// banner and image and leaves couponBinary null, and a count of zero or less reads none.
		short imageFilesCount = in.readShort();
		if (imageFilesCount > 0) {
			ad.bannerBinary = NetworkUtils.readImageData(in);
			if (imageFilesCount > 1) {
				ad.imageBinary = NetworkUtils.readImageData(in);
				if (imageFilesCount > 2) {
					ad.couponBinary = NetworkUtils.readImageData(in);
				}
			}
		}
		ad.intoText = in.readUTF();
		ad.bannerText = in.readUTF();
		ad.couponText = in.readUTF();
		ad.mapName = in.readUTF();
		// Set only here, so an ad not built by readFromStream returns null from
		// getFormatedAddress.
		ad.formatedAddress=addressBuilder.toString();
		return ad;
	}

	@Override
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		} else if (other instanceof BannerAd) {
			BannerAd otherAd = (BannerAd) other;
			return otherAd.adsId.equals(adsId);
		}
		return false;
	}

	public String getFormatedAddress() {
		return formatedAddress;
	}

	@Override
	public String toString() {
		return (adsId + "\t" + bannerUrl + "\t" + imageUrl + "\t"
				+ destinationUrl + "\t" + couponUrl + "\t" + street + "\t"
				+ city + "\t" + state);
	}

	/**
	 * An ad is web only when it has no phone number, coupon url or street,
	 * but does have a destination url.
	 */
	public boolean isWebOnly() {
		if (phoneNumber != 0) {
			return false;
		} else if (couponUrl != null && couponUrl.length() > 0) {
			return false;
		} else if (street != null && street.length() > 0) {
			return false;
		}
		return destinationUrl != null
				&& destinationUrl.trim().length() > 0;
	}
	
	public QualifiedCoordinate getCord(){
		return new QualifiedCoordinate(latitude,longitude, 0);
	}
}
