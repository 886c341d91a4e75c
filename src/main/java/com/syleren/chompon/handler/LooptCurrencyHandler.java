package com.syleren.chompon.handler;

import android.os.Bundle;
import android.util.Log;

import com.syleren.chompon.AsyncChomponRunner;
import com.syleren.chompon.ChomponManager;
import com.syleren.framework.inf.ILptServiceListener;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handler callback when non-deal related JSON response is returned by Chompon Servlet.
 */
public class LooptCurrencyHandler extends BaseChomponHandler {

    protected ArrayList<CreditHistory> mCreditHistory = new ArrayList<CreditHistory>();
    /**
     * Kept between calls so a failed fetch can still report the last known balance.
     */
    protected long mLooptCurrency;
    
    public LooptCurrencyHandler(ILptServiceListener listener) {
        super(listener);
    }
    
    /**
     * Get all credit histories for the specified user and calculate the current
     * Loopt credits. Either The UID or EMAIL should not be empty in the parameters.
     * 
     * @param chomponRunner the runner to communicate with Chompon Servlet.
     * @param uid User ID to query for
     * @param email Email account of the user
     */
    public void getLooptCredits(AsyncChomponRunner chomponRunner, String uid, String email) {
        Bundle parameters = new Bundle(getBaseBundle());
        parameters.putString("method", "getCredit");
    	parameters.putString("pid", ChomponManager.getInstance().getChomponUser().getPublisherId());
        parameters.putString("ch_token", String.valueOf(ChomponManager.getInstance().getChomponUser().getTimeUsed()));
        parameters.putString("ch_auth", ChomponManager.getInstance().getChomponUser().getChomponKey());
    	// The uid takes priority; email is sent only when uid is null or empty, and never both.
    	if(uid != null && uid.length() > 0) {
    	    parameters.putString("uid", uid);
    	} else {
    	    parameters.putString("email", email);
    	}
        chomponRunner.request(parameters, this);
    }
    
    @Override
    public void onComplete(String response) {
        Log.i(TAG, "LooptCurrencyHandler: onComplete");
        // The history is cleared before parsing, so after a failed or malformed reply it is empty
        // while mLooptCurrency keeps the old total.
        mCreditHistory.clear();
        try {
            JSONObject jsonObject = new JSONObject(response);
            if(jsonObject.getString("result").equalsIgnoreCase(SERVICE_GOOD)) {
                JSONArray credits = jsonObject.getJSONArray("results");
                int size = credits.length();
                CreditHistory ch;
                for(int i=0 ; i < size ; i++) {
                    // Unlike card parsing, one bad entry aborts the whole fetch with
                    // GET_CREDITS_FAILED.
                    ch = CreditHistory.parseFromJson(credits.getJSONObject(i));
                    mCreditHistory.add(ch);
                }
                
                // The balance is the sum of value minus usedValue over all entries. For example,
                // entries (100, 30) and (50, 50) give 70. An empty list gives 0.
                mLooptCurrency = 0;
                for(CreditHistory histroy : mCreditHistory) {
                    mLooptCurrency += (histroy.value-histroy.usedValue);
                }
                Log.i(TAG, "Update Currency: -- " + mLooptCurrency);
                notifyListener(MSG_CHOMPON_GET_CREDITS_SUCCESS, mLooptCurrency);
            } else {
                // Remain current mLooptCurrency
                notifyListener(MSG_CHOMPON_GET_CREDITS_FAILED, mLooptCurrency);
            }
        } catch (JSONException e) {
            Log.e(TAG, "JSON Exception: -- " + e.getMessage());
            notifyListener(MSG_CHOMPON_GET_CREDITS_FAILED, mLooptCurrency);
        }
    }
    
    /**
     * Field names mirror the server's capitalised JSON keys; every key is required and a missing
     * one throws.
     */
    static class CreditHistory {
        long value;
        String dateCreated;
        String uid;
        long usedValue;
        
        public static CreditHistory parseFromJson(JSONObject json) throws JSONException {
            CreditHistory ch = new CreditHistory();
            ch.value = json.getLong("Value");
            ch.dateCreated = json.getString("Created");
            ch.uid = json.getString("UID");
            // Actual Loopt Credit could be different from total credit
            ch.usedValue = json.getLong("UsedValue");
            return ch;
        }
    }
    
    private void notifyListener(int messageId, Object data) {
        if (mLptListener != null) {
            mLptListener.handleMessage(6, messageId, data);
        }
    }

}
