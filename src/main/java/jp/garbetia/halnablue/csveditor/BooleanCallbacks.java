/*
 * Holds a one-method callback type that passes a single true-or-false result back to a caller.
 */
package jp.garbetia.halnablue.csveditor;

public class BooleanCallbacks {
    public interface BooleanCallback {
        void onResult(boolean result);
    }
}
