/*
 * Provides a file-picking screen that browses either the device's external storage directory with
 * java.io.File or a removable volume through Storage Access Framework DocumentFile objects, with
 * storageType choosing which one is live. Navigation methods such as openPath, navigateTo,
 * showInternalStorage and showRemovableStorage update currentDirectory or currentDocument and then
 * call refreshList. refreshList rebuilds the list adapter for the active storage, filtering by
 * filterExtensions and the backup checkbox, and sorting directories first. Subclasses supply
 * onFileClicked and onDocumentClicked and may override setupViews and onOkClicked. onCreate binds
 * the views, sets rootDirectory and the file comparator before the first listing, and the current
 * location is saved and restored when the activity is recreated.
 */
package jp.garbetia.halnablue.csveditor;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class BaseFileActivity extends StorageAccessActivity implements OnClickListener
{
	/**
	 * Selects which store the list, the buttons and the saved state refer to: Internal uses
	 * currentDirectory paths, and Removable uses currentDocument.
	 */
	protected static enum StorageType
	{
		Internal, Removable
	};

	/**
	 * Built by createFileComparator in onCreate and used only to sort File entries in
	 * refreshFileList.
	 */
	private Comparator<Object> fileComparator;
	/**
	 * Directory shown while storageType is Removable; it is null until access to removable storage
	 * is granted, and again after the permission is revoked.
	 */
	protected DocumentFile currentDocument;
	protected StorageType storageType = StorageType.Internal;
	/**
	 * Absolute path shown while storageType is Internal; refreshFileList replaces it with
	 * rootDirectory when it is no longer a directory.
	 */
	protected String currentDirectory;
	/**
	 * External storage directory path, set in onCreate and used as the home and fallback location.
	 */
	protected String rootDirectory;
	protected ViewGroup backupFilesContainer;
	protected ViewGroup filenameLayout;
	protected Button homeButton;
	protected Button dirUpButton;
	protected ListView fileList;
	protected Spinner storageSpinner;
	protected TextView pathText;
	protected CheckBox includeBackupCheckBox;
	protected Button okButton;
	protected Button makeDirectoryButton;
	protected EditText filenameEdit;
	protected FrameLayout footerContainer;
	
	/**
	 * Extensions without the leading dot, taken from the filter_extension intent extra; null or
	 * empty means every file is shown.
	 */
	protected String[] filterExtensions;
	/**
	 * Adapter currently bound to fileList. It holds File items for Internal and DocumentEntry
	 * items for Removable, and item clicks cast its items according to storageType.
	 */
	private ArrayAdapter<Object> listAdapter;

	/*
	 * DocumentEntry
	 */
	protected class DocumentEntry
	{
		/**
		 * Each value is fetched from the DocumentFile on first use and cached, so sorting and row
		 * rendering reuse it instead of querying the document again.
		 */
		private Boolean directoryFlag;
		private DocumentFile document;
		private DocumentEntry[] children;
		private String name;

		public DocumentEntry(DocumentFile document)
		{
			this.document = document;
		}

		public String getName()
		{
			if(name == null)
				name = document.getName();

			return name;
		}

		public boolean isDirectory()
		{
			if(directoryFlag == null)
				directoryFlag = document.isDirectory();

			return directoryFlag.booleanValue();
		}

		/**
		 * Children are listed only once per entry, but refreshDocumentList builds a fresh entry on
		 * each call, so every refresh lists the directory again.
		 */
		public DocumentEntry[] getChildren()
		{
			if(children == null)
			{
				DocumentFile[] files = document.listFiles();
				children = new DocumentEntry[files.length];
				for(int i = 0; i < files.length; i++)
				{
					children[i] = new DocumentEntry(files[i]);
				}
			}

			return children;
		}

		public DocumentFile getDocument()
		{
			return document;
		}
	}

	/*
	 * EditText class which customized for file name editing
	 */
	private class SuggestionEditText extends AppCompatEditText
	{
		/**
		 * This flag is never set to true in this class, so isSuggestionsEnabled always reports
		 * false and the keyboard offers no word suggestions while a file name is typed.
		 */
		private boolean suggestionsEnabled = false;

		public SuggestionEditText(Context context)
		{
			super(context);

			setInputType(InputType.TYPE_CLASS_TEXT);
			// The 40dp minimum height is converted with the screen density, for example 80 px at
			// density 2.0; setTextSize(16) is in scaled pixels.
			setMinHeight(dpToPx(40));
			setTextSize(16);
		}

		@Override
		public boolean isSuggestionsEnabled()
		{
			if(suggestionsEnabled)
				return super.isSuggestionsEnabled();
			else
				return false;
		}
	}

	/*
	 * OnItemClickListener
	 */
	private OnItemClickListener itemClickListener = new OnItemClickListener()
	{
		// A tap on a directory replaces the current location and falls through to refreshList. A
		// tap on a file hands the adapter position to the subclass and returns without refreshing.
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			// Navigate into the storage
			switch(storageType)
			{
			case Internal:
				// Internal lists hold File objects, so this cast relies on listAdapter having been
				// built by refreshFileList.
				if(((File)listAdapter.getItem(position)).isDirectory())
				{
					currentDirectory = ((File)listAdapter.getItem(position)).getPath();
				}
				else
				{
					onFileClicked(position);
					return;
				}
				break;
			case Removable:
				DocumentEntry entry = (DocumentEntry)listAdapter.getItem(position);
				DocumentFile nextDocument = entry.getDocument();

				if(nextDocument.isDirectory())
				{
					currentDocument = nextDocument;
				}
				else
				{
					onDocumentClicked(position);
					return;
				}
				break;
			default:
				return;
			}

			refreshList();
		}
	};

	/**
	 * Orders DocumentEntry items with directories first and then by name, ignoring case.
	 */
	private Comparator<Object> documentComparator = new Comparator<Object>()
	{
		@Override
		public int compare(Object arg0, Object arg1)
		{
			DocumentEntry entry0 = (DocumentEntry)arg0;
			DocumentEntry entry1 = (DocumentEntry)arg1;

			// Color.RED is the int 0xFFFF0000, which is -65536. A directory compared with a file
			// therefore gives dirValue -65536 and sorts first. The name difference added to it is
			// small for ordinary names, so it mostly decides between two entries of the same kind.
			int dir0 = entry0.isDirectory() ? Color.RED : 0x00000000;
			int dir1 = entry1.isDirectory() ? Color.RED : 0x00000000;
			int dirValue = dir0 - dir1;

			int nameValue = entry0.getName().compareToIgnoreCase(entry1.getName());

			return dirValue + nameValue;
		}
	};

	/*
	 * ArrayAdapter (File)
	 */
	private class FileAdapter extends ArrayAdapter<Object>
	{
		LayoutInflater inflater;
		File[] files;
		ArrayList<File> fileList = new ArrayList<File>();

		@SuppressLint("ResourceType")
		public FileAdapter(Context context, Object[] objects)
		{
			super(context, R.id.filelistItem_text, objects);

			files = (File[])objects;
			inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// A recycled row is reused when the list passes one, and file_item is inflated only
			// for new rows.
			if(convertView == null)
			{
				convertView = inflater.inflate(R.layout.file_item, null);
			}

			TextView text = convertView.findViewById(R.id.filelistItem_text);

			String filename = files[position].getName();
			// Directories are shown with a trailing slash, so 'docs' is displayed as 'docs/'.
			if(files[position].isDirectory())
			{
				filename = filename + "/";
			}

			text.setText(filename);
			
			return convertView;
		}
	}

	/*
	 * ArrayAdapter (DocumentFile)
	 */
	private class DocumentAdapter extends ArrayAdapter<Object>
	{
		LayoutInflater inflater;
		DocumentEntry[] documents;

		@SuppressLint("ResourceType")
		public DocumentAdapter(Context context, Object[] objects)
		{
			super(context, R.id.filelistItem_text, objects);

			documents = (DocumentEntry[])objects;
			inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			if(convertView == null)
			{
				convertView = inflater.inflate(R.layout.file_item, null);
			}

			TextView text = convertView.findViewById(R.id.filelistItem_text);

			// Rows are rendered the same way as in FileAdapter, but the name and directory flag
			// come from the cached DocumentEntry values.
			String filename = documents[position].getName();
			if(documents[position].isDirectory())
			{
				filename = filename + "/";
			}

			text.setText(filename);
			
			return convertView;
		}
	}

	/*
	 * Convert size from DP to PX
	 */
	private int dpToPx(float dp)
	{
		// The result is truncated toward zero: 40dp at density 1.5 gives 60 px, and 10.5dp at
		// density 1.5 gives 15.
		return (int)(dp * getResources().getDisplayMetrics().density);
	}

	/*
	 * Returns last characters of specified string
	 */
	private String lastChars(final String s, int iLength)
	{
		// The length is clamped to the range 0..s.length(). lastChars("/sdcard", 1) is "d", and a
		// length of 99 returns the whole string instead of throwing.
		if(iLength < 0)
			iLength = 0;

		if(iLength > s.length())
			iLength = s.length();

		return s.substring(s.length() - iLength, s.length());
	}
	
	/*
	 * Convert pixel size(scale 1.0) into SP
	 */
	private int toScaledPixels(int pixels)
	{
		// Converts to pixels, truncates, then divides by scaledDensity so the result can be used
		// as an SP text size. With density 2.0 and scaledDensity 2.0, 14 becomes 28 px and then
		// 14. With scaledDensity 2.6 the result is 10, which keeps the on-screen pixel size about
		// the same whatever the user's font scale.
		return (int)((int)(pixels * getResources().getDisplayMetrics().density) / getResources().getDisplayMetrics().scaledDensity);
	}

	/*
	 * Returns a value is the name is hidden or not
	 */
	private boolean isHidden(String name)
	{
		// Names starting with a dot count as hidden and are dropped from both listings.
		return name.startsWith(".");
	}

	protected void selectSpinnerItem(Spinner spinner, String item)
	{
		selectSpinnerItem(spinner, item, false);
	}

	/**
	 * When notifyListener is false, the listener is detached while the selection changes and
	 * reattached afterwards. The two-argument overload passes false, so it never fires
	 * onItemSelected. The loop does not stop at a match, so the last case-insensitive match wins;
	 * with no match the selection is left as it is.
	 */
	protected void selectSpinnerItem(Spinner spinner, String item, boolean notifyListener)
	{
		OnItemSelectedListener listener = null;

		if(notifyListener == false)
		{
			listener = spinner.getOnItemSelectedListener();
			spinner.setOnItemSelectedListener(null); // Suppress events
		}

		// Assumes the spinner was given a TextListAdapter, as setupStorageSpinner does.
		TextListAdapter adapter = (TextListAdapter)spinner.getAdapter();

		List<String> items = adapter.getItems();

		for(int i = 0; i < items.size(); i++)
		{
			if(items.get(i).equalsIgnoreCase(item))
			{
				spinner.setSelection(i, true);
			}
		}
		if(notifyListener == false)
		{
			spinner.setOnItemSelectedListener(listener);
		}
	}

	/*
	 * Open specified path
	 */
	public void openPath(String filename)
	{
		// A content URI is opened on removable storage only on Lollipop or later, and only when a
		// permission covers it and it still exists. Otherwise path becomes null, so internal
		// storage reopens at currentDirectory, or at rootDirectory if none is set. A plain path
		// goes straight to showInternalStorage.
		String path = filename;

		if(FileIo.isContentUri(filename))
		{
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			{
				Uri uri = Uri.parse(filename);

				if(SafUtils.hasPermissionForUri(this, uri))
				{					
					if(FileIo.fileExists(this, filename))
					{
						showRemovableStorage(path);
						return;
					}
				}
			}

			path = null;
		}

		showInternalStorage(path);
	}

	/*
	 * Check the file name matches with the filterExtensions
	 */
	protected boolean matchesFilter(String filename)
	{
		if(filterExtensions == null || filterExtensions.length == 0)
			return true;

		int flags = Pattern.CASE_INSENSITIVE;
		boolean matched = false;
		// The checkbox is read once, so every extension in the loop is tested against the same
		// setting.
		boolean backupIncluded = isBackupFilesIncluded();

		for(String ext : filterExtensions)
		{
			Pattern pattern = null;

			// For ext 'csv' this builds \.csv$|\.csv\.bak$. 'Data.CSV' then matches either way,
			// and 'data.csv.bak' matches only when backup files are included.
			if(backupIncluded)
			{
				pattern = Pattern.compile(
						"\\." + ext + "$" +
						"|\\." + ext + "\\.bak$", flags);
			}
			else
			{
				pattern = Pattern.compile(
						"\\." + ext + "$", flags);
			}

			Matcher matcher = pattern.matcher(filename);

			// The first matching extension ends the loop. Because ext is inserted into the pattern
			// without quoting, any regex characters in it act as regex syntax.
			if(matcher.find())
			{
				matched = true;
				break;
			}
		}

		return matched;
	}

	private void makeDirectory(String name)
	{
		// An empty name is ignored silently; the input dialog has already closed by this point.
		if(name.equals(""))
			return;

		String path = currentDirectory + "/" + name;

		File file = new File(path);

		// An existing file or directory with the same name is reported in a dialog, and nothing is
		// created.
		if(file.exists())
		{
			new AlertDialog.Builder(this)
					.setTitle(getString(R.string.file_dialog_makefolder_exists_title))
					.setMessage(String.format(getString(R.string.file_message_already_exists), name))
					.setPositiveButton(getString(R.string.file_ok), null)
					.show();
			return;
		}

		// mkdir creates only the last path element. If it fails, a toast is shown and the list
		// stays unchanged.
		if(file.mkdir())
		{
			refreshList();
		}
		else
		{
			Toast
					.makeText(getApplicationContext(), getString(R.string.file_toast_makefolder_error), Toast.LENGTH_SHORT)
					.show();
		}
	}

	private void makeDocumentDirectory(String name)
	{
		if(name.equals(""))
			return;

		// Any child with exactly this name, whether a file or a folder, blocks creation.
		DocumentFile existing = currentDocument.findFile(name);

		if(existing != null)
		{
			new AlertDialog.Builder(this)
					.setTitle(getString(R.string.file_dialog_makefolder_exists_title))
					.setMessage(String.format(getString(R.string.file_message_already_exists), name))
					.setPositiveButton(getString(R.string.file_ok), null)
					.show();
			return;
		}

		// SafUtils.createDirectory returns null on failure, and that case gets a toast instead of
		// a refresh.
		DocumentFile directory = SafUtils.createDirectory(this, currentDocument, name);

		if(directory == null)
		{
			Toast
					.makeText(getApplicationContext(), getString(R.string.file_toast_makefolder_error), Toast.LENGTH_SHORT)
					.show();
		}
		else
		{
			refreshList();
		}
	}

	private void setupStorageSpinner()
	{
		List<String> items = new ArrayList<String>();

		// The font size comes from an integer resource and goes through toScaledPixels before
		// being handed to the adapter.
		final int fontSize = getResources().getInteger(R.integer.base_file_activity_storage_spinner);

		items.add(getString(R.string.file_storage_internal));

		// The removable entry is offered only when removable storage is present.
		if(SafUtils.hasRemovableStorage(this))
		{
			items.add(getString(R.string.file_storage_sdcard));
		}

		TextListAdapter adapter = new TextListAdapter(this);
		adapter.setTextSize(toScaledPixels(fontSize));
		adapter.setItems(items);

		storageSpinner.setAdapter(adapter);
		storageSpinner.setOnItemSelectedListener(new OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
			{
				// The selection is matched by label text rather than by position, because the
				// removable entry may be absent.
				String selected = storageSpinner.getSelectedItem().toString();
				String internal = getString(R.string.file_storage_internal);
				String sdcard = getString(R.string.file_storage_sdcard);

				// Each choice reopens that storage at its current location (a null filename)
				// rather than at its root.
				if(selected.equals(internal))
				{
					showInternalStorage(null);
				}
				else if(selected.equals(sdcard))
				{
					showRemovableStorage(null);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent)
			{
			}
		});
	}

	private void refreshFileList()
	{
		// A current directory that no longer exists, or is not a directory, is replaced by
		// rootDirectory before listing.
		File file = new File(currentDirectory);

		if(!file.isDirectory())
		{
			currentDirectory = rootDirectory;
			file = new File(currentDirectory);
		}

		// The up button is disabled at the filesystem root, where there is no parent to move to.
		if(currentDirectory.isEmpty() || currentDirectory.equals("/"))
			dirUpButton.setEnabled(false);
		else
			dirUpButton.setEnabled(true);

		String path;
		// The displayed path always ends in a slash, so '/storage/emulated/0' is shown as
		// '/storage/emulated/0/'.
		if(lastChars(currentDirectory, 1).equals("/"))
			path = currentDirectory;
		else
			path = currentDirectory + "/";

		pathText.setText(path);

		File[] source = file.listFiles();

		// listFiles returns null when the directory cannot be read, and the list is then cleared.
		if(source == null)
		{
			fileList.setAdapter(null);
		}
		else
		{
			List<File> filtered = new ArrayList<File>();

			for(int i = 0; i < source.length; i++)
			{
				File candidate = source[i];

				// Directories are kept whatever their extension so the user can still navigate
				// into them. Hidden names are dropped in both cases.
				if((candidate.isDirectory() || matchesFilter(candidate.getName())) && 
					!isHidden(candidate.getName()))
					filtered.add(candidate);
			}

			Collections.sort(filtered, fileComparator);

			// Each refresh builds a new adapter, and listAdapter is replaced so that item clicks
			// read the new order.
			listAdapter = new FileAdapter(this, filtered.toArray(new File[]{}));

			fileList.setAdapter(listAdapter);
		}
	}

	private void refreshDocumentList()
	{
		// With no granted document, the list is simply cleared.
		if(currentDocument == null)
		{
			fileList.setAdapter(null);
		}
		else
		{
			// The up button is disabled at the top of the granted tree, where getParentFile
			// returns null.
			if(currentDocument.getParentFile() == null)
				dirUpButton.setEnabled(false);
			else
				dirUpButton.setEnabled(true);

			// The path line shows the document ID from SafUtils rather than a file system path.
			pathText.setText(SafUtils.getDocumentId(this, currentDocument));

			DocumentEntry entry = new DocumentEntry(currentDocument);
			DocumentEntry[] source = entry.getChildren();

			List<DocumentEntry> filtered = new ArrayList<DocumentEntry>();

			for(DocumentEntry item : source)
			{
				String name = item.getName();
				// Entries whose name is null are skipped before filtering.
				if(name != null)
				{
					if((matchesFilter(name) || item.isDirectory()) && 
							!isHidden(name))
						filtered.add(item);
				}
			}

			Collections.sort(filtered, documentComparator);

			listAdapter = new DocumentAdapter(this, filtered.toArray(new DocumentEntry[]{}));

			fileList.setAdapter(listAdapter);
		}
	}

	private void showMakeDirectoryDialog()
	{
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		final EditText input = new EditText(this);

		input.setInputType(InputType.TYPE_CLASS_TEXT);
		dialog.setTitle(getString(R.string.file_dialog_input_foldername));
		dialog.setView(input);
		dialog.setPositiveButton(getString(R.string.file_ok), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// The folder is created in whichever storage is active when OK is pressed.
				switch(storageType)
				{
				case Internal:
					makeDirectory(input.getText().toString());
					break;
				case Removable:
					makeDocumentDirectory(input.getText().toString());
					break;
				}
			}
		});
		dialog.setNegativeButton("Cancel", null);
		dialog.show();
	}

	/**
	 * matchesFilter calls this on every check, so toggling the checkbox and refreshing changes
	 * whether .bak names appear.
	 */
	protected boolean isBackupFilesIncluded()
	{
		return includeBackupCheckBox.isChecked();
	}

	/*
	 * Select internal storage
	 */
	protected void showInternalStorage(String filename)
	{
		// An existing currentDirectory is kept, so returning from removable storage resumes where
		// internal browsing left off; navigateTo then moves to filename if one is given.
		storageType = StorageType.Internal;

		if(currentDirectory == null)
		{
			currentDirectory = rootDirectory;
		}

		// storageSpinner is null below Lollipop, because onCreate hides it there.
		if(storageSpinner != null)
		{
			selectSpinnerItem(storageSpinner, getString(R.string.file_storage_internal));
		}
		navigateTo(filename);
	}

	/*
	 * Select removable storage
	 */
	protected void showRemovableStorage(final String filename)
	{
		// Below Lollipop this call does nothing, and storageType stays as it was.
		if(!SafUtils.isLollipopOrLater())
			return;

		if(currentDocument != null)
		{
			storageType = StorageType.Removable;
			selectSpinnerItem(storageSpinner, getString(R.string.file_storage_sdcard));
			navigateTo(filename);
		}
		else
		{
			// When no document has been granted yet, access is requested asynchronously. The
			// callback either adopts the granted document or falls back to internal storage, and
			// only then navigates.
			StorageAccessActivity.AccessCallback callBack = new StorageAccessActivity.AccessCallback()
			{
				@Override
				public void onAccessResult(DocumentFile document)
				{
					if(document != null)
					{
						storageType = StorageType.Removable;
						currentDocument = document;
						selectSpinnerItem(storageSpinner, getString(R.string.file_storage_sdcard));
					}
					else
					{
						storageType = StorageType.Internal;
						selectSpinnerItem(storageSpinner, getString(R.string.file_storage_internal));
					}

					navigateTo(filename);
				}
			};

			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			{
				requestStorageAccess(callBack);
			}
		}
	}

	protected DocumentFile getDocumentAt(int position)
	{
		// Returns the DocumentFile at a position in the removable list, or null when the list
		// holds File items.
		Object item = fileList.getAdapter().getItem(position);
		DocumentFile document = null;
		if(item instanceof DocumentEntry)
		{
			DocumentEntry entry = (DocumentEntry)item;
			document = entry.getDocument();
		}

		return document;
	}

	void navigateTo(String filename)
	{
		// A null target just redraws the current location of the active storage.
		if(filename == null)
		{
			refreshList();
			return;
		}

		if(FileIo.isContentUri(filename))
		{
			// A content URI cannot be followed until some removable document is open, so the call
			// is ignored in that case.
			if(currentDocument == null)
				return;

			Uri uri = Uri.parse(filename);

			// Check permission
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP &&
					SafUtils.hasPermissionForUri(this, uri) &&
					FileIo.fileExists(this, filename))
			{
				// Try to resolve uri into DocumentFile
				DocumentFile document = SafUtils.resolveUri(this, uri);
				
				// Only an existing directory URI with a granted permission becomes the new
				// location. A file URI, or any failed check, falls back to internal storage at
				// rootDirectory.
				if(document != null && document.isDirectory())
				{
					currentDocument = document;
					refreshList();
					return;
				}
			}

			storageType = StorageType.Internal;
			currentDocument = null;
			showInternalStorage(rootDirectory);
		}
		else
		{
			// A plain path that is not a directory, including a path to a file, is replaced by
			// rootDirectory.
			File candidate = new File(filename);

			if(!candidate.isDirectory())
			{
				filename = rootDirectory;
			}

			currentDirectory = filename;
			refreshList();
		}
	}

	/**
	 * Hook for subclasses. onCreate calls it after the common views are bound and the storage
	 * spinner is set up, but before rootDirectory and the file comparator are assigned.
	 */
	protected void setupViews()
	{
	}

	/********************************
	 * Event handlers
	 ********************************/
	protected void onOkClicked()
	{
	}

	/**
	 * Called for a tap on a file in internal storage; index is the position in the current
	 * FileAdapter.
	 */
	protected abstract void onFileClicked(int index);

	/**
	 * Called for a tap on a file in removable storage; getDocumentAt(index) returns its
	 * DocumentFile.
	 */
	protected abstract void onDocumentClicked(int index);

	/*
	 * Revoke SAF permission
	 */
	protected void revokePermission()
	{
		if(currentDocument == null)
			return;

		// Every persisted URI whose string is a prefix of the current document's URI is released,
		// which covers the tree the document was reached through. The document is then dropped and
		// internal storage is shown.
		String path = currentDocument.getUri().toString();

		List<Uri> uris = SafUtils.getPersistedUris(this);
		for(Uri uri : uris)
		{
			if(path.startsWith(uri.toString()))
			{
				SafUtils.releaseUriPermission(this, uri);
			}
		}

		currentDocument = null;
		showInternalStorage(null);
	}

	/********************************
	 * Override methods
	 ********************************/
	@Override
	public void onClick(View view)
	{
		File currentFile;

		switch(view.getId())
		{
		case R.id.filelist_buttonHome:
			// Home always switches to internal storage at rootDirectory, even when removable
			// storage is active.
			showInternalStorage(rootDirectory);
			break;
		case R.id.filelist_buttonMakeDirectory:
			showMakeDirectoryDialog();
			break;
		case R.id.filelist_buttonDirup:
			switch(storageType)
			{
			case Internal:
				currentFile = new File(currentDirectory);
				// For example, the parent of '/storage/emulated/0' is '/storage/emulated'.
				currentDirectory = currentFile.getParent();
				break;
			case Removable:
				DocumentFile parent = currentDocument.getParentFile();
				// At the top of the tree the document stays unchanged, and the list is only
				// redrawn.
				if(parent != null)
					currentDocument = parent;
				break;
			}

			refreshList();
			break;
		case R.id.filelist_buttonOk:
			onOkClicked();
			break;
		}
	}

	void createFileComparator()
	{
		fileComparator = new Comparator<Object>()
		{
			@Override
			public int compare(Object arg0, Object arg1)
			{
				File f1 = (File)arg0;
				File f2 = (File)arg1;

				// Uses the same ordering as documentComparator: the -65536 offset from Color.RED
				// puts directories before files, and names then compare ignoring case.
				int f1Dir = f1.isDirectory() ? Color.RED : 0x00000000;
				int f2Dir = f2.isDirectory() ? Color.RED : 0x00000000;
				int dirVal = f1Dir - f2Dir;
				int nameVal = f1.getName().compareToIgnoreCase(f2.getName());

				return dirVal + nameVal;
			}
		};
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Make sure that the external storage is mounted
		if(!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
		{
			// The activity finishes before setContentView, so none of the views or state below are
			// set up.
			finish();
			return;
		}

		setContentView(R.layout.activity_file);

		backupFilesContainer = findViewById(R.id.include_backupfiles);
		filenameLayout = findViewById(R.id.layoutFilename);
		homeButton = findViewById(R.id.filelist_buttonHome);
		homeButton.setOnClickListener(this);
		dirUpButton = findViewById(R.id.filelist_buttonDirup);
		dirUpButton.setOnClickListener(this);
		fileList = findViewById(android.R.id.list);
		fileList.setOnItemClickListener(itemClickListener);
		storageSpinner = findViewById(R.id.spinner_storages);
		pathText = findViewById(R.id.filelist_text_dir);
		includeBackupCheckBox = findViewById(R.id.checkBoxIncludeBackupFiles);
		includeBackupCheckBox.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				refreshList();
			}
		});
		
		okButton = findViewById(R.id.filelist_buttonOk);
		okButton.setOnClickListener(this);
		makeDirectoryButton = findViewById(R.id.filelist_buttonMakeDirectory);
		makeDirectoryButton.setOnClickListener(this);

		// The filename box is created in code and added to filenameLayout with width 0 and weight
		// 1, so it fills the rest of the row.
		filenameEdit = new SuggestionEditText(this);
		
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				0, LinearLayout.LayoutParams.FILL_PARENT, 1);
		filenameEdit.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				final String name = filenameEdit.getText().toString();
				// OK is enabled only while FileIo.isValidFileName accepts the typed name, and this
				// is rechecked on every edit.
				okButton.setEnabled(FileIo.isValidFileName(name));
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{ }

			@Override
			public void afterTextChanged(Editable s)
			{ }
		});

		filenameLayout.addView(filenameEdit, params);

		// Below Lollipop the spinner is hidden and the field set to null, which the null check in
		// showInternalStorage relies on.
		if(!SafUtils.isLollipopOrLater())
		{
			storageSpinner.setVisibility(View.GONE);
			storageSpinner = null;
		}

		footerContainer = findViewById(R.id.footer_container);

		Intent intent = getIntent();
		String title;
		String path;

		title = intent.getStringExtra("title");
		if(title != null)
			setTitle(title);

		filterExtensions = intent.getStringArrayExtra("filter_extension");

		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			setupStorageSpinner();

		setupViews();

		// rootDirectory and the comparator must be ready before storage is shown below, because
		// listing falls back to rootDirectory and sorts with fileComparator.
		rootDirectory = Environment.getExternalStorageDirectory().toString();
		createFileComparator();

		// Restore the instance state if it saved
		if(savedInstanceState != null)
		{
			// restore the text from user inputs
			if(filenameLayout.getVisibility() == View.VISIBLE)
			{
				// The typed filename is restored only when the layout is visible, matching the
				// condition under which onSaveInstanceState stored it.
				String text = savedInstanceState.getString("state_filename");
				if(text != null)
					filenameEdit.setText(text);
			}
			
			// restore the path
			path = savedInstanceState.getString("state_directory");

			if(path == null)
			{
				showInternalStorage(null);
			}
			else
			{
				// A saved content URI reopens removable storage through openPath if its permission
				// still holds; otherwise internal storage is shown.
				openPath(path);
			}
		}
		else
		{
			// On first launch, the caller may pass a starting directory or content URI in
			// default_directory.
			path = intent.getStringExtra("default_directory");

			if(path == null)
				showInternalStorage(null);
			else
				openPath(path);
		}

		if(filenameLayout.getVisibility() == View.VISIBLE)
		{
			filenameEdit.requestFocus();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.file, menu);

		// Setup menu items

		// Hide 'Revoke permission' if there is no removable storage
		MenuItem revokePermission = menu.findItem(R.id.revoke_permission);
		// The revoke item is shown only where removable storage is present on Lollipop or later.
		// onPrepareOptionsMenu then enables it only while removable storage is active.
		if(SafUtils.isLollipopOrLater() && SafUtils.hasRemovableStorage(this))
		{
			revokePermission.setVisible(true);
		}
		else
		{
			revokePermission.setVisible(false);
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		if(item.getItemId() == R.id.revoke_permission)
		{
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			{
				revokePermission();
			}
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{ 
		// Enable 'Revoke Permission' only if external storage selected
		MenuItem revokePermission = menu.findItem(R.id.revoke_permission);
		revokePermission.setEnabled(storageType == StorageType.Removable);
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		String path = null;

		// save the text
		if(filenameLayout.getVisibility() == View.VISIBLE)
			outState.putString("state_filename", filenameEdit.getText().toString());
		
		// save current storage and path
		if(storageType == StorageType.Internal)
		{
			// The saved value is a directory path for internal storage or a document URI string
			// for removable storage; openPath tells the two apart on restore.
			path = currentDirectory;
		}
		else if(storageType == StorageType.Removable)
		{
			path = currentDocument.getUri().toString();
		}
		else
		{
			return;
		}

		outState.putString("state_directory", path);
	}

	/*
	 * Refresh the file list
	 */
	void refreshList()
	{
		// Dispatches to the listing for the active storage; for Removable below Lollipop, nothing
		// is redrawn.
		switch(storageType)
		{
		case Internal:
			refreshFileList();
			break;
		case Removable:
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			{
				refreshDocumentList();
			}
			break;
		}
	}
}
