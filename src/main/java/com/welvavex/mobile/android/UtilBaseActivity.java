/*
 * Header-only variant of the tool screen, with no button bar. It sets the base layout and title,
 * then inflates the subclass layout into the tool area. toolFragment gives subclasses one fragment
 * per screen that survives recreation.
 */
package com.welvavex.mobile.android;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

public abstract class UtilBaseActivity extends TrackingBaseActivity {
	protected ViewGroup utilViewLayout;
	protected ViewGroup utilView;
	
	protected int baseLayout() {
		return R.layout.util_base;
	}

	protected abstract String getViewTitle();
	protected abstract int utilViewLayout();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        setContentView(baseLayout());
        updateGPSIndicator();
        
        ((TextView)findViewById(R.id.header_view)).setText(getViewTitle());
    	
		// The field is a ViewGroup, but the view found here is cast to LinearLayout, so the base
		// layout must declare tool_view as one.
		utilViewLayout = (LinearLayout) findViewById(R.id.tool_view);
		setupUtilView();
    }
	
	protected void setupUtilView() {
		LayoutInflater layoutInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		utilView = (ViewGroup)layoutInflater.inflate(utilViewLayout(), null);

		ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
		utilViewLayout.addView(utilView, lp);
	}

	/** The tool's fragment: the one kept in the tool area under "toolfragment", else the given one added there. */
	@SuppressWarnings("unchecked")
	protected <T extends Fragment> T toolFragment(T created) {
		// A fragment restored after recreation is returned as is, and the passed-in instance is
		// discarded; callers should therefore configure the result rather than their own instance.
		T kept = (T) getSupportFragmentManager().findFragmentByTag("toolfragment");
		if (kept != null)
			return kept;
		// commit schedules the add asynchronously, so the returned fragment may not be attached
		// yet when this method returns.
		getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, created, "toolfragment").commit();
		return created;
	}
}
