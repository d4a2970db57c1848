// Stand-in for the business-data cache (inte_timezone), so the scheduler can run outside the platform.
package kd.bos.servicehelper;

import java.time.ZoneId;
import java.util.*;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public final class CoreBusinessDataServiceHelper {
    private static final String TIMEZONE = "inte_timezone";
    private static final List<DynamicObject> TIMEZONES = new ArrayList<>();

    static {
        List<String> ids = new ArrayList<>(ZoneId.getAvailableZoneIds());
        ids.sort(null);
        for (int i = 0; i < ids.size(); i++) {
            TIMEZONES.add(new DynamicObject((long) i + 1, Map.of("number", ids.get(i))));
        }
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName, String selectFields) {
        // Only inte_timezone, keyed by position in the sorted zone ids; the platform helper loads
        // any entity by its stored key.
        if (!TIMEZONE.equals(entityName) || !(pk instanceof Number n)) return null;
        long index = n.longValue();
        return index >= 1 && index <= TIMEZONES.size() ? TIMEZONES.get((int) index - 1) : null;
    }

    public static DynamicObject loadSingleFromCache(String entityName, QFilter[] filters) {
        if (!TIMEZONE.equals(entityName)) return null;
        return TIMEZONES.stream().filter(r -> Arrays.stream(filters).allMatch(f -> f.matches(r))).findFirst()
                .orElse(null);
    }
}
