package kd.bos.db.tx;

import java.util.List;
import java.util.Map;

import kd.bos.db.JsonDatabase;

/**
 * Stands in for the platform: a transaction; on close after markRollback() the database is put back as it was at its start.
 */
public class TXHandle implements AutoCloseable {
    private final Map<String, List<Map<String, Object>>> snapshot = JsonDatabase.read();
    private boolean rollback;

    public void markRollback() {
        rollback = true;
    }

    @Override
    public void close() {
        if (rollback) {
            JsonDatabase.write(snapshot);
        }
    }
}
