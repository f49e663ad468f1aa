/*
 * Plain public-field snapshot of a task, filled by TaskBase.toTaskDto.
 */
package belnorix.jobs;

public class TaskDto {

	public Integer taskNo;
	public String taskUid;
	public String taskName;
	public String taskClass;
	
}
