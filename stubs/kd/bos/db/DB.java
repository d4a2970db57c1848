// Stand-in for the database API (H2 over JDBC), so the scheduler can run outside the platform.
package kd.bos.db;

import java.sql.*;
import java.util.*;
import java.util.Date; // not java.sql.Date
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Supplier;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.SqlParameter;
import kd.bos.db.tx.TX;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

public final class DB {
    /**
     * Every method here ignores its route and uses the single H2 database named by db.url, unlike
     * the platform, which picks the database by route.
     */
    private static final String DEFAULT_URL = "jdbc:h2:mem:schedule;MODE=MSSQLServer;DB_CLOSE_DELAY=-1;"
            + "LOCK_TIMEOUT=10000;INIT=RUNSCRIPT FROM 'classpath:schema.sql'";
    private static final AtomicLong IDS = new AtomicLong(System.currentTimeMillis());

    private interface Work<T> { T apply(Connection c) throws SQLException; }

    // Internal, shared with kd.bos.db.tx.TX: opens a connection to the configured database.
    public static Connection connect(boolean autoCommit) {
        try {
            Connection c = DriverManager.getConnection(System.getProperty("db.url", DEFAULT_URL), "sa", "");
            // Read uncommitted: an update then waits for a row another transaction is still
            // writing, instead of missing it.
            c.setTransactionIsolation(Connection.TRANSACTION_READ_UNCOMMITTED);
            c.setAutoCommit(autoCommit);
            return c;
        } catch (SQLException e) {
            throw new KDException(BosErrorCode.sQLTranslate, e);
        }
    }

    /**
     * The name is ignored: ids come from one counter seeded with the clock, so they are unique
     * only within this JVM, unlike the platform's ids, which hold across nodes.
     */
    public static long genLongId(String name) { return IDS.incrementAndGet(); }

    public static <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
        return query(route, sql, null, handler);
    }

    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        return run(c -> {
            try (PreparedStatement ps = c.prepareStatement(sql)) {
                bind(ps, params);
                try (ResultSet rs = ps.executeQuery()) {
                    return handler.handle(rs);
                }
            }
        }, true);
    }

    public static int update(DBRoute route, String sql, Object[] params) {
        return run(c -> {
            try (PreparedStatement ps = c.prepareStatement(sql)) {
                bind(ps, params);
                return ps.executeUpdate();
            }
        });
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> paramsList) {
        return run(c -> {
            try (PreparedStatement ps = c.prepareStatement(sql)) {
                for (Object[] params : paramsList) {
                    bind(ps, params);
                    ps.addBatch();
                }
                return ps.executeBatch();
            }
        });
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object... params) {
        return query(route, sql, params, rs -> {
            ResultSetMetaData md = rs.getMetaData();
            List<Row> rows = new ArrayList<>();
            while (rs.next()) {
                Map<String, Object> values = new HashMap<>();
                for (int i = 1; i <= md.getColumnCount(); i++) {
                    values.put(md.getColumnLabel(i), rs.getObject(i));
                }
                rows.add(new Row(values));
            }
            return new DataSet(rows);
        });
    }

    public static <T> T queryAlone(Supplier<T> action) {
        Deque<Connection> stack = TX.stack();
        List<Connection> suspended = new ArrayList<>(stack);
        stack.clear();
        try {
            return action.get();
        } finally {
            stack.clear();
            stack.addAll(suspended);
        }
    }

    private static <T> T run(Work<T> work) { return run(work, false); }

    private static <T> T run(Work<T> work, boolean read) {
        Connection tx = TX.stack().peek();
        try {
            if (tx != null) return work.apply(tx);
            try (Connection c = connect(true)) {
                // A read outside a transaction sees committed rows only: H2's read-uncommitted index reads
                // miss rows, or fail with a lock timeout, while other connections update them.
                if (read) c.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
                return work.apply(c);
            }
        } catch (SQLException e) {
            throw new KDException(BosErrorCode.sQLTranslate, e);
        }
    }

    private static void bind(PreparedStatement ps, Object[] params) throws SQLException {
        for (int i = 0; params != null && i < params.length; i++) {
            Object v = params[i] instanceof SqlParameter p ? p.getValue() : params[i];
            if (v instanceof Date d && !d.getClass().getName().startsWith("java.sql.")) {
                v = new Timestamp(d.getTime());
            }
            ps.setObject(i + 1, v);
        }
    }
}
