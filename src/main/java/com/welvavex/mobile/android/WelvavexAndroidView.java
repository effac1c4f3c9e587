package com.welvavex.mobile.android;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

/**
 * This is an abstract class providing methods useful for fragments and reusable views,
 * such as dialogs, toasts and menu buttons backed by the hosting activity.
 */
public abstract class WelvavexAndroidView extends LinearLayout {
	private Dialog lastDialog;
	
	public WelvavexAndroidView(Context context) {
		super(context);
	}
	
	public WelvavexAndroidView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Assumes the view's context is an Activity; anything else throws ClassCastException.
	 */
	protected final Activity getBaseActivity() {
		return (Activity)this.getContext();
	}
	
	/**
	 * Only the newest dialog is kept, so an earlier one shown here can no longer be dismissed
	 * through this view.
	 */
	protected void showDialog(int id) {
        Dialog dialog = onCreateDialog(id);

        if (dialog != null) {
            this.lastDialog = dialog;
            dialog.setOwnerActivity(getBaseActivity());
            dialog.show();
        }
    }

    /**
     * The id is ignored; whichever dialog was shown last is dismissed.
     */
    protected void dismissDialog(int id) {
    	if(this.lastDialog != null) {
    		this.lastDialog.dismiss();
    		this.lastDialog = null;
    	}
    }
    
    /**
     * Same as dismissDialog: the id is ignored and the last dialog is dismissed and released.
     */
    protected void removeDialog(int id) {
    	if(this.lastDialog != null) {
    		this.lastDialog.dismiss();
    		this.lastDialog = null;
    	}
    }
    
    /**
     * Subclasses return the dialog for an id; null shows nothing.
     */
    protected Dialog onCreateDialog(int id) {
    	return null;
    }
	
	/**
	 * The button must exist in this view's layout; clicking opens activityClass.
	 */
	protected void setupMenuButton(int buttonId, final Class activityClass) {
		Button menuButton = (Button)findViewById(buttonId);
		menuButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				getBaseActivity().startActivity(new Intent(getBaseActivity(), activityClass));
			}
		});
	}
	
	public String getString(int resId) {
		return getContext().getString(resId);
	}
	
	/**
	 * These helpers need the hosting activity to be a WelvavexBaseActivity, or they throw
	 * ClassCastException.
	 */
	protected void showDialog(String title, String msg) {
		((WelvavexBaseActivity)getBaseActivity()).showDialog(title, msg);
    }    
    
    protected void showDialog(int titleId, int messageId) {
    	((WelvavexBaseActivity)getBaseActivity()).showDialog(titleId, messageId);
    }
    
    protected void showToast(int messageId) {
    	((WelvavexBaseActivity)getBaseActivity()).showToast(messageId);
    }
    
    protected void showToast(String msg) {
    	((WelvavexBaseActivity)getBaseActivity()).showToast(msg);
    }
    
    protected void showProgressDialog(String messageString) {
		((WelvavexBaseActivity)getBaseActivity()).showProgressDialog(messageString);
	}
    
    /**
     * Pause hook; does nothing by default.
     */
    public void onPause() {
    	
    }
    
    /**
     * Resume hook; does nothing by default.
     */
    public void onResume() {
    	
    }
    
    /**
     * Destroy hook for cleaning up; does nothing by default.
     */
    public void onDestroy() {
    	
    }
}
