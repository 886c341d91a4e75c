/*
 * Keeps one shared Chompon user record, routes its account, credit and credit-card operations, and
 * passes the results on to registered listeners. User creation goes through the app's network
 * provider. Its reply arrives in networkEvent, which copies the returned fields into the user
 * record. Credit and card requests go to handler objects along with the shared background runner
 * and the user's id. Their outcomes come back through handleMessage, which updates the cached user
 * and reissues them to listeners as this class's MSG_ codes. Until a user has been created, these
 * requests send a null id.
 */
package com.syleren.chompon;

import com.syleren.chompon.handler.CreditCardsHandlers;
import com.syleren.chompon.handler.LooptCurrencyHandler;
import com.syleren.data.deal.CreditCard;
import com.syleren.framework.inf.ILptNetworkListener;
import com.syleren.framework.inf.ILptServiceListener;
import com.syleren.network.NetworkPacket;
import com.syleren.network.packets.deals.GetChomponUserPacket;
import com.syleren.service.CoreServices;

import java.util.ArrayList;

public class ChomponManager implements ILptServiceListener, ILptNetworkListener {

	/**
	 * Codes sent to listeners as the message ID; the incoming IDs in handleMessage use a different
	 * numbering.
	 */
	public static final int MSG_CHOMPON_GENERAL_FAILURE = 0;
	public static final int MSG_USER_CREATED_SUCCESS = 1;
	public static final int MSG_USER_CREATED_FAILED = 2;
	public static final int MSG_LOOPT_CURRENCY_UPDATED_SUCCESS = 3;
	public static final int MSG_LOOPT_CURRENCY_UPDATED_FAILED = 4;
	public static final int MSG_CREDIT_CARDS_UPDATED_SUCCESS = 5;
	public static final int MSG_CREDIT_CARDS_UPDATED_FAILED = 6;
	public static final int MSG_CREDIT_CARD_ADDED_SUCCESS = 7;
	public static final int MSG_CREDIT_CARD_ADDED_FAILED = 8;
	public static final int MSG_CREDIT_CARD_REMOVED_SUCCESS = 9;
	public static final int MSG_CREDIT_CARD_REMOVED_FAILED = 10;
	public static final int MSG_CREDIT_CARD_CHARGED_SUCCESS = 11;
	public static final int MSG_CREDIT_CARD_CHARGED_FAILED = 12;

	/**
	 * Eagerly created single instance, so every caller shares the same user, runner and listener
	 * list.
	 */
	private static final ChomponManager instance = new ChomponManager();

	protected CreditCardsHandlers mCreditCardHandler;
	protected ArrayList<ILptServiceListener> listeners = new ArrayList<ILptServiceListener>();
	protected ChomponUser mChomponUser;
	protected AsyncChomponRunner mChompnRunner;

	private ChomponManager() {
		Chompon cp = new Chompon();
		mChompnRunner = new AsyncChomponRunner(cp);
		mChomponUser = new ChomponUser();
		mCreditCardHandler = new CreditCardsHandlers(this);
	}

	public static ChomponManager getInstance() {
		return instance;
	}

	public void resetChomponUser() {
		// A fresh user has no id, no cards and a last update time of 0, so the next
		// getChomponCreditCards call fetches from the server.
		mChomponUser = new ChomponUser();
	}

	public void addListener(ILptServiceListener newListener) {
		synchronized (listeners) {
			// contains uses equals, so adding a listener twice keeps one entry.
			if (!listeners.contains(newListener))
				listeners.add(newListener);
		}

	}

	public void removeListener(ILptServiceListener listener) {
		synchronized (listeners) {
			listeners.remove(listener);
		}
	}

	protected void notifyListeners(int messageId, Object data) {
		// Listeners are notified from a copy, so the list may change during notification.
		ArrayList<ILptServiceListener> copy;
		synchronized (listeners) {
			copy = new ArrayList<ILptServiceListener>(listeners);
		}
		for (ILptServiceListener listener : copy) {
			// Each listener gets service ID 7, this class's message code and the payload.
			listener.handleMessage(7, messageId, data);
		}
	}

	public ChomponUser getChomponUser() {
		return mChomponUser;
	}

	public ArrayList<CreditCard> getUserCreditCards() {
		// Returns the user's live list rather than a copy, so changes made through it alter the
		// cached cards.
		return mChomponUser.getCreditCards();
	}

	public void updateChomponUser(boolean forced) {
		// A missing or id-less user, or a forced refresh, triggers creation with an empty email.
		if (mChomponUser == null || !mChomponUser.isValidChomponUser() || forced) {
			createChomponUser("");
		}
	}

	public void createChomponUser(String email) {
		GetChomponUserPacket request = new GetChomponUserPacket(email);
		CoreServices.getNetworkProvider().executeRequestAsync(request, this);
	}

	public void getChomponCredit() {
		LooptCurrencyHandler chandler = new LooptCurrencyHandler(this);
		chandler.getLooptCredits(mChompnRunner, mChomponUser.getUserId(), mChomponUser.getEmail());
	}

	public void addCreditCard(String cardNumber, 
			String expMonth, 
			String expYear,
			String cvv,
			String lastName, 
			String firstName,
			String street, 
			String city, 
			String state, 
			String zipcode) {
		mCreditCardHandler.addCreditCard(mChompnRunner, mChomponUser.getUserId(), 
				cardNumber, expMonth, expYear, cvv, firstName, lastName, street,
				city, state, zipcode);
	}

	public void getChomponCreditCards(boolean forced) {
		// Cached cards are reused for five minutes unless a refresh is forced.
		if (!forced && (System.currentTimeMillis() - mChomponUser.getLastUpdateTime()) <= 300000L) {
			// Cached cards are served when the last fetch was, for example, 200000 ms ago; at
			// 300001 ms a new request is made. Because a new user's time is 0, its first unforced
			// call still fetches.
			notifyListeners(MSG_CREDIT_CARDS_UPDATED_SUCCESS, mChomponUser.getCreditCards());
		}else{
			mCreditCardHandler.getCreditCards(mChompnRunner, mChomponUser.getUserId());
		}
	}

	public void chargeCreditCard(String token, double amount) {
		// The amount is sent as its String.valueOf text, so 5.0 becomes "5.0".
		mCreditCardHandler.chargeCreditCards(mChompnRunner, mChomponUser.getUserId(), token, String.valueOf(amount));
	}

	public void removeCreditCard(String creditCardId) {
		mCreditCardHandler.deleteCreditCard(mChompnRunner, mChomponUser.getUserId(), creditCardId);

	}

	//Note:  several different handlers send messages back from the server
	//(AddCreditCard, RemoveCreditCard, GetCreditCards, etc.), so this
	//handler acts as a command multiplexer for them.
	public Object handleMessage(int serviceID, int messageID, Object data) {

		// Only service ID 6 is handled; anything else is ignored, and the method returns null in
		// every case.
		if (serviceID == 6) {
			if (messageID == 10) {
				// Credit is updated only when the payload is a Long, but listeners are told of
				// success either way, with no data.
				if (data instanceof Long) {
					Long newCurrency = (Long) data;
					mChomponUser.setCredit(newCurrency);
				}
				notifyListeners(MSG_LOOPT_CURRENCY_UPDATED_SUCCESS, null);
			}else if (messageID == 11) {
				notifyListeners(MSG_LOOPT_CURRENCY_UPDATED_FAILED, null);
			}else if (messageID == 19) {
				notifyListeners(MSG_CREDIT_CARD_CHARGED_SUCCESS, data);
			}else if (messageID == 20) {
				notifyListeners(MSG_CREDIT_CARD_CHARGED_FAILED, data);
			}else if (messageID == 13) {
				// A list payload replaces the cached cards and stamps the time, which restarts the
				// five-minute cache window; listeners get the raw payload.
				if (data instanceof ArrayList<?>) {					ArrayList<CreditCard> ccList = (ArrayList<CreditCard>) data;
				if (mChomponUser != null) {
					mChomponUser.setCreditCards(ccList);
					mChomponUser.setLastUpdateTime(System.currentTimeMillis());
				}
				}
				notifyListeners(MSG_CREDIT_CARDS_UPDATED_SUCCESS, data);
			} else if (messageID == 14) {
				// On failure, listeners receive the cards cached before the request.
				notifyListeners(MSG_CREDIT_CARDS_UPDATED_FAILED, mChomponUser.getCreditCards());
			}else if (messageID == 15) {
				notifyListeners(MSG_CREDIT_CARD_ADDED_SUCCESS, null);
			}else if (messageID == 16) {
				notifyListeners(MSG_CREDIT_CARD_ADDED_FAILED, data);
			}else if (messageID == 17) {
				if (data instanceof ArrayList<?>) {
					// The payload is taken as the tokens of removed cards, and each one is dropped
					// from the cached list by its rid.
					ArrayList<String> tokensToRemove = (ArrayList<String>) data;
					for (String token : tokensToRemove) {
						mChomponUser.removeCreditCardByToken(token);
					}
				}
				notifyListeners(MSG_CREDIT_CARD_REMOVED_SUCCESS, null);
			}else if (messageID == 18) {
				notifyListeners(MSG_CREDIT_CARD_REMOVED_FAILED, data);
			}else if (messageID == MSG_CHOMPON_GENERAL_FAILURE || messageID == MSG_USER_CREATED_SUCCESS) {
				notifyListeners(MSG_CHOMPON_GENERAL_FAILURE, data);
			}
		}

		return null;
	}

	public void networkEvent(int message, NetworkPacket packet) {
		if (packet instanceof GetChomponUserPacket) {
			GetChomponUserPacket response = (GetChomponUserPacket) packet;
			// Message 0 copies the returned fields into the user; any other message clears the id
			// so the user becomes invalid.
			if (message == 0) {
				mChomponUser.setUserId(response.chomponId);
				mChomponUser.setEmail(response.getEmail());
				mChomponUser.setChomponKey(response.chomponKey);
				mChomponUser.setTimeUsed(response.timeUsed);
				mChomponUser.setPublisherId(response.publisherId);
			} else {
				mChomponUser.setUserId(null);
			}
			// Success is judged by the id alone, so a blank returned id also counts as failure. On
			// failure, the Boolean payload tells listeners whether the email was already used.
			if (mChomponUser.isValidChomponUser()) {
				notifyListeners(MSG_USER_CREATED_SUCCESS, null);
			} else {
				if (response.emailUsed) {
					notifyListeners(MSG_USER_CREATED_FAILED, new Boolean(true));
				} else {					notifyListeners(MSG_USER_CREATED_FAILED, new Boolean(false));				}
			}
		}
	}

}
