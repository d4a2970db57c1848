/*
 * Working-calendar strategy of a plan: run on working days, or on non-working days.
 */
package kd.bos.schedule.api;

public enum WorkdayExeType {
	WORKDAYEXE("1"), NOTWORKDAYEXE("2");

	private final String value;

	WorkdayExeType(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
