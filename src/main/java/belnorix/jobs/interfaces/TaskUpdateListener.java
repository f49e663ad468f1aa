/*
 * Callback handed a TaskUpdate holding the task, message, type, counter and progress.
 */
package belnorix.jobs.interfaces;

import belnorix.jobs.TaskUpdate;

public interface TaskUpdateListener {
	void taskUpdateEvent(TaskUpdate update);
}
