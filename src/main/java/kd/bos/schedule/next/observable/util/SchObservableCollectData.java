/*
 * Records scheduler observability events (side, event, payload) for a tenant and account in the log.
 */
package kd.bos.schedule.next.observable.util;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class SchObservableCollectData {
	private static final Log logger = LogFactory.getLog(SchObservableCollectData.class);

	public static void collectData(String tenantId, String accountId, String side, String event, Object payload) {
		logger.debug("Schedule***observe tenant={} account={} {}.{}: {}", tenantId, accountId, side, event, payload);
	}
}
