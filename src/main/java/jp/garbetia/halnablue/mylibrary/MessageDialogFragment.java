/*
 * Shows an AlertDialog built entirely from the fragment's arguments bundle: title, plain or
 * spanned message, a type code picking the buttons, optional button labels, an autolink mask and
 * an extra bundle handed back to callbacks. newInstance creates the bundle; setListener,
 * setRegenerateEnabled and setAdditionalData read it with getArguments() and write into it, so
 * they need arguments already set, as newInstance does. onCreateDialog reads the bundle each time
 * the dialog is built, and each button click or cancel reports the tag and extra bundle to a
 * ButtonListener, when one is set directly or found on the target fragment or activity.
 */
package jp.garbetia.halnablue.mylibrary;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import java.io.Serializable;

import jp.garbetia.halnablue.csveditor.R;

/**
 汎用的なダイアログ。<br>
 Android 3.0以降対応。
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class MessageDialogFragment extends DialogFragment {

    /**
     * Kept only in the instance, not in the bundle, so a fragment the system re-creates from its
     * saved arguments starts with false.
     */
    private boolean regenerateDisabled = false;
    /**
     * Also not in the bundle; set by setListener or by findListener during onCreateDialog.
     */
    private ButtonListener listener;
    private TextView messageView;
    /**
     * Bundle key under which setAdditionalData stores the data passed to every callback.
     */
    private final String additionalKey = "additional";

    /**
     * Every callback receives the tag from getTag() and the bundle stored by setAdditionalData,
     * which is null if none was stored.
     */
    public static interface ButtonListener {
        public abstract void onPositiveClick(String tag, Bundle data);
        public abstract void onNegativeClick(String tag, Bundle data);
        public abstract void onCancelClick(String tag, Bundle data);
    }

    /**
     * Fragments need a public no-argument constructor to be re-created; all setup goes through the
     * arguments bundle.
     */
    public MessageDialogFragment() {}

    /**
     * type selects the button set in onCreateDialog(); any value other than -1 or 1 to 4 gives a
     * dialog with no buttons. Spanned messages go under "message_spanned", everything else under "message".
     */
    public static MessageDialogFragment newInstance(String title, CharSequence message, int type) {
        MessageDialogFragment dialog = new MessageDialogFragment();
        Bundle args = new Bundle();
        // A null title is left out of the bundle, which makes onCreateDialog drop the title bar.
        if (title != null) {
            args.putString("title", title);
        }
        if (message instanceof Spanned) {
            args.putSerializable("message_spanned", new SpannedMessage((Spanned)message));
        }
        else {
            args.putCharSequence("message", message);
        }
        args.putInt("type", type);
        dialog.setArguments(args);
        return dialog;
    }

    /**
     * newInstance stores it with putSerializable under "message_spanned", and onCreateDialog reads
     * it back by the same key.
     */
    public static class SpannedMessage implements Parcelable, Serializable {
        Spanned spanned;
        public SpannedMessage(Spanned message) { spanned = message; }
        public static final Parcelable.Creator<SpannedMessage> CREATOR = new Creator<MessageDialogFragment.SpannedMessage>() {
            @Override public SpannedMessage[] newArray(int size) { return new SpannedMessage[size]; }
            @Override public SpannedMessage createFromParcel(Parcel source) { return new SpannedMessage(source); }
        };
        protected SpannedMessage(Parcel in) {}
        @Override public int describeContents() { return 0; }
        @Override public void writeToParcel(Parcel dest, int flags) {}
    }

    /**
     * getTargetFragment() is tried before getActivity(); the first one that implements
     * ButtonListener wins. If neither does, the current listener is left as it was.
     */
    private void findListener() {
        Object candidate = null;
        if (getTargetFragment() != null) {
            candidate = getTargetFragment();
            if (candidate instanceof ButtonListener) {
                listener = (ButtonListener)candidate;
                return;
            }
        }
        candidate = getActivity();
        if (candidate instanceof ButtonListener) {
            listener = (ButtonListener)candidate;
            return;
        }
    }

    /**
     * "set_listener" keeps onCreateDialog() from replacing this listener through findListener. This
     * also turns regeneration off and marks it in regenerateDisabled.
     */
    public void setListener(ButtonListener listener) {
        this.listener = listener;
        Bundle args = getArguments();
        args.putBoolean("set_listener", true);
        setArguments(args);
        setRegenerateEnabled(false);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        // regenerateDisabled is false in a new instance and set only by setRegenerateEnabled(false).
        // So dismiss() runs here only in an instance whose bundle carries "no_regenerate" but which
        // did not set the flag itself.
        if (args.getBoolean("no_regenerate") && !regenerateDisabled) {
            dismiss();
        }
        String title = null;
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        int type = -1;
        String positiveButton = null;
        String negativeButton = null;
        String cancelButton = null;
        // A bundle without "type" falls back to -1, the custom-label set.
        type = args.getInt("type", -1);
        switch (type) {
            // Labels come from the "positive_button", "negative_button" and "cancel_button" keys.
            // Both optional labels use setNegativeButton, so when both are present the cancel
            // label replaces the negative one and the button calls cancelListener.
            case -1:
                positiveButton = args.getString("positive_button");
                negativeButton = args.getString("negative_button");
                cancelButton = args.getString("cancel_button");
                builder.setPositiveButton(positiveButton, positiveListener);
                if (negativeButton != null) {
                    builder.setNegativeButton(negativeButton, negativeListener);
                }
                if (cancelButton != null) {
                    builder.setNegativeButton(cancelButton, cancelListener);
                }
                break;
            case 1:
                builder.setPositiveButton(R.string.common_dialog_ok, positiveListener);
                break;
            case 2:
                builder.setPositiveButton(R.string.common_dialog_ok, positiveListener);
                builder.setNeutralButton(R.string.common_dialog_cancel, cancelListener);
                break;
            case 3:
                builder.setPositiveButton(
                        R.string.common_dialog_yes, positiveListener)
                        .setNegativeButton(
                                R.string.common_dialog_no, negativeListener);
                break;
            // Here "No" sits in the neutral slot but still calls negativeListener, and "Cancel"
            // takes the negative slot; case 2 likewise puts Cancel in the neutral slot.
            case 4:
                builder.setPositiveButton(
                        R.string.common_dialog_yes, positiveListener)
                        .setNeutralButton(
                                R.string.common_dialog_no, negativeListener)
                        .setNegativeButton(
                                R.string.common_dialog_cancel, cancelListener);
                break;
        }
        View contentView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_button, null);
        messageView = contentView.findViewById(R.id.textview);
        MovementMethod method = LinkMovementMethod.getInstance();
        // LinkMovementMethod lets taps reach ClickableSpans in the message, such as those from
        // HalnaUtils.applySpans or from the autolink mask below.
        messageView.setMovementMethod(method);
        // Defaults to 0, which turns autolinking off.
        int linkFlags = args.getInt("autolinkmask", 0);
        messageView.setAutoLinkMask(linkFlags);
        // A spanned message takes priority; otherwise the plain "message" value is shown.
        SpannedMessage sm = (SpannedMessage)args.getSerializable("message_spanned");
        if (sm != null) {
            messageView.setText(sm.spanned, TextView.BufferType.SPANNABLE);
        }
        else {
            messageView.setText(args.getCharSequence("message"));
        }

        builder.setView(contentView);
        Dialog dialog = builder.create();

        title = args.getString("title");
        if (title != null) {
            dialog.setTitle(title);
        }
        else {
            // A dialog without a title asks for no title bar; this is done before the dialog is
            // shown.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        // Otherwise findListener runs on every dialog build, including after re-creation.
        if (!args.getBoolean("set_listener")) {
            findListener();
        }
        return dialog;
    }

    /**
     * Runs after the dialog exists: the title is set again, and an untitled dialog is widened to
     * 80% of the screen width, for example 864 px on a 1080 px screen. The window's attribute
     * object is edited in place and passed back to setAttributes so the change takes effect.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Dialog dialog = getDialog();
        Bundle args = getArguments();
        String title = args.getString("title");
        if (title != null) {
            dialog.setTitle(title);
        }
        else {
            int sx = (int)(getResources().getDisplayMetrics().widthPixels * 0.8);
            dialog.getWindow().getAttributes().width = sx;
            dialog.getWindow().setAttributes(dialog.getWindow().getAttributes());
        }
    }

    /**
     * true only clears "no_regenerate", which alone stops the dismiss in onCreateDialog;
     * regenerateDisabled is left as it was.
     */
    public void setRegenerateEnabled(boolean regenerate) {
        Bundle args = getArguments();
        if (regenerate) {
            args.putBoolean("no_regenerate", false);
            setArguments(args);
        }
        else {
            args.putBoolean("no_regenerate", true);
            setArguments(args);
            regenerateDisabled = true;
        }
    }

    /**
     * Replaces any bundle stored before; storing null makes callbacks receive null again.
     */
    public void setAdditionalData(Bundle data) {
        Bundle args = getArguments();
        args.putBundle(additionalKey, data);
        setArguments(args);
    }

    /**
     * The callback runs first and then dismiss(); with no listener, only dismiss() runs.
     */
    private DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (listener != null) {
                Bundle data = getArguments().getBundle(additionalKey);
                listener.onPositiveClick(MessageDialogFragment.this.getTag(), data);
            }
            MessageDialogFragment.this.dismiss();
        }
    };
    /**
     * Same order as positiveListener, reporting onNegativeClick.
     */
    private DialogInterface.OnClickListener negativeListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (listener != null) {
                Bundle data = getArguments().getBundle(additionalKey);
                listener.onNegativeClick(MessageDialogFragment.this.getTag(), data);
            }
            MessageDialogFragment.this.dismiss();
        }
    };
    /**
     * Same order again, reporting onCancelClick; used by every Cancel button the types above
     * create.
     */
    private DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (listener != null) {
                Bundle data = getArguments().getBundle(additionalKey);
                listener.onCancelClick(MessageDialogFragment.this.getTag(), data);
            }
            MessageDialogFragment.this.dismiss();
        }
    };

    /**
     * Back presses and other cancellations report onCancelClick too, so the listener cannot tell
     * them from the Cancel button. The callback runs before super.onCancel.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        if (listener != null) {
            Bundle data = getArguments().getBundle(additionalKey);
            listener.onCancelClick(getTag(), data);
        }
        super.onCancel(dialog);
    }
}
