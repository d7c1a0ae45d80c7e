/*
 * A dialog that lists the stored file history with the most recently accessed entry first. The
 * user can tick entries and delete them, or tap one to report it, with the fragment tag, to a
 * listener; cancelling reports null. onCreateDialog builds the view with an empty list and one of
 * two adapters, and onActivityCreated then fills it through reload(). reload() also replaces the
 * checked array, which both adapters and setChecked index by row position, so histories and
 * checked must stay the same length.
 */
package jp.garbetia.halnablue.csveditor;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.List;

import jp.garbetia.halnablue.csveditor.v2.FileUtils;

public class HistoryDialog extends DialogFragment {
    /**
     * Used when FileUtils.isAndroid10OrLater() is false. Each row shows the name and display path
     * that FileIo derives from the stored path. getItem returns null, so clicks are handled by
     * position only.
     */
    private class HistoryListAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return histories.size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        /**
         * Kept in each inflated row's tag so that a recycled row skips the findViewById lookups.
         */
        class ViewHolder {
            TextView nameView;
            TextView pathView;
            CheckBox checkBox;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder holder;
            View newView;
            if (view == null) {
                holder = new ViewHolder();
                newView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.history_dialog_item, viewGroup, false);
                holder.nameView = newView.findViewById(R.id.textViewName);
                holder.pathView = newView.findViewById(R.id.textViewPath);
                holder.checkBox = newView.findViewById(R.id.checkBox);
                newView.setTag(holder);
                // The listener is attached once per inflated row. It reads the position from the
                // checkbox tag because a recycled row shows different positions over time.
                holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                        int position = (int) compoundButton.getTag();
                        setChecked(position, isChecked);
                    }
                });
            } else {
                holder = (ViewHolder) view.getTag();
                newView = view;
            }
            // The tag must be set before setChecked below. On a recycled row, setChecked fires the
            // listener, which reads this tag; set afterwards, it would write the state into the
            // previous position's slot.
            holder.checkBox.setTag(i);
            holder.pathView.setText(FileIo.getDisplayPath(getActivity(), histories.get(i).path));
            holder.nameView.setText(FileIo.getFileName(histories.get(i).path));
            holder.checkBox.setChecked(checked[i]);
            return newView;
        }
    }

    /**
     * Used when FileUtils.isAndroid10OrLater() is true. It inflates the v2 row layout and shows
     * only the file name, resolved through FileUtils with the stored context. pathView is never
     * looked up here, so it stays null.
     */
    private class CheckableHistoryAdapter extends HistoryListAdapter {
        private final Context context;

        public CheckableHistoryAdapter(Context context) {
            this.context = context;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder holder;
            View newView;
            if (view == null) {
                holder = new ViewHolder();
                newView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.history_dialog_item_v2, viewGroup, false);
                holder.nameView = newView.findViewById(R.id.textViewName);
                holder.checkBox = newView.findViewById(R.id.checkBox);
                newView.setTag(holder);
                holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                        int position = (int) compoundButton.getTag();
                        setChecked(position, isChecked);
                    }
                });
            } else {
                holder = (ViewHolder) view.getTag();
                newView = view;
            }
            holder.checkBox.setTag(i);
            holder.nameView.setText(FileUtils.getFileName(context, histories.get(i).path));
            holder.checkBox.setChecked(checked[i]);
            return newView;
        }
    }

    /**
     * The tag lets one listener tell apart several dialogs that report to it. A null item means
     * the dialog was cancelled.
     */
    public interface OnHistorySelectedListener {
        void onSelected(HistoryStore.HistoryItem historyItem, String tag);
    }

    private ListView listView;
    private List<HistoryStore.HistoryItem> histories;
    /**
     * checked[i] is the tick state of histories.get(i). Both are replaced in reload(), so ticks
     * never carry over to a reloaded list.
     */
    private boolean[] checked;
    private HistoryListAdapter adapter;
    private boolean regenerated = false;
    private FloatingActionButton deleteButton;
    private OnHistorySelectedListener listener;

    /**
     * After storing the value, scans every position, so the delete button is shown while at least
     * one box is ticked. Unticking the last ticked box hides it.
     */
    private void setChecked(int i, boolean value) {
        checked[i] = value;
        boolean exists = false;
        for (int j = 0; j < checked.length; j++) {
            if (checked[j]) {
                exists = true;
                break;
            }
        }
        if (exists) {
            deleteButton.show();
        } else {
            deleteButton.hide();
        }
    }

    private void reload() {
        histories = new HistoryStore(getActivity()).getAll();
        adapter.notifyDataSetChanged();
        checked = new boolean[histories.size()];
    }

    /**
     * The result of getTargetFragment() wins if it implements the interface. Otherwise
     * getActivity() is tried, and listener stays null if neither does.
     */
    private void resolveListener() {
        Object parent = getTargetFragment();
        if (parent != null && (parent instanceof OnHistorySelectedListener)) {
            listener = (OnHistorySelectedListener) parent;
            return;
        }
        parent = getActivity();
        if (parent instanceof OnHistorySelectedListener) {
            listener = (OnHistorySelectedListener) parent;
        }
    }

    /**
     * Removes the ticked entries from the store by path, then reloads, which gives the new list a
     * fresh all-false checked array.
     */
    private void deleteChecked() {
        HistoryStore store = new HistoryStore(getActivity());
        for (int i = 0; i < checked.length; i++){
            if (checked[i]) {
                store.deleteByPath(histories.get(i).path);
            }
        }
        reload();
    }

    /**
     * The title is optional. Without it, onCreateDialog asks for a window with no title bar. The
     * no_regenerate and set_listener flags are read from this same bundle but are not set here.
     */
    public static HistoryDialog newInstance(String title) {
        HistoryDialog dialog = new HistoryDialog();
        Bundle args = new Bundle();
        if (title != null) {
            args.putString("title", title);
        }
        dialog.setArguments(args);
        return dialog;
    }

    /**
     * The item at the clicked position goes to the listener, if there is one. The dialog is
     * dismissed either way.
     */
    private void onItemSelected(int position) {
        if (listener != null) {
            listener.onSelected(histories.get(position), getTag());
        }
        dismiss();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        // Only a dialog re-created from saved state gets one here, and only that one goes away.
        regenerated = (savedInstanceState != null);
        if (args.getBoolean("no_regenerate") && regenerated) {
            dismiss();
        }
        // Unless the arguments set this flag, the listener is found from the target fragment or
        // the activity.
        if (!args.getBoolean("set_listener")) {
            resolveListener();
        }

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View view = inflater.inflate(R.layout.history_dialog, null,false);
        listView = view.findViewById(R.id.listView);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                onItemSelected(i);
            }
        });
        deleteButton = view.findViewById(R.id.buttonDelete);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                deleteChecked();
            }
        });

        // Starts empty so that the adapter has a list before onActivityCreated loads the rows.
        // With a count of 0, getView is not called while checked is still null.
        histories = new ArrayList<>();
        adapter = FileUtils.isAndroid10OrLater()? new CheckableHistoryAdapter(getActivity()): new HistoryListAdapter();
        listView.setAdapter(adapter);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view);
        Dialog dialog = builder.create();
        // A dialog created without a title uses a window with no title bar.
        if (args.getString("title") != null) {
            dialog.setTitle(args.getString("title"));
        } else {
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        return dialog;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The history is loaded only here, after the dialog has been built, and again after each
        // deletion.
        reload();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (listener != null) {
            listener.onSelected(null, getTag());
        }
    }
}
