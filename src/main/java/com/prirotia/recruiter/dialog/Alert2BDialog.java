/*
 * The Builder collects the title, message, button texts and listeners, and create() hands them to
 * the private constructor. Nothing is inflated until the dialog is shown and onCreate runs.
 * onCreate fills the alert_dialog_2b layout, hiding an empty title or message, and sizes the
 * window to the display width minus a dimension offset. onWindowFocusChanged applies that width
 * again each time the window gains focus. Each button click goes through onClick, which defers the
 * listener call or the dismiss on a shared handler.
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
import android.widget.TextView;

import com.prirotia.recruiter.R;

/**
 * Two-button alert: left is positive, right is negative. Both buttons are always shown. The back
 * key and outside touches do not close it. It needs an Activity context for the width.
 */
public class Alert2BDialog extends Dialog implements DialogInterface.OnKeyListener, View.OnClickListener {
	private Context mContext;
	private TextView mAlertTitle;
	private TextView mAlertMessage;
	private Button mAlertPositiveButton;
	private Button mAlertNegativeButton;
	private String mTitle;
	private String mMessage;
	private String mPositiveBtnText;
	private String mNegativeBtnText;
	/**
	 * Static, so it binds to the looper of the thread that first loads this class, and every
	 * dialog posts on it.
	 */
	private static Handler mHandler = new Handler();
	private  AlertDialogInterface.PositiveClickListener mPositiveListener;
	private  AlertDialogInterface.NegativeClickListener mNegativeListener;

	private Alert2BDialog(Context context, String title,
			String message,
			String positiveText,
			AlertDialogInterface.PositiveClickListener positiveListener,
			String negativeText,
			AlertDialogInterface.NegativeClickListener negativeListener)
	{
		super(context, R.style.MPS_AlertDialogTheme);
		mContext = context;
		mTitle = title;
		mMessage = message;
		mPositiveBtnText = positiveText;
		mNegativeBtnText = negativeText;
		mPositiveListener = positiveListener;
		mNegativeListener = negativeListener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.alert_dialog_2b);

		// Outside touches cannot close the dialog, and the back key is filtered in onKey.
		this.setCanceledOnTouchOutside(false);
		this.setOnKeyListener(this);
		WindowManager.LayoutParams lp =  this.getWindow().getAttributes();
		// Dims whatever lies behind the dialog to 30 percent.
		lp.dimAmount = 0.3f;
		this.getWindow().setAttributes(lp);

		int widthOffset = mContext.getResources().getDimensionPixelOffset(R.dimen.mps_alert_dialog_width_offset);
		// The cast needs an Activity context; any other Context throws ClassCastException here.
		int winWidth = ((Activity)mContext).getWindowManager().getDefaultDisplay().getWidth();
		// Changes the attributes object in place without calling setAttributes again;
		// onWindowFocusChanged applies the same width through setLayout.
		this.getWindow().getAttributes().width = winWidth - widthOffset;

		mAlertTitle = (TextView) findViewById(R.id.alert_title);
		mAlertMessage = (TextView) findViewById(R.id.alert_message);
		mAlertPositiveButton = (Button)findViewById(R.id.alert_left_btn);
		mAlertNegativeButton = (Button)findViewById(R.id.alert_right_btn);

		// Both a null and an empty title hide the view, so the layout closes up around it.
		if (TextUtils.isEmpty(mTitle)){
			mAlertTitle.setVisibility(View.GONE);
		} else {
			mAlertTitle.setVisibility(View.VISIBLE);
			mAlertTitle.setText(mTitle);
		}

		if (TextUtils.isEmpty(mMessage)){
			mAlertMessage.setVisibility(View.GONE);
		} else {
			mAlertMessage.setVisibility(View.VISIBLE);
			mAlertMessage.setText(mMessage);
		}

		// Null becomes an empty label, and the button stays visible and clickable.
		mAlertPositiveButton.setText(mPositiveBtnText == null ? "" : mPositiveBtnText);
		mAlertPositiveButton.setOnClickListener(this);

		mAlertNegativeButton.setText(mNegativeBtnText == null ? "" : mNegativeBtnText);
		mAlertNegativeButton.setOnClickListener(this);
	}

	/**
	 * Each button runs its action after 10 ms. When a listener is set, that listener must dismiss
	 * the dialog; otherwise the dialog is dismissed here.
	 */
	@Override
	public void onClick(View v) {
		// The id is read now because the runnable runs only after the click has returned.
		final int vid = v.getId();
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (vid == R.id.alert_left_btn && mPositiveListener != null) {
					mPositiveListener.onPositiveClick(Alert2BDialog.this);
				} else if (vid == R.id.alert_right_btn && mNegativeListener != null) {
					mNegativeListener.onNegativeClick(Alert2BDialog.this);
				} else {
					// Reached for a button that has no listener, and for any other view id.
					dismiss();
				}
			}
		}, 10);
	}

	/**
	 * Only the back key's ACTION_UP is consumed, which keeps the dialog open.
	 */
	@Override
	public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		return KeyEvent.KEYCODE_BACK == keyCode && KeyEvent.ACTION_UP == event.getAction();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		if (hasFocus){
			int widthOffset = mContext.getResources().getDimensionPixelOffset(R.dimen.mps_alert_dialog_width_offset);
			int winWidth = ((Activity)mContext).getWindowManager().getDefaultDisplay().getWidth();
			// For example, a 1080-pixel-wide display with a 60-pixel offset gives a window 1020
			// pixels wide, while the height wraps the content.
			this.getWindow().setLayout(winWidth - widthOffset, WindowManager.LayoutParams.WRAP_CONTENT);
		}
		super.onWindowFocusChanged(hasFocus);
	}

	/**
	 * Its setters return void, so each is called as its own statement; create() can run again to
	 * build another dialog with the same values.
	 */
	public static class Builder {
		private final Context sContext;
		private String sTitle;
		private String sMessage;
		private String sPositiveBtnText;
		private String sNegativeBtnText;
		private AlertDialogInterface.PositiveClickListener sPositiveListener;
		private AlertDialogInterface.NegativeClickListener sNegativeListener;

		public Builder(Context context) {
			sContext = context;
		}

		/**
		 * Null keeps the current value. A String is kept as is, and an Integer is read as a string
		 * resource id. Any other type clears it. The same holds for every text below.
		 */
		public void setTitle(Object title){
			if (title != null) {
				sTitle = text(title);
			}
		}

		public void setMessage(Object message){
			if (message != null) {
				sMessage = text(message);
			}
		}

		public void setOnPositiveClickListener(Object text,
				AlertDialogInterface.PositiveClickListener listener) {
			// The listener is replaced even when the text is null, so a null text with a new
			// listener keeps the old label.
			this.sPositiveListener = listener;
			if (text != null) {
				sPositiveBtnText = text(text);
			}
		}

		public void setOnNegativeClickListener(Object text,
				AlertDialogInterface.NegativeClickListener listener) {
			this.sNegativeListener = listener;
			if (text != null) {
				sNegativeBtnText = text(text);
			}
		}

		private String text(Object text) {
			if (text instanceof String) {
				return String.valueOf(text);
			} else if (text instanceof Integer) {
				// An Integer is passed to getString, which throws Resources.NotFoundException for
				// an unknown id.
				return sContext.getResources().getString((Integer) text);
			}
			// Any other type gives null, and since the callers assign it, that clears the field.
			return null;
		}

		public Alert2BDialog create() {
			return new Alert2BDialog(sContext, sTitle, sMessage,
					sPositiveBtnText, sPositiveListener,
					sNegativeBtnText, sNegativeListener);
		}
	}
}
