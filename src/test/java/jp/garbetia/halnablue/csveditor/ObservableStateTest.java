/*
 * Checks that ObservableState notifies its listener on every cell edit but marks a dirty-flag
 * change only on the clean-to-modified edit, and reports clearModified through onCleared.
 */
package jp.garbetia.halnablue.csveditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ObservableStateTest {

    @Test
    public void onlyTheCleanToModifiedEditCountsAsAChange() {
        final StringBuilder log = new StringBuilder();
        ObservableState s = new ObservableState();
        s.addListener(new ObservableState.Listener() {
            @Override
            public void onChanged(boolean dirtyFlagChange) {
                log.append(dirtyFlagChange ? "C " : "c ");
            }

            @Override
            public void onCleared() {
                log.append("0 ");
            }
        });
        s.resetSize(2, 2);
        s.setCell(0, 0, "x");
        // Writing the same value again still notifies, logged as "c", because the state is already
        // modified; after clearModified the next edit counts as "C" again.
        s.setCell(0, 0, "x");
        assertTrue(s.isModified());
        s.clearModified();
        assertFalse(s.isModified());
        s.setCell(1, 1, "y");
        assertEquals("C c 0 C ", log.toString());
    }
}
