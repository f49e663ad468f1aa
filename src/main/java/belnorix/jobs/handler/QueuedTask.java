/*
 * Runs queued tasks one after another, each on a new thread. queue adds a task and calls
 * checkQueue, which starts a worker only when none is live, and each worker's finally block calls
 * checkQueue again to take the next task. Callers and worker threads share cur, currentTask and
 * startTime. Removing and halting drop pending entries and interrupt the running thread, which the
 * task must notice on its own.
 */
package belnorix.jobs.handler;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import belnorix.jobs.TaskBase;
import belnorix.jobs.TaskUpdate;

/**
 * Intended for single threaded execution of a list of tasks
 */
public class QueuedTask {
	protected Queue<TaskBase> queue = new ConcurrentLinkedQueue<>();
	protected Thread cur = null;
	protected TaskBase currentTask = null;
	protected Long startTime = null;
	protected String queueName;
	
	public QueuedTask(String queueName) {
		this.queueName = queueName;
	}
	
	/**
	 * Matches by identity. A pending match is removed; if it is the running task, its thread is
	 * only interrupted, not stopped.
	 */
	public void removeTask(TaskBase task) {
		queue.removeIf(t -> t == task);
		// Read once: the worker may clear currentTask between the check and the lock.
		TaskBase running = currentTask;
		if (running != null) {
			synchronized (running) {
				if (currentTask != null && currentTask == task) {
					if (cur != null) {
						cur.interrupt();
					}
				}
			}
		}
		
	}
	
	public void removeTask(Integer taskNo) {
		queue.removeIf(t -> t.getTaskNo().equals(taskNo));
		// Read once: the worker may clear currentTask between the check and the lock.
		TaskBase running = currentTask;
		if (running != null) {
			synchronized (running) {
				if (currentTask != null && currentTask.getTaskNo().equals(taskNo)) {
					if (cur != null) {
						cur.interrupt();
					}
				}
			}
		}
		
	}

	public boolean isRunning() {
		if (cur != null && cur.isAlive()) {
			return true;
		}
		return false;
	}
	
	public void interrupt() {
		if (cur != null && cur.isAlive()) {
			cur.interrupt();
		}
	}
	
	public Long getStartTime() {
		return startTime;
	}
	
	/**
	 * Milliseconds since the current task started, or -1 when nothing has started or the worker
	 * has ended.
	 */
	public Long getDuration() {
		if (startTime == null) {
			return -1l;
		}
		if (cur != null && cur.isAlive()) {
			return System.currentTimeMillis() - startTime;
		}
		
		return -1l;
	}
	
	public void halt() {
		queue.clear();
		interrupt();
	}
	
	protected synchronized void checkQueue() {
		boolean startThread = false;
		if (cur == null) {
			startThread = true;
		} else if (!cur.isAlive()) {
			startThread = true;
		} else if (cur.isAlive() && cur.equals(Thread.currentThread())) {
			startThread = true;
		}
		if (startThread) {
			TaskBase task = queue.poll();
			currentTask = task;
			if (task != null) {
				// Kick thread
				cur = new Thread(() -> {
					try {
						task.update("start", TaskUpdate.MessageType.STARTED, 0, 0d);
						task.execute();
						// cur was assigned before start, so here it is this worker thread; an
						// interrupted task gets no FINISHED update.
						if (!cur.isInterrupted()) {
							task.update("finished", TaskUpdate.MessageType.FINISHED, 0, 100d);
						}
					} catch (Exception ex) {
						if (!task.handleException(ex)) {
							ex.printStackTrace();
						}
					} finally {
						synchronized (currentTask) {
							currentTask = null;
						}
						checkQueue();
					}
				});
				startTime = System.currentTimeMillis();				
				cur.start();
			}
		}
	}
	
	public void queue(TaskBase task) {
		queue.add(task);
		checkQueue();
	}

}
