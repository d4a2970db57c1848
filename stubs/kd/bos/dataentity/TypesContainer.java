// Stand-in for the types container, so the scheduler can run outside the platform.
package kd.bos.dataentity;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

public final class TypesContainer {
    public static <T> T createInstance(Class<T> type) {
        try {
            return type.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new KDException(BosErrorCode.bOS, e);
        }
    }
}
