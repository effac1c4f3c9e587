/*
 * Builds an AlertDialog from a message, an optional title and up to three labelled buttons, all
 * set on the fragment before it is shown. The setters only store values; onCreateDialog reads
 * them, first restoring the strings and HTML flags from the saved Bundle when the fragment is
 * recreated, and onSaveInstanceState writes the same keys back. Click listeners live only in
 * fields, so after recreation they are null unless set again, and the buttons then only dismiss.
 */
package com.welvavex.mobile.android.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Html;

public class AlertDialogFragment extends DialogFragment {

	private String text;
	private String title;
	/**
	 * When true, the matching string is rendered through Html.fromHtml instead of being shown as
	 * plain text.
	 */
	private boolean textInHTML;
	private boolean titleInHTML;

	private String positiveButtonLabel;
	private DialogInterface.OnClickListener onPositiveButtonClickListener;

	private String neutralButtonLabel;
	private DialogInterface.OnClickListener onNeutralButtonClickListener;

	private String negativeButtonLabel;
	private DialogInterface.OnClickListener onNegativeButtonClickListener;

	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// These keys must stay in step with onSaveInstanceState; a key not written there comes
		// back as null or false.
		if(savedInstanceState != null) {
			text = savedInstanceState.getString("text");
			title = savedInstanceState.getString("title");
			textInHTML = savedInstanceState.getBoolean("textInHTML");
			titleInHTML = savedInstanceState.getBoolean("titleInHTML");
			positiveButtonLabel = savedInstanceState.getString("positiveButtonLabel");
			neutralButtonLabel = savedInstanceState.getString("neutralButtonLabel");
			negativeButtonLabel = savedInstanceState.getString("negativeButtonLabel");
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		
		// A null title leaves the dialog untitled, while the message is set even when text is
		// null.
		if(title != null) {
			if(titleInHTML) {
				builder.setTitle(Html.fromHtml(title));
			} else {
				builder.setTitle(title);
			}
		}
		
		if(textInHTML) {
			builder.setMessage(Html.fromHtml(text));
		} else {
			builder.setMessage(text);
		}
		// A button is added only when its label is non-null, so a null label hides it whatever
		// listener was given.
		if(neutralButtonLabel != null) {
			builder.setNeutralButton(neutralButtonLabel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The caller's listener runs first and the fragment is dismissed afterwards in
					// both cases, so a listener cannot keep the dialog open.
					if(onNeutralButtonClickListener != null){
						onNeutralButtonClickListener.onClick(dialog, which);
						AlertDialogFragment.this.dismiss();
					}else{
						AlertDialogFragment.this.dismiss();
					}
					
				}
			});
		}
		
		if(positiveButtonLabel != null) {
			builder.setPositiveButton(positiveButtonLabel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if(onPositiveButtonClickListener != null){
						onPositiveButtonClickListener.onClick(dialog, which);
						AlertDialogFragment.this.dismiss();
					}else{
						AlertDialogFragment.this.dismiss();
					}
					
				}
			});
		}
		if(negativeButtonLabel != null) {
			builder.setNegativeButton(negativeButtonLabel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if(onNegativeButtonClickListener != null){
						onNegativeButtonClickListener.onClick(dialog, which);
						AlertDialogFragment.this.dismiss();
					}else{
						AlertDialogFragment.this.dismiss();
					}
				}
			});
		}
		return builder.create();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("text", text);
		outState.putString("title", title);
		outState.putBoolean("textInHTML", textInHTML);
		outState.putBoolean("titleInHTML", titleInHTML);
		outState.putString("positiveButtonLabel", positiveButtonLabel);
		outState.putString("neutralButtonLabel", neutralButtonLabel);
		outState.putString("negativeButtonLabel", negativeButtonLabel);
	}
	
	/**
	 * The HTML flag applies to this text only; the title has its own flag.
	 */
	public void setText(String text, boolean HTML) {
		this.text = text;
		this.textInHTML = HTML;
	}
	
	public void setTitle(String title, boolean HTML) {
		this.title = title;
		this.titleInHTML = HTML;
	}
	/**
	 * Label and listener are stored together; a null label drops the button even if a listener is
	 * supplied.
	 */
	public void setPositiveButtonLabel(String positiveButtonLabel, DialogInterface.OnClickListener onPositiveButtonClickListener) {
		this.positiveButtonLabel = positiveButtonLabel;
		this.onPositiveButtonClickListener = onPositiveButtonClickListener;
	}
	public void setNeutralButtonLabel(String neutralButtonLabel, DialogInterface.OnClickListener onNeutralButtonClickListener) {
		this.neutralButtonLabel = neutralButtonLabel;
		this.onNeutralButtonClickListener = onNeutralButtonClickListener;
	}
	public void setNegativeButtonLabel(String negativeButtonLabel, DialogInterface.OnClickListener onNegativeButtonClickListener) {
		this.negativeButtonLabel = negativeButtonLabel;
		this.onNegativeButtonClickListener = onNegativeButtonClickListener;
	}

}
