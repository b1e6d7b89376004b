/*
 * newInstance keeps a tag in the arguments. The setters store the dimming, touch and moment flags
 * and a cancel listener in plain fields, which onCreateDialog reads once, so they must be set
 * before the dialog is created. On cancel the tag is handed back to the listener, so one listener
 * can tell several dialogs apart. These fields are not saved in the arguments, so a fragment the
 * system recreates starts with every flag false and no listener.
 */
package com.meldenix.czurwma.widget;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.meldenix.czurwma.R;

/**
 * The loading spinner that BaseActivity shows while work is pending.
 */
public class ProgressDialogFragment extends DialogFragment {

    public interface OnCancelListener {
        void onCancel(DialogInterface dialog, String tag);
    }

    private static final String ARG_TAG = "tag";

    private boolean isDark;
    private boolean touchable;
    /**
     * Only stored and read back through isMomentDialog; nothing here changes the dialog for it.
     */
    private boolean momentDialog;
    private OnCancelListener onCancelListener;

    public static ProgressDialogFragment newInstance(String tag) {
        ProgressDialogFragment fragment = new ProgressDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARG_TAG, tag);
        fragment.setArguments(args);
        return fragment;
    }

    public void setIsDark(boolean isDark) {
        this.isDark = isDark;
    }

    public void setTouchable(boolean touchable) {
        this.touchable = touchable;
    }

    public void setMomentDialog(boolean momentDialog) {
        this.momentDialog = momentDialog;
    }

    public boolean isMomentDialog() {
        return momentDialog;
    }

    public void setOnCancelListener(OnCancelListener onCancelListener) {
        this.onCancelListener = onCancelListener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(requireContext(), R.style.TransparentProgressDialog);
        dialog.setContentView(R.layout.dialog_loading);
        // A tap outside does not close the spinner; cancelling is left to the back key.
        dialog.setCanceledOnTouchOutside(false);
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        params.dimAmount = isDark ? 0.5f : 0f;
        dialog.getWindow().setAttributes(params);
        if (!touchable) {
            // Touches pass through to the screen below while the spinner shows.
            dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        }
        return dialog;
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        super.onCancel(dialog);
        if (onCancelListener != null) {
            // With no arguments the listener gets a null tag.
            onCancelListener.onCancel(dialog, getArguments() == null ? null : getArguments().getString(ARG_TAG));
        }
    }
}
