package belnorix.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import belnorix.util.AppLogger;

/**
 * Process-wide publish/subscribe bus: every subscriber receives every message, in subscription
 * order. A failing subscriber is logged and does not stop delivery to the others.
 */
public class MessageBus {

	protected static final MessageBus instance = new MessageBus();

	protected List<MessageSubscriber> subscribers = new CopyOnWriteArrayList<>();

	public static MessageBus getInstance() {
		return instance;
	}

	public void subscribe(MessageSubscriber s) {
		subscribers.add(s);
	}

	public void sendMessage(String message) {
		sendMessage(new EventMessage(message));
	}

	/**
	 * Sends the message with value as its "value" property.
	 */
	public void sendMessage(String message, Object value) {
		EventMessage em = new EventMessage(message);
		em.setProp("value", value);
		sendMessage(em);
	}

	public void sendMessage(EventMessage em) {
		for (MessageSubscriber s : subscribers) {
			try {
				s.message(em);
			} catch (Exception ex) {
				AppLogger.error("MessageBus subscriber failed on " + em.getMessage(), ex);
			}
		}
	}
}
