/*
 * Callback that MessageBus calls with each sent EventMessage; anything it throws is logged.
 */
package belnorix.event;

public interface MessageSubscriber {
	void message(EventMessage msg);
}
