/*
 * Base screen with a header title, a footer holding left and right buttons, and a tool area that
 * receives a layout chosen by the subclass. onCreate sets the base layout, looks up the shared
 * views, optionally hides the footer, sets the title and then inflates the subclass layout, so
 * subclasses may use the button fields only after calling super.onCreate.
 */
package com.welvavex.mobile.android;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public abstract class UtilBarBaseActivity extends TrackingBaseActivity {
    
	protected Button leftButton;
	protected Button rightButton;
	protected TextView rightButtonLabel;
	
	protected LinearLayout utilViewLayout;
	protected ViewGroup utilView;

 	protected int baseLayout() {
		return R.layout.util_bar_base;
	}

	protected abstract String getViewTitle();
	protected abstract int utilViewLayout();
	protected boolean hideFooter() {
		return false;
	}
	
    /**
     * No-op click handlers that subclasses override, presumably wired from the layout's onClick
     * attributes.
     */
    public void leftClicked(View sender){}
    public void rightClicked(View sender){}
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        // Every findViewById below depends on this layout being set first; subclasses can swap it
        // through baseLayout.
        setContentView(baseLayout());
        
    	utilViewLayout = (LinearLayout) findViewById(R.id.tool_view);
    	leftButton = (Button) findViewById(R.id.left_button);
    	rightButton = (Button) findViewById(R.id.right_button);
    	rightButtonLabel = (TextView) findViewById(R.id.right_button_label);

        // With the footer gone, the tool area's bottom margin is set to 0 so the tool content
        // reaches the bottom of the screen instead of leaving the footer's space empty.
        if (hideFooter()) {
        	findViewById(R.id.tool_footer).setVisibility(View.GONE);
        	
        	ViewGroup.MarginLayoutParams mp = (ViewGroup.MarginLayoutParams) utilViewLayout.getLayoutParams();
        	if (mp != null) {
        		mp.setMargins(mp.leftMargin, mp.topMargin, mp.rightMargin, 0);
        		utilViewLayout.requestLayout();
        	}
        }

        updateGPSIndicator();
        
        TextView headerView = (TextView) findViewById(R.id.header_view);
        headerView.setText(getViewTitle());
        
        if(getBaseApplication().getTitleFont() != null) {
        	headerView.setTypeface(getBaseApplication().getTitleFont());
        }
        
        setupUtilView();
    }
 
 	protected void setupUtilView() {
  		LayoutInflater layoutInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflating with a null root discards the layout parameters of the XML root, which is why
		// explicit fill-parent parameters are supplied when the view is added.
		utilView = (ViewGroup)layoutInflater.inflate(utilViewLayout(), null);

		ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
		utilViewLayout.addView(utilView, lp);
	}
}
