/*
 * Holds one Chompon account's identity fields, its credit, its cached credit cards and the time
 * those cards were last fetched. A user is valid only with a non-blank id. Two users are equal
 * when their ids match, ignoring case. A card is added only when no equal card is present, and the
 * default card is tracked through each card's own default flag.
 */
package com.syleren.chompon;

import com.syleren.data.deal.CreditCard;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

public class ChomponUser implements Serializable {


	private static final long serialVersionUID = -1903111649169609624L;
	private String userId;
	private String email;
	private String facebookId;
	private String chomponKey;
	private String publisherId;
	private long timeUsed;
	private long credit;
	private ArrayList<CreditCard> creditCards = new ArrayList<CreditCard>();

	/**
	 * 0 until set.
	 */
	private long mLastUpdateTime;
	
	public boolean isValidChomponUser() {
		// A blank id such as " " counts as invalid, as do null and empty ids.
		return (userId != null && userId.trim().length() != 0);
	}

	
	public void setDefaultCreditCard(CreditCard card) {
		// Matching uses CreditCard.equals, so a card that is not in the list clears the flag on
		// every card.
		for(CreditCard cc : creditCards) {
			if(cc.equals(card)) {
				cc.setDefault(true);
			} else {
				cc.setDefault(false);
			}
		}
	}

	public CreditCard getDefaultCreditCard() {
		if(!creditCards.isEmpty())
		{
			for(CreditCard cc : creditCards) {
				if(cc.isDefault()) {
					return cc;
				}
			}
			//If we get here, we don't have a default credit card.
			if (creditCards.size() >= 1) {
				// With no flagged card, the first card is marked default and returned, which
				// changes the stored card; an empty list gives null.
				CreditCard cc = creditCards.get(0);
				cc.setDefault(true);
				return cc;
			}
		
		}
		return null;
	}

	public void addCreditCard(CreditCard newCard) {
		// contains uses CreditCard.equals, so an equal card already in the list is not added
		// again.
		if (!creditCards.contains(newCard)) {
			creditCards.add(newCard);
		}
	}

	public void removeCreditCard(CreditCard card) {
		creditCards.remove(card);
	}

	public void removeCreditCardByToken(String token) {
		CreditCard cardToRemove = null;
		// Stops at the first card whose rid equals the token; with no match, null is passed to
		// removeCreditCard, which leaves the list unchanged.
		for (int i = 0; i < creditCards.size(); ++i) {
			CreditCard c = creditCards.get(i);
			if (c.getRid().equals(token)) {
				cardToRemove = c;
				break;
			}
		}
		removeCreditCard(cardToRemove);
	}

	public void updateCreditCard(CreditCard card) {
		// Removing and then adding replaces an equal card with this instance and moves it to the
		// end of the list.
		removeCreditCard(card);
		addCreditCard(card);
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Folding through upper case and then lower case with Locale.ROOT gives "ABC" and "abc"
		// the same hash.
		result = prime * result + ((userId == null) ? 0
				: userId.toUpperCase(Locale.ROOT).toLowerCase(Locale.ROOT).hashCode());
		return result;
	}


	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj instanceof ChomponUser) {
			// A user with a null id equals no other instance, not even another user with a null
			// id.
			ChomponUser user = (ChomponUser)obj;
			// Compares ids ignoring case; hashCode uses only the case-folded id to match.
			return (user.userId != null && user.userId.equalsIgnoreCase(this.userId));
		}
		return false;
	}

	public String getUserId() {
		return userId;
	}

	public String getEmail() {
		return email;
	}

	public String getFacebookId() {
		return facebookId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public void setFacebookId(String facebookId) {
		this.facebookId = facebookId;
	}

	public long getCredit() {
		return credit;
	}

	public void setCredit(long credit) {
		this.credit = credit;
	}

	public ArrayList<CreditCard> getCreditCards() {
		// Returns the live list, so callers' changes affect this user.
		return creditCards;
	}

	public void setCreditCards(ArrayList<CreditCard> creditCards) {
		// Stores the given list itself, so later changes to that list show here.
		this.creditCards = creditCards;
	}

	public long getLastUpdateTime() {
		return mLastUpdateTime;
	}

	public void setLastUpdateTime(long mLastUpdateTime) {
		this.mLastUpdateTime = mLastUpdateTime;
	}

	public String getChomponKey() {
		return chomponKey;
	}

	public void setChomponKey(String chomponKey) {
		this.chomponKey = chomponKey;
	}

	public long getTimeUsed() {
		return timeUsed;
	}

	public void setTimeUsed(long timeUsed) {
		this.timeUsed = timeUsed;
	}

	public String getPublisherId() {
		return publisherId;
	}

	public void setPublisherId(String publisherId) {
		this.publisherId = publisherId;
	}



}
