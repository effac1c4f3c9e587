/*
 * Dialog screen that reads its title, message and button captions from the starting intent and
 * fills the layout the base class supplies. A title or caption extra of -1, which is also what an
 * absent extra reads as, hides that part of the dialog. A positive tap runs the base handling and
 * then closes the screen.
 */
package com.welvavex.mobile.android.dialogs;

import android.view.View;
import android.widget.TextView;

import com.welvavex.mobile.android.R;

/**
 * Alert shown as a dialog screen and started for a result. Extras: "title" (string resource, left
 * out for no title), "messageText", "pos" and "neg" (string resources of the two buttons). The
 * positive button returns result 2 and the negative one 3.
 */
public class AlertDialogActivity extends DialogActivity {

	@Override
	protected String getViewTitle() {
		int title = getIntent().getIntExtra("title", -1);
		return title != -1 ? getString(title) : "";
	}

	@Override
	protected int utilViewLayout() {
		return R.layout.alert_dialog_message;
	}

	@Override
	protected void setupButtons() {
		// Same test as getViewTitle, so the header is hidden exactly when the title falls back to
		// an empty string.
		if (getIntent().getIntExtra("title", -1) == -1) {
			findViewById(R.id.header_view).setVisibility(View.GONE);
		}
		((TextView) utilView.findViewById(R.id.alert_message_text)).setText(getIntent().getStringExtra("messageText"));
		setupButton(leftButton, getIntent().getIntExtra("pos", -1));
		setupButton(rightButton, getIntent().getIntExtra("neg", -1));
	}

	/**
	 * A button without a caption resource is not shown.
	 */
	private void setupButton(TextView button, int caption) {
		if (caption != -1) {
			button.setText(caption);
		} else {
			button.setVisibility(View.GONE);
		}
	}

	@Override
	protected void positiveButtonClicked() {
		super.positiveButtonClicked();
		// Closing comes after the base handling, so whatever the base class does on a positive tap
		// happens before the screen goes away.
		finish();
	}
}
