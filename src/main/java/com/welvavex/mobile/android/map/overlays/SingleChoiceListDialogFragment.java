/*
 * Shows a list of strings in an AlertDialog and passes the tapped index to a listener given at
 * creation. The items travel in the fragment arguments, so a recreated dialog still lists them.
 * The listener lives only in a field, so after recreation a tap just closes the dialog and no
 * callback runs.
 */
package com.welvavex.mobile.android.map.overlays;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * A dialog listing items; picking one tells the listener its index and closes the dialog. The
 * listener is not kept when the dialog is recreated (it cannot go in the arguments).
 */
public class SingleChoiceListDialogFragment extends DialogFragment {

	private static final String ARG_ITEMS = "items";
	private DialogInterface.OnClickListener listener;

	/**
	 * Builds the fragment. The items may be any length, and a null listener makes a tap only close
	 * the dialog.
	 */
	public static SingleChoiceListDialogFragment newInstance(String[] items, DialogInterface.OnClickListener listener) {
		SingleChoiceListDialogFragment fragment = new SingleChoiceListDialogFragment();
		Bundle args = new Bundle();
		args.putStringArray(ARG_ITEMS, items);
		fragment.setArguments(args);
		fragment.listener = listener;
		return fragment;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		String[] items = getArguments().getStringArray(ARG_ITEMS);
		return new AlertDialog.Builder(getActivity())
				.setItems(items, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (listener != null) {
							listener.onClick(dialog, which);
						}
					}
				})
				.create();
	}
}
