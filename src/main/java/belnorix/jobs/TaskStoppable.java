package belnorix.jobs;

/**
 * Marks a task that can be stopped while it runs.
 */
public interface TaskStoppable {
	void stop() throws Exception;
}
