/*
 * Binds and fills the thread's RequestContext for scheduler work.
 */
package kd.bos.schedule.utils;

import kd.bos.context.RequestContext;
import kd.bos.schedule.api.MessageInfo;

public class RequestContextUtils {
	/** Creates a context for the tenant, account and user and binds it to the thread. */
	public static RequestContext createRequestContext(String tenantId, String accountId, Long userId) {
		RequestContext rc = new RequestContext();
		rc.setTenantId(tenantId);
		rc.setAccountId(accountId);
		rc.setCurrUserId(userId);
		RequestContext.set(rc);
		return rc;
	}

	/** Copies the message's tenant, account and user into ctx. */
	public static void fillContext(MessageInfo message, RequestContext ctx) {
		ctx.setTenantId(message.getTenantId());
		ctx.setAccountId(message.getAccountId());
		ctx.setCurrUserId(message.getUserId());
	}
}
