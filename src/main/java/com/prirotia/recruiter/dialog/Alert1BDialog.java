/*
 * A modal alert with one button, whose title, message, label and listener are collected by the
 * nested Builder and passed to a private constructor through create(). onCreate inflates the
 * one-button layout and hides the title or message view when its text is null or empty. It also
 * sizes the window to the activity's display width minus a dimension offset, and
 * onWindowFocusChanged applies that width again each time the dialog gains focus. A click posts a
 * 10 ms delayed task that calls the listener, or dismisses the dialog when there is none. The back
 * key and outside touches do not close the dialog, so when a listener is given, closing it is the
 * listener's job.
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

public class Alert1BDialog extends Dialog implements DialogInterface.OnKeyListener, View.OnClickListener {
	private Context mContext;
	private TextView mAlertTitle;
	private TextView mAlertMessage;	
	private Button mAlertPositiveButton;	
	private String mTitle;
	private String mMessage;	
	private String mBtnText;
	/**
	 * One Handler shared by every instance, bound to the looper of the thread that first
	 * initializes this class; all click tasks run there.
	 */
	private static Handler mHandler = new Handler();
	
	private  AlertDialogInterface.PositiveClickListener mListener;
	
	/**
	 * Same as the constructor below, except the theme comes from the caller instead of
	 * MPS_AlertDialogTheme.
	 */
	private Alert1BDialog(Context context, int theme, String title,
			String message, 
			String okText, 
			AlertDialogInterface.PositiveClickListener positiveListener) 
	{
		super(context, theme);
		mContext = context;
		mTitle = title;
		mMessage = message;
		mBtnText = okText;
		mListener = positiveListener;
		
	}
	/**
	 * Only stores the values; the views do not exist until onCreate, which reads these fields when
	 * the dialog is first shown.
	 */
	private Alert1BDialog(Context context, String title,
			String message, 
			String okText, 
			AlertDialogInterface.PositiveClickListener positiveListener) 
	{
		super(context, R.style.MPS_AlertDialogTheme);
		mContext = context;
		mTitle = title;
		mMessage = message;
		mBtnText = okText;
		mListener = positiveListener;
	}	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.alert_dialog_1b);
	   
	    this.setCanceledOnTouchOutside(false);	    
	    this.setOnKeyListener(this);
	    WindowManager.LayoutParams lp =  this.getWindow().getAttributes();
	    lp.dimAmount = 0.3f;  //set transparence, view the background
	    this.getWindow().setAttributes(lp);
	    
	    int widthOffset = mContext.getResources().getDimensionPixelOffset(R.dimen.mps_alert_dialog_width_offset);
	    // The cast requires the context to be an Activity, or onCreate throws ClassCastException;
	    // for example, a 1080 px display with a 120 px offset gives a 960 px wide dialog.
	    int winWidth = ((Activity)mContext).getWindowManager().getDefaultDisplay().getWidth();
	    /**
	     * Set dialog's width
	     */
	    this.getWindow().getAttributes().width = winWidth - widthOffset; 
	       
		mAlertTitle = (TextView) findViewById(R.id.alert_title);
		mAlertMessage = (TextView) findViewById(R.id.alert_message);
		mAlertPositiveButton = (Button)findViewById(R.id.alert_btn_1x);
		
		// GONE rather than INVISIBLE, so a dialog with no title takes up no space for it.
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
		
        // The button stays visible even with no label; a null label is shown as an empty string.
        mAlertPositiveButton.setText(mBtnText == null ? "" : mBtnText);        
        mAlertPositiveButton.setOnClickListener(this);		      		    		
	}
	
	@Override
	public void onClick(View v) {			
			// The listener runs 10 ms later on the shared handler, not inside the click callback;
			// when a listener exists the dialog is left open unless the listener dismisses it.
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (mListener != null){
						mListener.onPositiveClick(Alert1BDialog.this);
					} else {
						dismiss();
					}					
				}			
			}, 10);	
	}
    
	@Override
	public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {		
			/**
			 * Disable back key
			 */
			if (KeyEvent.KEYCODE_BACK == keyCode && KeyEvent.ACTION_UP == event.getAction()){
				return true;
			} else {
				return false;
			}
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// The width is recomputed on each focus gain, with height set to wrap content, so the
		// width from onCreate is reapplied.
		if (hasFocus){
		   int widthOffset = mContext.getResources().getDimensionPixelOffset(R.dimen.mps_alert_dialog_width_offset);
		   int winWidth = ((Activity)mContext).getWindowManager().getDefaultDisplay().getWidth();		   
		   this.getWindow().setLayout(winWidth - widthOffset,	WindowManager.LayoutParams.WRAP_CONTENT);
		}
		super.onWindowFocusChanged(hasFocus);
	}

	/**
	 * Setters return void, so calls cannot be chained; create() may be called repeatedly, each
	 * time making a new dialog from the current values.
	 */
	public static class Builder {
		private final Context sContext;		
		private String sTitle;
		private String sMessage;
		private String sBtnText;
		private AlertDialogInterface.PositiveClickListener slistener;
		
		public Builder(Context context) {
			sContext = context;			
		}

		/**
		 * Accepts a String or an Integer string-resource id resolved through the context; null
		 * keeps the previous title, and any other type clears it.
		 */
		public void setTitle(Object title){
			if (null == title){
				
			} else if (title instanceof String){
				sTitle = String.valueOf(title);				
			} else if (title instanceof Integer){
				sTitle = sContext.getResources().getString((Integer)title);
			} else {
				sTitle = null;
			}
		}
		
	
		public void setMessage(Object message){
			if (null == message){
				
			} else if (message instanceof String){
				sMessage = String.valueOf(message);				
			} else if (message instanceof Integer){
				sMessage = sContext.getResources().getString((Integer)message);
			} else {
				sMessage = null;
			}
		}
		
		/**
		 * The listener is always replaced, even with null, but the label only changes when text is
		 * non-null.
		 */
		public void setOnPositiveClickListener(Object text,
				AlertDialogInterface.PositiveClickListener listener) {
			this.slistener = listener;
			if (text != null){
				if (text instanceof String){
					sBtnText = String.valueOf(text);					
				} else if (text instanceof Integer){
					sBtnText = sContext.getResources().getString((Integer)text);
				} else {
					sBtnText = null;
				}
			}				
		}
		
		public Alert1BDialog create() {			
			Alert1BDialog dialog = new Alert1BDialog(sContext, sTitle,
					sMessage,
					sBtnText,
					slistener);
			
			return dialog;
		}		
	}
}
