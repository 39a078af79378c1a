/*
 * A modal alert with three buttons, built like the one-button version: the nested Builder gathers
 * the title, message, message gravity, three labels and three listeners, and create() passes them
 * to a private constructor. onCreate inflates the three-button layout, hides an empty title or
 * message, sets the message gravity, and sizes the window to the activity's display width minus a
 * dimension offset. onWindowFocusChanged applies that width again on each focus gain. The left,
 * center and right buttons map to the positive, neutral and negative listeners. Each click posts a
 * 10 ms delayed task that calls the matching listener, or dismisses the dialog when that listener
 * is null; the back key and outside touches do not close it.
 */
package com.prirotia.recruiter.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.prirotia.recruiter.R;

public class Alert3BDialog extends Dialog implements DialogInterface.OnKeyListener, View.OnClickListener {
	private Context mContext;
	private TextView mAlertTitle;
	private TextView mAlertMessage;
	private Button mAlertPositiveButton;
	private Button mAlertNegativeButton;
	private Button mAlertNeutralButton;
	private String mTitle;
	private String mMessage;
	private String mPositiveBtnText;
	private String mNegativeBtnText;
	private String mNeutralBtnText;
	/**
	 * Shared by all instances and bound to the looper of the thread that first initializes the
	 * class; every click task is posted here.
	 */
	private static Handler mHandler = new Handler();
	/**
	 * -1 is the marker for "no gravity chosen", which onCreate turns into horizontal centering of
	 * the message.
	 */
	private int mGravity = -1;
	private  AlertDialogInterface.PositiveClickListener mPositiveListener;
	private  AlertDialogInterface.NegativeClickListener mNegativeListener;
	private  AlertDialogInterface.NeutralClickListener mNeutralClickListener;
	
	private Alert3BDialog(Context context, int theme, String title,
			String message, 
			String positiveText, 
			AlertDialogInterface.PositiveClickListener positiveListener,
			String neutralText, 
			AlertDialogInterface.NeutralClickListener neutralListener,
			String negativeText, 			
			AlertDialogInterface.NegativeClickListener negativeListener,
			int gravity) 
	{
		super(context, theme);
		mContext = context;
		mTitle = title;
		mMessage = message;
		mPositiveBtnText = positiveText;
		mNegativeBtnText = negativeText;
		mNeutralBtnText = neutralText;
		mNeutralClickListener = neutralListener;
		mPositiveListener = positiveListener;
		mNegativeListener = negativeListener;
		mGravity =  gravity;
	}
	private Alert3BDialog(Context context, String title,
			String message, 
			String positiveText, 
			AlertDialogInterface.PositiveClickListener positiveListener,
			String neutralText, 
			AlertDialogInterface.NeutralClickListener neutralListener,
			String negativeText, 
			AlertDialogInterface.NegativeClickListener negativeListener,
			int gravity) 

	{
		super(context, R.style.MPS_AlertDialogTheme);
		mContext = context;
		mTitle = title;
		mMessage = message;
		mPositiveBtnText = positiveText;
		mNegativeBtnText = negativeText;
		mNeutralBtnText = neutralText;
		mNeutralClickListener = neutralListener;
		mPositiveListener = positiveListener;
		mNegativeListener = negativeListener;
		mGravity = gravity;
	}	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.alert_dialog_3b);
	   
	    this.setCanceledOnTouchOutside(false);	    
	    this.setOnKeyListener(this);
	    WindowManager.LayoutParams lp =  this.getWindow().getAttributes();
	    lp.dimAmount = 0.3f;  //set transparence, view the background
	    this.getWindow().setAttributes(lp);
	    
	    int widthOffset = mContext.getResources().getDimensionPixelOffset(R.dimen.mps_alert_dialog_width_offset);
	    // The context must be an Activity, or this cast throws; for example, a 1080 px display
	    // with a 120 px offset gives a 960 px wide dialog.
	    int winWidth = ((Activity)mContext).getWindowManager().getDefaultDisplay().getWidth();
	    /**
	     * Set dialog's width
	     */
	    this.getWindow().getAttributes().width = winWidth - widthOffset; 
	       
		mAlertTitle = (TextView) findViewById(R.id.alert_title);
		mAlertMessage = (TextView) findViewById(R.id.alert_message);
		// The buttons are fixed by position: the left one is positive, the center one neutral and
		// the right one negative.
		mAlertPositiveButton = (Button)findViewById(R.id.alert_left_btn);		
		mAlertNeutralButton = (Button)findViewById(R.id.alert_center_btn);
		mAlertNegativeButton = (Button)findViewById(R.id.alert_right_btn);
		
		if (TextUtils.isEmpty(mTitle)){
			mAlertTitle.setVisibility(View.GONE);
		} else {
			mAlertTitle.setVisibility(View.VISIBLE);
			mAlertTitle.setText(mTitle);
		}
		
		// Only -1 falls back to the default; any other value, including 0, is passed to setGravity
		// as it is.
		if (mGravity == -1){
			mAlertMessage.setGravity(Gravity.CENTER_HORIZONTAL);
		} else {
			mAlertMessage.setGravity(mGravity);
		}		
		
		if (TextUtils.isEmpty(mMessage)){
			mAlertMessage.setVisibility(View.GONE);			
		} else {
			mAlertMessage.setVisibility(View.VISIBLE);	
			mAlertMessage.setText(mMessage);
		}
		
        // All three buttons stay visible whatever their labels; a null label just shows as empty
        // text.
        mAlertPositiveButton.setText(mPositiveBtnText == null ? "" : mPositiveBtnText);
        mAlertPositiveButton.setOnClickListener(this);
        
        mAlertNeutralButton.setText(mNeutralBtnText == null ? "" : mNeutralBtnText);
        mAlertNeutralButton.setOnClickListener(this);
        
        mAlertNegativeButton.setText(mNegativeBtnText == null ? "" : mNegativeBtnText);
        mAlertNegativeButton.setOnClickListener(this);        
		
	}	

	
	@Override
	public void onClick(View v) {
		// The dispatch is by view id; a click from any view other than the three buttons does
		// nothing.
		int vid =  v.getId();
		if (vid == R.id.alert_left_btn) {
			// When a positive listener exists it decides whether the dialog closes; without one,
			// the dialog dismisses itself.
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (mPositiveListener != null){
						mPositiveListener.onPositiveClick(Alert3BDialog.this);
					} else {
						dismiss();
					}					
				}			
			}, 10);			

		} else if (vid == R.id.alert_center_btn) {
			// The neutral path follows the same rule, using the center button's listener.
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (mNeutralClickListener != null){
						mNeutralClickListener.onNeutralClick(Alert3BDialog.this);
					} else {
						dismiss();
					}					
				}			
			}, 10);

		} else if (vid == R.id.alert_right_btn) {
			// The negative path follows the same rule, using the right button's listener.
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (mNegativeListener != null){
						mNegativeListener.onNegativeClick(Alert3BDialog.this);
					} else {
						dismiss();
					}					
				}			
			}, 10);

		}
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
		// The width is recomputed on each focus gain and the height wraps the content, so the
		// onCreate width is applied again.
		if (hasFocus){
		   int widthOffset = mContext.getResources().getDimensionPixelOffset(R.dimen.mps_alert_dialog_width_offset);
		   int winWidth = ((Activity)mContext).getWindowManager().getDefaultDisplay().getWidth();		   
		   this.getWindow().setLayout(winWidth - widthOffset,	WindowManager.LayoutParams.WRAP_CONTENT);
		}
		super.onWindowFocusChanged(hasFocus);
	}

	public static class Builder {
		private final Context sContext;
		/**
		 * It starts at the -1 marker, so a dialog built without setGravity gets a horizontally
		 * centered message.
		 */
		private int sGravity = -1;
		private String sTitle;
		private String sMessage;
		private String sPositiveBtnText;
		private String sNegativeBtnText;
		private String sNeutralBtnText;
		private AlertDialogInterface.PositiveClickListener sPositiveListener;
		private AlertDialogInterface.NegativeClickListener sNegativeListener;
		private AlertDialogInterface.NeutralClickListener sNeutralListener;		
		
		public Builder(Context context) {
			sContext = context;			
		}

		public void setGravity(int gravity){
			sGravity = gravity;
		}
		
		/**
		 * Takes a String or an Integer string-resource id; null leaves the previous title in
		 * place, and any other type clears it.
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
		 * The listener is always overwritten, even with null, while the label only changes for
		 * non-null text.
		 */
		public void setOnPositiveClickListener(Object text,
				AlertDialogInterface.PositiveClickListener listener) {
			this.sPositiveListener = listener;
			if (text != null){
				if (text instanceof String){
					sPositiveBtnText = String.valueOf(text);					
				} else if (text instanceof Integer){
					sPositiveBtnText = sContext.getResources().getString((Integer)text);
				} else {
					sPositiveBtnText = null;
				}
			}				
		}
		/**
		 * Unlike the positive and negative setters, null text here clears the label:
		 * setOnNeutralClickListener(null, l) empties the center button, while the same call on the
		 * negative setter keeps an earlier label.
		 */
		public void setOnNeutralClickListener(Object text,
				AlertDialogInterface.NeutralClickListener listener) {
			this.sNeutralListener = listener;
			if (text instanceof String){
				sNeutralBtnText = String.valueOf(text);					
			} else if (text instanceof Integer){
				sNeutralBtnText = sContext.getResources().getString((Integer)text);
			} else {
				sNeutralBtnText = null;
			}
					
		}
		
		public void setOnNegativeClickListener(Object text,
				
				AlertDialogInterface.NegativeClickListener listener) {
			this.sNegativeListener = listener;
			if (text != null){
				if (text instanceof String){
					sNegativeBtnText = String.valueOf(text);					
				} else if (text instanceof Integer){
					sNegativeBtnText = sContext.getResources().getString((Integer)text);
				} else {
					sNegativeBtnText = null;
				}
			}
				
		}		
		/**
		 * Each call builds a new dialog from the current builder fields with the default theme;
		 * the builder can be reused afterwards.
		 */
		public Alert3BDialog create() {			
			Alert3BDialog dialog = new Alert3BDialog(sContext, sTitle,
					sMessage,
					sPositiveBtnText,
					sPositiveListener,
					sNeutralBtnText,
					sNeutralListener,
					sNegativeBtnText,					
					sNegativeListener,
					sGravity
					);
			
			return dialog;
		}		
	}
}
