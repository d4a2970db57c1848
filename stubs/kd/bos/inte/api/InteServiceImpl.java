// Stand-in for the i18n service (formats from properties), so the scheduler can run outside the platform.
package kd.bos.inte.api;

import java.util.*;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.CoreBusinessDataServiceHelper;

public class InteServiceImpl implements IInteService {
    @Override
    public Map<String, Object> getUserFormat(Long userId) {
        Map<String, Object> timeFormat = new HashMap<>();
        String pattern = System.getProperty("inte.user.timeFormat");
        if (pattern != null) timeFormat.put("timeFormat", pattern);
        Map<String, Object> format = new HashMap<>();
        format.put("numberFormat", new HashMap<String, Object>());
        format.put("currencyFormat", new HashMap<String, Object>());
        format.put("timeFormat", timeFormat);
        format.put("dateFormat", System.getProperty("inte.user.dateFormat"));
        format.put("locale", System.getProperty("inte.user.locale"));
        return format;
    }

    @Override
    public DynamicObject getUserTimezone(Long userId) { return null; }

    @Override
    public DynamicObject getSysTimezone() {
        QFilter byZone = new QFilter("number", "=", TimeZone.getDefault().getID());
        return CoreBusinessDataServiceHelper.loadSingleFromCache("inte_timezone", new QFilter[] { byZone });
    }
}
