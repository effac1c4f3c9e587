/*
 * Shows a menu popup of action items under an anchor view, with a second popup drawing an arrow
 * that points at the anchor. Items are collected with addActionItem before show. show creates both
 * windows, adds one view per item and places them by the anchor's screen position. The two windows
 * are linked, so dismissing either also dismisses the other. The windows exist only after show, so
 * dismiss must not run before the first show.
 */
package com.welvavex.mobile.android.widgets;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;

import com.welvavex.mobile.android.R;

import java.util.ArrayList;

/**
 * Class to display an ActionBar as a popup menu.
 * 
 */
public class PopupActionBar 
{
	private final View anchorView;

	private PopupWindow actionBarWindow;
	private PopupWindow actionBarArrow;
	
	private Context context;
    
    /**
     * Items are turned into views on every show, in the order they were added.
     */
    private ArrayList<ActionBarItem> actionItems = new ArrayList<ActionBarItem>(6);
	    
    public PopupActionBar(final View _anchor)
    {
        anchorView = _anchor;
    }
    
    /**
     * Builds new windows and content on every call, so repeated show calls never reuse earlier
     * windows.
     */
    private void setup(Context aContext, final LayoutInflater inflater)
    {
    	context = aContext;
    	 
    		//Title popup
        	View layout = inflater.inflate(R.layout.actionbar, null);
		 	actionBarWindow = new PopupWindow(context);
		 	actionBarWindow.setContentView(layout);
		 	actionBarWindow.setBackgroundDrawable(new BitmapDrawable(context.getResources()));
		 	actionBarWindow.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
		 	actionBarWindow.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
		 	actionBarWindow.setTouchable(true);
		 	actionBarWindow.setFocusable(true);
		 	actionBarWindow.setOutsideTouchable(true);
		 	actionBarWindow.setAnimationStyle(R.style.Animations_PopDownMenu_Right);
		 	
		 	// A touch outside the menu dismisses it and is consumed; other touches go on to the
		 	// content.
		 	actionBarWindow.setTouchInterceptor(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                        	actionBarWindow.dismiss();
                                return true;
                        }
                        return false;
                }
		 	});

		 	//If the title window is closed, make sure the arrow is hidden too
		 	actionBarWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
						public void onDismiss() {
							// The isShowing check stops the two dismiss listeners from closing
							// each other again once both windows are down.
							if(actionBarArrow.isShowing())
								actionBarArrow.dismiss();
						}
			});
			
		 	//Arrow popup shown under the anchor view
	        layout = inflater.inflate(R.layout.action_bar_arrow, null);
	        actionBarArrow = new PopupWindow(context);
	        actionBarArrow.setContentView(layout);
	        actionBarArrow.setBackgroundDrawable(new BitmapDrawable(context.getResources()));
	        actionBarArrow.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
	        actionBarArrow.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
	        // The arrow takes no touches, so touches on it go to the windows behind it.
	        actionBarArrow.setTouchable(false);
	        actionBarArrow.setFocusable(true);
	        actionBarArrow.setOutsideTouchable(false);  
	        actionBarArrow.setAnimationStyle(R.style.Animations_PopDownMenu_Right);
	        
	        //If the arrow is closed, make sure the popup is closed too
	        actionBarArrow.setOnDismissListener(new PopupWindow.OnDismissListener() {
					public void onDismiss() {
						if(actionBarWindow.isShowing())
							actionBarWindow.dismiss();
					}
			});
    }
    
    private void addActionItems(final LayoutInflater inflater)
    {
        final ViewGroup actionsView = (ViewGroup) (actionBarWindow.getContentView().findViewById(R.id.ActionsView));
        
        for (ActionBarItem actionItem : actionItems)
        {
        	// Each item builds its own view from this popup and the inflater.
        	final View view = actionItem.actionView(this, inflater);
              
        	actionsView.addView(view);
        }
    }
    
    public void addActionItem(ActionBarItem action)
    {
        actionItems.add(action);
    }

    public void dismiss()
    {
    	actionBarArrow.dismiss();
    	actionBarWindow.dismiss();
    }
    
    public void show(final View parentView)
    {
         // inflate layout
         final LayoutInflater inflater = (LayoutInflater) parentView.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

 		setup(parentView.getContext(), inflater);
         addActionItems(inflater);
                
		// get position of the anchor view
		int location[] = new int[2];
		anchorView.getLocationOnScreen(location);

		DisplayMetrics metrics = new DisplayMetrics();
		((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics( metrics );
		// Offsets scale with screen density: at density 2.0, title_height is 30 px and x is 15 px.
		int title_height = (int)(15.0f * metrics.density);

		int x = (int)(7.5f * metrics.density);
		
		// The menu's left edge lines up with the anchor's, and its top sits x pixels above the
		// anchor's bottom.
		actionBarWindow.showAtLocation(parentView, Gravity.NO_GRAVITY, location[0],
                	location[1] + anchorView.getHeight() - x);

		// The arrow starts at the anchor's horizontal centre and title_height pixels above its
		// bottom, which is title_height minus x above the menu's top, or 15 px at density 2.0.
		actionBarArrow.showAtLocation(parentView, Gravity.NO_GRAVITY, location[0] + (anchorView.getWidth() / 2),
        		location[1] + anchorView.getHeight() - title_height);
    }
}
