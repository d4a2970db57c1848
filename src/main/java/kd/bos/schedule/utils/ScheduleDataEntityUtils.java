/*
 * Gives the data-entity invoker that deletes scheduler entity rows by id.
 */
package kd.bos.schedule.utils;

import java.util.ArrayList;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.schedule.api.SchEntityType;

/**
 * A single shared Invoker with no fields, so every caller gets the same object.
 */
public class ScheduleDataEntityUtils {
	private static final Invoker invoker = new Invoker();

	public static Invoker getInvoker() {
		return invoker;
	}

	public static class Invoker {
		/**
		 * Deletes one row per id in one batch on the base route; an empty array passes an empty
		 * parameter list, and a null array throws before any SQL is built.
		 */
		public void delete(SchEntityType entityType, Object[] ids) {
			List<Object[]> params = new ArrayList<>(ids.length);
			for (Object id : ids) {
				params.add(new Object[] { id });
			}
			DB.executeBatch(DBRoute.base, "delete from " + entityType.getTableName() + " where fid = ?", params);
		}
	}
}
