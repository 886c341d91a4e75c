/*
 * Decodes a list of coupon categories followed by a list of icon URL strings, each preceded by its
 * own signed short count; the two lengths are read independently and nothing ties one to the
 * other.
 */
package com.syleren.data.deal;

import java.io.DataInputStream;
import java.io.IOException;

public class LptDealCategory
{
	public CouponCategory[] couponCategories;
	public String[] categorySmallIconURL;
	
	public static LptDealCategory readFromStream(DataInputStream input) throws IOException
	{
		LptDealCategory dealCat=new LptDealCategory();
		
		short numCats=input.readShort();
		dealCat.couponCategories=new CouponCategory[numCats];
		for(int i=0;i<numCats;i++)
		{
			dealCat.couponCategories[i]=CouponCategory.readFromStream(input);
		}
		
		short numPics=input.readShort();
		dealCat.categorySmallIconURL=new String[numPics];
		for(int i=0;i<numPics;i++)
		{
			dealCat.categorySmallIconURL[i]=input.readUTF();
		}
		
		return dealCat;
	}
	
}
