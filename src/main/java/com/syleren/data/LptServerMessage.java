package com.syleren.data;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.syleren.R;
import com.syleren.framework.inf.ServiceRegistry;
import com.syleren.network.SimpleHttpClientProvider;
import com.syleren.service.CoreServices;
import com.syleren.service.ServiceDelegator;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URI;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;

/**
 * An instance of this class contains the message published by the server in the file
 * SystemMessage.txt, which is fetched from the directory of the server URI. The file is read
 * line by line:
 * 
 * Lines starting with the '#' character are ignored.
 * Other lines are of the format <name> : <value>
 * 
 * <name> = ID | ExpirationTime | DisplayOnce | Text
 * 
 * ExpirationTime is given as yyyy-MM-dd'T'HH:mm:ss'Z', DisplayOnce as a boolean, and a literal
 * "\n" sequence in Text marks a line break.
 */
public class LptServerMessage {
	public static final int MESSAGE_SERVICE_UPDATE_RECEIVED = 111;
	private static final char COMMENT_DELIMITER = '#';

	private static final String KEY_ID = "ID";
	private static final String KEY_EXPIRY = "ExpirationTime";
	private static final String KEY_REPETITION = "DisplayOnce";
	private static final String KEY_MESSAGE = "Text";
	private static final long DISPLAY_INTERVAL = 10*60*1000; //10 Minutes

	private String id;
	private long expirationTime;
	private boolean displayOnce;
	private String message;
	
	private static LptServerMessage instance;
	private static String lastIdShown;
	private static long lastIdDisplayTime; //local time
	
	public static LptServerMessage getLastInstance() {
		return instance;
	}

	/**
	 * The fetch runs on its own thread, and any failure is swallowed, leaving instance holding
	 * whatever fields were parsed before the error.
	 */
	public static void fetchServerStatus() {
		Thread backgroundFetchThread = new Thread() {
			@Override
			public void run() {
				try {
					// The instance is replaced before the download, so getLastInstance can return
					// a half-filled message while this thread is still running.
					LptServerMessage.instance = new LptServerMessage();
					URI serverURI = CoreServices.getNetworkProvider().getServerURI();
					String messageURL =
						serverURI.getScheme() + "://" + serverURI.getHost() +
						serverURI.getPath().substring(0,serverURI.getPath().lastIndexOf('/')+1) +
						"SystemMessage.txt";
					HttpResponse r = new SimpleHttpClientProvider(messageURL).simpleGet(false,"");
					HttpEntity entity = r.getEntity();
					InputStream in = entity.getContent();
					ByteArrayOutputStream bout = new ByteArrayOutputStream();
					try {
						int c = in.read();
						while( c != -1 ) {
							bout.write(c);
							c = in.read();
						}
					} finally {
						in.close();
					}
					byte[] buf = bout.toByteArray();
					if( buf == null || buf.length == 0) return;


					//Read KEY-VALUE pairs one at a time.
					int lineBegin = 0;
					for(int i=0;i<buf.length;i++)
					{
						// A line is cut at each '\n' or at the final byte, so a file without a
						// trailing newline still yields its last pair.
						if( buf[i] == '\n' || i == buf.length-1 )
						{
							//the last line may end without a newline
							int lineEnd = buf[i] == '\n' ? i : i+1;
							// Only a '#' in the very first byte marks a comment; leading spaces
							// make the line a normal pair.
							if( buf[lineBegin]!=COMMENT_DELIMITER )
							{
								// The limit of 2 keeps colons inside the value, which the HH:mm:ss
								// expiry needs.
								String[] pair = (new String(buf,lineBegin,lineEnd-lineBegin)).trim().split(":", 2);
								LptServerMessage.instance.processPair(pair);
							}
							lineBegin = i+1;
						}
					}

					// With no ExpirationTime line expirationTime stays 0, so shouldShow returns
					// false and nothing is broadcast.
					if (LptServerMessage.instance.shouldShow()) {
						ServiceDelegator.getServiceDelegator().broadcast(
								 ServiceRegistry.SERVICE_SYSTEM_STATUS,
								 MESSAGE_SERVICE_UPDATE_RECEIVED,
								 LptServerMessage.instance);
					}
				} catch (Exception e) {
				}
			}
		};
		backgroundFetchThread.start();
	}

	/**
	 * Keys must match exactly and untrimmed, so "ID : x" is ignored; a later line with the same
	 * key overwrites an earlier one.
	 */
	private void processPair(String[] pair) {
		if( pair==null || pair.length != 2 ) {
			return;
		}
		if( pair[0].equals(KEY_ID) ) {
			this.id = pair[1].trim();
		} else if( pair[0].equals(KEY_EXPIRY) ) {
			try {
				// The 'Z' is literal text, so the parser's time zone is set to UTC explicitly.
				SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
				df.setTimeZone(TimeZone.getTimeZone("UTC"));
				this.expirationTime = df.parse(pair[1].trim()).getTime();
			} catch (ParseException e) {
				e.printStackTrace();
			}
		} else if( pair[0].equals(KEY_REPETITION) ) {
			this.displayOnce = Boolean.parseBoolean(pair[1].trim());
		} else if( pair[0].equals(KEY_MESSAGE) ) {
			String[] lines = pair[1].trim().split("\\\\n"); //splits on the literal two-character sequence \n
			StringBuffer sBuf = new StringBuffer (pair[1].trim().length());
			for(int i=0;i<lines.length;i++) {
				sBuf.append(lines[i]);
				if( i!= lines.length-1)
					sBuf.append('\n');
			}
			this.message = sBuf.toString();
		}
	}

	@Override
	public String toString() {
		return "ID: " + id + "\nExpiration:" + expirationTime + "\nDisplayOnce:" + displayOnce + "\nMessage:" + message;
	}
	
	public String getMessage() {
		return this.message;
	}

	/**
	 * Suppresses expired messages, display-once messages already seen, and the same id shown
	 * within the last ten minutes.
	 */
	public boolean shouldShow() {
		if( System.currentTimeMillis() > this.expirationTime ) return false;
		// With displayOnce set, a null id here throws a NullPointerException.
		if( this.displayOnce && CoreServices.getUserState().getLastServerSystemMessageId().equals(this.id) ) return false;
		if( lastIdShown != null &&
		    lastIdShown.equals(this.id) &&
		    System.currentTimeMillis()- lastIdDisplayTime < LptServerMessage.DISPLAY_INTERVAL )
			return false;
		return true;
	}
	
	public AlertDialog.Builder getDialogBuilder(Context context) {
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
		
		LayoutInflater inflater = LayoutInflater.from(context);
		View titleView  = inflater.inflate(R.layout.dialog_title, null);
		((TextView)titleView.findViewById(R.id.dialog_title_text)).setText(R.string.server_message_title);
		dialogBuilder.setCustomTitle(titleView);
		
		dialogBuilder.setMessage(this.message);
		dialogBuilder.setPositiveButton(context.getString((R.string.button_ok_label)), null);
		
		return dialogBuilder;
	}
	
	/**
	 * Must be called after the dialog is displayed, or the ten-minute and display-once checks
	 * never take effect.
	 */
	public void onShown() {
		lastIdShown = this.id;
		lastIdDisplayTime = System.currentTimeMillis();
		CoreServices.getUserState().setLastServerSystemMessageId(this.id);
		CoreServices.getUserState().saveToSharedPreferences();
	}
}
