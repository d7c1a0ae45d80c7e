/*
 * Lets the user choose a folder and file name for saving CSV data, along with delimiter, encoding
 * and line-feed options, and returns them to the caller as an activity result. setupViews adds the
 * three option spinners to the footer, and onCreate then preselects them from defaults in the
 * launching intent. On OK, onOkClicked branches on storageType. Internal storage checks a
 * java.io.File path, while removable storage asks the current DocumentFile. Both paths add an
 * extension chosen by the delimiter, ask before overwriting, put the options and location into the
 * result, save the folder as the default and finish.
 */
package jp.garbetia.halnablue.csveditor;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;

/**
 * ファイルを保存するアクティビティ<br>
 * 保存先のディレクトリとファイル名を返す
 *<br>
 */
public class CsvFileSaveActivity extends BaseFileActivity {

	///	拡張子の配列
	private String[] extensions = {"csv", "tsv", null};

	///	拡張子
	private String fileExtension;

	///	区切り文字のスピナー
	private Spinner delimiterSpinner;

	///	文字コードのスピナー
	private Spinner encodingSpinner;

	///	改行コードのスピナー
	private Spinner linefeedSpinner;

	/**
	 *	指定したファイルの名前を確定する
	 *	@param	fname	ファイル名
	 */
	private void confirmFile (String fname) {

		Intent intent = new Intent();
		addSaveOptions(intent);

		intent.putExtra("directory", currentDirectory);
		intent.putExtra("filename", fname);

		// setResult must come before finish so the caller receives RESULT_OK with these extras.
		// The folder is then stored as the next default location.
		setResult(RESULT_OK, intent);

		AppPreferences prefs = new AppPreferences(this);
		prefs.setDefaultFolder(currentDirectory);
		finish();
	}

	/**
	 *	指定したファイルの名前を確定する
	 *	@param	filename	ファイル名
	 */
	private void confirmDocument (String filename) {

		// Uses the same extra keys as confirmFile, so the caller reads one layout for both storage
		// kinds; only the meaning of the directory value differs.
		Intent intent = new Intent();
		addSaveOptions(intent);

		// The folder is taken from currentDocument.getUri() as text rather than from currentDirectory,
		// both for the result and for the stored default folder.
		intent.putExtra("directory", currentDocument.getUri().toString());
		intent.putExtra("filename", filename);

		setResult(RESULT_OK, intent);

		AppPreferences prefs = new AppPreferences(this);
		prefs.setDefaultFolder(currentDocument.getUri().toString());
		finish();
	}

	/**
	 *	内部ストレージで「OK」をクリックしたときの処理
	 */
	private void onOkInternal () {

		String fname = filenameEdit.getText().toString();
		// An empty name does nothing and leaves the screen open.
		if (fname.length() == 0)
			return;
		// The extension is added only when the name has no dot at all. For example, "data" with
		// the second delimiter becomes "data.tsv", while "my.data" is kept unchanged.
		if (fname.indexOf(".") < 0 && fileExtension != null)
			fname = fname + "." + fileExtension;

		// 同名ファイルがあればダイアログを出す
		String	filepath = currentDirectory + "/" + fname;
		File	file = new File(filepath);
		// For an existing file, Yes confirms the overwrite. No only closes the dialog, so the user
		// can type another name.
		if (file.exists()) {
			// この名前のファイルはすでにある
			String msg = String.format(getString(R.string.file_message_already_exists), fname);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.app_name);
			builder.setMessage(msg);

			// A final copy is needed because the anonymous listener captures it, and fname itself
			// was reassigned above.
			final String	pendingName = fname;
			builder.setPositiveButton(
				getString(R.string.file_yes),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						confirmFile(pendingName);
					}
				}
			);
			builder.setNegativeButton(
				getString(R.string.file_no),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						return;
					}
				}
			);

			builder.show();
		} else {
			confirmFile(fname);
		}
	}

	/**
	 *	外部記憶装置で「OK」をクリックしたときの処理
	 */
	private void onOkRemovable () {

		// ファイル名を取り出す
		String fname = filenameEdit.getText().toString();
		// Applies the same empty-name and extension rules as onOkInternal.
		if (fname.length() == 0)
			return;
		if (fname.indexOf(".") < 0 && fileExtension != null)
			fname = fname + "." + fileExtension;

		// A non-null result means the current folder document already has a child with this name.
		if (currentDocument.findFile(fname) != null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(String.format(getString(R.string.file_message_already_exists), fname));
			final String	pendingName = fname;
			builder.setPositiveButton(
				getString(R.string.file_yes),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						confirmDocument(pendingName);
					}
				}
			);
			builder.setNegativeButton(
				getString(R.string.file_no),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						return;
					}
				}
			);

			builder.show();

		} else {
			confirmDocument(fname);
		}
	}

	/**
	 *	内部ストレージでファイルタップ時に呼ばれる
	 */
	@Override
	protected void onFileClicked (int index) {

		// A tap only copies the name into the edit box; nothing is confirmed until OK.
		File file = (File)fileList.getAdapter().getItem(index);
		filenameEdit.setText(file.getName());
	}

	/**
	 *	外部記録媒体でファイルタップ時に呼ばれる
	 */
	@Override
	protected void onDocumentClicked (int index) {

		// In removable mode the adapter holds DocumentEntry items rather than File objects.
		DocumentEntry docEntry = (DocumentEntry)fileList.getAdapter().getItem(index);
		DocumentFile docFile = docEntry.getDocument();
		filenameEdit.setText(docFile.getName());
	}

	/**
	 *	保存オプションのビューを追加する
	 */
	@Override
	protected void setupViews () {

		// 不要な項目を隠す
		backupFilesContainer.setVisibility(View.GONE);

		// 追加のビューを生成
		LayoutInflater inflater = LayoutInflater.from(this);
		// With footerContainer as the root, the layout is attached to it and the root is returned,
		// so the lookups below search the footer.
		View addedView = inflater.inflate(R.layout.additional_csv_file, footerContainer);

		// One text size from resources is shared by all three spinner adapters.
		int textSize = this.getResources().getInteger(R.integer.export_spinner_text_size);

		// 文字コードのスピナーに設定
		encodingSpinner = addedView.findViewById(R.id.spinner_encoding);
		TextListAdapter encodingAdapter = new TextListAdapter(this);
		encodingAdapter.setTextSize(textSize);
		// The displayed name is what addSaveOptions later returns as the encoding, via
		// getSelectedItem().toString().
		encodingAdapter.setItems(Encodings.getEncodingNames(this));
		encodingSpinner.setAdapter(encodingAdapter);

		// 区切り文字のスピナーに設定
		delimiterSpinner = addedView.findViewById(R.id.spinner_delimiter);
		TextListAdapter delimiterAdapter = new TextListAdapter(this);
		delimiterAdapter.setTextSize(textSize);
		delimiterAdapter.setItems(Delimiters.getDelimiterNames(this));
		delimiterSpinner.setAdapter(delimiterAdapter);

		// 区切り文字を選択したときに呼ばれるリスナー
		delimiterSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Keeps the extension in step with the chosen delimiter, so the selection must
				// happen before OK for an extension to be added.
				fileExtension = extensions[position];
			}
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		// 改行コードのスピナーに設定
		linefeedSpinner = addedView.findViewById(R.id.spinner_linefeed);
		TextListAdapter linefeedAdapter = new TextListAdapter(this);
		linefeedAdapter.setTextSize(textSize);
		// The line-feed choice is returned as its position in this array, not as text.
		linefeedAdapter.setItems(this.getResources().getStringArray(R.array.file_Linefeed));
		linefeedSpinner.setAdapter(linefeedAdapter);

		// スピナーを表示
		footerContainer.setVisibility(View.VISIBLE);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The three spinners are assigned only in setupViews, so they must already exist when
		// super.onCreate returns.
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();

		// ファイル名を用意する
		String defvalue = intent.getStringExtra("default_filename");
		if (defvalue != null) {
			filenameEdit.setText(defvalue);
		}

		// デフォルトの区切り文字を選択
		char ch = intent.getCharExtra("default_delimiter", ',');
		int index = Delimiters.indexOfDelimiter(ch);
		if (index < 0)
			index = 0;
		delimiterSpinner.setSelection(index);

		// デフォルトの文字コードを選択
		defvalue = intent.getStringExtra("default_encoding");
		if (defvalue != null) {
			selectSpinnerItem(encodingSpinner, defvalue, false);
		}

		// デフォルトの改行コードを選択
		index = intent.getIntExtra("default_linefeed", 0);
		linefeedSpinner.setSelection(index);
	}

	/**
	 *	データを呼び出し元アクティビティに返す
	 */
	private void addSaveOptions(Intent intent) {

		// ジョブ
		int value = getIntent().getIntExtra("aftersavejob", 0);
		intent.putExtra("aftersavejob", value);

		// 区切り文字
		char ch = Delimiters.getDelimiter(delimiterSpinner.getSelectedItemPosition());
		intent.putExtra("delimiter", ch);

		// 文字コード
		String encodingText = encodingSpinner.getSelectedItem().toString();
		intent.putExtra("encoding", encodingText);

		// 改行コード
		int lf = linefeedSpinner.getSelectedItemPosition();
		intent.putExtra("linefeed", lf);
	}

	/**
	 *	「OK」ボタンをクリックしたときに呼ばれる
	 */
	@Override
	protected void onOkClicked() {

		// Any storageType other than these two leaves the click with no effect.
		switch (storageType) {
			case Removable:
				onOkRemovable();
				break;
			case Internal:
				onOkInternal();
				break;
		}
	}
}
