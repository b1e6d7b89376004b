/*
 * Shows a full-screen no-network dialog inside a DialogFragment, with an opaque window, a white
 * status bar with dark icons and a fade-in of its content. A tag given to newInstance travels
 * through the fragment arguments and is handed back to the cancel listener when back is pressed.
 * The cancelable setting is recorded before creation and applied to the dialog built in
 * onCreateDialog. dismiss closes both the fragment and that dialog.
 */
package com.meldenix.czurwma.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;

import androidx.fragment.app.DialogFragment;

import com.blankj.utilcode.util.BarUtils;
import com.meldenix.czurwma.R;

public class NoNetworkDialogFragment extends DialogFragment {

    public static final String TAG = "NoNetworkDialogFragment";

    private static final String KEY_TAG = "key_tag";

    /**
     * Built in onCreateDialog and null until then, which is why dismiss checks it.
     */
    private Dialog dialog = null;

    private String tag;

    private OnCancelListener cancelListener;

    /**
     * Read only in onCreateDialog, so setCancelable must be called before the dialog is created to
     * have any effect on it.
     */
    private boolean cancelable;

    /**
     * The tag is kept in the arguments bundle rather than in a field, so it is restored with the
     * fragment when the fragment is re-created.
     */
    public static NoNetworkDialogFragment newInstance(String tag) {
        NoNetworkDialogFragment fragment = new NoNetworkDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putString(KEY_TAG, tag);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog( Bundle savedInstanceState) {
        if (getArguments() != null) {
            tag = getArguments().getString(KEY_TAG);
        }
        dialog = createLoadingDialog(getActivity());
        // Lets the window paint the system bar backgrounds, which the status bar color set in
        // createLoadingDialog needs in order to show.
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        dialog.setCancelable(cancelable);
        dialog.setCanceledOnTouchOutside(false);
        // Back is consumed whether or not the dialog is cancelable. The key listener sees both the
        // down and the up event; cancelListener runs once per press, on the up event.
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    if (cancelListener != null && event.getAction() == KeyEvent.ACTION_UP) {
                        cancelListener.onCancel(dialog, tag);
                    }
                    return true;
                }
                return false;
            }
        });
        dialog.findViewById(R.id.tv_click_return).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                }
            });
        return dialog;
    }



    @Override
    public void setCancelable(boolean canceledOnTouchOutside) {
        super.setCancelable(canceledOnTouchOutside);
        // Despite the parameter name, this is the general cancelable flag, stored so that
        // onCreateDialog can apply it to its own dialog.
        this.cancelable = canceledOnTouchOutside;
    }

    public void setOnCancelListener(OnCancelListener cancelListener) {
        this.cancelListener = cancelListener;
    }

    @Override
    public void dismiss() {
        // super.dismiss closes the fragment's dialog; the held reference, which is the same Dialog
        // once onCreateDialog has run, is then dismissed as well.
        super.dismiss();
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    private Dialog createLoadingDialog(Context context) {
        View v = LayoutInflater.from(context).inflate(R.layout.dialog_no_network, null);
        // The fade-in animation is set on the content view before the view is attached, so it runs
        // once the view is first drawn.
        v.startAnimation(AnimationUtils.loadAnimation(context, R.anim.dialog_fade_in));
        Dialog loadingDialog = new Dialog(context, R.style.TransparentProgressDialog);
        loadingDialog.setContentView(v);
        Window window = loadingDialog.getWindow();
        WindowManager.LayoutParams lp = loadingDialog.getWindow().getAttributes();
        lp.width  = ViewGroup.LayoutParams.MATCH_PARENT;
        lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
        // Full width and height with alpha 1 make the window cover the screen opaquely.
        lp.alpha = 1;
        if (window != null) {
            window.setStatusBarColor(getResources().getColor(R.color.white));
            // Light mode gives dark status bar icons, so they stay visible on the white bar.
            BarUtils.setStatusBarLightMode(window, true);
            window.setAttributes(lp);
        }
        return loadingDialog;
    }

    /**
     * Receives the dialog and the tag passed to newInstance; the tag is null if the fragment had
     * no arguments.
     */
    public interface OnCancelListener {
        void onCancel(DialogInterface dialog, String tag);
    }

}
