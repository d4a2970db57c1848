/*
 * Broadcasts scheduler messages through ZooKeeper: each message is stored as JSON in a sequential node
 * under the broadcast path, where every node of the cluster watches for it.
 */
package kd.bos.schedule.message.zk;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.ZooKeeper;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.schedule.api.MessageInfo;
import kd.bos.schedule.zk.ZkConfig;

public class ZkMessageSender {
	public static final String BROADCAST_PATH = "/kd/schedule/broadcast";

	private ZooKeeper zooKeeper;

	/** Connects to the ZooKeeper of ZkConfig's address. */
	public void setZooKeeper() {
		CountDownLatch connected = new CountDownLatch(1);
		try {
			zooKeeper = new ZooKeeper(ZkConfig.getZkAddress(), 30000, event -> {
				if (event.getState() == Watcher.Event.KeeperState.SyncConnected) {
					connected.countDown();
				}
			});
			if (!connected.await(30, TimeUnit.SECONDS)) {
				throw new IllegalStateException("no ZooKeeper at " + ZkConfig.getZkAddress());
			}
		} catch (Exception e) {
			throw new KDException(BosErrorCode.bOS, e);
		}
	}

	/** Stores the message under the broadcast path, then closes the connection. */
	public void broadcastMsg(MessageInfo message) {
		byte[] data = SerializationUtils.toJsonString(message).getBytes(StandardCharsets.UTF_8);
		try {
			StringBuilder path = new StringBuilder();
			for (String part : BROADCAST_PATH.substring(1).split("/")) {
				path.append('/').append(part);
				try {
					zooKeeper.create(path.toString(), new byte[0], ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
				} catch (KeeperException.NodeExistsException e) {
					// made by an earlier broadcast
				}
			}
			zooKeeper.create(BROADCAST_PATH + "/msg-", data, ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT_SEQUENTIAL);
			zooKeeper.close();
		} catch (Exception e) {
			throw new KDException(BosErrorCode.bOS, e);
		}
	}
}
