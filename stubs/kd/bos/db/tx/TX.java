package kd.bos.db.tx;

/**
 * Stands in for the platform: starts a transaction over the stand-in database.
 */
public class TX {
    public static TXHandle requiresNew(String name) {
        return new TXHandle();
    }
}
