package com.syleren.chompon.handler;

import android.os.Bundle;
import android.util.Log;

import com.syleren.chompon.ChomponRequestListener;
import com.syleren.framework.inf.ILptServiceListener;

import java.io.IOException;

/**
 * The base handler for Chompon request and response. This handler is meant to be
 * extended as needed. Subclasses can override callback methods to customize to
 * response actions.
 */
public abstract class BaseChomponHandler implements ChomponRequestListener {

    /**
     * Log tag shared by every Chompon handler subclass, so all their output can be filtered
     * together.
     */
    protected static final String TAG = "Chompon";
    protected static final String FORMAT_TYPE = "json";
    
    /**
     * Compared case-insensitively against the "result" field of each response; any other value is
     * handled as a failure.
     */
    protected static final String SERVICE_GOOD = "good";
    protected static final String SERVICE_BAD = "bad";
    
    /**
     * Message indicate Chompon Service encounter IO Exception.
     */
    public static final int MSG_CHOMPON_IO_EXCEPTION = 0;
    /**
     * Message indicate Chompon Service encounter Malformed URL Exception.
     */
    public static final int MSG_CHOMPON_MALFORMED_URL_EXCEPTION = 1;
    /**
     * Message indicate Chompon Service get current user Loopt currency
     * successful.
     */
    public static final int MSG_CHOMPON_GET_CREDITS_SUCCESS = 10;
    /**
     * Message indicate Chompon Service get current user Loopt currency failed.
     */
    public static final int MSG_CHOMPON_GET_CREDITS_FAILED = 11;
    /**
     * Message indicate chompon server has updated the amount of Loopt credits.
     */
    public static final int MSG_CHOMPON_UPDATE_CREDIT = 12;

    public static final int MSG_CHOMPON_GET_CREDITCARDS_SUCCESS = 13;
    public static final int MSG_CHOMPON_GET_CREDITCARDS_FAILED = 14;
    public static final int MSG_CHOMPON_ADD_CREDITCARD_SUCCESS = 15;
    public static final int MSG_CHOMPON_ADD_CREDITCARD_FAILED = 16;
    public static final int MSG_CHOMPON_REMOVE_CREDITCARD_SUCCESS = 17;
    public static final int MSG_CHOMPON_REMOVE_CREDITCARD_FAILED = 18;
    public static final int MSG_CHOMPON_CHARGE_CREDITCARD_SUCCESS = 19;
    public static final int MSG_CHOMPON_CHARGE_CREDITCARD_FAILED = 20;
    
    /**
     * May be null; every notification checks for null first and silently drops the message in that
     * case.
     */
    protected ILptServiceListener mLptListener;

    public BaseChomponHandler(ILptServiceListener listener) {
        mLptListener = listener;
    }

    /**
     * Default callbacks for a handler passed directly as the request listener; they report on
     * service message id 6 with the exception text as data.
     */
    public void onIOException(IOException e) {
        Log.d(TAG, "Chompon Service: IOException: - " + e.getMessage());
        if (mLptListener != null) {
            // 6 is the service message id for Chompon failures
            mLptListener.handleMessage(6, MSG_CHOMPON_IO_EXCEPTION,
                    e.getMessage());
        }
    }

    public void onMalformedURLException(Exception e) {
        Log.d(TAG, "Chompon Service: MalformedURLException: - " + e.getMessage());
        if (mLptListener != null) {
            mLptListener.handleMessage(6, MSG_CHOMPON_MALFORMED_URL_EXCEPTION,
                    e.getMessage());
        }
    }

    /**
     * Each request copies this bundle, so the "type" parameter is always sent and callers can add
     * keys without touching a shared instance.
     */
    protected Bundle getBaseBundle() {
        Bundle bundle = new Bundle();
        bundle.putString("type", FORMAT_TYPE);
        return bundle;
    }

    /**
     * Replacing the listener affects callbacks that have not yet run, because every callback reads
     * the field only when it fires.
     */
    protected void setLptServiceListener(ILptServiceListener newListener) {
        mLptListener = newListener;
    }
}
