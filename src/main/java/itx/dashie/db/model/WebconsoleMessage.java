/*
 * Builds numbered console messages and broadcasts them: sendMessage stamps the text with the time
 * of day, prints it, wraps it in a new message and publishes it on the MessageBus topic
 * "webconsole-message". Each message takes the next number from a static counter that
 * WebconsoleToast also draws from.
 */
package itx.dashie.db.model;

import java.text.SimpleDateFormat;
import java.util.Date;

import belnorix.event.MessageBus;

public class WebconsoleMessage {

	/**
	 * Shared with WebconsoleToast; every increment is made while holding the lock on
	 * WebconsoleMessage.class so no two objects get the same number.
	 */
	public static int messageCounter = 1;
	public int messageNo = -1;
	public String code;
	public String message;

	
	/**
	 * SimpleDateFormat is not thread-safe, so sendMessage formats only while holding its lock.
	 */
	protected static SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss"); 
	
	public WebconsoleMessage(String code, String message) {
		this.code = code;
		this.message = message;
		
		synchronized(WebconsoleMessage.class) {
			messageNo = messageCounter++;
		}
	}
	
	
	/**
	 * Prints a timestamped message and publishes it on the message bus.
	 * @param code
	 * @param message
	 */
	public static void sendMessage(String code, String message) {
		synchronized(sdf) {
			// E.g. a message "done" sent at 14:05:09 becomes "[14:05:09] done" before it is
			// printed and published.
			message = "["+sdf.format(new Date())+"] " + message;
		}
		System.out.println(message);
		WebconsoleMessage wm = new WebconsoleMessage(code, message);
		MessageBus.getInstance().sendMessage("webconsole-message", wm);
	}
	
}
