/*
 * Base for tasks run by a task manager. Each instance takes a unique sequence number when it is
 * built, and subclasses supply execute and stop. update sends progress both to the shared
 * MessageBus under "task-update" and to an optional per-task listener. toTaskDto gives a plain
 * snapshot of the identity fields.
 */
package belnorix.jobs;

import belnorix.event.MessageBus;
import belnorix.jobs.interfaces.RunnableExceptionHandler;
import belnorix.jobs.interfaces.TaskUpdateListener;

/**
 * A task to be implemented and executed by a task manager
 */
public abstract class TaskBase {
	/**
	 * Shared across all instances and changed only under the class lock in the constructor.
	 */
	protected static Integer taskCounter = 0;
	protected Integer taskNo = null;
	protected String taskName = "Default name";
	protected Integer requestUserId = null;

	protected TaskUpdateListener taskUpdateListener = null;
	protected RunnableExceptionHandler exceptionHandler = null;

	public TaskBase(TaskUpdateListener taskUpdateListener, RunnableExceptionHandler exceptionHandler) {
		this.taskUpdateListener = taskUpdateListener;
		this.exceptionHandler = exceptionHandler;
		// Locking the class makes the increment and the read one step, so concurrent constructions
		// get distinct numbers: the first task gets 1, the next 2.
		synchronized (TaskBase.class) {
			taskNo = ++taskCounter;
		}
	}
	
	public Integer getTaskNo() {
		return taskNo;
	}
	
	/**
	 * The base version returns null, so toTaskDto carries a null uid unless a subclass overrides
	 * this.
	 */
	public String getTaskUid() {
		return null;
	}
	
	public String getTaskName() {
		return taskName;
	}

	public void setTaskName(String n) {
		this.taskName = n;
	}

	public Integer getRequestUserId() {
		return requestUserId;
	}
	
	public void setRequestUserId(Integer requestUserId) {
		this.requestUserId = requestUserId;
	}

	public void setTaskUpdateListener(TaskUpdateListener listener) {
		taskUpdateListener = listener;
	}
	
	public TaskUpdateListener getTaskUpdateListener() {
		return taskUpdateListener;
	}
	
	public RunnableExceptionHandler getExceptionHandler() {
		return exceptionHandler;
	}
	
	public void setExceptionHandler(RunnableExceptionHandler exceptionHandler) {
		this.exceptionHandler = exceptionHandler;
	}

	/**
	 * Returns true only when a handler was set and has been given the exception; false tells the
	 * caller to deal with it itself.
	 */
	public boolean handleException(Exception ex) {
		if (exceptionHandler == null) {
			return false;
		}
		exceptionHandler.handleException(ex);
		return true;
	}
	
	/**
	 * Builds one TaskUpdate and hands the same object to the bus first and then to the listener,
	 * if one is set.
	 */
	public void update(String message, TaskUpdate.MessageType messageType, Integer counter, Double progress) {
		TaskUpdate u = new TaskUpdate();
		u.task = this;
		u.message = message;
		u.messageType = messageType;
		u.counter = counter;
		u.progress = progress;
		
		MessageBus.getInstance().sendMessage("task-update", u);
		if (taskUpdateListener != null) {
			taskUpdateListener.taskUpdateEvent(u);
		}
	}
	
	public abstract void stop() throws Exception;
	public abstract void execute() throws Exception;
	
	public TaskDto toTaskDto() {
		TaskDto dto = new TaskDto();
		dto.taskNo = taskNo;
		dto.taskUid = getTaskUid();
		dto.taskName = taskName;
		dto.taskClass = getClass().getName();
		return dto;
	}
	
}
