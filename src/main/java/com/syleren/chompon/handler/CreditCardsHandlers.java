/*
 * Sends the four credit card requests (list, charge, add, delete) and turns each JSON reply into a
 * message for the service listener. Each public method builds a parameter Bundle from the base
 * bundle, adds a method name, the call's own fields and the publisher id, token and key taken from
 * the ChomponManager user, then passes it to the runner with its own anonymous listener. That
 * listener reads the reply's "result" field to choose a success or failure message id and sends
 * it, with any data, through notifyListener under service id 6. The only shared state is
 * mCreditCards, which is refilled by each successful card list reply.
 */
package com.syleren.chompon.handler;

import android.os.Bundle;
import android.util.Log;

import com.syleren.chompon.AsyncChomponRunner;
import com.syleren.chompon.ChomponManager;
import com.syleren.chompon.ChomponRequestListener;
import com.syleren.data.deal.CreditCard;
import com.syleren.framework.inf.ILptServiceListener;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class that handles credit card operations, including
 * get/add/remove/charge credit card.
 */
public class CreditCardsHandlers extends BaseChomponHandler {

    /**
     * Cleared and refilled in place by each successful getCreditCards reply, and this same list
     * object is the data sent with the success message, so anyone holding it sees later refills.
     */
    protected ArrayList<CreditCard> mCreditCards = new ArrayList<CreditCard>();

    /**
     * The listener may be null, in which case notifyListener drops every message without error.
     */
    public CreditCardsHandlers(ILptServiceListener listener) {
        super(listener);
    }

    @Override
    public void onComplete(String response) {
        // This will never get called.
    }
    
    /**
     * Get all the credit cards for the specific user.
     * @param chomponRunner AsyncChomponRunner. 
     * @param uid User ID
     */
    public void getCreditCards(AsyncChomponRunner chomponRunner, String uid) {
        // Starts from a copy of the base bundle so the "type" value of json is already set before
        // the request fields are added.
        Bundle parameters = new Bundle(getBaseBundle());
        parameters.putString("method", "getCreditCards");
        parameters.putString("uid", uid);
        // The pid, ch_token and ch_auth values are read from the ChomponManager user each time a
        // request is built, so that user must be set beforehand or these calls throw; ch_token is
        // the user's time-used number turned into text.
        parameters.putString("pid", ChomponManager.getInstance().getChomponUser().getPublisherId());
        parameters.putString("ch_token", String.valueOf(ChomponManager.getInstance().getChomponUser().getTimeUsed()));
        parameters.putString("ch_auth", ChomponManager.getInstance().getChomponUser().getChomponKey());
        
        ChomponRequestListener listener = new ChomponRequestListener(){

            public void onComplete(String response) {
                Log.i(TAG, "getCreditCards: onComplete");
                try {
                     JSONObject jsonObject = new JSONObject(response);
                        // The result is compared to "good" ignoring case; any other value, "bad"
                        // included, gives a failure with null data, and a reply with no "result"
                        // key throws and is handled by the catch below.
                        if(jsonObject.getString("result").equalsIgnoreCase(SERVICE_GOOD)) {
                            JSONArray credits = jsonObject.getJSONArray("results");
                            // Cleared only after a good result, so a failed or unparseable reply
                            // leaves the previous list as it was.
                            mCreditCards.clear();
                            CreditCard ch = null;
                            for(int i=0 ; i < credits.length() ; i++)
                            {
                                JSONObject json = credits.getJSONObject(i);
                                // A card that CreditCard.parseFromJSON rejects is skipped without
                                // notice and the loop goes on; for example, three entries with the
                                // second one bad gives a list of two and still a success message,
                                // and an empty array gives success with an empty list.
                                try {
                                    ch = CreditCard.parseFromJSON(json);
                                    mCreditCards.add(ch);
                                } catch (JSONException e) {
                                }
                            }
                            notifyListener(MSG_CHOMPON_GET_CREDITCARDS_SUCCESS, mCreditCards);
                        } else {
                            notifyListener(MSG_CHOMPON_GET_CREDITCARDS_FAILED, null);
                        }
                } catch (JSONException e) {
                    Log.e(TAG, "JSON Exception: -- " + e.getMessage());
                    // Here the data is the exception message text, not a list, so receivers must
                    // tell the data type apart by the message id.
                    notifyListener(MSG_CHOMPON_GET_CREDITCARDS_FAILED, e.getMessage());
                }
            }

            // These two callbacks send the base class's generic IO and URL message ids through
            // notifyListener, so failures of this request are not told apart from those of any
            // other request.
            public void onIOException(IOException e) {
                notifyListener(MSG_CHOMPON_IO_EXCEPTION, e.getMessage());
            }

            public void onMalformedURLException(Exception e) {
                notifyListener(MSG_CHOMPON_MALFORMED_URL_EXCEPTION, e.getMessage());
            }
            
        };
        // The outcome arrives only through the listener's callbacks; this method returns nothing
        // about the result.
        chomponRunner.request(parameters, listener);
    }

    /**
     * Charge the specific Credit Card for some amount.
     * @param chomponRunner AsyncChomponRunner 
     * @param uid User ID
     * @param token credit card token
     * @param amount Credit amount to be charged
     */
    public void chargeCreditCards(AsyncChomponRunner chomponRunner, String uid, String token, String amount) {
        Bundle parameters = new Bundle(getBaseBundle());
        parameters.putString("method", "chargeCreditCard");
        parameters.putString("uid", uid);
        parameters.putString("token", token);
        // The amount is sent as the caller's text, without any parsing or range check here.
        parameters.putString("amount", amount);
        parameters.putString("pid", ChomponManager.getInstance().getChomponUser().getPublisherId());
        parameters.putString("ch_token", String.valueOf(ChomponManager.getInstance().getChomponUser().getTimeUsed()));
        parameters.putString("ch_auth", ChomponManager.getInstance().getChomponUser().getChomponKey());

        ChomponRequestListener listener = new ChomponRequestListener() {

            public void onComplete(String response) {
                Log.i(TAG, "chargeCreditCard: onComplete");
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    if (jsonObject.getString("result").equalsIgnoreCase(SERVICE_GOOD)) {
                        // Only the first entry of "results" is read; an empty array throws
                        // JSONException and is reported as a failed charge.
                        JSONObject results = jsonObject.getJSONArray("results").getJSONObject(0);
                        // All three fields must be present or the whole success path throws and
                        // becomes a failure, even though only transid is used, and only for the
                        // log.
                        String token = results.getString("token");
                        String amount = results.getString("amount");
                        String transid = results.getString("transid");

                        Log.i(TAG, "Charge CreditCard Successfully: TransactionId=" + transid);
                        // Success carries null data, so the receiver gets no transaction id or
                        // amount.
                        notifyListener(MSG_CHOMPON_CHARGE_CREDITCARD_SUCCESS, null);
                    } else {
                        notifyListener(MSG_CHOMPON_CHARGE_CREDITCARD_FAILED, null);
                    }
                } catch (JSONException e) {
                    Log.e(TAG, "JSON Exception: -- " + e.getMessage());
                    // Unlike the other requests, a JSON error here sends null instead of the
                    // exception message.
                    notifyListener(MSG_CHOMPON_CHARGE_CREDITCARD_FAILED, null);
                }
            }

            public void onIOException(IOException e) {
                notifyListener(MSG_CHOMPON_IO_EXCEPTION, e.getMessage());
            }

            public void onMalformedURLException(Exception e) {
                notifyListener(MSG_CHOMPON_MALFORMED_URL_EXCEPTION, e.getMessage());
            }

        };

        chomponRunner.request(parameters, listener);
    }

    /**
     * Add a credit card for the specific user.
     * @param chomponRunner AsyncChomponRunner 
     * @param uid User ID
     * @param cardNumber Credit card number
     * @param expMonth Expiration date of the credit card, Month
     * @param expYear Expiration date of the credit card, Year
     * @param cvv Card verification value
     * @param fname First name on the card
     * @param lname Last name on the card
     * @param street Street of the pay-to address
     * @param city City of the pay-to address
     * @param state State of the pay-to address
     * @param zip Zip code of the pay-to address
     */
    public void addCreditCard(AsyncChomponRunner chomponRunner, String uid, String cardNumber, 
            String expMonth, String expYear, String cvv, String fname, String lname,
            String street, String city, String state, String zip) {
        Bundle parameters = new Bundle(getBaseBundle());
        parameters.putString("method", "addCreditCard");
        parameters.putString("uid", uid);
        parameters.putString("cardnum", cardNumber);
        parameters.putString("expmonth", expMonth);
        parameters.putString("expyear", expYear);
        parameters.putString("cvv", cvv);
        parameters.putString("fname", fname);
        parameters.putString("lname", lname);
        parameters.putString("street", street);
        parameters.putString("city", city);
        parameters.putString("state", state);
        parameters.putString("zip", zip);
        // The card and address fields above are sent exactly as given; no field is checked for
        // null or format before the request.
        parameters.putString("pid", ChomponManager.getInstance().getChomponUser().getPublisherId());
        parameters.putString("ch_token", String.valueOf(ChomponManager.getInstance().getChomponUser().getTimeUsed()));
        parameters.putString("ch_auth", ChomponManager.getInstance().getChomponUser().getChomponKey());

        ChomponRequestListener listener = new ChomponRequestListener() {

            public void onComplete(String response) {
                Log.i(TAG, "addCreditCard: onComplete");
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    String state = jsonObject.getString("result");
                    // The reply is split three ways: "good", "bad", and anything else, which sends
                    // no message at all.
                    if (state.equalsIgnoreCase(SERVICE_GOOD)) {
                        JSONArray credits = jsonObject.getJSONArray("results");
                        // Entries are read but not kept; the effect is that an entry that is not a
                        // JSON object throws and turns the success into a failure message.
                        for (int i = 0; i < credits.length(); i++) {
                            credits.getJSONObject(i);
                        }
                        notifyListener(MSG_CHOMPON_ADD_CREDITCARD_SUCCESS, null);
                    } else if (state.equalsIgnoreCase(SERVICE_BAD)) {
                        JSONArray reasons = jsonObject.getJSONArray("results");
                        String failureReason = null;
                        // When several entries carry "reason", the last one wins; for example
                        // [{"reason":"a"},{"reason":"b"}] gives "b", and no entry with "reason"
                        // gives null.
                        for(int i=0 ; i < reasons.length() ; i++) {
                            JSONObject reason = reasons.getJSONObject(i);
                            if(reason.has("reason")) {
                                failureReason = reason.optString("reason");
                            }
                        }
                        notifyListener(MSG_CHOMPON_ADD_CREDITCARD_FAILED, failureReason);
                    }
                } catch (JSONException e) {
                    Log.e(TAG, "JSON Exception: -- " + e.getMessage());
                    notifyListener(MSG_CHOMPON_ADD_CREDITCARD_FAILED, e.getMessage());
                }
            }

            public void onIOException(IOException e) {
                notifyListener(MSG_CHOMPON_IO_EXCEPTION, e.getMessage());
            }

            public void onMalformedURLException(Exception e) {
                notifyListener(MSG_CHOMPON_MALFORMED_URL_EXCEPTION, e.getMessage());
            }

        };

        chomponRunner.request(parameters, listener);
    }
    
    /**
     * Delete Credit Card from the specific user's wallet.
     * @param chomponRunner AsyncChomponRunner. 
     * @param uid User ID
     * @param token credit card token
     */
    public void deleteCreditCard(AsyncChomponRunner chomponRunner, String uid, String token){
        Bundle parameters = new Bundle(getBaseBundle());
        parameters.putString("method", "deleteCreditCard");
        parameters.putString("uid", uid);
        parameters.putString("token", token);
        parameters.putString("pid", ChomponManager.getInstance().getChomponUser().getPublisherId());
        parameters.putString("ch_token", String.valueOf(ChomponManager.getInstance().getChomponUser().getTimeUsed()));
        parameters.putString("ch_auth", ChomponManager.getInstance().getChomponUser().getChomponKey());

        ChomponRequestListener listener = new ChomponRequestListener() { 
            
            public void onComplete(final String response) {
                Log.i(TAG, "deleteCreditCard: onComplete");
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // As in addCreditCard, a result that is neither "good" nor "bad" falls through
                    // both branches and nothing is sent.
                    String state = jsonObject.getString("result");
                    if (state.equalsIgnoreCase(SERVICE_GOOD)) {
                        JSONArray credits = jsonObject.getJSONArray("results");
                        ArrayList<String> creditCardTokens = new ArrayList<String>();
                        for (int i = 0; i < credits.length(); i++) {
                            // Every entry must have a "token" field, or the whole reply is
                            // reported as a failed removal instead of a partial list.
                            String token = credits.getJSONObject(i).getString("token");
                            creditCardTokens.add(token);
                        }
                        // The data is a list of token strings, one per entry in the reply's
                        // "results", in reply order.
                        notifyListener(MSG_CHOMPON_REMOVE_CREDITCARD_SUCCESS, creditCardTokens);
                        
                    } else if (state.equalsIgnoreCase(SERVICE_BAD)) {
                        JSONArray reasons = jsonObject.getJSONArray("results");
                        String failureReason = null;
                        for(int i=0 ; i < reasons.length() ; i++) {
                            JSONObject reason = reasons.getJSONObject(i);
                            if(reason.has("reason")) {
                                failureReason = reason.optString("reason");
                            }
                        }
                        // The failure reason follows the same last-one-wins rule as in
                        // addCreditCard and can be null.
                        notifyListener(MSG_CHOMPON_REMOVE_CREDITCARD_FAILED, failureReason);
                    }
                } catch (JSONException e) {
                    Log.e(TAG, "JSON Exception: -- " + e.getMessage());
                    notifyListener(MSG_CHOMPON_REMOVE_CREDITCARD_FAILED, e.getMessage());
                }
                
            }

            public void onIOException(IOException e) {
                notifyListener(MSG_CHOMPON_IO_EXCEPTION, e.getMessage());
            }

            public void onMalformedURLException(Exception e) {
                notifyListener(MSG_CHOMPON_MALFORMED_URL_EXCEPTION, e.getMessage());
            }
            
        };
        
        chomponRunner.request(parameters, listener);
        
    }
    
    /**
     * Uses the same service id 6 as the base class's exception callbacks; the data is typed Object
     * and, depending on the message id, is a card list, a token list, a text message or null.
     */
    private void notifyListener(int messageId, Object data) {
        if (mLptListener != null) {
            mLptListener.handleMessage(6, messageId, data);
        }
    }

}
