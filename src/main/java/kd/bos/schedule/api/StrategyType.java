/*
 * Execution strategy of a job, stored as its value in t_sch_job.fstrategy.
 */
package kd.bos.schedule.api;

public enum StrategyType {
	COVERBEFORETASK("1");

	private final String value;

	StrategyType(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
