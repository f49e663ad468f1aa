/*
 * Public holder for a console reply: a success flag starting true, a message, and task, message
 * and toast lists that stay null until filled.
 */
package itx.dashie.db.model;

import java.util.List;

import belnorix.jobs.TaskDto;

public class WebconsoleResponse {

	public Boolean success = true;
	public String message = null;
	public List<TaskDto> tasks = null;
	public WebconsoleMessage[] messages = null;
	public WebconsoleToast[] toasts = null;

}
