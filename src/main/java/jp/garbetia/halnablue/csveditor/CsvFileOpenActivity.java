/*
 * A file picker built on BaseFileActivity for opening a CSV file. setupViews hides the filename,
 * OK and make-directory controls and adds a footer with encoding and delimiter spinners, so it
 * must run before any click handler reads them. Picking a plain file or a storage document returns
 * RESULT_OK with its path or URI string plus the chosen encoding and delimiter. The picked file's
 * parent folder is then saved as the default folder, and the activity finishes.
 */
package jp.garbetia.halnablue.csveditor;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Spinner;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CsvFileOpenActivity extends BaseFileActivity {
	private Spinner encodingSpinner;
	private Spinner delimiterSpinner;

	/**
	 * append encoding and delimiter to the given intent
	 */
	private void addSelectionExtras(Intent retIntent) {
		// Position 0 is the auto-detect entry added in setupViews. No encoding extra is put for
		// it, so the receiver finds none.
		if (0 < encodingSpinner.getSelectedItemPosition()) {
			final String encodingName = encodingSpinner.getSelectedItem().toString();
			retIntent.putExtra("encoding", encodingName);
		}
		// The delimiter is always put, looked up by spinner position, so the order of
		// getDelimiterNames must match getDelimiter's indexes.
		retIntent.putExtra("delimiter", Delimiters.getDelimiter(delimiterSpinner.getSelectedItemPosition()));
	}

	@Override
	protected void onFileClicked(int pos) {
		final Intent retIntent = new Intent();
		// Items in the plain file list are File objects.
		final File file = (File) fileList.getAdapter().getItem(pos);
		final String filename = file.getPath();
		retIntent.putExtra("filename", filename);
		addSelectionExtras(retIntent);
		// The result is set before finish so the caller receives it.
		setResult(Activity.RESULT_OK, retIntent);

		final String directory = FileIo.getParentDirectory(this, filename);
		AppPreferences preferences = new AppPreferences(this);
		preferences.setDefaultFolder(directory);
		finish();
	}

	@Override
	protected void onDocumentClicked(int pos) {
		final Intent retIntent = new Intent();
		final DocumentFile docFile = getDocumentAt(pos);
		// A null document returns nothing and leaves the picker open.
		if (docFile == null)
			return;
		// Documents are identified by URI string rather than a file path; both forms go to
		// FileIo.getParentDirectory.
		final String filename = docFile.getUri().toString();
		retIntent.putExtra("filename", filename);
		addSelectionExtras(retIntent);
		setResult(Activity.RESULT_OK, retIntent);

		final String directory = FileIo.getParentDirectory(this, filename);
		AppPreferences preferences = new AppPreferences(this);
		preferences.setDefaultFolder(directory);
		finish();
	}

	@Override
	protected void setupViews() {
		filenameLayout.setVisibility(View.GONE);

		View view = findViewById(R.id.layoutFilename);
		view.setVisibility(View.GONE);
		view = findViewById(R.id.filelist_buttonOk);
		view.setVisibility(View.GONE);
		view = findViewById(R.id.filelist_buttonMakeDirectory);
		view.setVisibility(View.GONE);

		// With footerContainer as the root, inflate attaches the footer and returns the container,
		// so the lookups below search inside it.
		View csvFooterLayout = LayoutInflater.from(this).inflate(R.layout.additional_csv_file, footerContainer);
		encodingSpinner = csvFooterLayout.findViewById(R.id.spinner_encoding);

		TextListAdapter adapter = new TextListAdapter(this);
		adapter.setTextSize(18.0f);
		List<String> items = new ArrayList<>();
		// The auto-detect label comes first, shifting every encoding name by one position, which
		// is why addSelectionExtras skips position 0.
		items.add(getString(R.string.label_autodetect));
		items.addAll(Arrays.asList(Encodings.getEncodingNames(this)));
		adapter.setItems(items);
		encodingSpinner.setAdapter(adapter);

		delimiterSpinner = csvFooterLayout.findViewById(R.id.spinner_delimiter);
		adapter = new TextListAdapter(this);
		adapter.setTextSize(18.0f);
		adapter.setItems(Delimiters.getDelimiterNames(this));
		delimiterSpinner.setAdapter(adapter);

		// The line-feed row is hidden here, and no line-feed extra is returned.
		csvFooterLayout.findViewById(R.id.layout_linefeed).setVisibility(View.GONE);

		footerContainer.setVisibility(View.VISIBLE);
	}

	@Override
	protected boolean isBackupFilesIncluded() {
		// Backup files appear in the list only while the checkbox is checked.
		return includeBackupCheckBox.isChecked();
	}
}
