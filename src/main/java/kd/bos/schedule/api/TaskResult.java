/*
 * The status a feedback message reports for its task.
 */
package kd.bos.schedule.api;

/**
 * status and statusDesc are the same pair that TaskDao.updateStatus(taskId, status, statusDesc)
 * takes.
 */
public class TaskResult {
	/**
	 * STATUS is the only kind, so resultType is either STATUS or null.
	 */
	public enum ResultTypeEnum {
		STATUS
	}

	private ResultTypeEnum resultType;
	private String status;
	private String statusDesc;

	public ResultTypeEnum getResultType() { return resultType; }
	public void setResultType(ResultTypeEnum resultType) { this.resultType = resultType; }
	public String getStatus() { return status; }
	public void setStatus(String status) { this.status = status; }
	public String getStatusDesc() { return statusDesc; }
	public void setStatusDesc(String statusDesc) { this.statusDesc = statusDesc; }
}
