/*
 * A dialog with DefaultDialogTheme and a three-button layout, each button taking its caption and
 * click handler from a setter.
 */
package com.welvavex.mobile.android.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;

import com.welvavex.mobile.android.R;

public class CustomTripleButtonDialog extends Dialog {

		/**
		 * Looked up once in the constructor and reused by the setters; each stays null if the
		 * layout lacks the matching id.
		 */
		Button positiveButton;
		Button neutralButton;
		Button negativeButton;
		
		public CustomTripleButtonDialog(Context context) {
			super(context, R.style.DefaultDialogTheme);
	        // The content view must be set before the findViewById calls below, or they find
	        // nothing.
	        setContentView(R.layout.custom_three_button_dialog);
	        
	        positiveButton = (Button)findViewById(R.id.button_positive);
	        neutralButton = (Button)findViewById(R.id.button_neutral);
	        negativeButton = (Button)findViewById(R.id.button_negative);
		}

		/**
		 * Takes a string resource id, not text; the listener replaces any earlier one, and the
		 * dialog is not dismissed unless the listener does it.
		 */
		public void setPositiveButton(int textRsId, View.OnClickListener listener) {
			positiveButton.setText(textRsId);
			positiveButton.setOnClickListener(listener);
		}
		public void setNeutralButton(int textRsId, View.OnClickListener listener) {
			neutralButton.setText(textRsId);
			neutralButton.setOnClickListener(listener);
		}
		public void setNegativeButton(int textRsId, View.OnClickListener listener) {
			negativeButton.setText(textRsId);
			negativeButton.setOnClickListener(listener);
		}

}
