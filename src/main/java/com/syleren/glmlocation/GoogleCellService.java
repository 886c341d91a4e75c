/*
 * Looks up the device's rough position from its serving cell. It reads MCC and MNC from the
 * network operator string and the area and cell ids from TelephonyManager, then packs them into a
 * LocationRequest binary body. That body is posted over HTTP, and a 200 reply is parsed into a
 * LocationResponse. The result is null if a GSM or CDMA phone has no cell location, if the server
 * answers with another status, if the reply's code is nonzero, or if posting or parsing throws.
 */
package com.syleren.glmlocation;

import android.content.Context;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;

import com.syleren.log.ILogger;
import com.syleren.log.LoggerFactory;
import com.syleren.network.SimpleHttpClientProvider;

import java.io.DataInputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;

public class GoogleCellService {
	private static final String TAG = GoogleCellService.class.getSimpleName();
	private static final String url = "http://www.google.com/glm/mmap";
	private static final String[][] HEADERS_PAIR = {
		{"User-Agent", "WINM-TEST-USER-AGENT"},
		{"Content-Type", "application/binary"}
	};
	

	public static LocationResponse getLocationFromGoogle(Context context) {
		LocationResponse locResponse = null;
		int radioType = 0;
		int cid = 0;
		int lac = 0;
		int mcc = 0;
		int mnc = 0;

		// Get an instance of the phone's telephony manager
		TelephonyManager mTelManager = (TelephonyManager) context
			.getSystemService(Context.TELEPHONY_SERVICE);
		// parse MCC and MNC from String
		String networkOperator = mTelManager.getNetworkOperator();
		// The first three characters are the MCC and the rest the MNC, so "310260" gives mcc 310
		// and mnc 260; a string of three or fewer characters leaves both at 0.
		if (networkOperator != null && networkOperator.length() > 3) {
			mcc = Integer.parseInt(networkOperator.substring(0, 3));
			mnc = Integer.parseInt(networkOperator.substring(3));
		}

		// Get the device phone type (GSM or CDMA)
		int phoneType = mTelManager.getPhoneType();
		// Get the cell location (LAC and CID)
		CellLocation cellLocation = mTelManager.getCellLocation();
		// Phone types other than GSM and CDMA skip both branches below and send a request with
		// radio type, area and cell all 0.
		if (cellLocation == null && (phoneType == TelephonyManager.PHONE_TYPE_GSM
				|| phoneType == TelephonyManager.PHONE_TYPE_CDMA)) {
			return null;
		}
		// The cast assumes the cell location matches the phone type; a null location returns
		// null above.
		if (phoneType == TelephonyManager.PHONE_TYPE_GSM) {
			GsmCellLocation gsmCell = (GsmCellLocation) cellLocation;

			cid = gsmCell.getCid();
			lac = gsmCell.getLac();
			radioType = LocationRequest.RADIO_TYPE_GPRS;
		} else if (phoneType == TelephonyManager.PHONE_TYPE_CDMA) {
			CdmaCellLocation cdmaCell = (CdmaCellLocation) cellLocation;

			// For CDMA the network id fills the area-code slot and the base-station id fills the
			// cell-id slot, so both radio kinds use the same request fields.
			lac = cdmaCell.getNetworkId();
			cid = cdmaCell.getBaseStationId();
			radioType = LocationRequest.RADIO_TYPE_CDMA;
		}
		
		LocationRequest request =  new LocationRequest(radioType, mcc, mnc,
				lac, cid);
		LoggerFactory.getLogger().print(ILogger.GOOGLE_LOCATION_SERVICE, TAG, "Google CellServiceL:request="+
				request.toString(), ILogger.INFORMATION);
		
		// Post the request to the Google Cell Tower Location server
		SimpleHttpClientProvider networkProvider = new SimpleHttpClientProvider(
				GoogleCellService.url);
		try {
			HttpResponse response = networkProvider.simplePost(
					false,
					request.getBytes(),
					"",
					HEADERS_PAIR);
			// Only status 200 is parsed; any other status leaves locResponse null and just logs
			// the code.
			if (response.getStatusLine().getStatusCode() == 200) {
				HttpEntity entity = response.getEntity();
				
				DataInputStream in = new DataInputStream(entity.getContent());
				locResponse = LocationResponse.parseFromStream(in);
			} else {
				LoggerFactory.getLogger().print(ILogger.GOOGLE_LOCATION_SERVICE, TAG, 
						"Google CellService:responseCode=" + 
						response.getStatusLine().getStatusCode(), 
						ILogger.INFORMATION);
			}
		} catch (Exception e) {
			// Failures from getBytes, the post or a short reply stream are logged here and
			// swallowed, so the caller sees null rather than an exception.
			e.printStackTrace();
			LoggerFactory.getLogger().logException(ILogger.GOOGLE_LOCATION_SERVICE, TAG, e, "");
		} finally {
			// Shutdown runs on every path, including after a parse failure, so the connection is
			// released before returning.
			if (networkProvider != null) {
				networkProvider.shutdown();
			}
		}
		
		return locResponse;
	}
}
