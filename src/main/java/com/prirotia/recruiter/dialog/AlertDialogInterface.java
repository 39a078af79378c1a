/*
 * Callback types the alert dialogs call on button clicks; each receives the dialog, so it can
 * dismiss it.
 */
package com.prirotia.recruiter.dialog;

import android.app.Dialog;

public class AlertDialogInterface {
	public interface PositiveClickListener{
		 void onPositiveClick(Dialog dialog);
	}
	
	public interface NeutralClickListener{
		 void onNeutralClick(Dialog dialog);
	}	
	
	public interface NegativeClickListener{
		 void onNegativeClick(Dialog dialog);
	}	
}
