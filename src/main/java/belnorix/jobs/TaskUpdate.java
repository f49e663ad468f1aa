package belnorix.jobs;

/**
 * One progress report of a task.
 */
public class TaskUpdate {

	public enum MessageType {
		STARTED, UPDATE, FINISHED
	}

	public TaskBase task;
	public String message;
	public MessageType messageType;
	public Integer counter;
	public Double progress;
}
