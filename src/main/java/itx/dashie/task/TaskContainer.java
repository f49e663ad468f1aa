/*
 * Keeps the list of running tasks and sends "TaskContainer-updated" on the message bus after every
 * change to it. startTask registers a task under a lock on the list, refusing a second task with
 * the same non-null uid. It then runs the task on a new thread, which removes the task when done
 * and reports start, errors, finish and duration to the web console channel "task-<taskNo>". SSH
 * tunnels are kept one per tunnel entry id, and a tunnel is reopened only when its stored entry
 * timestamp no longer matches the database. stopTask and stopSshTunnel stop or close every
 * matching task and remove it.
 */
package itx.dashie.task;

import com.jcraft.jsch.JSchException;

import itx.dashie.container.DashieObjectContainer;
import itx.dashie.db.model.SshTunnelEntry;
import itx.dashie.db.model.WebconsoleMessage;
import itx.dashie.db.model.WebconsoleToast;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import belnorix.event.MessageBus;
import belnorix.exception.InvalidStateException;
import belnorix.exception.JTBException;
import belnorix.jobs.TaskBase;
import belnorix.jobs.TaskDto;
import belnorix.jobs.TaskUpdate;
import belnorix.util.AppLogger;
import belnorix.util.DateUtil;

public class TaskContainer{

	/**
	 * Copy-on-write, so getTasks and getTaskDtos can iterate while worker threads add and remove
	 * tasks; check-then-add steps also synchronize on this list.
	 */
	protected List<TaskBase> tasks = new CopyOnWriteArrayList<>();

	public List<TaskBase> getTasks() {
		return tasks;
	}
	
	public List<TaskDto> getTaskDtos(){
		List<TaskDto> dtos = new ArrayList<>();
		for(TaskBase tb : tasks)
			dtos.add(tb.toTaskDto());
		return dtos;
	}
	
	/**
	 * Null or non-positive ids return silently. The method locks the container instance, not the
	 * task list, so two calls for the same id cannot both open a tunnel.
	 */
	public synchronized void startSshTunnel(Integer sshTunnelEntryId) throws SQLException, JSchException, JTBException {
		if(sshTunnelEntryId == null || sshTunnelEntryId <= 0) return;
		SshTunnelEntry e = DashieObjectContainer.getInstance().getDatasourceService().readTunnel(sshTunnelEntryId);
		SshTunnelTask t = null;
		for(int x=0; x < tasks.size(); x++) {
			TaskBase st = tasks.get(x);
			if(st instanceof SshTunnelTask sshTask && sshTask.getSshTunnelEntry().getId().equals(sshTunnelEntryId)) {
				t = sshTask;
				break;
			}
		}
		// A new tunnel is opened when no task exists for this id or the entry was changed since
		// the running tunnel read it; the old one is closed and removed first, keeping one tunnel
		// per id.
		if(t == null || !e.getTimestamp().equals(t.getSshTunnelEntry().getTimestamp())) {
			stopSshTunnel(sshTunnelEntryId);
			SshTunnelTask newTask = new SshTunnelTask();
			// Listeners are set before start so updates and exceptions from the tunnel reach
			// handleTaskUpdate and handleTaskException.
			newTask.setTaskUpdateListener(taskUpdate ->{
				handleTaskUpdate(newTask, taskUpdate);
			});
			newTask.setExceptionHandler(ex -> {
				handleTaskException(newTask, ex);
			});
			newTask.openTunnel(e);
			addTask(newTask);
			newTask.start();
			MessageBus.getInstance().sendMessage("TaskContainer-updated");
		}else {
			// Unchanged entry: the running tunnel is kept and only its last-usage mark is
			// refreshed.
			t.touchLastUsage();
		}
	}
	
	/**
	 * Matches are collected first and closed afterwards, so the list is not changed while it is
	 * being indexed; the update message is sent even when nothing matched.
	 */
	public void stopSshTunnel(Integer id) {
		List<SshTunnelTask> sshtasks = new ArrayList<>();
		for(int x = tasks.size() -1; x >= 0; x--) {
			TaskBase t = tasks.get(x);
			if(t instanceof SshTunnelTask tt && tt.getSshTunnelEntry().getId().equals(id))
				sshtasks.add((SshTunnelTask)t);
		}
		for(SshTunnelTask tt : sshtasks) {
			tt.close();
			removeTask(tt);
		}
		MessageBus.getInstance().sendMessage("TaskContainer-updated");
	}
	
	/**
	 * The "Starting..." message goes out before the duplicate check, so a rejected task also shows
	 * it.
	 */
	public void startTask(TaskBase t) throws InvalidStateException {
		
		WebconsoleMessage.sendMessage("task-" + t.getTaskNo(), "Starting... " + t.getTaskName());
		
		// Holding the list's monitor makes the uid check and the add one step against other
		// startTask calls; addTask re-enters the same monitor.
		synchronized (tasks) {
			String taskuid = t.getTaskUid();
			if(taskuid != null) {
				for(int x=0; x < tasks.size(); x++) {
					if(taskuid.equals(tasks.get(x).getTaskUid()))
						throw new InvalidStateException("Task already running");
				}
			}
			addTask(t);
		}
		
		// Exceptions from execute are caught, so the task is always removed and the "Finished..."
		// message always sent, even after an error.
		Thread thread = new Thread(() -> {
			long startTime = System.currentTimeMillis();
			try {
				t.execute();
				if(t.getRequestUserId() != null)
					WebconsoleToast.sendSuccessMessage(t.getRequestUserId(), "Task finished");
			}catch(Exception e) {
				e.printStackTrace();
				t.handleException(e);
				WebconsoleToast.sendErrorMessage(t.getRequestUserId(), "Task error: " + e.getMessage());
				WebconsoleMessage.sendMessage("task-" + t.getTaskNo(), "Error: Exception: " + e.getMessage());
			}
			removeTask(t);
			long duration = System.currentTimeMillis() - startTime;
			String strduration = DateUtil.duration2text(duration);
			WebconsoleMessage.sendMessage("task-" + t.getTaskNo(), "Finished... " + t.getTaskName() + ", duration: " + strduration);
		});
		thread.start();
		
	}
	
	public void addTask(TaskBase t) {
		synchronized (tasks) {
			tasks.add(t);
			MessageBus.getInstance().sendMessage("TaskContainer-updated");
		}
	}
	
	public void removeTask(TaskBase t) {
		synchronized (tasks) {
			tasks.remove(t);
			MessageBus.getInstance().sendMessage("TaskContainer-updated");
		}
	}
	
	/**
	 * Every task with this number is stopped and removed; a failing stop is only printed and the
	 * task is removed anyway.
	 */
	public void stopTask(Integer taskNo) {
		synchronized (tasks) {
			List<TaskBase> tbs = tasks;
			for(int x= tbs.size() -1; x >= 0; x--) {
				TaskBase tb = tbs.get(x);
				if(tb.getTaskNo().equals(taskNo)) {
					try {
						tb.stop();
					}catch(Exception e) {
						e.printStackTrace();
					}
					tasks.remove(tb);
				}
			}
			MessageBus.getInstance().sendMessage("TaskContainer-updated");
		}		
	}
	
	public void executeQuery(DbQueryTask t) {
		
	}

	protected void handleTaskUpdate(TaskBase task, TaskUpdate update) {
		
	}

	/**
	 * Default handling for the exception handler set on tunnel tasks: log only.
	 */
	protected void handleTaskException(TaskBase task, Exception ex) {
		AppLogger.error("Task error: " + task.getTaskName(), ex);
	}
	
}
