/*
 * Shows a modal dialog with an optional title, an optional caller-supplied view and a single
 * button, built through the nested Builder. The Builder collects strings (or string resource ids),
 * the view and a click listener, then create() passes them to the private constructor. The layout
 * is inflated and filled in onCreate, so the view fields stay null until the dialog is shown or
 * created. The dialog is sized to the screen width minus a dimension offset, both on creation and
 * on each focus gain, and the back key does not close it.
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

public class Custom1BDialog extends Dialog implements DialogInterface.OnKeyListener, View.OnClickListener{

    /**
     * Same as the other constructor but with an explicit theme instead of
     * R.style.MPS_AlertDialogTheme.
     */
    private Custom1BDialog(Context context, int theme, String title, View customView, String positiveButtonText,
                           AlertDialogInterface.PositiveClickListener positiveListener) {
        super(context, theme);
        this.mContext = context;
        this.mTitle = title;
        this.mView = customView;
        this.mPositiveBtnText = positiveButtonText;
        this.mPositiveListener = positiveListener;
    }

    private Custom1BDialog(Context context, String title, View customView, String positiveButtonText,
                           AlertDialogInterface.PositiveClickListener positiveListener) {
        super(context, R.style.MPS_AlertDialogTheme);
        this.mContext = context;
        this.mTitle = title;
        this.mView = customView;
        this.mPositiveBtnText = positiveButtonText;
        this.mPositiveListener = positiveListener;
    }

    //定义全局变量
    private Context mContext;
    /**
     * Null until onCreate runs.
     */
    private TextView mAlertTitle;
    private Button mAlertPositiveButton;
    private String mTitle;
    private LinearLayout mCustomView;
    private View mView;
    private String mPositiveBtnText;
    private AlertDialogInterface.PositiveClickListener mPositiveListener;
    /**
     * Shared by every instance of the class. Button clicks are posted here instead of being
     * handled inside the click callback.
     */
    private static Handler mHandler = new Handler();

    /**
     * Called once, on the first show() or create(). It reads the values that the constructor
     * stored, so setting fields afterwards has no effect on the views.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.custom_dialog_1b);
        setCanceledOnTouchOutside(false);
        setOnKeyListener(this);

        // A dimAmount of 0.3 darkens whatever lies behind the dialog by 30%.
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.dimAmount = 0.3f;
        getWindow().setAttributes(lp);

        // The width is the display width minus the offset. For example, 1080 px minus 120 px gives
        // a 960 px dialog. mContext must be an Activity for this cast to succeed.
        int widthOffset = mContext.getResources().getDimensionPixelOffset(R.dimen.mps_alert_dialog_width_offset);
        int width = ((Activity) mContext).getWindowManager().getDefaultDisplay().getWidth();
        getWindow().getAttributes().width = width - widthOffset;

        mAlertTitle = (TextView) findViewById(R.id.custom_title);
        mCustomView = (LinearLayout) findViewById(R.id.custom_view);

        mAlertPositiveButton = (Button) findViewById(R.id.custom_btn_1x);
        // A null or empty title removes the title row with GONE, so it takes up no space.
        if (!TextUtils.isEmpty(mTitle)) {
            mAlertTitle.setVisibility(View.VISIBLE);
            mAlertTitle.setText(mTitle);
        } else {
            mAlertTitle.setVisibility(View.GONE);
        }
        // The caller's view is added to the container as a child. A view that already has a parent
        // cannot be added a second time.
        if (mView != null) {
            mCustomView.addView(mView);
        }
        // A null button text becomes an empty label.
        mAlertPositiveButton.setText(TextUtils.isEmpty(mPositiveBtnText)?"":mPositiveBtnText);
        mAlertPositiveButton.setOnClickListener(this);
    }

    //外部方法 setCustomViewHeight（int height）
    public void setCustomViewHeight(int height) {
        // Before show the views do not exist yet, so they are made here first.
        if (mCustomView == null) {
            // Dialog.create() runs onCreate without showing the dialog, so mCustomView exists
            // afterwards.
            create();
        }
        // A height of 0 is ignored and keeps the layout's own height. The cast requires the
        // container's parent to be a LinearLayout.
        if (0 != height) {
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)mCustomView.getLayoutParams();
            lp.height = height;
            mCustomView.setLayoutParams(lp);
        }
    }

    //点击事件
    @Override
    public void onClick(View v) {
        // Only the single button is handled. Its action runs 10 ms later through mHandler.
        if (v.getId() == R.id.custom_btn_1x) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // With a listener set, the dialog stays open and the listener gets the dialog
                    // so it can dismiss it. Without one, the click just dismisses.
                    if (mPositiveListener != null) {
                        mPositiveListener.onPositiveClick(Custom1BDialog.this);
                    } else {
                        dismiss();
                    }
                }
            }, 10);
        }
    }

    /**
     * Returning true for the back key's ACTION_UP consumes it before Dialog's own key-up handling,
     * which is where a back press would cancel. As a result, the back key leaves the dialog open.
     */
    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        return KeyEvent.KEYCODE_BACK == keyCode && KeyEvent.ACTION_UP == event.getAction();
    }

    //在布局X修改布局后调用方法重新布局进行适配
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Reapplies the same width each time focus is gained, and sets the height to WRAP_CONTENT
        // so the window fits its content.
        if (hasFocus) {
            int widthOffset = mContext.getResources().getDimensionPixelOffset(R.dimen.mps_alert_dialog_width_offset);
            int width = ((Activity) mContext).getWindowManager().getDefaultDisplay().getWidth();
            getWindow().setLayout(width - widthOffset, WindowManager.LayoutParams.WRAP_CONTENT);
        }
        super.onWindowFocusChanged(hasFocus);
    }

      /**
       * Builder for Custom1BDialog
       */
      public static class Builder {

          private final Context sContext;
          private String sTitle;
          private View sView;
          private String sPositiveBtnText;
          private AlertDialogInterface.PositiveClickListener sPositiveListener;

          public Builder(Context context) {
              this.sContext = context;
          }

          /**
           * A String is used as is, and an Integer is looked up as a string resource id. Any other
           * type clears the title, while null leaves the previous title unchanged.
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

          /**
           * A null view is ignored and keeps any view set earlier.
           */
          public void setCustomView(View customView) {
              if (null != customView) {
                  this.sView = customView;
              }
          }
    
          /**
           * The listener is always replaced, even with null. The text follows the same rules as
           * setTitle.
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
           * Every call returns a new dialog built from the current Builder values. The dialog uses
           * the default theme.
           */
          public Custom1BDialog create() {
              Custom1BDialog dialog = new Custom1BDialog(this.sContext
                      , this.sTitle, this.sView, this.sPositiveBtnText
                      , this.sPositiveListener);
              return dialog;
          }
      }
}
