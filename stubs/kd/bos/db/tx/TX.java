// Stand-in for transactions (a per-thread stack of connections), so the scheduler can run outside the platform.
package kd.bos.db.tx;

import java.sql.Connection;
import java.util.ArrayDeque;
import java.util.Deque;

import kd.bos.db.DB;

public final class TX {
    private static final ThreadLocal<Deque<Connection>> STACK = ThreadLocal.withInitial(ArrayDeque::new);

    public static TXHandle beginNew() {
        Connection c = DB.connect(false);
        STACK.get().push(c);
        return new TXHandle(c);
    }

    public static TXHandle requiresNew() { return beginNew(); }
    public static TXHandle requiresNew(String name) { return beginNew(); }

    // Internal, shared with DB: this thread's open transaction connections, top first.
    public static Deque<Connection> stack() { return STACK.get(); }
}
