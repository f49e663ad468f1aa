/*
 * Lists the tasks held by the injected TaskContainer and stops one of them by its number,
 * answering both requests with JSON. The container is set from outside, so both actions act on
 * whatever tasks it currently holds.
 */
package itx.dashie.controller.masterdata;

import com.fasterxml.jackson.core.exc.StreamWriteException;
import com.fasterxml.jackson.databind.DatabindException;

import itx.core.web.BaseController;
import itx.core.web.WebRequest;
import itx.dashie.task.TaskContainer;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import belnorix.jobs.TaskDto;

public class TasksController extends BaseController {
	
	protected TaskContainer taskContainer;

	public TaskContainer getTaskContainer() {
		return taskContainer;
	}
	public void setTaskContainer(TaskContainer taskContainer) {
		this.taskContainer = taskContainer;
	}

	@Override
	public void handleRequest(WebRequest webRequest) throws Exception {
		super.executeAction(webRequest);
	}

	public void indexAction(WebRequest req)
			throws StreamWriteException, DatabindException, IOException {
		
		List<TaskDto> dtos = taskContainer.getTaskDtos();
		
		Map<String, Object> r = new HashMap<>();
		r.put("success", true);
		r.put("tasks", dtos);
		req.renderJson(r);
	}

	
	public void stopAction(WebRequest req)
			throws StreamWriteException, DatabindException, IOException {
		
		Integer taskNo = req.getParamInt("taskNo");
		// taskNo is passed straight from the request to stopTask. The response reports success
		// whenever stopTask returns without throwing.
		taskContainer.stopTask(taskNo);
		
		Map<String, Object> r = new HashMap<>();
		r.put("success", true);
		req.renderJson(r);
	}
	
}
