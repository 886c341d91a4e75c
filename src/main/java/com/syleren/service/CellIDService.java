/*
 * Finds a coordinate for the serving cell tower and can report a known coordinate for it.
 * getLocationBasedOnCellID first calls refreshCellInfo, which copies mcc, mnc, lac and cellID into
 * fields. It then posts a JSON request to the /get path and parses the reply's location into
 * latitude and longitude, which getLatLon returns. putLocationBasedOnCellID posts a given
 * coordinate using the cell fields as last refreshed, so it relies on an earlier get to have
 * filled them. Failures are logged rather than thrown, and the last good coordinate stays in
 * place; shutdown releases the HTTP client.
 */
package com.syleren.service;

import android.content.Context;
import android.os.Build;
import android.telephony.CellLocation;
import android.telephony.NeighboringCellInfo;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;

import com.syleren.data.UserState;
import com.syleren.log.ILogger;
import com.syleren.log.LoggerFactory;
import com.syleren.network.SimpleHttpClientProvider;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CellIDService  {

	public final static String LOOPT_CELLID_SERVICE_HOST = "http://cellid.service.example:8000";
	public final static String GOOGLE_GEOLOCATION_SERVICE_URL = "http://www.google.com/loc/json?";

	public final static String LOOPT_CELLID_SERVICE_GET = "/get";
	public final static String LOOPT_CELLID_SERVICE_PUT = "/put";

	private static final String TAG=CellIDService.class.getSimpleName();
	/**
	 * Headers sent with every get and put; the JSON content type matches both payloads.
	 */
	private static final String[][] HEADERS_PAIR ={
        {"User-Agent", "Profile/MIDP-2.0 Configuration/CLDC-1.0"},
        {"Content-Language", "en-US"},
        {"Content-Type", "application/json"}
        };
	
	protected SimpleHttpClientProvider networkProvider;
	protected Context mContext;
	protected UserState mUserState;
	
	/**
	 * volatile makes each write from the thread running a lookup visible to threads calling
	 * getLatLon.
	 */
	protected volatile double latitude;
	protected volatile double longitude;

	/**
	 * Wall-clock milliseconds of the last reply whose coordinate parsed.
	 */
	protected long lastUpdatedTime;

	/**
	 * Filled by refreshCellInfo and copied into both payloads; on CDMA, lac holds the network id
	 * and cellID the base station id.
	 */
	protected int mcc;
	protected int mnc;
	protected int lac;
	protected int cellID;
	
	public CellIDService(Context context) {
		mContext=context;
		mUserState=UserState.getCurrentState(mContext);
		networkProvider=new SimpleHttpClientProvider(LOOPT_CELLID_SERVICE_HOST);
	}

	/**
	 * call shutdown from the object holding on the cell location object.
	 */
	public void shutdown() {
		if (networkProvider != null) {
			networkProvider.shutdown();
		}
	}

	/*
	 * return a lat lon pair for the cellID.
	 */
	public double[] getLatLon() {
		// Returns a new array on each call, so callers cannot change the fields; both values stay
		// 0.0 until a lookup succeeds.
		double[] retVal = new double[2];
		retVal[0] = latitude;
		retVal[1] = longitude;
		return retVal;
	}

	public void getLocationBasedOnCellID() {

        // With no cell location the request is skipped and the previous coordinate is kept.
        boolean success = refreshCellInfo();
		
		try{
			if (success) {
				byte[] requestPayload = prepareJSONGetPayload();
				HttpResponse httpResponse = networkProvider.simplePost(false, requestPayload, LOOPT_CELLID_SERVICE_GET,
						HEADERS_PAIR);
				int statusCode = httpResponse.getStatusLine().getStatusCode();
				if (statusCode != HttpStatus.SC_OK) {
					// The error body is read to its end before logging, so the connection can be
					// released; the coordinate is unchanged.
					httpResponse.getEntity().consumeContent();
					LoggerFactory.getLogger().print(ILogger.CELL_ID_SERVICE,
							TAG,
							"GET:status=" + statusCode + "|reason=" + httpResponse.getStatusLine().getReasonPhrase(),
							ILogger.DEBUG_INFO);
				} else {
					HttpEntity entity = httpResponse.getEntity();
					// getContentLength returns -1 when the length is unknown, which sends the read
					// to the stream-to-end branch below.
					int len = (int) entity.getContentLength();
					InputStream is = entity.getContent();
					try {
					byte[] data;
					if (len <= 0) {
						// unknown length: read until end of stream
						ByteArrayOutputStream bos = new ByteArrayOutputStream();
						int ch;
						while ((ch = is.read()) != -1) {
							bos.write(ch);
						}
						data = bos.toByteArray();
						processLocationResponse(data);
						// Returning here still runs the finally block, so the stream is closed on
						// this path too.
						return;
					}
					data = new byte[len];
					int bytesread = 0;
					// A single read may return fewer bytes than asked for: with len 500, a first
					// read of 300 leaves the next read filling the remaining 200 at offset 300.
					while (bytesread < len) {
						int read = is.read(data, bytesread, len - bytesread);
						if (read == -1) {
							// This exception is caught below and logged, so a cut-off reply leaves
							// the coordinate unchanged.
							throw new IOException("Premature end of data.  Content-Length was " + len
									+ " but could only read " + bytesread);
						}
						bytesread += read;
					}
					processLocationResponse(data);
					} finally {
						is.close();
					}
				}
			}
		}catch(Exception e){
			// Catches failures from payload building, the network and reading alike; none reach
			// the caller.
			LoggerFactory.getLogger().logException(ILogger.CELL_ID_SERVICE, TAG, e, "get:Exception");
		}
	}

	public void putLocationBasedOnCellID(double latitude,double longitude){
		try{
            // Uses the arguments, not the stored latitude and longitude, which shadow them here.
            byte[] requestPayload = prepareJSONPutPayload(latitude,longitude);
            // The reply is read to its end, so its connection goes back to the one-connection pool.
            networkProvider.simplePost(false,requestPayload,LOOPT_CELLID_SERVICE_PUT,HEADERS_PAIR).getEntity().consumeContent();
			
		}catch(Exception e){
			LoggerFactory.getLogger().logException(ILogger.CELL_ID_SERVICE, TAG, e, "putHttpRequest.");			
		}
	}
	
	
	/**
	 * Builds the JSON request asking for the location of the current cell tower.
	 */
	private byte[] prepareJSONGetPayload() throws JSONException {
		JSONObject jsonRequest = new JSONObject();
		jsonRequest.put("version", "1.0");
		jsonRequest.put("host", "maps.google.com");
		jsonRequest.put("home_mobile_country_code", mcc);
		jsonRequest.put("home_mobile_network_code", mnc);
		// The radio type comes from UserState, not from the class of the cell location object.
		jsonRequest.put("radio_type", mUserState.isGSM() ? "gsm" : "cdma");
		jsonRequest.put("request_address", Boolean.TRUE);
		jsonRequest.put("request_language", "en_US");

		JSONArray cellIDRequestArray = new JSONArray();
		JSONObject cellIDRequest = new JSONObject();
		// cell_id is sent as a string, while the other tower fields go as numbers.
		cellIDRequest.put("cell_id", "" + cellID);
		cellIDRequest.put("location_area_code", lac);
		cellIDRequest.put("mobile_country_code", mcc);
		cellIDRequest.put("mobile_network_code", mnc);
		cellIDRequestArray.put(cellIDRequest);
		jsonRequest.put("cell_towers", cellIDRequestArray);
		String requestInJsonTxt = jsonRequest.toString();

		return requestInJsonTxt.getBytes();
	}

	/*
	 * Builds the JSON request that reports the given location for the current cell tower.
	 */
	private byte[] prepareJSONPutPayload(double latitude, double longitude) throws JSONException {

		JSONObject jsonRequest = new JSONObject();
		jsonRequest.put("version", "1.0");
		jsonRequest.put("home_mobile_country_code", mcc);
		jsonRequest.put("home_mobile_network_code", mnc);
		jsonRequest.put("request_language", "en_US");

		JSONObject jsonLocationObject = new JSONObject();
		jsonLocationObject.put("latitude", latitude);
		jsonLocationObject.put("longitude", longitude);
		jsonRequest.put("location", jsonLocationObject);

		JSONArray cellIDRequestArray = new JSONArray();
		JSONObject cellIDRequest = new JSONObject();
		cellIDRequest.put("cell_id", "" + cellID);
		cellIDRequest.put("location_area_code", lac);
		cellIDRequest.put("mobile_country_code", mcc);
		cellIDRequest.put("mobile_network_code", mnc);
		cellIDRequestArray.put(cellIDRequest);
		jsonRequest.put("cell_towers", cellIDRequestArray);
		String requestInJsonTxt = jsonRequest.toString();

		return requestInJsonTxt.getBytes();

	}

	private void processLocationResponse(byte[] response) {
		try {
			// Decodes the bytes with the platform default charset.
			String txt = new String(response);
			JSONObject jsonResponse = new JSONObject(txt);
			// A reply without a location object throws JSONException here, which is logged below
			// and leaves the fields unchanged.
			JSONObject jsonLocation = jsonResponse.getJSONObject("location");
			if (jsonLocation != null) {
				latitude = jsonLocation.getDouble("latitude");
				longitude = jsonLocation.getDouble("longitude");
				lastUpdatedTime = System.currentTimeMillis();
			}

		} catch (Exception jsonException) {
			jsonException.printStackTrace();
			LoggerFactory.getLogger().logException(ILogger.CELL_ID_SERVICE, TAG, jsonException, "processLocationResponse");
		}
	}

	/**
	 * Formats a neighbouring cell's id as one log line.
	 */
	private String printNeighourCellInfo(NeighboringCellInfo nCellInfo) {

		StringBuilder loggingBuilder = new StringBuilder();
		loggingBuilder.append("cellid=" + nCellInfo.getCid()).append("\n");
		return loggingBuilder.toString();
	}

	private boolean refreshCellInfo() {

		// Country and network codes come from UserState on each refresh, not from the cell
		// location.
		mcc = mUserState.getMcc();
        mnc = mUserState.getMnc();

		boolean result = true;
        TelephonyManager mTelManager=(TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
		CellLocation cellLocation = mTelManager.getCellLocation();
        
		// Returns false only when the telephony service reports no cell location.
		if (cellLocation == null) {
			result = false;
		} else {

			// If neither branch runs, lac and cellID keep their earlier values and the method
			// still returns true.
			if (mUserState.isGSM()) {
				GsmCellLocation mCellLocation = (GsmCellLocation) cellLocation;
				cellID = mCellLocation.getCid();
				lac = mCellLocation.getLac();
			} else if (mUserState.isCDMA() && Build.VERSION.SDK_INT > Build.VERSION_CODES.DONUT) {
				CdmaCellLocation mCellLocation = (CdmaCellLocation) cellLocation;
				lac = mCellLocation.getNetworkId();
				cellID = mCellLocation.getBaseStationId();
			}
		}

		return result;
	}
}
