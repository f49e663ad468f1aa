package itx.dashie.task;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

import itx.dashie.container.DashieObjectContainer;
import itx.dashie.db.model.SshTunnelEntry;

import belnorix.jobs.TaskBase;
import belnorix.jobs.TaskStoppable;
import belnorix.jobs.TaskUpdate;
import belnorix.jobs.interfaces.RunnableExceptionHandler;
import belnorix.jobs.interfaces.TaskUpdateListener;
import belnorix.util.AppLogger;

public class SshTunnelTask extends TaskBase implements TaskStoppable {

	/**
	 * Epoch milliseconds of the last touch, set at construction and by touchLastUsage.
	 */
	protected Long lastUsage = System.currentTimeMillis();
	/**
	 * Set by openTunnel so a second open is ignored, and cleared by close to end the keepalive
	 * loop.
	 */
	protected boolean running = false;
	protected Thread thread = null;
	
	protected Session session = null;
	protected SshTunnelEntry sshTunnelEntry;
	
	public SshTunnelTask() {
		super(null, null);
		taskName = "Ssh tunnel";
	}

	public SshTunnelTask(TaskUpdateListener taskUpdateListener,
			RunnableExceptionHandler exceptionHandler) {
		super(taskUpdateListener, exceptionHandler);
		taskName = "Ssh tunnel";
	}


	@Override
	public String getTaskUid() {
		// For example an entry with id 7 gives sshtunnel-7; without an entry or an id there is no
		// uid.
		if( sshTunnelEntry != null && sshTunnelEntry.getId() != null )
			return "sshtunnel-" + sshTunnelEntry.getId();
		return null;
	}
	
	public SshTunnelEntry getSshTunnelEntry() {
		return sshTunnelEntry;
	}

	public void setSshTunnelEntry(SshTunnelEntry sshTunnelEntry) {
		this.sshTunnelEntry = sshTunnelEntry;
	}

	/**
	 * Connects with a 5-second timeout and disconnects again, returning true or throwing on
	 * failure; it also replaces the session field.
	 */
	public boolean test(SshTunnelEntry e) throws JSchException {
		JSch jsch = new JSch();
		jsch.setKnownHosts(System.getProperty("user.home") + "/.ssh/known_hosts");
		session = jsch.getSession(e.getSshUsername(), e.getSshHost(), e.getSshPort());
		session.setPassword(e.getSshPassword());
		 
		java.util.Properties config = new java.util.Properties();
		config.put("StrictHostKeyChecking", "yes");
		session.setConfig(config);
		session.connect(5000);
		session.disconnect();
		return true;
	}
	
	
	
	public void openTunnel(SshTunnelEntry e) throws JSchException {
		if(running) return;
		running = true;
		
		sshTunnelEntry = e;
		int timeout = 5000;

		JSch jsch = new JSch();
		// The host's key must be in the user's known_hosts, as for ssh itself.
		jsch.setKnownHosts(System.getProperty("user.home") + "/.ssh/known_hosts");
		
		session = jsch.getSession(e.getSshUsername(), e.getSshHost(), e.getSshPort());
		session.setPassword(e.getSshPassword());
		 
		java.util.Properties config = new java.util.Properties();
		config.put("StrictHostKeyChecking", "yes");
		session.setConfig(config);
		session.connect(timeout);
			
		String desc = e.getLocalPort() + ":"+e.getRemoteIp()+":"+e.getRemotePort();
		taskName = e.getTunnelName() + " - " +desc;
		
		int assigned_port;
		try {
			assigned_port = session.setPortForwardingL("127.0.0.1", e.getLocalPort(), e.getRemoteIp(), e.getRemotePort(), null, timeout);
		} catch (JSchException ex) {
			session.disconnect();
			throw ex;
		}
		AppLogger.log("Local port: " + assigned_port);
	}
	
	@Override
	public void execute() throws Exception {
		try {
			for(;;){
				session.sendKeepAliveMsg();
				if( taskUpdateListener != null ){
					TaskUpdate tu = new TaskUpdate();
					tu.message = "KeepAlive sent";
					tu.messageType = TaskUpdate.MessageType.UPDATE;
					taskUpdateListener.taskUpdateEvent(tu);
				}
				Thread.sleep(5000);
				// The flag is checked after each sleep, so without the interrupt a close could
				// take up to 5 seconds to be noticed; an interrupt cuts the sleep short, and the
				// InterruptedException leaves through the finally block.
				if(running == false ){
					break;
				}
			}
			if( taskUpdateListener != null ){
				update("Tunnel closed", TaskUpdate.MessageType.FINISHED, 0, 0d);

			}
		} finally {
			if(session != null && session.isConnected() )
				session.disconnect();
		}
		
	}
	
	public void start(){
		thread = new Thread( () -> {
			try {
				execute();
			} catch (Exception ex ){
				handleException(ex);
			}
		});
		thread.start();
	}
	
	/**
	 * Does nothing unless running; the interrupt wakes the keepalive thread from its sleep.
	 */
	public void close(){
		if(running == false ) return;
		running = false;
		if(thread != null ){
			thread.interrupt();
		}
	}
	
	public void touchLastUsage(){
		lastUsage = System.currentTimeMillis();
	}
	
	public static void main( String []args ){
		
		try {
			SshTunnelEntry e = new SshTunnelEntry();
			e.setSshHost("ssh.example");
			e.setSshUsername("tunneluser");
			e.setSshPassword("<password>");
			e.setRemoteIp("127.0.0.1");
			e.setRemotePort(3306);
			e.setLocalPort(3308);
			SshTunnelTask t = new SshTunnelTask();
			t.openTunnel(e);
			
			System.out.println("Stopping in 6 sec..");
			Thread.sleep(6*1000);
			t.close();
		} catch (Exception ex ){
			ex.printStackTrace();
		}
	}

	/**
	 * Hands stopping to the task container by the entry's id rather than closing directly; errors
	 * are printed.
	 */
	@Override
	public void stop() {
		try {
			DashieObjectContainer.getInstance().getTaskContainer().stopSshTunnel(sshTunnelEntry.getId());	
		} catch (Exception e){
			e.printStackTrace();
		}
		
	}
}
