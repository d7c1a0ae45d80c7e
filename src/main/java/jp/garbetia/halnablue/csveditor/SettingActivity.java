/*
 * Lets the user view and change the editor's stored preferences, writing each change back as soon
 * as a widget reports it. onCreate finds each widget and attaches a listener that converts the
 * widget's value (a parsed spinner string, a radio id or a checkbox state) and passes it to the
 * shared AppPreferences object. loadSettingsToViews then copies the stored values into the
 * widgets. Clearing history goes through a confirmation dialog whose positive answer comes back
 * through onPositiveClick by tag. The license text opens in a dialog with a clickable span that
 * opens a second dialog holding the full license text.
 */
package jp.garbetia.halnablue.csveditor;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.style.ClickableSpan;
import android.util.Pair;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import jp.garbetia.halnablue.csveditor.v2.FileUtils;
import jp.garbetia.halnablue.mylibrary.HalnaUtils;
import jp.garbetia.halnablue.mylibrary.MessageDialogFragment;

public class SettingActivity extends AppCompatActivity
	implements MessageDialogFragment.ButtonListener {

	/**
	 * Single preferences object that every listener writes to and loadSettingsToViews reads from;
	 * it is created in onCreate before any listener can fire.
	 */
	private AppPreferences settings;

	// views
	private Spinner textSizeSpinner;
	private Spinner rowCountSpinner;
	private Spinner columnCountSpinner;
	private Spinner colorSpinner;
	private RadioGroup startRadioGroup;
	private RadioGroup editModeRadioGroup;
	private CheckBox autoCapitalizationCheckBox;
	private CheckBox autoSaveCheckBox;
	private CheckBox autoBackupCheckBox;
	private Button clearHistoryButton;
	private CheckBox confirmOnExitCheckBox;
	private View privacyPolicyView;
	private View licenseView;
	private TextView versionInfoView;

	// strings for color
	private String whiteColorName;
	private String blackColorName;

	/**
	 * Fragment tag given to the confirmation dialog; onPositiveClick compares against it to tell
	 * this dialog's answer apart.
	 */
	private final String clearHistoryTag = "clearHistory";
	/**
	 * Text in the license message that applySpans is given to pair with a LicenseSpan.
	 */
	private final String licenseName = "MPL";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_setting);
		setTitle(R.string.setting_activity_title);

		settings = new AppPreferences(this);

		// initialize views
		textSizeSpinner = findViewById(R.id.spinner_textsize);
		textSizeSpinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
			// item selected
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				// The spinner items are numeric strings, so the selected item is parsed directly,
				// e.g. an item "14" is stored as 14.0f. A non-numeric item would throw
				// NumberFormatException here.
				settings.setTextSize( Float.parseFloat(textSizeSpinner.getItemAtPosition(pos).toString()) );
			}

			// nothing selected
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		rowCountSpinner = findViewById(R.id.spinner_row);
		rowCountSpinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
			// item selected
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				String itemString = rowCountSpinner.getItemAtPosition(pos).toString();
				// Row and column spinners hold integer strings; the parsed value is stored as the
				// default size for that dimension.
				settings.setDefaultRow(Integer.parseInt(itemString));
			}

			// nothing selected
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		columnCountSpinner = findViewById(R.id.spinner_column);
		columnCountSpinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
			// item selected
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				String itemString = columnCountSpinner.getItemAtPosition(pos).toString();
				settings.setDefaultColumn(Integer.parseInt(itemString));
			}

			// nothing selected
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		colorSpinner = findViewById(R.id.spinner_color);
		colorSpinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
			// item selected
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				String itemString = colorSpinner.getItemAtPosition(pos).toString();
				// Maps the localized color name back to a theme number: white gives 0, black gives
				// 1, and any other name falls back to 0.
				int theme = 0;
				if (whiteColorName.equals(itemString)) {
					theme = 0;
				}
				else if (blackColorName.equals(itemString)) {
					theme = 1;
				}
				settings.setTheme(theme);
			}

			// nothing selected
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		startRadioGroup = findViewById(R.id.radioGroup_start);
		startRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Only the two known button ids change the stored start action (0 for new, 1 for
				// last); any other id leaves it unchanged.
				switch (checkedId) {
					case R.id.radioButton_new:
						settings.setStartAction(0);
						break;
					case R.id.radioButton_last:
						settings.setStartAction(1);
						break;
				}
			}
		});

		editModeRadioGroup = findViewById(R.id.radioGroup_toEdit);
		editModeRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				switch (checkedId) {
					case R.id.radioButton_doubletap:
						// The double-tap button stores true and the single-tap button stores
						// false; other ids are ignored.
						settings.setEditDoubletap(true);
						break;
					case R.id.radioButton_singletap:
						settings.setEditDoubletap(false);
						break;
				}
			}
		});

		autoCapitalizationCheckBox = findViewById(R.id.checkBoxAutoCapitalization);
		autoCapitalizationCheckBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Each checkbox listener reads isChecked() from the box itself, which equals the
				// isChecked argument, and stores it immediately.
				settings.setAutoCapitalization(autoCapitalizationCheckBox.isChecked());
			}
		});

		autoSaveCheckBox = findViewById(R.id.checkBoxAutoSave);
		autoSaveCheckBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				settings.setAutosave(autoSaveCheckBox.isChecked());
			}
		});

		autoBackupCheckBox = findViewById(R.id.checkBoxAutoBackup);
		autoBackupCheckBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				settings.setAutobackup(autoBackupCheckBox.isChecked());
			}
		});

		clearHistoryButton = findViewById(R.id.buttonClearHistory);
		clearHistoryButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The dialog is shown under clearHistoryTag so the answer can be matched in
				// onPositiveClick; nothing is deleted until the user confirms there.
				MessageDialogFragment.newInstance(
						getString(R.string.setting_dialog_clearHistory_title),
						getString(R.string.setting_dialog_clearHistory_message),
						3)
						.show(getSupportFragmentManager(), clearHistoryTag);
			}
		});

		confirmOnExitCheckBox = findViewById(R.id.checkBoxConfirmOnExit);
		confirmOnExitCheckBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				settings.setConfirmOnExit(confirmOnExitCheckBox.isChecked());
			}
		});

		licenseView = findViewById(R.id.license);
		licenseView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showLicense();
			}
		});

		privacyPolicyView = findViewById(R.id.privacypolicy);
		privacyPolicyView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Opens the policy URL held in a string resource with an ACTION_VIEW intent,
				// leaving the choice of app to the system.
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse( getString(R.string.url_privacy_policy)));
				startActivity(intent);
			}
		});

		versionInfoView = findViewById(R.id.textView_versionInfo);

		// The premium flag picks which message template to use, and the app's version name is then
		// filled into its format placeholder.
		String message = getString(
				settings.isPremium()
						? R.string.setting_versionInfo_message_premium
						: R.string.setting_versionInfo_message);
		String versionInfo = String.format(message, HalnaUtils.getVersionName(this));
		versionInfoView.setText(versionInfo);

		// load strings
		whiteColorName = getString(R.string.setting_color_white);
		// Both names must be loaded before loadSettingsToViews, which compares spinner items
		// against them to select the stored theme.
		blackColorName = getString(R.string.setting_color_black);

		// load current settings
		loadSettingsToViews();

		// hide the auto backup option
		if (FileUtils.isAndroid10OrLater()) {
			// The checkbox is still set from the stored value above but is hidden on Android 10 or
			// later, so it cannot be changed there.
			autoBackupCheckBox.setVisibility(View.GONE);
		}
	}

	@Override
	public void onPositiveClick(String tag, Bundle data) {
		// Only the clear-history confirmation is handled; a positive answer from any other tag
		// does nothing.
		if (clearHistoryTag.equals(tag)) {
			new HistoryStore(this).deleteAll();
		}
	}

	/**
	 * Negative and cancel answers need no action, since nothing was changed before confirmation.
	 */
	@Override
	public void onNegativeClick(String tag, Bundle data) {
	}

	@Override
	public void onCancelClick(String tag, Bundle data) {
	}

	// load to views
	private void loadSettingsToViews() {
		// text size
		float textSize = settings.getTextSize();
		// Searches the spinner for an item whose parsed value equals the stored size exactly. If
		// none matches, the selection stays where the layout left it.
		for (int i=0; i<textSizeSpinner.getCount(); i++) {
			if (Float.parseFloat(textSizeSpinner.getItemAtPosition(i).toString()) == textSize) {
				textSizeSpinner.setSelection(i);
				break;
			}
		}

		// default size
		int[] size = settings.getDefaultSize();
		// getDefaultSize returns rows at index 0 and columns at index 1; each spinner is searched
		// for its matching integer.
		for (int i=0; i<rowCountSpinner.getCount(); i++) {
			if (Integer.parseInt(rowCountSpinner.getItemAtPosition(i).toString()) == size[0]) {
				rowCountSpinner.setSelection(i);
				break;
			}
		}

		for (int i=0; i<columnCountSpinner.getCount(); i++) {
			if (Integer.parseInt(columnCountSpinner.getItemAtPosition(i).toString()) == size[1]) {
				columnCountSpinner.setSelection(i);
				break;
			}
		}

		// color
		String colorName = whiteColorName;
		// Turns the stored theme number into its color name; unknown numbers keep the white
		// default set just above.
		switch (settings.getTheme()) {
			case 0:
				colorName = whiteColorName;
				break;
			case 1:
				colorName = blackColorName;
				break;
		}
		// Selects the item whose text equals the color name, so items must use the same strings as
		// the loaded white and black names.
		for (int i=0; i<colorSpinner.getCount(); i++) {
			if (colorSpinner.getItemAtPosition(i).toString().equals(colorName)) {
				colorSpinner.setSelection(i);
				break;
			}
		}

		// start
		switch (settings.getStartAction()) {
			// A start action other than 0 or 1 makes no check call, leaving the group as the
			// layout defines it.
			case 0:
				startRadioGroup.check(R.id.radioButton_new);
				break;
			case 1:
				startRadioGroup.check(R.id.radioButton_last);
				break;
		}

		// edit mode
		editModeRadioGroup.check(settings.isEditDoubletap() ? R.id.radioButton_doubletap : R.id.radioButton_singletap);

		// auto capitalization
		autoCapitalizationCheckBox.setChecked(settings.isAutoCapitalization());

		// auto save
		autoSaveCheckBox.setChecked(settings.isAutosave());

		// auto backup
		autoBackupCheckBox.setChecked(settings.isAutobackup());

		// confirm on exit
		confirmOnExitCheckBox.setChecked(settings.isConfirmOnExit());
	}

	/**
	 * Reads the license text from a raw resource and shows it in a dialog with a clickable span
	 * attached to the license name.
	 */
	private void showLicense() {
		String message = HalnaUtils.readRawResource(this, R.raw.license);
		SpannableStringBuilder sb = new SpannableStringBuilder();
		// The raw resource is treated as HTML, so its markup is turned into styled text before the
		// span is applied.
		sb.append(Html.fromHtml(message));

		MessageDialogFragment dialog = MessageDialogFragment.newInstance(
				null,
				HalnaUtils.applySpans(sb, new Pair[]{new Pair(licenseName, new LicenseSpan())}),
				1);
		// No button listener is attached, so closing this dialog does not reach this activity's
		// onPositiveClick and related methods.
		dialog.setListener(null);
		dialog.setRegenerateEnabled(true);

		dialog.show(getSupportFragmentManager(), null);

	}

	/**
	 * Clickable span whose click shows the full license text, read from its own raw resource, in a
	 * second dialog.
	 */
	private class LicenseSpan extends ClickableSpan {

		@Override
		public void onClick(View widget) {
			MessageDialogFragment dialog = MessageDialogFragment.newInstance(
					null,
					HalnaUtils.readRawResource(SettingActivity.this, R.raw.mozilla_public_license1_1),
					1);
			dialog.setListener(null);
			dialog.setRegenerateEnabled(true);

			dialog.show(getSupportFragmentManager(), null);
		}
	}
}
