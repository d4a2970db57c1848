/*
 * Checks fire-time previews for a daily noon cron: the next time, time lists and counts for stored
 * plans, descriptions with and without working-day labels, and the bounds that
 * TimeNextUtils.genScheduleEx keeps. The stored-plan times start from tomorrow's midnight in the
 * system zone, so the expected noons lie in the future. The genScheduleEx cases use a fixed
 * midnight, an hourly cron and a three-hour window.
 */
package kd.bos.schedule.server;

import static kd.bos.schedule.server.ServerTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.time.*;
import java.time.format.DateTimeFormatter;
import java.util.*;

import org.junit.jupiter.api.Test;

import kd.bos.schedule.api.PlanInfo;
import kd.bos.schedule.api.ScheduleInfo;
import kd.bos.schedule.api.ScheduleTypeNextEnums;
import kd.bos.schedule.server.next.TimeNextUtils;

class FireTimePreviewTest {
	static final String LS = System.lineSeparator(), CRON = "0 0 12 * * ?";
	/**
	 * S is tomorrow at midnight and NOON is its noon; START is a fixed midnight used only with the
	 * hourly cron.
	 */
	static final ZonedDateTime S = LocalDate.now().plusDays(1).atStartOfDay(ZoneId.systemDefault()), NOON = S.withHour(12),
			START = ZonedDateTime.of(2030, 1, 7, 0, 0, 0, 0, ZoneId.systemDefault());

	static Date d(ZonedDateTime t) {
		return Date.from(t.toInstant());
	}

	static List<Instant> instants(ZonedDateTime... times) {
		return Arrays.stream(times).map(ZonedDateTime::toInstant).toList();
	}

	static String desc(int n, boolean labels) {
		// Expected text: a line break, the heading with n, another line break, then n noon times
		// joined by a comma and CRLF with nothing after; n = 2 gives two dates one day apart.
		StringJoiner joiner = new StringJoiner(",\r\n", LS + "预计最近" + n + "次执行时间：" + LS, "");
		for (int i = 0; i < n; i++) {
			ZonedDateTime t = NOON.plusDays(i);
			// ISO days 6 and 7, Saturday and Sunday, get the non-working label.
			String label = t.getDayOfWeek().getValue() > 5 ? " [非工作日]" : " [工作日]";
			joiner.add(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").format(t) + (labels ? label : ""));
		}
		return joiner.toString();
	}

	@Test
	void storedPlanPreviewsNextTimesCountsListsAndDescriptions() {
		startService();
		PlanInfo plan = new PlanInfo();
		plan.setPlan(CRON);
		plan.setStartTime(d(S));
		plan.setEndTime(d(S.plusDays(3)));
		String id = proxy.createPlan(plan);
		String[] ids = { id, "missing-" + id };
		ZonedDateTime[] next = proxy.nextExecuteTime(ids);
		assertEquals(NOON.toInstant(), next[0].toInstant());
		assertNull(next[1]);
		// The plan ends at S plus three days, so the later limit still yields only three noons;
		// the missing id gives an empty array, not null.
		List<ZonedDateTime[]> lists = proxy.timelistOfExecute(ids, d(S.plusDays(9)));
		assertEquals(instants(NOON, NOON.plusDays(1), NOON.plusDays(2)), instants(lists.get(0)));
		assertEquals(0, lists.get(1).length);
		assertArrayEquals(new int[] { 3, 0 }, proxy.countNumOfExecute(ids, d(S.plusDays(9))));
		// A limit one minute past the second noon counts two fires.
		assertArrayEquals(new int[] { 2 }, proxy.countNumOfExecute(new String[] { id }, d(NOON.plusDays(1).plusMinutes(1))));
		assertEquals(desc(2, false), proxy.genPlanDesc(CRON, d(S), d(S.plusDays(3)), 0L, 2));
		assertEquals(desc(7, true), proxy.genPlanDescByWorkDay(CRON, d(S), d(S.plusDays(9)), 0L, 7, 1L));
		proxy.deletePlan(id);
		// a plan that starts on a fire time fires first at its start
		PlanInfo atNoon = new PlanInfo();
		atNoon.setPlan(CRON);
		atNoon.setStartTime(d(NOON));
		atNoon.setEndTime(d(S.plusDays(3)));
		String noonId = proxy.createPlan(atNoon);
		assertEquals(NOON.toInstant(), proxy.nextExecuteTime(new String[] { noonId })[0].toInstant());
		proxy.deletePlan(noonId);
	}

	static List<Instant> points(ScheduleTypeNextEnums type, ZonedDateTime last, int cap) {
		ScheduleInfo info = new ScheduleInfo();
		info.setPlan("0 0 * * * ?");
		info.setStartTime(START.toInstant().toEpochMilli());
		info.setEndTime(START.plusHours(3).toInstant().toEpochMilli());
		info.setScheduleType(type);
		// Cap 31 leaves room for every point up to the day after START, so only the plan's own
		// bounds and the type limit the result.
		TimeNextUtils.genScheduleEx(info, last, START.plusDays(1), cap);
		return info.getPointOfTime().stream().map(ZonedDateTime::toInstant).toList();
	}

	@Test
	void genScheduleExBoundsStartEndNoRepeatAndCap() {
		// before is 22:30 on the evening before START.
		ZonedDateTime start = START, before = start.minusMinutes(90);
		// With no schedule type the start bounds the points: 00:00, 01:00 and 02:00, while 03:00,
		// the end, is left out.
		assertEquals(instants(start, start.plusHours(1), start.plusHours(2)), points(null, before, 31));
		// NoRepeat does not hold to the start, so 23:00 on the evening before is included as well.
		assertEquals(instants(start.minusHours(1), start, start.plusHours(1), start.plusHours(2)),
				points(ScheduleTypeNextEnums.NoRepeat, before, 31));
		// Repeat with a cap of 2 stops after two points.
		assertEquals(instants(start, start.plusHours(1)), points(ScheduleTypeNextEnums.Repeat, before, 2));
		// Starting two days after the end gives no points.
		assertEquals(List.of(), points(null, start.plusDays(2), 31));
	}

	@Test
	void genPlanDescInvalidPlanTexts() {
		ZonedDateTime now = ZonedDateTime.now();
		String startAfterEnd = proxy.genPlanDesc(CRON, d(now.plusDays(2)), d(now.plusDays(1)), 0L, 3);
		// A start after the end gives a text carrying both the order message and the invalid-plan
		// message.
		assertTrue(startAfterEnd.contains("开始时间小于结束时间") && startAfterEnd.contains("当前调度计划已失效"), startAfterEnd);
		assertEquals(LS + "当前调度计划已失效。" + LS, proxy.genPlanDesc(CRON, d(now.minusDays(2)), d(now.minusDays(1)), 0L, 3));
		// A null end time yields an empty description.
		assertEquals("", proxy.genPlanDesc(CRON, d(now), null, 0L, 3));
	}
}
