/*
 * Lets the user pick a document through the system picker, previews its first three CSV rows with
 * a chosen encoding and delimiter, and returns those choices to the caller. onCreate fills both
 * spinners, then either launches the picker or reuses a URI saved across recreation. The picker
 * result and every spinner selection call refreshPreview. refreshPreview reads and decodes the
 * bytes on a worker thread through loadText, then posts parsing and RecyclerView setup back to the
 * UI thread. The OK button persists the URI permission and returns the file name, encoding and
 * delimiter as Intent extras.
 */
package jp.garbetia.halnablue.csveditor.v2;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.garbetia.halnablue.csveditor.CsvTable;
import jp.garbetia.halnablue.csveditor.Delimiters;
import jp.garbetia.halnablue.csveditor.Encodings;
import jp.garbetia.halnablue.csveditor.FileIo;
import jp.garbetia.halnablue.csveditor.R;
import jp.garbetia.halnablue.csveditor.SafUtils;
import jp.garbetia.halnablue.csveditor.TextListAdapter;

/**
 * CSVファイルを読み込む際に、ファイルのエンコードと区切り文字を設定するためのクラス
 */
public class CsvFileOpenActivityV2 extends AppCompatActivity 
		implements View.OnClickListener, AdapterView.OnItemSelectedListener {
	private TextView uriView;
	private TextView encodingView;
	private Button selectButton;
	private Button okButton;
	private Spinner encodingSpinner;
	private Spinner delimiterSpinner;
	private RecyclerView recyclerView;

	private final int previewRowCount = 3;
	/**
	 * Cell size in pixels, given to RecyclerView.LayoutParams for every preview cell.
	 */
	private int cellHeight = 50;
	private int cellWidth = 50;

	private Uri fileUri;
	/**
	 * Counts the loads started by refreshPreview; only the latest one is shown.
	 */
	private int previewLoad = 0;

	/**
	 * Request code passed to startActivityForResult when the document picker is opened.
	 */
	private final int openRequestCode = 4001;
	/**
	 * Bundle key under which the chosen URI, as a string, survives activity recreation.
	 */
	private final String uriKey = "uri";
	
	private class CellViewHolder extends RecyclerView.ViewHolder {
	    public CellViewHolder(View itemView) {
	        super(itemView);
	    }
	}
	
	private class CellTextView extends AppCompatTextView {

		public CellTextView(Context context) {
			super(context);
		}

	}
	
	private interface LoadCallback {
		void onLoaded(String text, String encoding);
	}

	private String decodeText(byte[] buffer, String encoding) {
		String text = null;
		try {
			text = new String(buffer, encoding);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return null;
		}
		if ("UTF-8".equalsIgnoreCase(encoding)) {
			if (text.length() > 0) {
				// 先頭のBOMを除去
				if (text.codePointAt(0) == 0xfeff)
					text = text.substring(1, text.length());
			}
		}
		return text;
	}

	/**
	 * A null encoding means the charset is detected from the bytes with FileIo.detectCharset. The
	 * callback runs on the worker thread, so callers must move back to the UI thread before
	 * touching views.
	 */
	private void loadText(final Uri uri, final String encoding,
			final LoadCallback callback) {
		if (callback == null)
			return;

		new Thread() {

			@Override
			public void run() {
				byte[] buffer = readUriBytes(uri);
				// A failed read reports null text and null encoding, which leaves the encoding
				// label empty.
				if (buffer == null) {
					callback.onLoaded(null, null);
					return;
				}

				String enc = encoding;
				if (enc == null)
					enc = FileIo.detectCharset(buffer);

				String text = decodeText(buffer, enc);
				// An encoding Java lacks gives no text; the name is still reported.
				if (text != null)
					text = FileIo.convertLineEndings(text, 0);
				
				callback.onLoaded(text, enc);
			}

		}.start();

	}

	/**
	 * Reads the whole document into memory in 1024-byte chunks, even though only three rows are
	 * shown. Any exception while opening or reading returns null.
	 */
	private byte[] readUriBytes(Uri uri) {
		BufferedInputStream is = null;
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		int length;
		byte[] buffer = new byte[1024];
		try {
			is = new BufferedInputStream(getContentResolver()
					.openInputStream(uri));
			while (true) {
				length = is.read(buffer);
				if (length < 0)
					break;
				os.write(buffer, 0, length);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if (is != null)
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
		}
		byte [] data = os.toByteArray();
		try {
			os.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return data;
	}

	/**
	 * Position 0 is the auto-detect label that onCreate adds first, so only positions 1 and above
	 * are real encoding names.
	 */
	private String getSelectedEncoding() {
		if (encodingSpinner.getSelectedItemPosition() == 0) {
			// 自動検出の場合
			return null;
		}

		return encodingSpinner.getSelectedItem().toString();
	}

	private char getSelectedDelimiter() {
		return Delimiters.getDelimiter(delimiterSpinner.getSelectedItemPosition());
	}

	/**
	 * Each call starts a new background read of the whole file. With no file chosen, the labels
	 * and the adapter are cleared instead.
	 */
	private void refreshPreview() {

		final Uri uri = fileUri;
		if (uri == null) {
			uriView.setText("");
			encodingView.setText("");
			recyclerView.setAdapter(null);
			return;
		}

		// Example: two quick spinner changes start loads 1 and 2. If load 1 finishes last, it sees
		// previewLoad == 2 and returns, so load 2's preview stays on screen.
		final int load = ++previewLoad;
		loadText(uri, getSelectedEncoding(), new LoadCallback() {

			@Override
			public void onLoaded(final String text, final String encoding) {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						// A slower, older load finishing after a newer one is dropped.
						if (load != previewLoad)
							return;
						encodingView.setText(encoding);
						uriView.setText(FileUtils.getFileName(CsvFileOpenActivityV2.this, uri));
						
						// Text that could not be read or decoded previews as an empty table.
						CsvTable table = new CsvTable();
						if (text != null)
							table.parseCsv(text, getSelectedDelimiter());
						int rowCount = table.rowCount();
						// Example: a 10-row table has rows 3 to 9 removed by removeRows(3, 7),
						// leaving three rows.
						if (previewRowCount < rowCount) {
							table.removeRows(previewRowCount, rowCount - previewRowCount);
						}

						// A new layout manager is built for each preview from the trimmed table,
						// so it must be created after the rows are removed.
						GridLayoutManager layoutManager = new GridLayoutManager(CsvFileOpenActivityV2.this, table);
						recyclerView.setLayoutManager(layoutManager);
						// The previous preview's divider goes with its layout manager.
						while (recyclerView.getItemDecorationCount() > 0)
							recyclerView.removeItemDecorationAt(0);
						recyclerView.addItemDecoration(layoutManager.getDecoration());

						CsvAdapter adapter = new CsvAdapter(table);
						recyclerView.setAdapter(adapter);
					}

				});
			}

		});

	}
	
	/**
	 * Does nothing until a file has been chosen. With auto-detect selected, the encoding extra is
	 * left out. The delimiter extra is always put, as a char.
	 */
	private void confirmSelection() {
		if (fileUri == null)
			return;

		SafUtils.persistUriPermission(this, fileUri);

		Intent result = new Intent();
		result.putExtra("filename", fileUri.toString());
		if (encodingSpinner.getSelectedItemPosition() > 0) {
			result.putExtra("encoding", encodingSpinner.getSelectedItem().toString()); 
		}
		result.putExtra("delimiter", Delimiters.getDelimiter(delimiterSpinner.getSelectedItemPosition()));
		setResult(RESULT_OK, result);
		finish();
	}

	/**
	 * Accepts every MIME type, so files are not filtered by type in the picker.
	 */
	private void pickFile() {
		Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
		intent.setType("*/*");
		startActivityForResult(intent, openRequestCode);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Any result other than OK, including a cancelled picker, closes this activity.
		if (resultCode != RESULT_OK) {
			finish();
			return;
		}
		
		// An OK result without data keeps the current file and preview.
		if (data == null)
			return;
		
		fileUri = data.getData();

		refreshPreview();
	}

	@Override
	public void onClick(View v) {
		// Both buttons share this listener and are told apart by view id.
		switch (v.getId()) {
		case R.id.q_button_ok:
			confirmSelection();
			break;

		case R.id.q_button_select:
			pickFile();
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_file_open_v2);

		uriView = findViewById(R.id.text_view_uri);
		encodingView = findViewById(R.id.text_view_encoding);
		selectButton = findViewById(R.id.q_button_select);
		okButton = findViewById(R.id.q_button_ok);
		encodingSpinner = findViewById(R.id.spinner_encoding);
		delimiterSpinner = findViewById(R.id.spinner_delimiter);
		
		recyclerView = findViewById(R.id.recyclerView);
		
		selectButton.setOnClickListener(this);
		okButton.setOnClickListener(this);

		// エンコーディングの選択スピナーのアダプタ
		int textSize = getResources().getInteger(R.integer.export_spinner_text_size);
		TextListAdapter adapter = new TextListAdapter(this);
		adapter.setTextSize(textSize);
		List<String> list = new ArrayList<String>();
		list.add(getString(R.string.label_autodetect));
		list.addAll(Arrays.asList(Encodings.getEncodingNames(this)));
		adapter.setItems(list);
		encodingSpinner.setAdapter(adapter);
		encodingSpinner.setOnItemSelectedListener(this);
		
		// 区切り文字の選択スピナーのアダプタ
		adapter = new TextListAdapter(this);
		adapter.setTextSize(textSize);
		adapter.setItems(Delimiters.getDelimiterNames(this));
		delimiterSpinner.setAdapter(adapter);
		delimiterSpinner.setOnItemSelectedListener(this);

		// On a fresh start the picker opens at once. On recreation only the saved URI is reused,
		// and the picker is not shown again.
		if (savedInstanceState != null) {
			String uri = savedInstanceState.getString(uriKey);
			if (uri != null) {
				fileUri = Uri.parse(uri);
				refreshPreview();
			}
		} else {
			pickFile();
		}

	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		// Both spinners route here, so a change in either one reloads the file and re-parses it
		// with the current encoding and delimiter.
		refreshPreview();
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}

	/**
	 * Shows the table as one flat list of columnCount × rowCount text cells. For example, 3 rows
	 * by 4 columns give 12 items, and each position goes to getCellByIndex.
	 */
	private class CsvAdapter extends RecyclerView.Adapter {
	    private CsvTable table;

	    public CsvAdapter(CsvTable table) {
	    	this.table = table;
	    }

		@Override
		public int getItemCount() {
	        return table.columnCount() * table.rowCount();
		}

	    @Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
	        CellViewHolder holder = createCell(parent, viewType);
	        return holder;
	    }

		public void bindText(CellViewHolder holder, int position) {
			CellTextView view = (CellTextView)holder.itemView;
			view.setText(textAt(position));
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int pos) {
	    	CellViewHolder h = (CellViewHolder)holder;
			bindText(h, pos);
		}
		
		public String textAt(int position) {
			// Positions past the cell count give null, which the cell shows as empty text.
			if (getItemCount() <= position) {
				return null;
			}
			return table.getCellByIndex(position);
		}
		
	    public CellViewHolder createCell(ViewGroup parent, int viewType) {
			// Every cell is a fixed cellWidth × cellHeight view. bindText's cast to CellTextView
			// relies on the cells being created here.
			CellTextView v = new CellTextView(CsvFileOpenActivityV2.this);
			RecyclerView.LayoutParams lp = new RecyclerView.LayoutParams(cellWidth, cellHeight);
			v.setLayoutParams(lp);
			return new CellViewHolder(v);
	    }
	}
	
	/**
	 * Only the URI is saved. The encoding and delimiter are whatever the spinners hold when the
	 * preview is rebuilt.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (fileUri != null) {
			outState.putString(uriKey, fileUri.toString());
		}
	}

}
