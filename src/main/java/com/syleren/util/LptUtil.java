/*
 * Static helpers used across the app: dialog views, phone-number parsing and formatting, hex
 * conversion of byte arrays, relative and absolute date text, great-circle distance and compass
 * direction, a temporary photo file with a picker intent, and icon or title lookups. Most methods
 * keep no state, but a few share static fields. getTimeAgo and getFormatDateTime reuse lazily
 * created Calendar instances. temporaryImageFilePath caches one path for the life of the process.
 * The two check-in title arrays are filled on first use from pipe-separated string resources.
 * launchPhotoPicker and clearTempPhotoFile both resolve their file through temporaryImageFilePath,
 * so they always act on the same path.
 */
package com.syleren.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.syleren.R;
import com.syleren.data.GPSCoordinate;
import com.syleren.data.LikeDislikeWrapper;
import com.syleren.data.QualifiedCoordinate;
import com.syleren.data.friend.LptFriend;
import com.syleren.log.ILogger;
import com.syleren.log.LoggerFactory;
import com.syleren.service.CoreServices;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Holds only static members; the Calendar fields and caches below are shared by every caller in
 * the process.
 */
public class LptUtil {
	public static final String TAG = LptUtil.class.getSimpleName();
	private final static DateFormatSymbols dateSymb = new DateFormatSymbols();
	public static long RADIUS_OF_EARTH = -1;

	/**
	 * Earth radius in meters; distanceBetweenPointsInMeters multiplies the Haversine central
	 * angle, in radians, by it.
	 */
	private static double Radius = 6371000;

	/**
	 * Reused by getTimeAgo for the current and the compared instant; created on the first call and
	 * overwritten by each later call.
	 */
	private static Calendar sGetTimeAgoNowCalendar;
	private static Calendar sGetTimeAgoThenCalendar;
	private static Calendar sGetFormatDateTimeCalendar;
	/**
	 * Absolute path of the temporary photo, set on the first call to temporaryImageFilePath and
	 * returned unchanged afterwards.
	 */
	private static volatile String sTemporaryImageFile;
		
	/**
	 * Boundaries of the eight 45-degree compass arcs used by getCardinalDirectionFromRadians; each
	 * arc is centred on a multiple of PI/4, so E spans -PI/8..PI/8, NE spans PI/8..3PI/8, and so
	 * on.
	 */
	public static final double PI_1_8 = (Math.PI / 8);
	public static final double PI_3_8 = (3 * Math.PI / 8);
	public static final double PI_5_8 = (5 * Math.PI / 8);
	public static final double PI_7_8 = (7 * Math.PI / 8);
	
	/**
	 * A process counts as foreground when its importance value is at most IMPORTANCE_FOREGROUND,
	 * because lower importance numbers mean higher priority; any larger value, such as a visible
	 * or background process, gives false.
	 */
	public static boolean isLooptInForeground (Context aContext)
	{
		boolean isForeground = false;
		ActivityManager am = (ActivityManager) aContext.getSystemService(android.content.Context.ACTIVITY_SERVICE);
      	List<RunningAppProcessInfo> l = am.getRunningAppProcesses();
        Iterator<RunningAppProcessInfo> i = l.iterator();
        
        while(i.hasNext())
        {
           RunningAppProcessInfo info = (RunningAppProcessInfo)(i.next());
           // Only the first process named "com.syleren" is checked; if none is found, the result is
           // false.
           if(info.processName.equalsIgnoreCase("com.syleren"))
           {
	            // Builds a "name|importance|" string used only in the log line below.
	            StringBuilder stringBuilder = new StringBuilder();
	            stringBuilder.append(info.processName).append("|");
	            stringBuilder.append(info.importance).append("|");	        
	            
	            if (info.importance <= RunningAppProcessInfo.IMPORTANCE_FOREGROUND)
	            	isForeground = true;
	            else
	            	isForeground = false;
	            
	            LoggerFactory.getLogger().print(ILogger.SYSTEM, TAG, "APP=" + stringBuilder.toString() + "\t isForeground=" + isForeground, ILogger.INFORMATION);
	            break;
           }
       }
		return isForeground;
	}

	/**
	 * Inflates the shared dialog title layout with no parent, so the view can be handed to
	 * AlertDialog.Builder.setCustomTitle, as launchPhotoPicker does.
	 */
	public static View getCustomDialogTitle(Context context, int message)
	{
		View view = LayoutInflater.from(context).inflate(R.layout.dialog_title, null);
		((TextView)view.findViewById(R.id.dialog_title_text)).setText(message);

		return view;
	}

	/**
	 * Inflates the image-plus-text dialog layout; this overload takes the message as a string
	 * resource id, and the next one takes literal text.
	 */
	public static View getCustomDialogView(Context context, int imageId, int message)
	{
		View view = LayoutInflater.from(context).inflate(R.layout.dialog_deal_alert, null);
		ImageView img = (ImageView) view.findViewById(R.id.dialog_image);
		img.setImageResource(imageId);
		((TextView)view.findViewById(R.id.dialog_text)).setText(message);

		return view;
	}

	public static View getCustomDialogView(Context context, int imageId, String message)
	{
		View view = LayoutInflater.from(context).inflate(R.layout.dialog_deal_alert, null);
		ImageView img = (ImageView) view.findViewById(R.id.dialog_image);
		img.setImageResource(imageId);
		((TextView)view.findViewById(R.id.dialog_text)).setText(message);

		return view;
	}
	
	/**
	 * Maps the wrapper's type to 1 or 2 when it is exactly one of those, and to 0 for any other
	 * value.
	 */
	public static byte getLikeDislikeItemType(LikeDislikeWrapper likeDislikeWrapper) {
		byte rc = 0;
		switch (likeDislikeWrapper.type) {
		case 1:
			rc = 1;
			break;
		case 2:
			rc = 2;
			break;
		}
		return rc;
	}
	
	/**
	 * Tests the lower-cased source for each keyword in turn, so a source containing several
	 * keywords gets the first one checked; anything else gets the generic icon. A null source
	 * throws NullPointerException.
	 */
	public static int getEventSourceIcon(String ecSource) {
		int res = 0;
		
		String str = ecSource.toLowerCase();

		if (str.indexOf("zvents") != -1) {
			res = R.drawable.ic_pulse_source_zvents;
		} else if (str.indexOf("metromix") != -1) {
			res = R.drawable.ic_pulse_source_metromix;
		} else if (str.indexOf("sonicliving") != -1) {
			res = R.drawable.ic_pulse_source_sonicliving;
		} else {
			res = R.drawable.ic_pulse_source_source_generic;
		}
		return res;
	}
	
	/**
	 * Builds a 10-character string of letters from a new Random. Math.abs(nextInt() % 25) gives an
	 * offset from 0 to 24, added to 'A' when nextInt() % 2 equals 1 (a positive odd draw) and to
	 * 'a' otherwise.
	 */
	public final static String randomString() {
        Random rn = new Random();
        int len = 10; // string length
        
        char cR[] = new char[len];
        
        char r;
        for (int i = 0; i < len; i++) {
                r = (char) java.lang.Math.abs(rn.nextInt() % 25);
                r = (char) ( r + ((rn.nextInt() % 2 == 1) ? 'A' : 'a') );
                cR[i] = r;
        }
        
        return (new String (cR));
	}

	/**
	 * @param phoneNumber
	 *            Phone number, represented as an end-user visible string.
	 *
	 * @return Formatted phone number as a String, null or the empty String if
	 *         the number cannot be formatted.
	 */
	public static String getFormattedPhoneNumber(String phoneNumber) {
		// Null and empty input both return the empty string without calling PhoneNumberUtils.
		if (phoneNumber == null || phoneNumber.length() == 0) {
			return ""; //$NON-NLS-1$
		}

		// Drop a leading '1' before formatting.
		if (phoneNumber.startsWith("1")) { //$NON-NLS-1$
			phoneNumber = phoneNumber.substring(1);
		}

		// Example: "14155551234" loses its leading 1 above, so "4155551234" is what gets
		// formatted.
		return PhoneNumberUtils.formatNumber(phoneNumber);
	}

	/**
	 * Checks only the decimal digit count of the long: up to 16 digits when international, exactly
	 * 10 otherwise. Leading zeros vanish in the conversion, so 0123456789 has 9 digits and fails
	 * the domestic check.
	 */
	public final static boolean isValidPhoneNumber (long phone, boolean isInternational)
	{
		String phoneString = String.valueOf (phone);

		if (isInternational)
		{
			if (phoneString.length() > 16)
				return false;
			else
				return true;
		}
		else
		{
			if (phoneString.length() != 10)
				return false;
			else
				return true;
		}

	}

	/**
	 * Concatenates byteToHex for each byte, giving two upper-case hex digits per byte: {0x0A,
	 * (byte)0xFF} becomes "0AFF". Null input throws NullPointerException.
	 */
	public static String bytesToHex(byte[] in) {
	    final StringBuffer buf = new StringBuffer();
	    for (int i=0; i<in.length; ++i) {
	        buf.append(byteToHex(in[i]));
	    }
	    return buf.toString();
	}

	public static String byteToHex(byte b) {
	    final StringBuffer buf = new StringBuffer();
	    // A byte is widened to int with sign extension before >>>, so the & 0x0F mask is what
	    // keeps only the high nibble: (byte)0xFF yields 0x0F, printed as 'F'.
	    buf.append(toHexChar((b >>> 4) & 0x0F));
	    buf.append(toHexChar(b & 0x0F));
	    return buf.toString();
	}

	public static char toHexChar(int i) {
		// Defined for 0 through 15: 0..9 map from '0' and 10..15 map from 'A'.
		return (i >= 0 && i <= 9) ? (char) ('0' + i) : (char) ('A' + (i-10));
	}

	/**
	 * BigInteger reads the bytes as signed two's complement and drops leading zeros, so {0x00,
	 * 0x0A} prints "a" and {(byte)0xFF} prints "-1"; the output is lower case and differs from
	 * bytesToHex.
	 */
	public static String toHexString(byte[] in) {
		return in != null ? new BigInteger(in).toString(16) : "NULL"; //$NON-NLS-1$
	}

	/**
	 * Produces the same upper-case, two-digits-per-byte text as bytesToHex, but returns null for
	 * null or empty input.
	 */
	public static String byteArrayToHexString(byte[] b){
		String result = null;
		
		if (b != null && b.length > 0) {
			String[] pseudo = { "0", "1", "2", "3", "4", "5", "6", "7", //$NON-NLS-1$ $NON-NLS-2$ $NON-NLS-3$
					"8", "9", "A", "B", "C", "D", "E", "F" }; //$NON-NLS-1$ $NON-NLS-2$ $NON-NLS-3$ $NON-NLS-4$ $NON-NLS-5$ $NON-NLS-6$
			// Reserves three chars per byte, more than the two actually appended.
			StringBuffer out = new StringBuffer(b.length * 3);

			for (int i = 0; i < b.length; i++) {
				byte ch = (byte) (b[i] & 0xF0); // strip off high nibble
				ch = (byte) (ch >>> 4);
				// shift the bits down
				ch = (byte) (ch & 0x0F);
				// must do this is high order bit is on!
				
				out.append(pseudo[(int) ch]); // convert the nibble to a String
												// Character
				ch = (byte) (b[i] & 0x0F); // strip off low nibble
				out.append(pseudo[(int) ch]); // convert the nibble to a String
												// Character
			}

			result = new String(out);
		}

		return result;
	}

	/**
	 * Inverse of bytesToHex: each pair of characters becomes one byte, high digit first, so "0AFF"
	 * gives {0x0A, (byte)0xFF}. An odd length throws StringIndexOutOfBoundsException on the last
	 * pair, and a non-hex character contributes -1 from Character.digit.
	 */
	public static byte[] hexStringToByteArray(String s) {
		int len = s.length();
		byte[] data = new byte[len / 2];

		for (int i = 0; i < len; i += 2) {
			data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4) + Character
					.digit(s.charAt(i + 1), 16));
		}

		return data;
	}

	/**
	 * Strips separators, then drops a leading "+1", or a leading "1" when exactly 11 characters
	 * remain. Example: "1 (415) 555-1234" becomes "14155551234", then "4155551234".
	 */
	public static String stripNonDigitsAndCountryCode(String str) {
		String strRet = PhoneNumberUtils.stripSeparators(str);
		if (strRet.startsWith("+1")) //$NON-NLS-1$
			strRet = strRet.substring(2);
		else if (strRet.startsWith("1") && strRet.length() == 11) //$NON-NLS-1$
			strRet = strRet.substring(1);
		return strRet;
	}

	/**
	 * Removes only ASCII spaces by copying the chunks between them; tabs and other whitespace
	 * stay. Trace for " a b ": chunks "", "a" and "b" are appended, and the final index equals the
	 * length, so the result is "ab".
	 */
	public static String removeSpaces(String str) {
		int indexOfSpace = str.indexOf(' ');

		// If no spaces, just return the string and save some time.
		if (indexOfSpace == -1) {
			return str;
		}

		int indexOfPrev = 0;
		int lenOrig = str.length();
		StringBuilder sb = new StringBuilder(lenOrig);

		while (indexOfSpace != -1) {
			// add non space item to return str
			sb.append(str.substring(indexOfPrev, indexOfSpace));
			// set previous pointer to next after the found space
			indexOfPrev = indexOfSpace + 1;
			// find next space starting after previous space
			indexOfSpace = str.indexOf(' ', indexOfSpace + 1);
		}

		// add last chunk from prev to end if not 0 length. Protects against case
		// of string has trailing space
		if (indexOfPrev != lenOrig) {
			sb.append(str.substring(indexOfPrev, lenOrig));
		}

		return sb.toString();
	}

	/**
	 *
	 * @param str
	 *            The original String.
	 * @param strToFind
	 *            The string to be replaced.
	 * @param strToReplace
	 *            The new string to replace with.
	 * @param numberOfReplaces
	 *            Only replace numberOfReplaces many occurance.
	 * @return The new string with replacement done.
	 */
	public static String strReplace(String str, String strToFind,
			String strToReplace, int numberOfReplaces) {
		// A count of zero or less returns str unchanged. Because every pass restarts at index 0,
		// text inserted by a replacement can be matched again: replacing "a" with "aa" twice in
		// "a" gives "aaa".
		String strReturn = str;

		// Each pass searches the already replaced string from its start.
		for (int i = 0; i < numberOfReplaces; i++) {
			int idx = strReturn.indexOf(strToFind);
			if (idx == -1) {
				break;
			}
			StringBuffer strBuf = new StringBuffer();
			strBuf.append(strReturn.substring(0, idx));
			strBuf.append(strToReplace);
			strBuf.append(strReturn.substring(idx + strToFind.length(), strReturn.length()));
			strReturn = strBuf.toString();
		}

		return strReturn;
	}

	// Attempts to return a valid phone number of up to 16 digits. Prefixed +1s will be
	// treated valid.
	// Returns -1 as an error.
	public static long getPhoneNumberFromString(String str) {
		// Applies the same separator and country-code handling as stripNonDigitsAndCountryCode,
		// then requires every remaining character to be a digit. Example: "+1 415-555-1234" gives
		// 4155551234.
		String msisdn = PhoneNumberUtils.stripSeparators(str);
		if (msisdn == null || msisdn.length() == 0)
			return -1;
		if (msisdn.startsWith("+1")) //$NON-NLS-1$
			msisdn = msisdn.substring(2);
		else if (msisdn.startsWith("1") && msisdn.length() == 11) //$NON-NLS-1$
			msisdn = msisdn.substring(1);
		msisdn = removeSpaces(msisdn);
		// Any non-digit left over makes the result -1; for instance a '+' not followed by 1, as in
		// "+44 20 1234 5678", survives stripping and fails here.
		for (int i = 0; i < msisdn.length(); i++) {
			if (!Character.isDigit(msisdn.codePointAt(i)))
				return -1;
		}
		// An empty result after stripping, or more than 16 digits, gives -1; up to 16 digits
		// always fits in a long.
		if (msisdn.length() == 0 || msisdn.length() > 16)
			return -1;
		return Long.parseLong(msisdn);

	}

	public static double roundToDecimals(double d, int c) {
		// The value is rounded to the nearest step and overflows for large d * 10^c. Example: (2.567, 2)
		// → 257 / 100 = 2.57.
		int temp = (int) Math.round(d * Math.pow(10, c));
		// Dividing by the same power of ten restores the scale. A negative c rounds to tens,
		// hundreds and so on: (1234, -2) gives 12, then 1200.
		return (((double) temp) / Math.pow(10, c));
	}

	// Attempts to return a valid 10 digit phone number. Prefixed +1s will be
	// treated valid.
	// Returns -1 as an error.
	public static long getUSPhoneNumberFromString(String str) {
		// Uses the same steps as getPhoneNumberFromString but requires exactly ten digits, so "+1
		// (415) 555-1234" gives 4155551234, while a seven-digit local number gives -1.
		String msisdn = PhoneNumberUtils.stripSeparators(str);
		if (msisdn == null || msisdn.length() == 0)
			return -1;
		if (msisdn.startsWith("+1")) //$NON-NLS-1$
			msisdn = msisdn.substring(2);
		else if (msisdn.startsWith("1") && msisdn.length() == 11) //$NON-NLS-1$
			msisdn = msisdn.substring(1);
		msisdn = removeSpaces(msisdn);
		for (int i = 0; i < msisdn.length(); i++) {
			if (!Character.isDigit(msisdn.codePointAt(i)))
				return -1;
		}

		if (msisdn.length() != 10)
			return -1;
		else
			return Long.parseLong(msisdn);
	}

	/*
	 * Returns the deviceID, to be used to uniquely identify the (handset)
	 * device. This may be the routable RMN (if such a thing is used) or it may
	 * be a not-printed-on-the-case serial number.
	 */
	public static String getDeviceId(TelephonyManager teleManager) {
		// Prefixes the telephony device id with a tag for the radio type. Any phone type other
		// than GSM, CDMA or none throws RuntimeException, so callers on other radios receive an
		// exception instead of an id.
		String deviceId;
		int phoneType = teleManager.getPhoneType();

		switch (phoneType) {
		case TelephonyManager.PHONE_TYPE_GSM:
			deviceId = "IMEI:" + teleManager.getDeviceId(); //$NON-NLS-1$
			break;
		case TelephonyManager.PHONE_TYPE_CDMA:
			deviceId = "ESN:" + teleManager.getDeviceId(); //$NON-NLS-1$
			break;
		case TelephonyManager.PHONE_TYPE_NONE:
			deviceId = "EMULATOR"; //$NON-NLS-1$
			break;
		default:
			throw new RuntimeException("Only implemented for GSM."); //$NON-NLS-1$
		}
		return deviceId;
	}

	/**
	 * Turns the gap between two epoch-millisecond instants into text. Under a minute, or a future
	 * instant, gives the "now" resource; under an hour gives minutes; later on the same calendar
	 * day gives a clock time; the previous day of the same year gives "Yesterday"; anything else
	 * gives a day count. The two shared static calendars are written on every call, so calls must
	 * not overlap across threads.
	 */
	public static String getTimeAgo(long timeNow, long timetoCheck, Context context) {
		String timeAgo = null;
		if (sGetTimeAgoNowCalendar == null) {
			sGetTimeAgoNowCalendar = Calendar.getInstance();
		}
		if (sGetTimeAgoThenCalendar == null) {
			sGetTimeAgoThenCalendar = Calendar.getInstance();
		}
		Calendar now = sGetTimeAgoNowCalendar;
		Calendar then = sGetTimeAgoThenCalendar;
		// Both calendars use the default time zone, so the same-day and yesterday checks follow
		// local dates.
		now.setTimeInMillis(timeNow);
		then.setTimeInMillis(timetoCheck);
		// Now
		if (timetoCheck > timeNow || (timeNow - timetoCheck) < 60000) {
			return context.getString(R.string.time_now);
		}

		// 1 minute ago to 59 minutes ago
		else if ((timeNow - timetoCheck) < (60 * 60000)) {
			long diff = timeNow - timetoCheck;
			long divisor = 1000 * 60;
			// Integer division truncates: 119 999 ms is 1 minute, and 3 599 999 ms is 59 minutes.
			long minutesAgo = diff / divisor;
			if (minutesAgo == 1) {
				timeAgo = context.getString(R.string.time_ago_single, Long.toString(minutesAgo));
			} else {
				// "5 minutes ago";
				timeAgo = context.getString(R.string.time_ago_plural, Long.toString(minutesAgo));
			}
			return timeAgo;
		}
		// 60 minutes ago or more
		else {
			boolean sameDay = now.get(Calendar.DAY_OF_MONTH) == then.get(Calendar.DAY_OF_MONTH) && now.get(Calendar.MONTH) == then.get(Calendar.MONTH)
					&& now.get(Calendar.YEAR) == then.get(Calendar.YEAR);

			// Compares day-of-year within one year only, so 1 January against 31 December of the
			// previous year falls through to the day count.
			boolean isYesterday = now.get(Calendar.DAY_OF_YEAR) == then.get(Calendar.DAY_OF_YEAR) + 1
					&& now.get(Calendar.YEAR) == then.get(Calendar.YEAR);

			// Same day use time;
			if (sameDay) {
				// HOUR is the 12-hour field and reads 0 at noon and midnight, shown as 12.
				// Example: 14:05 gives "2:05pm".
				int hour = then.get(Calendar.HOUR);
				if (hour == 0) {
					hour = 12;
				}
				int minute = then.get(Calendar.MINUTE);
				StringBuilder builder = new StringBuilder();
				builder.append(hour).append(":"); //$NON-NLS-1$
				if (minute < 10) {
					builder.append("0" + minute); //$NON-NLS-1$
				} else {
					builder.append(minute);
				}
				builder.append(then.get(Calendar.AM_PM) == 0 ? "am" : "pm"); //$NON-NLS-1$ $NON-NLS-2$
				return builder.toString();
			}
			// Previous day of the same year
			else if (isYesterday) {
				return "Yesterday"; //$NON-NLS-1$
			}
			// Otherwise count the days apart
			else {
				int yearsApart = (now.get(Calendar.YEAR) - then.get(Calendar.YEAR));
				// Counts 365 days per year. Example: now 10 March (day 69) and then 2 March (day
				// 61) give "8 days ago"; 5 January against 20 December of the prior year (day 354)
				// gives 365 + 5 - 354 = 16.
				int daysApart = yearsApart * 365 + (now.get(Calendar.DAY_OF_YEAR) - then.get(Calendar.DAY_OF_YEAR));
				return daysApart + " days ago"; //$NON-NLS-1$
			}
		}
	}

	public static String getFormatDateTime(long time) {
		// Defaults to a line break between the date and the time.
		return getFormatDateTime(time, true);
	}

	public static String getFormatDateTime(long time, boolean newLine) {
		// Defaults to including the time.
		return getFormatDateTime(time, newLine, true);
	}

	/**
	 * Formats as day-month-year, then a newline or space, then an optional h:mm am/pm, such as
	 * "1-May-2010\n8:05am". When includeTime is false the separator is still appended, so the
	 * result ends with it. Reuses one static calendar, created on the first call in the default
	 * zone.
	 */
	public static String getFormatDateTime(long time, boolean newLine, boolean includeTime) {
		if (sGetFormatDateTimeCalendar == null) {
			TimeZone localTimeZone = new GregorianCalendar().getTimeZone();
			sGetFormatDateTimeCalendar = Calendar.getInstance(localTimeZone);
		}
		Calendar cal = sGetFormatDateTimeCalendar;
		cal.setTimeInMillis(time);
		StringBuilder builder = new StringBuilder();
		
		// To construct something like: 1-May-2010
		builder.append(cal.get(Calendar.DAY_OF_MONTH)).append("-"); //$NON-NLS-1$
		// getShortMonths is indexed by Calendar.MONTH, which is 0-based, and uses the default
		// locale's abbreviations.
		builder.append(dateSymb.getShortMonths()[cal.get(Calendar.MONTH)]).append("-"); //$NON-NLS-1$
		builder.append(cal.get(Calendar.YEAR));
	
		if (newLine) {
			builder.append("\n");   //$NON-NLS-1$
		} else {
			builder.append(" "); //$NON-NLS-1$
		}

		if (!includeTime) {
			return builder.toString();
		}

		int hour = cal.get(Calendar.HOUR);
		if (hour == 0) {
			builder.append("12"); //$NON-NLS-1$
		} else {
			builder.append(hour);
		}
		builder.append(":"); //$NON-NLS-1$

		
		// To construct something like: 8:30am; the construction of the string looks ugly, but then it's faster for string concat.
		int minute = cal.get(Calendar.MINUTE);
		if (minute < 10) {
			builder.append("0" + minute); //$NON-NLS-1$
		} else {
			builder.append(minute);
		}

		builder.append(cal.get(Calendar.AM_PM) == 0 ? "am" : "pm"); //$NON-NLS-1$ $NON-NLS-2$
		return builder.toString();
	}

	/**
	 * Integer.MAX_VALUE marks an unknown distance and gives an empty string; for an int, the >=
	 * 0.01 test admits every value from 0 up. Meters become miles via 0.621371192 per km, so 0 to
	 * 16 m reads "Nearby ", and 1609 m gives 0.9998 mi, shown as "1.00 mi away  " with two
	 * trailing spaces.
	 */
	public static String getDistanceAsString(int distanceInMeters) {
		String friendDistance;
		if (distanceInMeters == Integer.MAX_VALUE) {
			friendDistance = "";
		} else if (distanceInMeters >= 0.01) {
			// TODO: This is only for US miles...
			double miles = ((distanceInMeters * 0.621371192) / 1000);
			if ((miles - 0.00) < 0.01) {
				friendDistance = "Nearby "; //$NON-NLS-1$
			} else {
				// String.format uses the default locale, so the decimal separator can be a comma.
				friendDistance = String.format("%.2f mi away  ", miles); //$NON-NLS-1$
			}
		} else {
			friendDistance = "";
		}
		return friendDistance;
	}

	/**
	 * Null gives "". A name whose trimmed length exceeds 9 is cut to the first 8 characters of the
	 * untrimmed string plus "...", so "Christopher" becomes "Christop...", while a 9-character
	 * name stays whole.
	 */
	public static String getFormattedFirstName(String friendFirstName) {
		// Show maximum 8 letters.
		if (friendFirstName == null) {
			return "";
		}
		
		if (friendFirstName.trim().length() > 9) {
			
			// replace extra letters with "..."
			friendFirstName = friendFirstName.substring(0, 8) + "..."; //$NON-NLS-1$
		}

		return friendFirstName;
	}

	/**
	 * Returns the first non-empty space-separated part of the given name.
	 *
	 * @param fullName
	 *            A full name value in "FirstName LastName" form.
	 * @return The first-name portion of the given name value.
	 */
	public static String getFirstNameFromFullName(String fullName) {
		String firstName = ""; //$NON-NLS-1$

		if (fullName != null) {
			// Splitting on single spaces leaves empty strings where spaces repeat or lead; the
			// loop skips them, so "  Ann Lee" gives "Ann".
			String[] names = fullName.split(" ");
			for (String name : names) {
				String trimmedName = name.trim();
				if (trimmedName.length() > 0) {
					return trimmedName;
				}
			}
		}

		return firstName;
	}

	/**
	 * Synchronized so the path is computed only once. It prefers a new .jpg temp file inside a
	 * subdirectory of external storage, falls back to the storage root when that directory cannot
	 * be made, and uses a fixed path when file creation throws IOException. The cached path is
	 * returned later even if the file has since been deleted.
	 */
	public synchronized static String temporaryImageFilePath() {
		if (sTemporaryImageFile == null) {
			try {
				File dir = Environment.getExternalStorageDirectory();
				
				File deleteFile = new File(dir, "Loopt");  //$NON-NLS-1$
				// Creates the directory for photo, in case it doesn't exist
				boolean created = deleteFile.mkdir() || deleteFile.isDirectory(); 
				File tempFile = null;
				if (created) {
					// If it has been created, put the temp photo file in the directory. 
					tempFile = File.createTempFile("loopt_temp_photo_", ".jpg", deleteFile);  //$NON-NLS-1$  //$NON-NLS-2$
				} else {
					// In case the directory creation fails
					tempFile = File.createTempFile("loopt_temp_photo_", ".jpg", dir);  //$NON-NLS-1$ //$NON-NLS-2$
				}
				
				// deleteOnExit runs only when the VM exits normally; launchPhotoPicker and
				// clearTempPhotoFile also delete the file explicitly.
				tempFile.deleteOnExit();
				sTemporaryImageFile = tempFile.getAbsolutePath();
			} catch (IOException e) {
				sTemporaryImageFile = "/sdcard/loopt_tmp_photo.jpg"; //$NON-NLS-1$
			}
		}

		return sTemporaryImageFile;
	}

	/**
	 * Deletes any existing temp file first, so the picker writes a fresh image there; if the
	 * delete fails it shows an error dialog and does not launch. The result comes back to the
	 * activity's onActivityResult with requestCode.
	 */
	public static void launchPhotoPicker(Activity activity, int requestCode) {
		File photoFile = new File(temporaryImageFilePath());

		if (photoFile.exists()) {
			if (!photoFile.delete()) {
				Log.w(TAG, "Tried to delete temp file but couldn't"); //$NON-NLS-1$

				new AlertDialog.Builder(activity)
				.setCustomTitle(LptUtil.getCustomDialogTitle(activity, R.string.activity_error))
				.setMessage(activity.getString(R.string.photo_picker_error_message))
				.setPositiveButton(R.string.button_ok_label, null)
				.show();

				return;
			}
		}

		Intent intent = new Intent(Intent.ACTION_GET_CONTENT, null);
		intent.setType("image/*"); //$NON-NLS-1$
		// These extras ask a cropping picker for a 1:1 crop scaled to 800 by 800 pixels and saved
		// as JPEG at the temp file's Uri.
		intent.putExtra("crop", "true"); //$NON-NLS-1$ //$NON-NLS-2$
		intent.putExtra("aspectX", 1); //$NON-NLS-1$
		intent.putExtra("aspectY", 1); //$NON-NLS-1$
		intent.putExtra("outputX", 800); //$NON-NLS-1$
		intent.putExtra("outputY", 800); //$NON-NLS-1$
		intent.putExtra("scale", true); //$NON-NLS-1$
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
		intent.putExtra("outputFormat", "JPEG"); //$NON-NLS-1$ //$NON-NLS-2$

		try {
			// When no app handles the intent, the dialog below is shown instead of letting
			// ActivityNotFoundException propagate.
			activity.startActivityForResult(intent, requestCode);
		} catch (ActivityNotFoundException e) {
			new AlertDialog.Builder(activity)
			.setTitle("Error") //$NON-NLS-1$
			.setMessage("Can't find photo picker") //$NON-NLS-1$
			.setPositiveButton("OK", null) //$NON-NLS-1$
			.show();
		}
	}

	/**
	 * Deletes the file at the cached temp path if it exists, ignoring the delete result. If no
	 * path is cached yet, temporaryImageFilePath creates the file first, and this then removes it.
	 */
	public static void clearTempPhotoFile() {
		File photoFile = new File(temporaryImageFilePath());
		if (photoFile.exists()) {
			photoFile.delete();
		}
	}

	/**
	 * Null for either array gives false, even when both are null; otherwise compares element by
	 * element, so two empty arrays are equal.
	 */
	public final static boolean areByteArraysEqual(byte[] b1, byte[] b2) {
		if (b1 == null || b2 == null || b1.length != b2.length)
			return false;

		for (int i = 0; i < b1.length; i++) {
			if (b1[i] != b2[i]) {
				return false;
			}
		}

		return true;
	}
	
	/**
	 * Returns true for null, for an empty array and for an array of only zero bytes; the first
	 * nonzero byte returns false.
	 */
	public static boolean isBlankGUID (byte[] bytes)
	{
		if (bytes == null)
		{
			return true;
		}
		else
		{
			for (byte b : bytes)
			{
				if (b != 0)
				{
					return false;
				}
			}
			
			return true;
		}
	}
	
	/**
	 * Raw coordinates are divided by 100000 to get degrees before conversion to radians, so
	 * 3777493 becomes 37.77493°. Example: two points 100000 units apart in latitude are about 111
	 * 195 m apart.
	 */
	public static double distanceBetweenPointsInMeters (GPSCoordinate a, GPSCoordinate b)
	{
		// Haversine formula
		double rlat1 = a.latitude / 100000.0d;
		double rlat2 = b.latitude / 100000.0d;
		double rlng1 = a.longitude / 100000.0d;
		double rlng2 = b.longitude / 100000.0d;
		
	    double dLat = Math.toRadians(rlat2-rlat1);
	    double dLon = Math.toRadians(rlng2-rlng1);
	    double lat1 = Math.toRadians(rlat1);
	    double lat2 = Math.toRadians(rlat2);

	    double haversinX = Math.sin(dLat/2) * Math.sin(dLat/2) + Math.sin(dLon/2) * Math.sin(dLon/2) * Math.cos(lat1) * Math.cos(lat2); 
	    // atan2 of the square roots gives the central angle in radians; it behaves well even when
	    // haversinX is close to 0 or 1.
	    double haversinC = 2 * Math.atan2(Math.sqrt(haversinX), Math.sqrt(1-haversinX)); 
	    double distance = Radius * haversinC;
		return distance;
	}
	
	/**
	 * Fisher-Yates in place: each pass picks k in [0, n) before decrementing n, then swaps slot
	 * n-1 with k, so each permutation is equally likely under the generator. Null or empty arrays
	 * are left untouched.
	 */
	public static void shuffle(Object[] array) {
		if (array == null || array.length == 0)
			return;
		
		Random rnd = new Random();
		int n = array.length;
		while (n > 0) {
			int k = rnd.nextInt(n);
			n--;
			Object temp = array[n];
			array[n] = array[k];
			array[k] = temp;
		}
	}

	/**
	 * Adds the default zone's current offset to epoch millis, so the UTC fields of the result read
	 * as local wall-clock time; at UTC-5 it subtracts 18 000 000 ms.
	 */
	public static long getCurrentTimeWithLocalOffset() {
		long offset = TimeZone.getDefault().getOffset(System.currentTimeMillis());
		return (System.currentTimeMillis() + offset);
	}

	/**
	 * The returned calendar is in the default zone, so its fields reflect the already shifted
	 * instant from getCurrentTimeWithLocalOffset.
	 */
	public static Calendar getCalendarWithLocalTime() {
		Date localDate = new Date(getCurrentTimeWithLocalOffset());
		Calendar cal = Calendar.getInstance();
		cal.setTime(localDate);
		return cal;
	}
	
	/**
	 * Subtracts the default zone's offset at each instant before formatting in that zone, the
	 * reverse of getCurrentTimeWithLocalOffset, so inputs are treated as local wall-clock times
	 * held in UTC fields. Output looks like "Sat, May 1, 8:30 PM - 10:00 PM"; an end of 0 or less
	 * omits the range, and names follow the default locale.
	 */
	public static String getEventDateString(long start, long end) {
		// start
		long time = start
				- TimeZone.getDefault().getOffset(start);
		SimpleDateFormat formatter = new SimpleDateFormat("EEE, MMM d, h:mm a"); //$NON-NLS-1$
		String toReturn = formatter.format(new Date(time));
		
		if (end > 0) {
			formatter = new SimpleDateFormat(" '-' h:mm a"); //$NON-NLS-1$
			time = end
					- TimeZone.getDefault().getOffset(end);
			toReturn += formatter.format(new Date(time));
		}
		return toReturn;
	}
	
	/**
	 * Returns whether or not the given CoreServices GPSCoordinate instance and
	 * QualifiedCoordinate instance refer to the same location.
	 */
	public static boolean locationsAreEquivalent(GPSCoordinate location, QualifiedCoordinate coordinate) {
		// Compares the raw latitude and longitude fields exactly; null on either side gives false.
		return ((location != null) && (coordinate != null) && (location.latitude == coordinate.latitude) && (location.longitude == coordinate.longitude));
	}

	public static QualifiedCoordinate getMyLocation() {
		// Falls back to new QualifiedCoordinate(0, 0, 0) when LptFriend.hasValidCordination
		// rejects the current user's data.
		LptFriend me = CoreServices.getFriendDataManager().getMe();
		
		QualifiedCoordinate myLocation;
		if (LptFriend.hasValidCordination(me)) {
			myLocation = me.getLastKnowLocation().getCoordinate(); 
		} else {
			myLocation = new QualifiedCoordinate(0, 0,0); 
		}
		
		return myLocation;
	}
	
	// Get a cardinal direction for a GPS coordinate in relation to the user's current location
	public static String getCardinalDirectionFromMyLocation(GPSCoordinate coordinates) {
		// Takes the latitude difference as y and the longitude difference as x, in raw units, so 0
		// points east and angles grow counter-clockwise toward north. Longitude is not scaled by
		// latitude, so the angle is a flat-plane approximation.
		GPSCoordinate originLocation = CoreServices.getLocationManager().getMyLocation(true);
		double yDiff = coordinates.latitude - originLocation.latitude;
		double xDiff = coordinates.longitude - originLocation.longitude;
		// Using the difference in longitude (xDiff) and latitude (yDiff), find the angle from the origin to the destination in radians
		double angleInRadians = Math.atan2(yDiff, xDiff);

		return LptUtil.getCardinalDirectionFromRadians(angleInRadians);
	}

	/**
	 * Every arc test uses strict inequalities, so an angle exactly on a boundary such as PI/8
	 * matches no arc and returns "". Example: atan2(1, 1) = PI/4 ≈ 0.785 lies between PI/8 ≈ 0.393
	 * and 3PI/8 ≈ 1.178, giving "NE".
	 */
	public static String getCardinalDirectionFromRadians(double directionInRadians) {
		// Using that direction, determine a compass direction based on 45 degree arcs in radians
		if (directionInRadians < PI_1_8 && directionInRadians > -PI_1_8) {
			return "E";
		}

		if (directionInRadians < PI_3_8 && directionInRadians > PI_1_8) {
			return "NE";
		}

		if (directionInRadians < PI_5_8 && directionInRadians > PI_3_8) {
			return "N";
		}

		if (directionInRadians < PI_7_8 && directionInRadians > PI_5_8) {
			return "NW";
		}

		// West wraps around ±PI, so it is the only arc tested with ||.
		if (directionInRadians < -PI_7_8 || directionInRadians > PI_7_8) {
			return "W";
		}

		if (directionInRadians < -PI_5_8 && directionInRadians > -PI_7_8) {
			return "SW";
		}

		if (directionInRadians < -PI_3_8 && directionInRadians > -PI_5_8) {
			return "S";
		}

		if (directionInRadians < -PI_1_8 && directionInRadians > -PI_3_8) {
			return "SE";
		}

		return "";
	}

	/**
	 * Returns -1 when the current location is not valid. Meters are divided by 1609 and truncated,
	 * not rounded, to two decimals: 2500 m gives 1.5537, then 1.55.
	 */
	public static double getDistanceFromMyLocationInMiles(GPSCoordinate geo) {
		double distnaceInMiles = -1; 

		GPSCoordinate currentLocation = CoreServices.getLocationManager().getMyLocation(true);
		if (currentLocation.isValid()) {
			// 1 mile = 1,609 Meter
			distnaceInMiles = distanceBetweenPointsInMeters(currentLocation, geo);
			distnaceInMiles = (int) ((distnaceInMiles / 1609) * 100) / 100.0d;
		}
		
		return distnaceInMiles;
	}
	
    /**
     * This method will validate the email address syntax according to emailRegEx.
     * @param email
     * @return true for Valid Email Address, false for Invalid Email Address
     */
    public static boolean isValidEmail(String email) {   
    	
        String emailRegEx; 
        emailRegEx = "^[_A-Za-z0-9-]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+" +
        "(\\.[A-Za-z0-9-]+)*(\\.[_A-Za-z0-9-]+)"; 
        // Compile the ReGex
        Pattern pattern = Pattern.compile(emailRegEx); 
        Matcher matcher = pattern.matcher(email); 
        // If the email address matches the regex then true is returned
        if (matcher.matches()) 
        { 
            return true; 
        } 
        else 
        { 
            return false; 
        } 
    }
    
    /**
     * Reads the raw resource in 4 KB chunks into memory and decodes it with the platform default
     * charset. Any exception, including a missing resource, is swallowed, and null is returned.
     */
    public static String loadResToString(int resId, Context c) {
	    String s = null;
	    try {
	        InputStream is = c.getResources().openRawResource(resId);
	        byte[] buf = new byte[4096];
	        ByteArrayOutputStream sos = new ByteArrayOutputStream();
	        int rd;
	        while ((rd = is.read(buf)) != -1) {
	            sos.write(buf, 0, rd);
	        }
	        sos.close();
	        is.close();
	        s = sos.toString();
	    } catch (Exception e) {
	    }
	    return s;
	}

	/**
	 * Always makes the view visible, then maps category codes 0 to 27 to icons, with 0 and 27
	 * sharing one. For any other code the image is left as it was, because categoryIcon stays -1
	 * and generated resource ids are positive.
	 */
	public static void populateTypeIcon(ImageView ivTypeIcon, byte type) {
		ivTypeIcon.setVisibility(View.VISIBLE);

	    int categoryIcon = -1;
	    switch (type) {
	    case 0:
	    	categoryIcon = R.drawable.ic_deal_place_poi;
	        break;
	    
	    case 1:
	        categoryIcon = R.drawable.ic_deal_place_restaurant;
	        break;

	    case 2:
	        categoryIcon = R.drawable.ic_deal_place_bar;
	        break;

	    case 3:
	        categoryIcon = R.drawable.ic_deal_place_cafe;
	        break;
	        
	    case 4:
	    	categoryIcon = R.drawable.ic_deal_place_fastfood;
	    	break;

	    case 5:
	        categoryIcon = R.drawable.ic_deal_place_music;
	        break;

	    case 6:
	        categoryIcon = R.drawable.ic_deal_place_arts;
	        break;

	    case 7:
	        categoryIcon = R.drawable.ic_deal_place_store;
	        break;

	    case 8:
	        categoryIcon = R.drawable.ic_deal_place_school;
	        break;

	    case 9:
	        categoryIcon = R.drawable.ic_deal_place_gym;
	        break;

	    case 10:
	        categoryIcon = R.drawable.ic_deal_place_gas;
	        break;

	    case 11:
	        categoryIcon = R.drawable.ic_deal_place_transports;
	        break;

	    case 12:
	        categoryIcon = R.drawable.ic_deal_place_museum;
	        break;

	    case 13:
	        categoryIcon = R.drawable.ic_deal_place_park;
	        break;

	    case 14:
	        categoryIcon = R.drawable.ic_deal_place_business;
	        break;

	    case 15:
	        categoryIcon = R.drawable.ic_deal_place_clinics;
	        break;

	    case 16:
	        categoryIcon = R.drawable.ic_deal_place_community;
	        break;

	    case 17:
	        categoryIcon = R.drawable.ic_deal_place_galleries;
	        break;

	    case 18:
	        categoryIcon = R.drawable.ic_deal_place_groceries;
	        break;

	    case 19:
	        categoryIcon = R.drawable.ic_deal_place_hotels;
	        break;

	    case 20:
	        categoryIcon = R.drawable.ic_deal_place_nightclub;
	        break;

	    case 21:
	        categoryIcon = R.drawable.ic_deal_place_outdoor;
	        break;

	    case 22:
	        categoryIcon = R.drawable.ic_deal_place_residence;
	        break;

	    case 23:
	        categoryIcon = R.drawable.ic_deal_place_salon;
	        break;

	    case 24:
	        categoryIcon = R.drawable.ic_deal_place_spa;
	        break;

	    case 25:
	        categoryIcon = R.drawable.ic_deal_place_sports;
	        break;

	    case 26:
	        categoryIcon = R.drawable.ic_deal_place_movies;
	        break;

	    case 27:
	    	categoryIcon = R.drawable.ic_deal_place_poi;
	    	break;
	    }
	    if (categoryIcon > 0 ) {
	    	ivTypeIcon.setImageResource(categoryIcon);
	    }
	}
	
	/**
	 * Lazily filled caches of check-in titles; each load replaces the whole array.
	 */
	private static String[] earlyCheckinTitle = null;
	private static String[] largeNumberCheckinTitle = null;
	
	/**
	 * Splits the resource text on '|'. StringTokenizer skips empty tokens, so "A||B" gives two
	 * titles, and countTokens is read before iterating so the array size matches.
	 */
	public static void loadEarlyCheckinTitle(Context context) {
		String checkinTitleList = context.getResources().getString(R.string.post_checkin_title_earlycheckin);
		StringTokenizer stk = new StringTokenizer(checkinTitleList, "|");
		earlyCheckinTitle = new String[stk.countTokens()];
		int i = 0;
		while (stk.hasMoreTokens()) {
			earlyCheckinTitle[i++] = stk.nextToken();
		}
	}

	/**
	 * Splits the large-number title resource the same way as loadEarlyCheckinTitle.
	 */
	public static void loadLargeNumberCheckinTitle(Context context) {
		String checkinTitleList = context.getResources().getString(R.string.post_checkin_title_largenumbercheckin);
		StringTokenizer stk = new StringTokenizer(checkinTitleList, "|");
		largeNumberCheckinTitle = new String[stk.countTokens()];
		int i = 0;
		while (stk.hasMoreTokens()) {
			largeNumberCheckinTitle[i++] = stk.nextToken();
		}
	}
	
	/**
	 * Loads the titles on first use, then picks one uniformly; nextInt(length) is already in
	 * range, so the modulo changes nothing. A resource with no tokens leaves an empty array, and
	 * nextInt(0) throws IllegalArgumentException.
	 */
	public static String getRandomLargeNumberCheckinTitle(Context context) {
		if (largeNumberCheckinTitle == null) {
			loadLargeNumberCheckinTitle(context);
		}
		
		String res = null;
		Random rd = new Random();
		int idx = rd.nextInt(largeNumberCheckinTitle.length) % largeNumberCheckinTitle.length;
		res = largeNumberCheckinTitle[idx];
		
		return res;
	}

	/**
	 * Uses the same lazy load and uniform pick as getRandomLargeNumberCheckinTitle, over the early
	 * check-in titles.
	 */
	public static String getRandomEarlyCheckinTitle(Context context) {
		if (earlyCheckinTitle == null) {
			loadEarlyCheckinTitle(context);
		}
		
		String res = null;
		Random rd = new Random();
		int idx = rd.nextInt(earlyCheckinTitle.length) % earlyCheckinTitle.length;
		res = earlyCheckinTitle[idx];
		
		return res;
	}

	/**
	 * Takes a 1-based month (1 is JAN), unlike the 0-based Calendar.MONTH used in
	 * getFormatDateTime; anything outside 1 to 12 gives "???".
	 */
	public static String getMonthString(int month) {
		String res = null;
		
		switch (month) {
	        case 1:
	            res = "JAN";
	            break;
	        case 2:
	            res = "FEB";
	            break;
	        case 3:
	            res = "MAR";
	            break;
	        case 4:
	            res = "APR";
	            break;
	        case 5:
	            res = "MAY";
	            break;
	        case 6:
	            res = "JUN";
	            break;
	        case 7:
	            res = "JUL";
	            break;
	        case 8:
	            res = "AUG";
	            break;
	        case 9:
	            res = "SEP";
	            break;
	        case 10:
	            res = "OCT";
	            break;
	        case 11:
	            res = "NOV";
	            break;
	        case 12:
	            res = "DEC";
	            break;
	        default:
	            res = "???";
	            break;
		}
		return res;
	}

	/**
	 * Uses the same 1-based mapping with the two-digit number appended, so 3 gives "MAR (03)";
	 * anything outside 1 to 12 gives "???".
	 */
	public static String getMonthStringWithNumber(int month) {
		String res = null;
		
		switch (month) {
	        case 1:
	            res = "JAN (01)";
	            break;
	        case 2:
	            res = "FEB (02)";
	            break;
	        case 3:
	            res = "MAR (03)";
	            break;
	        case 4:
	            res = "APR (04)";
	            break;
	        case 5:
	            res = "MAY (05)";
	            break;
	        case 6:
	            res = "JUN (06)";
	            break;
	        case 7:
	            res = "JUL (07)";
	            break;
	        case 8:
	            res = "AUG (08)";
	            break;
	        case 9:
	            res = "SEP (09)";
	            break;
	        case 10:
	            res = "OCT (10)";
	            break;
	        case 11:
	            res = "NOV (11)";
	            break;
	        case 12:
	            res = "DEC (12)";
	            break;
	        default:
	            res = "???";
	            break;
		}
		return res;
	}
}
