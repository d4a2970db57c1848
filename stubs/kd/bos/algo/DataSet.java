// Stand-in for the algo DataSet (rows held in memory), so the scheduler can run outside the platform.
package kd.bos.algo;

import java.util.Iterator;
import java.util.List;

public class DataSet implements AutoCloseable {
    private final Iterator<Row> rows;

    public DataSet(List<Row> rows) { this.rows = rows.iterator(); }
    public boolean hasNext() { return rows.hasNext(); }
    public Row next() { return rows.next(); }

    @Override
    public void close() { }
}
