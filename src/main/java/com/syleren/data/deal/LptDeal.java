/*
 * Holds one deal decoded from a binary DataInputStream record, and readFromStream is the only code
 * shown that fills most of its fields. Identity rests on id alone, so two reads of the same deal
 * compare equal even when their other fields differ. Prices stay as the strings read from the
 * stream. The int price getters parse them each time they are called, and the saving percentage is
 * parsed once, at read time.
 */
package com.syleren.data.deal;

import com.syleren.data.Guid;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.Serializable;

public class LptDeal implements Serializable
{
	private static final long serialVersionUID = -124763968096622354L;
	private long id;
	private String name;
	private String description;
	private long couponExpireDate;
	private Guid poiId;
	private String poiName;
	private long buyCount;
	private String thumbnailUrl;
	private String imageUrl;
	private int tippingPoint;
	private String origPrice;
	private String newPrice;
	private String term;
	private long startTime;
	private long endTime;
	private int dealState;		
	private Guid requestUserId;
	private String couponInfo;
	private String chompOnID;
	private String address;
	private String city;
	private String state;
	private String zip;
	private int maxAvailable;
	private int maxPerUser;
	private boolean dealable;
	private int savePercen;
	
	/**
	 * These byte codes are not referenced by any code in this class; dealState is an int read
	 * straight from the stream.
	 */
	public static final byte DEAL_NOTIPPED = 1;
	public static final byte DEAL_ONGOING = 2;
	public static final byte DEAL_EXPIRED = 3;
	public static final byte DEAL_NOLIMIT = -1;
	
	@Override
	public int hashCode()
	{
		final int prime=31;
		int result=1;
		// Only id, the one field equals compares; the high 32 bits are folded into the low ones.
		result=prime*result+(int)(id^(id>>>32));
		return result;
	}
	@Override
	public boolean equals(Object obj)
	{
		boolean result=false;
		if(this==obj)
		{
			result=true;
		}
		else
		{
			if(obj==null)
			{
				result=false;
			}
			else
			{
				// Comparing getClass rather than using instanceof means a subclass instance never
				// equals a plain LptDeal, even with the same id.
				if(this.getClass()!=obj.getClass())
				{
					result=false;
				}
				else
				{
					LptDeal other=(LptDeal)obj;
					if (other.getId()==id)
					{
						result=true;
					}
				}
			}
		}
		return result;
	}
	public static LptDeal readFromStream(DataInputStream input) throws IOException
	{
		// Fields are read in a fixed wire order that differs from declaration order; reordering,
		// adding or removing any read here shifts every later field and misreads the rest of the
		// record.
		LptDeal deal=new LptDeal();	
		deal.id=input.readLong();
		deal.name=input.readUTF();
		deal.description=input.readUTF();
		deal.requestUserId=Guid.parseFromStream(input);
		deal.poiId=Guid.parseFromStream(input);
		deal.poiName=input.readUTF();
		deal.couponInfo=input.readUTF();
		deal.couponExpireDate=input.readLong();
		deal.dealState=input.readInt();
		deal.buyCount=input.readLong();
		deal.thumbnailUrl=input.readUTF();
		deal.imageUrl=input.readUTF();
		deal.tippingPoint=input.readInt();
		deal.origPrice=input.readUTF();
		deal.newPrice=input.readUTF();
		deal.term=input.readUTF();
		deal.chompOnID = input.readUTF();
		deal.address = input.readUTF();
		deal.city = input.readUTF();
		deal.state = input.readUTF();		
		deal.zip = input.readUTF();
		deal.maxAvailable=input.readInt();		
		deal.maxPerUser=input.readInt();	
		deal.dealable=input.readBoolean();
		deal.startTime=input.readLong();
		deal.endTime=input.readLong();
		try
		{
			// Percentage off, truncated toward zero by the int cast: orig "80" and new "60" give
			// (80-60)*100/80 = 25, while orig "30" and new "20" give 33.33, which becomes 33.
			deal.savePercen=(int) ((Double.parseDouble(deal.origPrice)-Double.parseDouble(deal.newPrice))*100/Double.parseDouble(deal.origPrice));
		}
		catch(Exception e)
		{
			// unparsable prices leave the saving at 0
		}
					
		return deal;
	}
	
	public long getExpireTime()
	{
		// Milliseconds left until endTime; the result turns negative once the current clock passes
		// endTime.
		return (endTime-System.currentTimeMillis());
	}
	
	public long getId()
	{
		return id;
	}
	
	public String getName()
	{
		return name;
	}
	
	public String getDescription()
	{
		return description;
	}
		
	public long getCouponExpireDate()
	{
		return couponExpireDate;
	}
	
	public Guid getPoiId()
	{
		return poiId;
	}
	
	public String getPoiName()
	{
		// Adds "@ " in front for display, so this getter never returns the bare name.
		return "@ "+poiName;
	}

	public int getDealState() 
	{
		return dealState;
	}

	public long getBuyCount() 
	{
		return buyCount;
	}
	
	public String getThumbnailUrl()
	{
		return thumbnailUrl;
	}
	
	public String getImageUrl()
	{
		return imageUrl;
	}
	
	public int getTippingPoint()
	{
		return tippingPoint;
	}

	public int getOrigPrice() 
	{
		// Blank or all-whitespace prices yield 0. Otherwise the string is parsed and truncated, so
		// "19.99" gives 19. A non-numeric string throws NumberFormatException here, because unlike
		// readFromStream nothing catches it.
		if(origPrice.trim().length()==0)
		{
			return 0;
		}
		return (int) Double.parseDouble(origPrice);
	}
	
	public int getNewPrice() 
	{
		// Same rule as getOrigPrice: a blank string gives 0, otherwise the value is parsed and
		// truncated.
		if(newPrice.trim().length()==0)
		{
			return 0;
		}
		return (int) Double.parseDouble(newPrice);
	}
	
	public String getTerm() 
	{
		return term;
	}
	public Guid getRequestUserId()
	{
		return requestUserId;
	}

	/**
	 * Fixed at read time; no setter or price change recomputes it.
	 */
	public int getSavePercen() 
	{
		return savePercen;
	}

	public void setCouponExpireDate(long couponExpireDate)
	{
		this.couponExpireDate=couponExpireDate;
	}

	public void setBuyCount(long buyCount) 
	{		
		this.buyCount=buyCount;
	}

	public String getCouponInfo() 
	{
		return couponInfo;
	}

	public String getChompOnID() 
	{
		return chompOnID;
	}

	public String getAddress() 
	{
		return address;
	}

	public String getCity() 
	{
		return city;
	}

	public String getState() 
	{
		return state;
	}

	public String getZip() 
	{
		return zip;
	}
	public int getMaxAvailable()
	{
		return maxAvailable;
	}
	public int getMaxPerUser()
	{
		return maxPerUser;
	}
	public boolean isDealable()
	{
		return dealable;
	}
	public long getStartTime() 
	{
		return startTime;
	}
	public long getEndTime() 
	{
		return endTime;
	}

}
