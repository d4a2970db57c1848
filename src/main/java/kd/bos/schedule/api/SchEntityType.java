/*
 * Scheduler entities that the data-entity invoker can delete, each naming its table.
 */
package kd.bos.schedule.api;

public enum SchEntityType {
	Job("t_sch_job");

	private final String tableName;

	SchEntityType(String tableName) {
		this.tableName = tableName;
	}

	public String getTableName() {
		return tableName;
	}
}
