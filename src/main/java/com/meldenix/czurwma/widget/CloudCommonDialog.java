/*
 * Builds a modal popup from a fixed layout that holds a title, a message, two buttons, an optional
 * edit field and an optional "no more tips" checkbox. Callers set strings, listeners or a custom
 * contents view on the Builder and then call create(). create() makes the dialog, lets
 * commonCustomPopLayout fill in the layout, and sets dimming and outside-touch behavior. Button
 * labels and visibility come from the CloudCommonPopupConstants value passed to the Builder, while
 * title and message strings set on the Builder override that value's resources. The resulting
 * dialog swallows the back key, so it closes only through its buttons or an explicit dismiss.
 */
package com.meldenix.czurwma.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.blankj.utilcode.util.StringUtils;
import com.meldenix.czurwma.R;

public class CloudCommonDialog extends Dialog {


    private boolean isChecked;

    /**
     * Background dim level, from 0 to 1, that create() writes after the layout has been built.
     */
    public static final float DIMMED_OPACITY=0.2f;

    public CloudCommonDialog(Context context) {
        super(context);
    }
    public CloudCommonDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    public boolean isChecked() {
        return isChecked;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true for back stops Dialog's default handling, so back never cancels this
        // dialog and no cancel callback fires from it; every other key still goes to super.
        if(keyCode==KeyEvent.KEYCODE_BACK){
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Holds settings until create(); no dialog is touched before then, so setters can be called in
     * any order and each call replaces the earlier value.
     */
    public static class Builder {


        private View contentsView;
        private String title;
        private String message;

        private boolean isShowNoMoreTips;
        private boolean noMoreTipsDefaultChecked = false;
        private NoMoreTipsListener noMoreTipsListener;

        private OnClickListener onNegativeListener;
        private OnClickListener positiveListener;
        private OnDismissListener onDismissListener;

        private Context context;
        /**
         * Must be non-null: commonCustomPopLayout reads its title, message, button and edit-field
         * ids without checking.
         */
        private CloudCommonPopupConstants constants;

        public Builder(Context context,CloudCommonPopupConstants constants) {
            this.context = context;
            this.constants = constants;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setTitle(int title) {
            // The resource id is resolved at once with the Builder's context, so this stores the
            // same kind of String as the other overload.
            this.title = context.getResources().getString(title);
            return this;
        }
        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        /**
         * The checkbox appears only when no contents view is set; defaultChecked is applied before
         * the change listener is attached, so the starting state does not trigger a callback.
         */
        public Builder setNoMoreTips(boolean isShowNoMoreTips, boolean defaultChecked, NoMoreTipsListener noMoreTipsListener) {
            this.isShowNoMoreTips = isShowNoMoreTips;
            this.noMoreTipsDefaultChecked = defaultChecked;
            this.noMoreTipsListener = noMoreTipsListener;
            return this;
        }

        public Builder setContentsView(View v) {
            contentsView = v;
            return this;
        }
        public Builder setContentsView(int v) {
            // Inflated with no parent, so the view carries no layout params of its own and gets
            // its new parent's defaults when it is inserted where the message sits.
            contentsView = LayoutInflater.from(context).inflate(v,null);
            return this;
        }
        public Builder setOnPositiveListener(OnClickListener listener) {
            positiveListener = listener;
            return this;
        }

        public Builder setOnNegativeListener(OnClickListener listener) {
            onNegativeListener = listener;
            return this;
        }
        public Builder setOnDismissListener(OnDismissListener listener) {
            onDismissListener = listener;
            return this;
        }

        public CloudCommonDialog create() {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            CloudCommonDialog dialog = new CloudCommonDialog(context, R.style.TransparentProgressDialog);
            dialog.setContentView(commonCustomPopLayout(inflater, dialog));
            // 点击外部不取消弹窗
            dialog.setCanceledOnTouchOutside(false);
            // commonCustomPopLayout already wrote 0.8 into these same window attributes; this
            // assignment runs later, so DIMMED_OPACITY is the value left stored.
            dialog.getWindow().getAttributes().dimAmount = DIMMED_OPACITY;
            return dialog;
        }

        private View commonCustomPopLayout(LayoutInflater inflater, final CloudCommonDialog dialog) {

            final WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
            params.dimAmount = 0.8f;
            dialog.getWindow().setAttributes(params);
            dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

            final View layout = inflater.inflate(R.layout.common_custom_popup, null, false);
            dialog.addContentView(layout, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));

            TextView titleText =  layout.findViewById(R.id.title);
            TextView messageText = layout.findViewById(R.id.message);
            TextView positiveText = layout.findViewById(R.id.positive_button);
            TextView negativeText = layout.findViewById(R.id.negative_button);

            ConstraintLayout noRemindContainer = layout.findViewById(R.id.no_remind_cl);
            ESCheckBox noRemindCb = layout.findViewById(R.id.no_remind_cb);

            EditText editText = layout.findViewById(R.id.edt);

            // Either the text block (message, title and no-more-tips checkbox) or the custom
            // contents view is used, never both.
            if (contentsView == null) {
                // Precedence for message and title: a non-empty Builder string wins; otherwise the
                // constants' resource id is used if it is positive; otherwise the layout's own
                // text stays. With COMMON_ONE_BUTTON, whose message id is -1, a null message
                // leaves the layout text untouched.
                if (!StringUtils.isEmpty(message)) {
                    messageText.setText(message + "");
                } else if(constants.getMessage()>0){
                    messageText.setText(context.getResources().getString(constants.getMessage()));
                }

                if (!StringUtils.isEmpty(title )){
                    titleText.setText(title + "");
                }else if (constants.getTitle()>0){
                    titleText.setText(context.getResources().getString(constants.getTitle()));
                }


                if (isShowNoMoreTips) {
                    noRemindContainer.setVisibility(View.VISIBLE);
                    noRemindCb.setChecked(noMoreTipsDefaultChecked);
                    noRemindCb.setOnCheckedChangeListener(new ESCheckBox.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(ESCheckBox checkBox, boolean isChecked) {
                            if (noMoreTipsListener != null) {
                                noMoreTipsListener.onNoMoreTips(isChecked);
                            }
                        }
                    });
                } else {
                    noRemindContainer.setVisibility(View.GONE);

                }
            } else {
                messageText.setVisibility(View.GONE);
                titleText.setVisibility(View.GONE);
                // The contents view takes the message's place.
                ViewGroup contentsParent = (ViewGroup) messageText.getParent();
                // Inserting at messageText's current index moves the hidden message one slot down;
                // the cast requires that the message's parent is a ViewGroup.
                contentsParent.addView(contentsView, contentsParent.indexOfChild(messageText));
            }
            // A positive id shows the button with that string, and -1 hides it; a click listener
            // is still attached below either way.
            if(constants.getPositiveBtn()>0 ){
                positiveText.setText(context.getResources().getString(constants.getPositiveBtn()));
            }else{
                positiveText.setVisibility(View.GONE);
            }
            if (positiveListener != null) {
                positiveText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The which argument is the button's string resource id, not a
                        // DialogInterface.BUTTON_* constant, and the dialog is not dismissed here,
                        // so the listener must close it itself.
                        positiveListener.onClick(dialog, constants.getPositiveBtn());
                    }
                });
            } else {
                positiveText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // 无论表示结果如何，都关闭弹窗
                        dialog.dismiss();
                    }
                });
            }

            if (constants.getNegativeBtn()>0){
                negativeText.setText(context.getResources().getString(constants.getNegativeBtn()));
            }else{
                negativeText.setVisibility(View.GONE);
            }
            // Only the sign of the flag matters: EDT_TWO_BUTTON passes 1 to show the field, and
            // every other preset passes -1.
            if (constants.getEditText()>0){
                editText.setVisibility(View.VISIBLE);
            }else{
                editText.setVisibility(View.GONE);
            }

            if (onNegativeListener != null) {
                negativeText.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // Same contract as the positive button: the negative string id is passed
                        // as which, and closing the dialog is left to the listener.
                        onNegativeListener.onClick(dialog, constants.getNegativeBtn());
                    }
                });
            } else {
                negativeText.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // 无论表示结果如何，都关闭弹窗
                        dialog.dismiss();
                    }
                });
            }

            // The listener fires for every dismissal, including those made by the default button
            // handlers.
            if (onDismissListener != null) {
                dialog.setOnDismissListener(onDismissListener);
            }

            return layout;
        }

    }

     /**
      * Package-private, so only code in this package can implement it; it receives the checkbox
      * state on each user change made after the default state is applied.
      */
     interface NoMoreTipsListener {
        void onNoMoreTips(boolean checked);
    }

}
