/*
 * Kinds of scheduler message: job messages pick the queue and thread pool, feedback messages carry a
 * task's status back to its row.
 */
package kd.bos.schedule.api;

public enum MessageType {
	BIZJOB, REALTIMEJOB, WorkFlowJOB, BROADCASTJOB, BIZ_TASK_FEEDBACK, WorkFlow_TASK_FEEDBACK
}
