/*
 * Shows a modal two-button dialog with an optional title and an optional caller-supplied view. It
 * is assembled by the nested Builder, which gathers text (as strings or string resource ids), a
 * view and a separate listener for each button. The private constructor only stores these values.
 * onCreate inflates custom_dialog_2b and applies them, so view fields exist only after the dialog
 * is shown or create() is called. The window width is the screen width minus a dimension offset,
 * applied on creation and again on each focus gain. Each button click is deferred through a shared
 * Handler, and the back key never closes the dialog.
 */
package com.prirotia.recruiter.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.prirotia.recruiter.R;

/**
 * Reacts to its own button clicks and key events by acting as its own listener for both.
 */
public class Custom2BDialog extends Dialog implements DialogInterface.OnKeyListener, View.OnClickListener {

    /**
     * Only the Builder's create() builds instances, using the second constructor. This constructor
     * takes an explicit theme instead.
     */
    private Custom2BDialog(Context context, int theme, String title, View customView,
                           String positiveButtonText,
                           AlertDialogInterface.PositiveClickListener positiveListener,
                           String negativeButtonText,
                           AlertDialogInterface.NegativeClickListener negativeListener) {
         super(context, theme);
         this.mContext = context;
         this.mTitle = title;
         this.mView = customView;
         this.mPositiveBtnText = positiveButtonText;
         this.mNegativeBtnText = negativeButtonText;
         this.mPositiveListener = positiveListener;
         this.mNegativeListener = negativeListener;
     }

    /**
     * Stores the values without touching views. The views do not exist until onCreate.
     */
    private Custom2BDialog(Context context, String title, View customView,
                           String positiveButtonText,
                           AlertDialogInterface.PositiveClickListener positiveListener,
                           String negativeButtonText,
                           AlertDialogInterface.NegativeClickListener negativeListener) {
         super(context, R.style.MPS_AlertDialogTheme);
         this.mContext = context;
         this.mTitle = title;
         this.mView = customView;
         this.mPositiveBtnText = positiveButtonText;
         this.mNegativeBtnText = negativeButtonText;
         this.mPositiveListener = positiveListener;
         this.mNegativeListener = negativeListener;
     }

    //全局变量
    private static Handler mHandler = new Handler();
    /**
     * Must be an Activity, because the width code casts it to one.
     */
    private Context mContext;
    private TextView mAlertTitle;
    private LinearLayout mCustomView;
    private Button mAlertPositiveButton;
    private View mView;
    private Button mAlertNegativeButton;
    private String mTitle, mPositiveBtnText, mNegativeBtnText;
    private AlertDialogInterface.PositiveClickListener mPositiveListener;
    private AlertDialogInterface.NegativeClickListener mNegativeListener;

    /**
     * Runs once, on the first show() or create(). The layout is inflated before any findViewById
     * call, and any value stored later is not shown.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
         super.onCreate(savedInstanceState);
         setContentView(R.layout.custom_dialog_2b);
         setCanceledOnTouchOutside(false);
         setOnKeyListener(this);

         //对话框灰度
         WindowManager.LayoutParams lp = getWindow().getAttributes();
         lp.dimAmount = 0.3f;
         getWindow().setAttributes(lp);

         // The dialog width is the display width minus the offset dimension. For example, with a
         // 720 px display and a 60 px offset the dialog is 660 px wide.
         int widthOffset = mContext.getResources().getDimensionPixelOffset(R.dimen.mps_alert_dialog_width_offset);
         int width = ((Activity) mContext).getWindowManager().getDefaultDisplay().getWidth();
         getWindow().getAttributes().width = width - widthOffset;

         // custom_btn_1x is the positive button and custom_btn_2x the negative one. onClick tells
         // them apart by these ids.
         mAlertTitle = (TextView) findViewById(R.id.custom_title);
         mCustomView = (LinearLayout) findViewById(R.id.custom_view);
         mAlertPositiveButton = (Button) findViewById(R.id.custom_btn_1x);
         mAlertNegativeButton = (Button) findViewById(R.id.custom_btn_2x);
         if (!TextUtils.isEmpty(mTitle)) {
             mAlertTitle.setVisibility(View.VISIBLE);
             mAlertTitle.setText(mTitle);
         } else {
             mAlertTitle.setVisibility(View.GONE);
         }
         if (mView != null) {
             mCustomView.addView(mView);
         }

         // Both buttons are always shown. A missing text gives an empty label, not a hidden
         // button.
         mAlertPositiveButton.setText(TextUtils.isEmpty(mPositiveBtnText)?"":mPositiveBtnText);          //空处理
         mAlertPositiveButton.setOnClickListener(this);

         mAlertNegativeButton.setText(TextUtils.isEmpty(mNegativeBtnText)?"":mNegativeBtnText);          //空处理
         mAlertNegativeButton.setOnClickListener(this);
     }

    //高度自适应
    public void setCustomViewHeight(int height) {
         // Before show the views do not exist yet, so they are made here first.
         if (mCustomView == null) {
             create();
         }
         // Zero keeps the layout height unchanged. Any other value, including WRAP_CONTENT or
         // MATCH_PARENT constants, is set directly on the container.
         if (0 != height) {
             LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mCustomView.getLayoutParams();
             lp.height = height;
             mCustomView.setLayoutParams(lp);
         }
     }

 
    /**
     * Each branch posts its work 10 ms later on mHandler, so the listener runs after this click
     * callback returns.
     */
    @Override
    public void onClick(View v) {
         int id = v.getId();
         // The positive listener receives this dialog and is responsible for closing it. When no
         // listener is set, the dialog simply dismisses.
         if (id == R.id.custom_btn_1x) {
             mHandler.postDelayed(new Runnable() {
                 @Override
                 public void run() {
                     if (mPositiveListener != null) {
                         mPositiveListener.onPositiveClick(Custom2BDialog.this);
                     } else {
                         dismiss();
                     }
                 }
             }, 10);
         } else if (id == R.id.custom_btn_2x) {
             // Follows the same rule as the positive button, but calls onNegativeClick.
             mHandler.postDelayed(new Runnable() {
                 @Override
                 public void run() {
                     if (mNegativeListener != null) {
                         mNegativeListener.onNegativeClick(Custom2BDialog.this);
                     } else {
                         dismiss();
                     }
                 }
             }, 10);
         }
     }
 
    //键盘监听
    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
         // Consuming ACTION_UP of the back key stops Dialog's key-up handling from cancelling.
         // ACTION_DOWN returns false, and every other key passes through unchanged.
         return KeyEvent.KEYCODE_BACK == keyCode && KeyEvent.ACTION_UP == event.getAction();
     }
 
    //窗口布局修改调用方法重新布局
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
         // Recalculates the width on each focus gain and sets the height to WRAP_CONTENT, because
         // onCreate alone only adjusts the attributes once.
         if (hasFocus) {
             int widthOffset = mContext.getResources().getDimensionPixelOffset(R.dimen.mps_alert_dialog_width_offset);
             int width = ((Activity) mContext).getWindowManager().getDefaultDisplay().getWidth();
             getWindow().setLayout(width - widthOffset, WindowManager.LayoutParams.WRAP_CONTENT);
         }

         super.onWindowFocusChanged(hasFocus);
     }
 
     /**
      * Builder for Custom2BDialog
      */
     public static class Builder {
 
         /**
          * Every setter and create() use this Context. It also resolves integer resource ids into
          * text.
          */
         private final Context sContext;
         private String sTitle;
         private View sView;
         private String sPositiveBtnText, sNegativeBtnText;
         private AlertDialogInterface.PositiveClickListener sPositiveListener;
         private AlertDialogInterface.NegativeClickListener sNegativeListener;

         public Builder(Context context) {
             this.sContext = context;
         }
 
         /**
          * Accepts a String or an Integer string resource id. Any other type clears the title,
          * while null keeps the earlier value.
          */
         public void setTitle(Object title) {
             if (null != title) {
                 if (title instanceof String) {
                     sTitle = title.toString();
                 } else if (title instanceof Integer){
                     sTitle = sContext.getResources().getString((int)title);
                 } else {
                     sTitle = null;
                 }
             }
         }
 
         public void setCustomView(View customView) {
             if (null != customView) {
                 this.sView = customView;
             }
         }
 
         /**
          * Replaces the listener even when it is null, so passing null makes the button just
          * dismiss. The text rules match setTitle.
          */
         public void setOnPositiveClickListener(Object positiveBtnText, AlertDialogInterface.PositiveClickListener listener) {
             this.sPositiveListener = listener;
             if (null != positiveBtnText) {
                 if (positiveBtnText instanceof String) {
                     sPositiveBtnText = positiveBtnText.toString();
                 } else if(positiveBtnText instanceof Integer) {
                     sPositiveBtnText = sContext.getResources().getString((int)positiveBtnText);
                 } else {
                     sPositiveBtnText = null;
                 }
             }
         }
 
         /**
          * Mirrors the positive setter for the second button. For example, an Integer argument is
          * looked up as a string resource.
          */
         public void setOnNegativeClickListener(Object negativeBtnText, AlertDialogInterface.NegativeClickListener listener) {
             this.sNegativeListener = listener;
             if (null != negativeBtnText) {
                 if (negativeBtnText instanceof String) {
                     sNegativeBtnText = negativeBtnText.toString();
                 } else if(negativeBtnText instanceof Integer) {
                     sNegativeBtnText = sContext.getResources().getString((int)negativeBtnText);
                 } else {
                     sNegativeBtnText = null;
                 }
             }
         }
 
         /**
          * Builds a new dialog on each call from the current values, with the default theme. The
          * dialog's views are not created until it is shown or created.
          */
         public Custom2BDialog create() {
             Custom2BDialog dialog = new Custom2BDialog(this.sContext
                     , this.sTitle, this.sView, this.sPositiveBtnText
                     , this.sPositiveListener, this.sNegativeBtnText, this.sNegativeListener);
             return dialog;
         }
     }
}
