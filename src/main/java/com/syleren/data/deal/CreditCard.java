/*
 * Holds a saved payment card built from a JSON record: type, number, billing address and expiry
 * month and year, plus a default flag and a security code set only through setters. Display
 * helpers turn these fields into short strings, and identity rests on rid alone.
 */
package com.syleren.data.deal;

import android.content.Context;

import com.syleren.R;

import java.io.Serializable;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class CreditCard implements Serializable {
	private static final long serialVersionUID = -8917928818196450559L;
	private String rid;
	private String name; // user's name
	private String type; // visa, master...
	private String card_number;
	private String secure_code;
	private String address;
	private String city;
	private String state;
	private String zipcode;
	private int expire_month;
	private int expire_year;
	private boolean isDefault = false;

	/**
	 * Every key is read with getString, which throws JSONException when the key is missing, so a
	 * record lacking any of the nine keys yields no card.
	 */
	public static CreditCard parseFromJSON(JSONObject o) throws JSONException {
		CreditCard c = new CreditCard();
		c.rid = o.getString("RID");
		c.name = o.getString("Name");
		c.address = o.getString("Street");
		c.city = o.getString("City");
		c.state = o.getString("State");
		c.zipcode = o.getString("Zip");

		String expireDateStr = o.getString("ExpirationDate");
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
		ParsePosition pos = new ParsePosition(0);
		// Parsing starts at the beginning of the string in yyyy-MM-dd form. Date.getMonth is
		// zero-based, so March is stored as 2, and getYear counts from 1900, which is why 1900 is
		// added back.
		Date expireDate = dateFormat.parse(expireDateStr, pos);
		c.expire_month = expireDate.getMonth();
		c.expire_year = expireDate.getYear() + 1900;

		c.card_number = o.getString("Number");
		c.type = o.getString("Type");
		// secure_code is not in the JSON, and a parsed card always starts as non-default; only
		// setDefault changes that.
		c.isDefault = false;
		return c;
	}

	/**
	 * Fills a string resource with the upper-cased type and card_number as its two arguments; type
	 * must be non-null because toUpperCase is called on it.
	 */
	public String getCardEnding(Context context) {
		return context.getResources()
				.getString(R.string.credit_card_name_format, type.toUpperCase(), card_number);
	}

	/**
	 * Puts a fixed mask before card_number, so type visa and number 1234 give visa
	 * xxxx-xxxx-xxxx-1234; a null or empty number leaves the text ending in the dash.
	 */
	public String getFormatedCardNumber() {
		StringBuilder strBuilder = new StringBuilder();
		strBuilder.append(type).append(" ");
		strBuilder.append("xxxx-xxxx-xxxx-");

		if (card_number != null && card_number.length() > 0) {
			strBuilder.append(card_number);
		}
		return strBuilder.toString();
	}

	/**
	 * Joins the street address and the zip with one space; StringBuilder writes a null field as
	 * the text null.
	 */
	public String getUserInfo() {
		StringBuilder strBuilder = new StringBuilder();
		strBuilder.append(address).append(" ").append(zipcode);
		return strBuilder.toString();
	}

	/**
	 * Cards with the same rid are equal even if their number, address or expiry differ.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		CreditCard other = (CreditCard)obj;
		return other.rid.equals(this.rid);
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Only rid, the one field equals compares.
		result = prime * result + ((rid == null) ? 0 : rid.hashCode());
		return result;
	}

	public String getRid() {
		return rid;
	}

	public String getName() {
		return name;
	}

	public String getType() {
		return type;
	}

	public String getCard_number() {
		return card_number;
	}

	/**
	 * A null or whitespace-only code comes back as xxxx, so callers never get null from this
	 * getter.
	 */
	public String getSecure_code() {
		return secure_code != null && secure_code.trim().length() > 0 ? secure_code
				: "xxxx";
	}

	public String getAddress() {
		return address;
	}

	public String getCity() {
		return city;
	}

	public String getState() {
		return state;
	}

	public String getZipcode() {
		return zipcode;
	}

	public boolean isDefault() {
		return isDefault;
	}

	public void setCard_number(String card_number) {
		this.card_number = card_number;
	}

	public void setSecure_code(String secure_code) {
		this.secure_code = secure_code;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public void setState(String state) {
		this.state = state;
	}

	public void setZipcode(String zipcode) {
		this.zipcode = zipcode;
	}

	public void setDefault(boolean isDefault) {
		this.isDefault = isDefault;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setRid(String rid) {
		this.rid = rid;
	}

	public void setType(String type) {
		this.type = type;
	}

	public int getExpire_month() {
		return expire_month;
	}

	public int getExpire_year() {
		return expire_year;
	}
	
	public void setExpire_month(int expire_month) {
		this.expire_month = expire_month;
	}

	public void setExpire_year(int expire_year) {
		this.expire_year = expire_year;
	}

}
