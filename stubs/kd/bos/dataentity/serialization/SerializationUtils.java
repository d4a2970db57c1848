// Stand-in for the JSON serializer, so the scheduler can run outside the platform.
package kd.bos.dataentity.serialization;

import com.alibaba.fastjson.JSON;

public final class SerializationUtils {
    public static String toJsonString(Object value) { return JSON.toJSONString(value); }
    public static <T> T fromJsonString(String json, Class<T> type) { return JSON.parseObject(json, type); }
}
