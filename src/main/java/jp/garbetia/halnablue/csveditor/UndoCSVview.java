/*
 * Adds undo and redo to the CSV grid by overriding each editing method so it records an UndoEntry
 * before the change is made. The overrides build an entry holding before and after snapshots, and
 * pushEntry stores it and then applies it through applyEntry, which calls the superclass methods
 * directly so no second entry is recorded. When csvFragment reports ad-free, entries go onto an
 * unlimited undo stack with a matching redo stack. Otherwise only one entry and its inverse are
 * kept, and undo swaps between them. The stacks and undoBaseSize are written to private files on
 * save and restored from them afterwards.
 */
package jp.garbetia.halnablue.csveditor;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.util.AttributeSet;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayDeque;
import java.util.List;

public class UndoCSVview extends CsvView implements ObservableState.Listener {

	/**
	 * State needed to rebuild one side of an edit: cell data, sizes of the affected rows and
	 * columns, and, for Resize only, the whole grid's row and column counts.
	 */
	public static class Snapshot implements Serializable {
		CsvTable data = null;
		int[] rowHeights = null;
		int[] columnWidths = null;
		int rowCount = 0;
		int columnCount = 0;
	}

	/**
	 * One recorded edit. type selects how applyEntry replays it, and after is the state applyEntry
	 * produces. invertEntry swaps before and after to undo it.
	 */
	public static class UndoEntry implements Serializable {
		int type = 0;								// TypeDef_Undo
		CellSelection range = null;					// range to select after redo/undo
		Snapshot before = new Snapshot();
		Snapshot after = new Snapshot();

		public UndoEntry() {
		}

		/**
		 * Only the data of each snapshot is set here; callers fill in sizes and counts afterwards
		 * when the type needs them.
		 */
		public UndoEntry(int type, CellSelection range, CsvTable before, CsvTable after) {
			this();

			this.type = type;
			this.range = range;
			this.before.data = before;
			this.after.data = after;
		}
	}

	/**
	 * Codes stored in UndoEntry.type; each is handled by a case in applyEntry and invertEntry.
	 */
	private class TypeDef_Undo {
		private static final int CellData = 1;
		private static final int DataArea = 2;
		private static final int AppendRow = 21;
		private static final int AppendColumn = 22;
		private static final int RemoveRow = 31;
		private static final int RemoveColumn = 32;
		private static final int DeleteData = 41;
		private static final int Resize = 51;
	}

	/**
	 * Set through setCSVfragment. It must be set before any edit, undo or history call, because
	 * isUndoEnabled and refreshOptionsMenu use it without a null check.
	 */
	private CSVfragment csvFragment;

	// stacks for undo
	private ArrayDeque<UndoEntry> undoStack;
	/**
	 * Both deques are used as stacks at their last element. Any new edit recorded by pushEntry
	 * empties the redo stack.
	 */
	private ArrayDeque<UndoEntry> redoStack;
	/**
	 * Used only when full undo is off: oneTimeUndo reverts the last edit and oneTimeRedo reapplies
	 * it.
	 */
	private UndoEntry oneTimeUndo;
	private UndoEntry oneTimeRedo;


	public UndoCSVview(Context context) {
		super(context);
		initStacks();
	}

	public UndoCSVview(Context context, AttributeSet attrs) {
		super(context, attrs);
		initStacks();
	}

	public UndoCSVview(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initStacks();
	}

	/**
	 * In one-time mode this swaps the two saved entries, so calling undo again reapplies the edit
	 * that was just undone.
	 */
	public void undo() {
		if (isUndoEnabled()) {
			popUndo();
		}
		else {
			undoOneTime();
		}
		refreshOptionsMenu();
	}

	public void redo() {
		if (!isUndoEnabled()) {
			return;
		}
		// Replays the entry as recorded, with no inversion, and then moves it back onto the undo
		// stack.
		final UndoEntry entry = redoStack.pollLast();
		if (entry == null) return;
		applyEntry(entry);

		// scroll the range into view, and again after a short delay
		scrollToSelection(entry.range);
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				scrollToSelection(entry.range);
			}
		}, 200);

		// push undo
		undoStack.addLast(entry);
		// undoBaseSize is the depth saved by onCleared; reaching that depth again triggers the
		// fragment's clearModified.
		if (undoStack.size() == undoBaseSize) {
			csvFragment.clearModified();
		}
		refreshOptionsMenu();
	}

	/**
	 * In one-time mode this stays true once any edit has been made, because undoOneTime swaps in a
	 * non-null entry each time.
	 */
	public boolean canUndo() {
		boolean ret;
		if (isUndoEnabled()) {
			ret = undoStack.size() > 0 ? true : false;
		}
		else {
			ret = oneTimeUndo != null ? true : false;
		}
		return ret;
	}

	/**
	 * Redo exists only with the full stacks; in one-time mode a second undo plays that role.
	 */
	public boolean canRedo() {
		boolean ret;
		if (!isUndoEnabled()) {
			return false;
		}
		ret = redoStack.size() > 0 ? true : false;
		return ret;
	}

	// clear history
	public void clearHistory() {
		// Resetting undoBaseSize to 0 means an empty undo stack counts as the unmodified state
		// from now on.
		undoStack.clear();
		redoStack.clear();
		oneTimeUndo = null;
		oneTimeRedo = null;
		refreshOptionsMenu();
		undoBaseSize = 0;
		refreshOptionsMenu();
	}

	/**
	 * Required by ObservableState.Listener; data changes need no handling here, because recording
	 * happens in the overridden edit methods.
	 */
	@Override
	public void onChanged(boolean changed) {
		// nothing to do
	}

	/**
	 * Overridden methods that push an undo entry
	 */
	@Override
	public void setCellText(int rowNum, int colNum, String text) {
		UndoEntry entry;

		CellSelection range = new CellSelection();
		range.selectCell(rowNum, colNum);
		// The old text is read from the one-cell range; applyEntry later writes cell (0,0) of
		// whichever snapshot it replays.
		CsvTable dataBefore = getDataAt(range);
		CsvTable dataAfter = new CsvTable(text);

		entry = new UndoEntry(TypeDef_Undo.CellData, range, dataBefore, dataAfter);
		pushEntry(entry);
	}

	@Override
	public void setTableAt(int rowNum, int colNum, CsvTable dataAfter) {
		UndoEntry entry;

		CellSelection range = new CellSelection();
		// The range covers the whole pasted block, e.g. a 3x2 table at (5,1) selects rows 5 to 7
		// and columns 1 to 2, so the old data of exactly that block is saved.
		range.selectBlock(rowNum, colNum, dataAfter.rowCount(), dataAfter.columnCount());
		CsvTable dataBefore = getDataAt(range);
		CsvTable dataCopy = dataAfter.copy();

		entry = new UndoEntry(TypeDef_Undo.DataArea, range, dataBefore, dataCopy);
		pushEntry(entry);
	}

	@Override
	public void insertRowsFromTable(int rowNum, int rowCount, CsvTable inputData, int[] inputColumnWidth, int[] inputRowHeight) {
		UndoEntry entry;

		CellSelection area = new CellSelection();
		area.selectRowSpan(rowNum, rowCount);

		// No before data is saved, because undoing an insert only removes the same row span. Null
		// data and sizes, as passed by insertEmptyRows, are replayed as given.
		entry = new UndoEntry(TypeDef_Undo.AppendRow, area, null, inputData);
		entry.after.columnWidths = inputColumnWidth;
		entry.after.rowHeights = inputRowHeight;
		pushEntry(entry);
	}

	@Override
	public void insertColumnsFromTable(int colNum, int colCount, CsvTable inputData, int[] inputColumnWidth, int[] inputRowHeight) {
		UndoEntry entry;

		CellSelection range = new CellSelection();
		range.selectColumnSpan(colNum, colCount);

		entry = new UndoEntry(TypeDef_Undo.AppendColumn, range, null, inputData);
		entry.after.columnWidths = inputColumnWidth;
		entry.after.rowHeights = inputRowHeight;

		pushEntry(entry);
	}

	@Override
	public void clearSelectedCells(CellSelection range) {
		UndoEntry entry;

		CellSelection area = range.copy();
		// The saved data comes from the current selection rather than from range, so the two are
		// expected to match when this is called.
		CsvTable saveData = getSelectedData();

		entry = new UndoEntry(TypeDef_Undo.DeleteData, area, saveData, null);
		pushEntry(entry);
	}

	@Override
	public void selectRange(int rowNum, int colNum) {
		// Any call to selectRange drops all undo and redo history first.
		clearHistory();
		super.selectRange(rowNum, colNum);
	}

	@Override
	public void setDimensions(int rowValue, int colValue) {
		UndoEntry entry;

		CellSelection range = new CellSelection();
		// Stores old and new counts so the inverse entry resizes back. For example, 10x5 to 20x8
		// is undone by setDimensions(10, 5).
		entry = new UndoEntry(TypeDef_Undo.Resize, range, null, null);
		entry.before.rowCount = getRowCount();
		entry.before.columnCount = getColumnCount();
		entry.after.rowCount = rowValue;
		entry.after.columnCount = colValue;
		pushEntry(entry);
	}

	/**
	 * Overridden methods that push an undo entry with saved data
	 */
	@Override
	public void removeRows(int rowNum, int rowCount) {
		UndoEntry entry;

		CellSelection range = new CellSelection();
		// check if over last
		if (getRowCount() < rowNum + rowCount) {
			// Clamps the count to the rows that exist, e.g. 10 rows, rowNum 8, rowCount 5 gives 2.
			rowCount = getRowCount() - rowNum;
		}
		range.selectRowSpan(rowNum, rowCount);
		CsvTable saveData = getDataAt(range);
		// Saves the heights of only the removed rows but all column widths. Undo turns this into
		// AppendRow, passing these arrays back to insertRowsFromTable.
		int[] rowHeights = getRowHeights(rowNum, rowCount);
		int[] columnWidths = getAllWidths();

		entry = new UndoEntry(TypeDef_Undo.RemoveRow, range, saveData, null);
		entry.before.rowHeights = rowHeights;
		entry.before.columnWidths = columnWidths;
		pushEntry(entry);
	}

	@Override
	public void removeColumns(int colNum, int colCount) {
		UndoEntry entry;

		CellSelection range = new CellSelection();
		// check if over last
		if (getColumnCount() < colNum + colCount) {
			// Same clamp for columns, e.g. 6 columns, colNum 4, colCount 3 gives 2.
			colCount = getColumnCount() - colNum;
		}
		range.selectColumnSpan(colNum, colCount);
		CsvTable saveData = getDataAt(range);
		// Mirrors removeRows: all row heights and only the removed columns' widths are saved for
		// the AppendColumn inverse.
		int[] rowHeights = getAllHeights();
		int[] columnWidths = getColumnWidths(colNum, colCount);

		entry = new UndoEntry(TypeDef_Undo.RemoveColumn, range, saveData, null);
		entry.before.rowHeights = rowHeights;
		entry.before.columnWidths = columnWidths;
		pushEntry(entry);
	}

	@Override
	public void insertEmptyRows(int rowIndex, int rowCount) {
		// Routes through the recording override, so empty inserts are undoable like pasted ones.
		insertRowsFromTable(rowIndex, rowCount, null, null, null);
	}

	@Override
	public void insertEmptyColumns(int column, int columnCount) {
		insertColumnsFromTable(column, columnCount, null, null, null);
	}

	/**
	 * Overridden methods for save/load history
	 */
	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		// Each flag tells whether the matching file was written on save; readSerialized deletes
		// the file after reading, so it is used only once.
		Bundle b = (Bundle) state;

		if (b.getBoolean(saveUndoStackKey)) {
			undoStack = (ArrayDeque) readSerialized(undoStackFile);
		}
		if (b.getBoolean(saveRedoStackKey)) {
			redoStack = (ArrayDeque) readSerialized(redoStackFile);
		}
		if (b.getBoolean(saveOneTimeUndoKey)) {
			oneTimeUndo = (UndoEntry) readSerialized(oneTimeUndoFile);
		}
		if (b.getBoolean(saveOneTimeRedoKey)) {
			oneTimeRedo = (UndoEntry) readSerialized(oneTimeRedoFile);
		}
		undoBaseSize = b.getInt(saveStackSizeKey);
		Parcelable superState = b.getParcelable(superStateKey);

		// A failed read leaves the stack null, so it is replaced with an empty one and the base
		// depth reset to match it.
		if (undoStack == null) {
			undoStack = new ArrayDeque<>();
			undoBaseSize = 0;
		}
		if (redoStack == null) {
			redoStack = new ArrayDeque<>();
		}

		// The superclass gets its own nested state, not this bundle, because onSaveInstanceState
		// wrapped it under superStateKey.
		super.onRestoreInstanceState(superState);
	}

	@Override
	protected Parcelable onSaveInstanceState () {
		Bundle b = new Bundle();

		// The view's own state is nested under superStateKey and unpacked in
		// onRestoreInstanceState before super gets it.
		b.putParcelable(superStateKey, super.onSaveInstanceState());

		// save to file; the bundle only keeps whether each save succeeded
		b.putSerializable(saveUndoStackKey, writeSerialized(undoStackFile, undoStack));
		// Null one-time entries are written too and return true, so restoring reads them back as
		// null.
		b.putSerializable(saveRedoStackKey, writeSerialized(redoStackFile, redoStack));
		b.putSerializable(saveOneTimeUndoKey, writeSerialized(oneTimeUndoFile, oneTimeUndo));
		b.putSerializable(saveOneTimeRedoKey, writeSerialized(oneTimeRedoFile, oneTimeRedo));
		b.putInt(saveStackSizeKey, undoBaseSize);

		return b;
	}

	/**
	 * Must be called before editing begins; undo mode, modified tracking and menu refresh all go
	 * through this fragment.
	 */
	public void setCSVfragment(CSVfragment mCSVfragment) {
		csvFragment = mCSVfragment;
	}

	// for save/load history
	private final String saveStackSizeKey = "undo_saveStackSize";
	/**
	 * Undo depth recorded by onCleared; equal to undoStack.size() whenever the document matches
	 * its saved state.
	 */
	private int undoBaseSize = 0;

	private final String superStateKey = "superState";
	private final String saveUndoStackKey = "save_undostack";
	private final String saveRedoStackKey = "save_redostack";
	private final String saveOneTimeUndoKey = "save_onetimeundo";
	private final String saveOneTimeRedoKey = "save_onetimeredo";
	/**
	 * Names of the files in the app's private storage that hold each history object between save
	 * and restore.
	 */
	private final String undoStackFile = "SavedUndoStack.dat";
	private final String redoStackFile = "SavedRedoStack.dat";
	private final String oneTimeUndoFile = "SavedOneTimeUndo.dat";
	private final String oneTimeRedoFile = "SavedOneTimeRedo.dat";

	// read an object from the file, then delete the file
	private Serializable readSerialized(String fileName) {
		// Any read or cast failure is printed and returns null, which callers treat as no saved
		// history.
		Serializable instance = null;
		try (FileInputStream fis = getContext().openFileInput(fileName);
			 ObjectInputStream ois = new ObjectInputStream(fis)) {
			instance = (Serializable) ois.readObject();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Deleted whether or not the read succeeded, so stale history cannot be restored later.
		getContext().deleteFile(fileName);
		return instance;
	}

	/**
	 * Returns whether the object was fully written; the result becomes the flag checked in
	 * onRestoreInstanceState.
	 */
	private boolean writeSerialized(String fileName, Serializable objectToSave) {
		try (FileOutputStream fos = getContext().openFileOutput(fileName, Context.MODE_PRIVATE);
			 ObjectOutputStream oos = new ObjectOutputStream(fos)) {
			oos.writeObject(objectToSave);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	// initialize stack and add edit listener
	private void initStacks() {
		undoStack = new ArrayDeque<UndoEntry>();
		redoStack = new ArrayDeque<UndoEntry>();
		// Registers this view for data-change and cleared callbacks; onCleared uses it to track
		// the saved undo depth.
		setDataListener(this);
	}

	// apply entry to this view
	private void applyEntry(UndoEntry entry) {
		// Calls super so the edit is performed without passing through the overrides, which would
		// record another entry.
		switch (entry.type) {
			case TypeDef_Undo.CellData:
				super.setCellText(entry.range.getRowStart(), entry.range.getColStart(), entry.after.data.getCell(0,0));
				break;
			case TypeDef_Undo.DataArea:
				super.setTableAt(entry.range.getRowStart(), entry.range.getColStart(), entry.after.data);
				break;
			case TypeDef_Undo.AppendRow:
				super.insertRowsFromTable(entry.range.getRowStart(), entry.range.getRowSpan(), entry.after.data, entry.after.columnWidths, entry.after.rowHeights);
				break;
			case TypeDef_Undo.AppendColumn:
				super.insertColumnsFromTable(entry.range.getColStart(), entry.range.getColSpan(), entry.after.data, entry.after.columnWidths, entry.after.rowHeights);
				break;
			case TypeDef_Undo.RemoveRow:
				super.removeRows(entry.range.getRowStart(), entry.range.getRowSpan());
				break;
			case TypeDef_Undo.RemoveColumn:
				super.removeColumns(entry.range.getColStart(), entry.range.getColSpan());
				break;
			case TypeDef_Undo.DeleteData:
				super.clearSelectedCells(entry.range);
				break;
			case TypeDef_Undo.Resize:
				super.setDimensions(entry.after.rowCount, entry.after.columnCount);
				break;
		}
	}

	/**
	 * Full multi-step undo is tied to the fragment's ad-free state; otherwise the one-time entries
	 * are used.
	 */
	private boolean isUndoEnabled() {
		return csvFragment.isAdFree();
	}

	// record the entry, then apply it
	private void pushEntry(UndoEntry entry) {
		// The entry is stored before it is applied; the overrides save before data first, so the
		// entry holds the state prior to the change.
		if (isUndoEnabled()) {
			undoStack.addLast(entry);
			redoStack.clear();
		}
		else {
			// Storing the inverse now lets undoOneTime apply it directly, without inverting at
			// undo time.
			oneTimeUndo = invertEntry(entry);
			oneTimeRedo = entry;
		}
		// apply
		applyEntry(entry);
		refreshOptionsMenu();
	}

	/**
	 * Copies the row height list into an array, since Snapshot keeps plain arrays.
	 */
	private int[] getAllHeights() {
		List<Integer> list = getRowHeightList();
		int num = list.size();
		int[] heights = new int[num];
		for(int i=0; i<num; i++) {
			heights[i] = list.get(i);
		}
		return heights;
	}

	private int[] getAllWidths() {
		List<Integer> list = getColumnWidthList();
		int num = list.size();
		int[] widths = new int[num];
		for(int i=0; i<num; i++) {
			widths[i] = list.get(i);
		}
		return widths;
	}

	/**
	 * Reads heights for count rows from startRow, e.g. startRow 4 and count 2 reads rows 4 and 5.
	 */
	private int[] getRowHeights(int startRow, int count) {
		int[] heights = new int[count];
		for (int i=0; i<count; i++) {
			heights[i] = getRowHeight(startRow + i);
		}
		return heights;
	}

	private int[] getColumnWidths(int startColumn, int count) {
		int[] widths = new int[count];
		for (int i=0; i<count; i++) {
			widths[i] = getColumnWidth(startColumn + i);
		}
		return widths;
	}

	// build the entry that reverts the given one
	private UndoEntry invertEntry(UndoEntry entry) {
		// Pairs each type with its opposite (AppendRow with RemoveRow, AppendColumn with
		// RemoveColumn). DeleteData is reverted by writing its saved data back as DataArea.
		UndoEntry inverse = new UndoEntry();

		switch (entry.type) {
			case TypeDef_Undo.CellData:
				inverse.type = TypeDef_Undo.CellData;
				break;
			case TypeDef_Undo.DataArea:
			case TypeDef_Undo.DeleteData:
				inverse.type = TypeDef_Undo.DataArea;
				break;
			case TypeDef_Undo.AppendRow:
				inverse.type = TypeDef_Undo.RemoveRow;
				break;
			case TypeDef_Undo.AppendColumn:
				inverse.type = TypeDef_Undo.RemoveColumn;
				break;
			case TypeDef_Undo.RemoveRow:
				inverse.type = TypeDef_Undo.AppendRow;
				break;
			case TypeDef_Undo.RemoveColumn:
				inverse.type = TypeDef_Undo.AppendColumn;
				break;
			case TypeDef_Undo.Resize:
				inverse.type = TypeDef_Undo.Resize;
				break;
		}

		// The snapshots are swapped, so applying the inverse produces the old state. The range is
		// reused, e.g. an AppendRow over rows 3 to 4 becomes a RemoveRow over the same rows.
		inverse.range = entry.range;
		inverse.after = entry.before;
		inverse.before = entry.after;

		return inverse;
	}

	private void refreshOptionsMenu() {
		// The activity may be absent while the fragment is detached, in which case no refresh is
		// requested.
		Activity activity = csvFragment.getActivity();
		if (activity != null) activity.invalidateOptionsMenu();
	}

	/**
	 * Marks the current undo depth; popUndo and redo call clearModified when the
	 * stack returns to it.
	 */
	@Override
	public void onCleared() {
		undoBaseSize = undoStack.size();
	}

	/**
	 * Applies the inverse of the latest entry but stores the original on the redo stack, so redo
	 * can replay it unchanged.
	 */
	private void popUndo() {
		final UndoEntry entry = undoStack.pollLast();
		if (entry == null) return;
		final UndoEntry inverse = invertEntry(entry);
		applyEntry(inverse);

		// scroll the range into view after a short delay
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				scrollToSelection(inverse.range);
			}
		}, 200);

		// push redo
		redoStack.addLast(entry);
		// If the undo stack was saved at depth 3, two edits take it to 5 and two undos return it
		// to 3, which marks the document unmodified.
		if (undoStack.size() == undoBaseSize) {
			csvFragment.clearModified();
		}
	}

	private void undoOneTime() {
		if (oneTimeUndo == null) return;
		applyEntry(oneTimeUndo);

		// scroll the range into view after a short delay
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				scrollToSelection(oneTimeUndo.range);
			}
		}, 200);

		// exchange oneTimeUndo and oneTimeRedo
		UndoEntry swap = oneTimeRedo;
		oneTimeRedo = oneTimeUndo;
		oneTimeUndo = swap;
	}

	@Override
	public void loadCsv(String csvText, int[] rowHeights, int[] columnWidths, char delim) {
		// A newly loaded document starts with empty history, since old entries refer to the
		// previous table.
		clearHistory();
		super.loadCsv(csvText, rowHeights, columnWidths, delim);
	}

}
