// Stand-in for the i18n service API, so the scheduler can run outside the platform.
package kd.bos.inte.api;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public interface IInteService {
    Map<String, Object> getUserFormat(Long userId);

    DynamicObject getUserTimezone(Long userId);

    DynamicObject getSysTimezone();
}
