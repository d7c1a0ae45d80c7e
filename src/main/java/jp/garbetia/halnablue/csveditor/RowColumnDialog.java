/*
 * Shows a dialog with two number pickers for choosing new row and column counts no smaller than
 * the current ones. newInstance stores the current counts in the fragment arguments, and
 * onCreateDialog reads them back to set each picker's range. The OK button hands both picked
 * values to a listener found on the target fragment or the activity. Cancel closes the dialog
 * without calling the listener.
 */
package jp.garbetia.halnablue.csveditor;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.NumberPicker;

import androidx.fragment.app.DialogFragment;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class RowColumnDialog extends DialogFragment {
    private NumberPicker rowPicker;
    private NumberPicker columnPicker;

    private final String additionalTag = "additional";

    public interface RowColumnListener {
        void onRowAndColumnSet(int rowCount, int columnCount);
    }

    private RowColumnListener listener;

    /**
     * Reads the pickers at click time, so the values are whatever the user left them at. The
     * dialog is dismissed whether or not a listener exists.
     */
    private DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (listener != null) {
                int rowCount = rowPicker.getValue();
                int columnCount = columnPicker.getValue();
                listener.onRowAndColumnSet(rowCount, columnCount);
            }
            dismiss();
        }
    };

    private DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            dismiss();
        }
    };

    /**
     * Tries getTargetFragment() first and falls back to getActivity(). If neither implements
     * RowColumnListener, listener stays null and OK reports nothing.
     */
    private void resolveListener() {
        Object parent = getTargetFragment();
        if (parent != null && parent instanceof RowColumnListener) {
            listener = (RowColumnListener) parent;
            return;
        }

        parent = getActivity();
        if (parent instanceof RowColumnListener) {
            listener = (RowColumnListener) parent;
        }
    }

    /**
     * Fragments are re-created through this no-argument constructor, which is why the counts
     * travel in the arguments bundle rather than as constructor parameters.
     */
    public RowColumnDialog() {
        super();
    }

    public static RowColumnDialog newInstance(int rowCount, int columnCount) {
        RowColumnDialog instance = new RowColumnDialog();
        Bundle args = new Bundle();
        args.putInt("rowCount", rowCount);
        args.putInt("columnCount", columnCount);
        instance.setArguments(args);
        return instance;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Resolved on each creation so that a re-created dialog binds to its current target
        // fragment or activity.
        resolveListener();

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setPositiveButton(R.string.common_dialog_ok, positiveListener);
        builder.setNeutralButton(R.string.common_dialog_cancel, cancelListener);
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View view = inflater.inflate(R.layout.dialog_row_and_column, null);

        rowPicker = view.findViewById(R.id.numberPicker_row);
        columnPicker = view.findViewById(R.id.numberPicker_column);

        // The arguments are read without a null check, so the dialog must be built through
        // newInstance.
        Bundle args = getArguments();
        int rowCount = args.getInt("rowCount");
        int columnCount = args.getInt("columnCount");

        // The upper bound is the current count plus 200, rounded down to a hundred, so it lies 101
        // to 200 above the count. For example, 37 gives 237 / 100 * 100 = 200, and 150 gives 300.
        int rowMax = (rowCount + 200) / 100 * 100;
        int columnMax = (columnCount + 200) / 100 * 100;

        // The minimum is the current count, so the pickers cannot choose fewer rows or columns
        // than the table has.
        rowPicker.setMinValue(rowCount);
        rowPicker.setMaxValue(rowMax);
        columnPicker.setMinValue(columnCount);
        columnPicker.setMaxValue(columnMax);

        builder.setView(view);
        Dialog dialog = builder.create();
        dialog.setTitle(R.string.rowAndColumnDialog_title);

        return dialog;
    }
}
