/*
 * The scheduler's switches and limits, each read from a system property on every call, with a default.
 */
package kd.bos.schedule.zk;

import java.util.EnumSet;
import java.util.Set;

import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.MessageType;
import kd.bos.schedule.message.AbstractService;

public class ZkConfig {
	/** "MQ" or "ZooKeeper". */
	public static String getMessageMode() {
		return System.getProperty("schedule.message.mode", "MQ");
	}

	/**
	 * Enum.valueOf needs the exact constant name, so an unknown or differently cased value throws
	 * IllegalArgumentException on each call.
	 */
	public static AbstractService.RunMode getRunMode() {
		return AbstractService.RunMode.valueOf(System.getProperty("schedule.run.mode", "Prod"));
	}

	public static String getExecutorServerName() {
		return System.getProperty("schedule.executor.server.name", "schedule-executor");
	}

	/**
	 * Boolean.getBoolean is true only when the property reads "true" in any case; an absent
	 * property or any other text gives false.
	 */
	public static boolean isDispatchByResourceEnable() {
		return Boolean.getBoolean("schedule.dispatch.by.resource");
	}

	/**
	 * One property per job type, such as schedule.persist.jobinfo.BIZ, defaulting to true;
	 * parseBoolean treats any text but "true" as false.
	 */
	public static boolean isPersisJobInfo(JobType jobType) {
		return Boolean.parseBoolean(System.getProperty("schedule.persist.jobinfo." + jobType.name(), "true"));
	}

	public static boolean isDispLookUpLocal() {
		return Boolean.parseBoolean(System.getProperty("schedule.dispatch.lookup.local", "true"));
	}

	public static boolean isPigeon() {
		return Boolean.getBoolean("schedule.pigeon");
	}

	/**
	 * The per-type property wins over the shared one, which defaults to 10; Integer.getInteger
	 * treats an unparsable value as absent, so "x" for REALTIMEJOB falls back to the shared limit.
	 */
	public static int getMaxNumOfWorkThread(MessageType messageType) {
		return Integer.getInteger("schedule.max.work.thread." + messageType.name(),
				Integer.getInteger("schedule.max.work.thread", 10));
	}

	/** The message types allowed to run on this node's own pools, comma separated. */
	public static Set<MessageType> getAccessMessageTypeSet() {
		Set<MessageType> types = EnumSet.noneOf(MessageType.class);
		// An empty property gives one blank entry and so an empty set; other entries are trimmed,
		// an unknown name throws IllegalArgumentException, and the EnumSet drops duplicates and
		// iterates in declaration order.
		for (String type : System.getProperty("schedule.local.access.types", "REALTIMEJOB,WorkFlowJOB").split(",")) {
			if (!type.isBlank()) {
				types.add(MessageType.valueOf(type.trim()));
			}
		}
		return types;
	}

	/** ZooKeeper connect string. */
	public static String getZkAddress() {
		return System.getProperty("schedule.zookeeper.address", "localhost:2181");
	}
}
