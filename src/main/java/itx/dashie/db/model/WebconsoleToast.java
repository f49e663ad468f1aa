/*
 * Builds per-user toast notices and publishes them on the MessageBus topic "webconsole-toast". The
 * success and error helpers only fix the toast type to "success" or "error" before sendMessage
 * creates and sends the toast. Toast numbers come from the same counter as WebconsoleMessage, so
 * messages and toasts share one sequence.
 */
package itx.dashie.db.model;

import java.text.SimpleDateFormat;

import belnorix.event.MessageBus;

public class WebconsoleToast {

	public int messageNo = -1;
	/**
	 * Creation time in epoch milliseconds, taken when the object is built.
	 */
	public long toastCreated = System.currentTimeMillis();
	public Integer userId;
	public String toastType;
	public String message;

	protected static SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");

	public WebconsoleToast(Integer userId, String toastType, String message) {
		this.userId = userId;
		this.toastType = toastType;
		this.message = message;

		// Locks the same class object that WebconsoleMessage uses, so a toast and a message made
		// at once still get distinct numbers.
		synchronized (WebconsoleMessage.class) {
			messageNo = WebconsoleMessage.messageCounter++;
		}
	}

	public static void sendSuccessMessage(Integer userId, String message) {
		sendMessage(userId, "success", message);
	}

	public static void sendErrorMessage(Integer userId, String message) {
		sendMessage(userId, "error", message);
	}

	/**
	 * Sends nothing per user itself; the userId travels inside the toast for whoever receives it
	 * from the bus.
	 */
	protected static void sendMessage(Integer userId, String toastType, String message) {
		WebconsoleToast wt = new WebconsoleToast(userId, toastType, message);
		MessageBus.getInstance().sendMessage("webconsole-toast", wt);
	}

}
