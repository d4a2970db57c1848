// Stand-in for the transaction handle, so the scheduler can run outside the platform.
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

public class TXHandle implements AutoCloseable {
    private final Connection connection;
    private boolean rollback;
    private boolean closed;

    TXHandle(Connection connection) { this.connection = connection; }
    public void markRollback() { rollback = true; }

    @Override
    public void close() {
        if (closed) return;
        closed = true;
        TX.stack().remove(connection);
        try (Connection c = connection) {
            if (rollback) {
                c.rollback();
            } else {
                c.commit();
            }
        } catch (SQLException e) {
            throw new KDException(BosErrorCode.sQLTranslate, e);
        }
    }
}
