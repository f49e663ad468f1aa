/*
 * Single-method callback that is handed an Exception to deal with.
 */
package belnorix.jobs.interfaces;

public interface RunnableExceptionHandler {
	void handleException(Exception ex);
}
