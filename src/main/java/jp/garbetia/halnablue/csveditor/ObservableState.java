/*
 * Wraps CsvTable so listeners learn when the modified flag is set or cleared. markModified passes
 * onChanged whether the flag has just turned from false to true; clearModified sends onCleared.
 * shallowCopy and copyFrom assign the rows field instead of copying its contents.
 */
package jp.garbetia.halnablue.csveditor;

import java.util.ArrayList;
import java.util.List;

public class ObservableState extends CsvTable {

    static public interface Listener {
        void onChanged(boolean dirtyFlagChange);
        void onCleared();
    }

    private List<Listener> listeners;

    public ObservableState() {
        super();

        listeners = new ArrayList<Listener>();
    }

    /**
     * The result is a plain CsvTable, so it has no listeners.
     */
    public CsvTable shallowCopy() {
        CsvTable newState = new CsvTable();
        newState.rows = rows;
        newState.modified = modified;

        return newState;
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    /**
     * Takes rows by assignment, like shallowCopy, and takes the modified flag as it is.
     */
    public void copyFrom(CsvTable savedState) {
        rows = savedState.rows;
        modified = savedState.modified;
    }

    public void notifyChanged(boolean dirtyFlagChange) {
        for (int i = 0; i < listeners.size(); i++) {
            listeners.get(i).onChanged(dirtyFlagChange);
        }
    }

    @Override
    public void markModified() {
        // True only on the first mark after a clean state; later marks pass false.
        boolean change = !this.modified;
        super.markModified();
        modified = true;

        notifyChanged(change);
    }

    @Override
    public void clearModified() {
        super.clearModified();

        // Clearing sends onCleared to listeners rather than onChanged.
        notifyCleared();
    }

    /**
     * Listeners are called in the order they were added.
     */
    public void notifyCleared() {
        for (int i = 0; i < listeners.size(); i++) {
            listeners.get(i).onCleared();
        }
    }
}
