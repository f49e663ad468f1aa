/*
 * Collects console messages and per-user toasts published on the message bus and serves them to
 * polling clients together with the current task list. The constructor subscribes the controller
 * to the bus, message() stores incoming events, and indexAction returns messages newer than the
 * client's lastMessageNo plus the caller's toasts. Messages are a shared, capped list guarded by
 * its own lock; toasts live in per-user lists that drop entries older than ten seconds whenever
 * they are read or added to.
 */
package itx.dashie.controller;

import com.fasterxml.jackson.core.exc.StreamWriteException;
import com.fasterxml.jackson.databind.DatabindException;

import itx.core.web.BaseController;
import itx.core.web.WebRequest;
import itx.dashie.db.model.WebconsoleMessage;
import itx.dashie.db.model.WebconsoleResponse;
import itx.dashie.db.model.WebconsoleToast;
import itx.dashie.task.TaskContainer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import belnorix.event.EventMessage;
import belnorix.event.MessageBus;
import belnorix.event.MessageSubscriber;
import belnorix.jobs.TaskDto;

public class WebconsoleController extends BaseController implements MessageSubscriber {
	
	protected TaskContainer taskContainer;
	
	
	public TaskContainer getTaskContainer() {
		return taskContainer;
	}
	public void setTaskContainer(TaskContainer taskContainer) {
		this.taskContainer = taskContainer;
	}



	protected List<WebconsoleMessage> messages = new ArrayList<>();
	protected Map<Integer,List<WebconsoleToast>> userToasts = new ConcurrentHashMap<>();
	
	
	public WebconsoleController() {
		super();
		MessageBus.getInstance().subscribe(this);
	}
	
	
	
	@Override
	public void handleRequest(WebRequest webRequest) throws Exception {
		super.executeAction(webRequest);
	}



	public void indexAction(WebRequest req) throws StreamWriteException, DatabindException, IOException {
		// Defaults to -1, so a first poll receives every retained message whose number is above
		// -1.
		int lastMessageNo = req.getParamInt("lastMessageNo", -1);

		
		List<TaskDto> tasks = taskContainer.getTaskDtos();
		
		WebconsoleResponse r = new WebconsoleResponse();
		r.tasks = tasks;
		List<WebconsoleMessage> sublistMessages = new ArrayList<>();
		synchronized(messages) {
			// Scans from the newest and stops at the first message numbered at or below
			// lastMessageNo, relying on numbers rising in arrival order.
			for(int x=messages.size()-1;x >= 0;x--) {
				WebconsoleMessage wm = messages.get(x);
				if(wm.messageNo <= lastMessageNo) break;
				sublistMessages.add(wm);
			}
		}
		
		
		r.messages = new WebconsoleMessage[sublistMessages.size()];
		// Reverses the collected newest-first list back to oldest first: stored 5, 6, 7 with
		// lastMessageNo 5 yields [6, 7].
		int x = sublistMessages.size()-1;
		int y = 0;
		while(x >= 0) {
			r.messages[y] = sublistMessages.get(x);
			
			x--;
			y++;
		}
		
		
		cleanupToasts(req.getUserId());
		// Toasts are copied, not removed, so each poll within ten seconds of a toast's creation
		// returns it again.
		List<WebconsoleToast> listToasts = userToasts.get(req.getUserId());
		if(listToasts != null) {
			synchronized(listToasts) {
				r.toasts = new WebconsoleToast[listToasts.size()];
				for(int x1=0;x1 < listToasts.size();x1++) {
					r.toasts[x1] = listToasts.get(x1);
				}
				
			}
		} else {
			r.toasts = new WebconsoleToast[0];
		}
		
		req.renderJson(r);
	}

	@Override
	public void message(EventMessage msg) {
		if(msg.getValue() instanceof WebconsoleMessage) {
			WebconsoleMessage wm = (WebconsoleMessage) msg.getValue();
			synchronized(messages) {
				messages.add(wm);
				
				// Trimming only above 1100 batches the removals: the 1101st message drops the 101
				// oldest.
				if(messages.size() > 1100) {
					// reduce size to max 1000 elements
					while(messages.size() > 1000) messages.remove(0);
				}
			}
		}
		
		if(msg.getValue() instanceof WebconsoleToast) {
			WebconsoleToast t = (WebconsoleToast) msg.getValue();
			if(!userToasts.containsKey(t.userId)) {
				userToasts.put(t.userId, new ArrayList<>());
			}
			List<WebconsoleToast> toasts = userToasts.get(t.userId);
			synchronized(toasts) {
				cleanupToasts(t.userId);
				userToasts.get(t.userId).add(t);
			}
		}
	}

	protected void cleanupToasts(Integer userId) {
		List<WebconsoleToast> toasts = userToasts.get(userId);
		if(toasts == null) return;
		
		synchronized(toasts) {
			long now = System.currentTimeMillis();
			for(int x=toasts.size()-1;x >= 0;x--) {
				if((now - toasts.get(x).toastCreated) > 10000) { // 10 seconds
					toasts.remove(x);
				}
			}
		}
	}
	
	
}
