/*
 * How a job reaches executors: one task per shard, or one broadcast to every node.
 */
package kd.bos.schedule.api;

public enum RouteMode {
	SHARDINGTASK, SHARDINGBROADCAST
}
