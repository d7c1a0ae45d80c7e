/*
 * Shows a dialog for choosing encoding, delimiter and line ending before a save, and passes the
 * choices to the target fragment. newInstance stores the caller's Intent in the fragment
 * arguments. onCreateDialog builds three spinners and preselects defaults from that Intent's
 * extras. The OK button calls onConfirm, which reads the spinners together with "aftersavejob"
 * from the same Intent and reports them through SaveCallback. onConfirm reads the spinner fields,
 * so it depends on onCreateDialog having run.
 */
package jp.garbetia.halnablue.csveditor.v2;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.garbetia.halnablue.csveditor.Delimiters;
import jp.garbetia.halnablue.csveditor.Encodings;
import jp.garbetia.halnablue.csveditor.R;
import jp.garbetia.halnablue.csveditor.TextListAdapter;

/**
 * CSVファイルを保存する際に、エンコード・区切り文字・改行コードを選択するダイアログのフラグメントクラス
 */
public class FileSaveDialogFragment extends DialogFragment {

	/**
	 * linefeed is a position in the file_Linefeed array, not a character. afterSaveJob is passed
	 * on unchanged from the Intent and defaults to 0.
	 */
	interface SaveCallback {
		void onSave(String encoding, int linefeed, char delimiter, int afterSaveJob);
	}

	private Spinner encodingSpinner;
	private Spinner delimiterSpinner;
	private Spinner linefeedSpinner;

	/**
	 * When the fragment is not attached to an activity, it returns without reporting anything or
	 * dismissing the dialog.
	 */
	private void onConfirm() {
		if (getActivity() == null)
			return;

		SaveCallback callback = getSaveCallback();
		if (callback != null) {
			Bundle args = getArguments();
			int afterSaveJobType = 0;
			if (args != null) {
				Intent intent = args.getParcelable("INTENT");
				if (intent != null) {
					afterSaveJobType = intent.getIntExtra("aftersavejob", 0);
				}
			}

			// The encoding list has no auto-detect entry, so the name passed on is always one of
			// the Encodings names.
			callback.onSave(encodingSpinner.getSelectedItem().toString(),
					linefeedSpinner.getSelectedItemPosition(),
					Delimiters.getDelimiter(delimiterSpinner.getSelectedItemPosition()),
					afterSaveJobType);
		}

		dismiss();
	}

	/**
	 * The callback is used only when getTargetFragment() returns an object implementing SaveCallback; otherwise
	 * the choices are not reported.
	 */
	private SaveCallback getSaveCallback() {
		Fragment target = getTargetFragment();
		if (target instanceof SaveCallback)
			return (SaveCallback) target;
		
		return null;
	}

	/**
	 * The whole Intent is kept in the arguments so its extras survive fragment recreation. They
	 * are read twice: defaults in onCreateDialog and "aftersavejob" in onConfirm.
	 */
	static FileSaveDialogFragment newInstance(Intent intent) {

		FileSaveDialogFragment fragment = new FileSaveDialogFragment();
		
		Bundle args = new Bundle();
		args.putParcelable("INTENT", intent);
		fragment.setArguments(args);

		return fragment;
	}
	
	/**
	 * When notifyListener is false, the listener is detached while selecting so the change raises no
	 * callback, then restored. Matching ignores case and does not stop early, so the last matching
	 * item wins. With no match the selection is unchanged.
	 */
	protected void selectItem(Spinner spinner, String item,
			final boolean notifyListener) {
		AdapterView.OnItemSelectedListener listener = null;
		if (!notifyListener) {
			listener = spinner.getOnItemSelectedListener();
			spinner.setOnItemSelectedListener(null);
		}

		// The spinner's adapter must be a TextListAdapter, or this cast fails.
		List<String> list = ((TextListAdapter) spinner.getAdapter()).getItems();
		for (int i = 0; i < list.size(); i++) {
			if (list.get(i).equalsIgnoreCase(item))
				spinner.setSelection(i, true);
		}

		if (!notifyListener) {
			spinner.setOnItemSelectedListener(listener);
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		FragmentActivity context = getActivity();

		AlertDialog.Builder builder = new AlertDialog.Builder(context);

		LayoutInflater inflater = LayoutInflater.from(context);
		// Inflated with no parent, because AlertDialog.Builder.setView supplies the container.
		View v = inflater.inflate(R.layout.dialog_file_save_v2, null, false);

		encodingSpinner = v.findViewById(R.id.spinner_encoding);
		delimiterSpinner = v.findViewById(R.id.spinner_delimiter);
		linefeedSpinner = v.findViewById(R.id.spinner_linefeed);
 
		Resources res = getResources();
		int textSize = res.getInteger(R.integer.export_spinner_text_size);
		// エンコーディングの選択スピナーのアダプタ
		TextListAdapter adapter = new TextListAdapter(context);
		adapter.setTextSize(textSize);
		String[] items = Encodings.getEncodingNames(context);
		adapter.setItems(new ArrayList<String>(Arrays.asList(items)));
		encodingSpinner.setAdapter(adapter);

		// 区切り文字の選択スピナーのアダプタ
		adapter = new TextListAdapter(context);
		adapter.setTextSize(textSize);
		adapter.setItems(Delimiters.getDelimiterNames(context));
		delimiterSpinner.setAdapter(adapter);

		// 改行コードの選択スピナーのアダプタ
		adapter = new TextListAdapter(context);
		adapter.setTextSize(textSize);
		adapter.setItems(res.getStringArray(R.array.file_Linefeed));
		linefeedSpinner.setAdapter(adapter);

		Bundle args = getArguments();
		if (args != null) {
			Intent intent = args.getParcelable("INTENT");
			if (intent != null) {
				// The delimiter defaults to ','. A delimiter that indexOfDelimiter cannot find
				// (-1) falls back to the first item.
				int position = Delimiters.indexOfDelimiter(intent.getCharExtra("default_delimiter", ','));
				if (position < 0)
					position = 0;
				delimiterSpinner.setSelection(position);

				String encoding = intent.getStringExtra("default_encoding");
				// An encoding name with no matching item leaves the first encoding selected.
				if (encoding != null)
					selectItem(encodingSpinner, encoding, false);

				// The line-ending default is used directly as a spinner position, the same index
				// that onConfirm reports back.
				int lf = intent.getIntExtra("default_linefeed", 0);
				linefeedSpinner.setSelection(lf);
			}
		}

		// Only an OK button is set, so closing the dialog any other way reports nothing.
		builder.setPositiveButton(R.string.q_file_button_ok,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						onConfirm();
					}

				});

		builder.setView(v);
		builder.setTitle(R.string.q_file_title_save);

		return builder.create();
	}

}
