/*
 * Kinds of job; the name is stored in t_sch_job.fjobtype and t_sch_task.fjobtype.
 */
package kd.bos.schedule.api;

public enum JobType {
	BIZ, REALTIME, WORKFLOW, DETECT
}
