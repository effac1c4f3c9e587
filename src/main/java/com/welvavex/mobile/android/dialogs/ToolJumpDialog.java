/*
 * Shows an untitled grid of tools built from parallel resource arrays, leaving out tools whose
 * names are listed as exceptions. Tapping a tool's icon or label stores its activity class name,
 * precondition and array index in the dialog and dismisses it, so a caller reads the choice
 * through the getters once the dialog is gone; position stays -1 if nothing was chosen.
 */
package com.welvavex.mobile.android.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.welvavex.mobile.android.R;
import com.welvavex.mobile.android.widgets.ActionBarItem;
import com.welvavex.mobile.android.widgets.PopupActionBar;

import java.util.ArrayList;
import java.util.HashSet;

public class ToolJumpDialog extends Dialog 
{

	protected ViewGroup toolViewLayout;
	protected View toolView;
	private String activityName;
	private int precondition;
	private int position = -1;
	

	/**
	 * Instantiates a new tool jump dialog.
	 *
	 * @param context the context
	 */
	public ToolJumpDialog(Context context) {
		super(context, R.style.DefaultDialogTheme);		
	}
	
	/**
	 * Gets the activity name.
	 *
	 * @return the activity name
	 */
	public String getActivityName() {
		return activityName;
	}
	
	/**
	 * Gets the precondition.
	 *
	 * @return the precondition
	 */
	public int getPrecondition() {
		return precondition;
	}
	
	/**
	 * Gets the position.
	 *
	 * @return the position
	 */
	public int getPosition() {
		return position;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Must come before setContentView, which Android requires for window features.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_jump);
		
		GridView toolsGrid = (GridView) findViewById(R.id.ToolsView);
    ToolsAdapter adapter = new ToolsAdapter(getContext(), toolActionItems( getContext()));
    toolsGrid.setAdapter(adapter);
	}
	
	private class ToolsAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		ArrayList<ActionBarItem> items;

		public ToolsAdapter(Context context, ArrayList<ActionBarItem> items) {
			this.items = items;
			inflater = (LayoutInflater) context
	            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View toolView;
      if (convertView == null) {
          toolView = inflater.inflate(R.layout.tool_grid_item, null);
      } else {
          toolView = convertView;
      }
      
      ImageButton itemButton = (ImageButton) toolView.findViewById(R.id.ToolImage);
      String label = items.get(position).getItemLabel();
      if(label != null)
      {
      	TextView labelView = (TextView)toolView.findViewById(R.id.ToolLabel);
      	labelView.setText(items.get(position).getItemLabel());
      	labelView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	items.get(position).getItemAction().
            		action(null);
            }
        });
      } 
     
  	  
      Drawable drawable = getContext().getResources().getDrawable(
									items.get(position).getIconResource());
			if (drawable != null) {
				// Clears any colour filter so the icon is drawn in its own colours.
				drawable.setColorFilter(null);
				
				itemButton.setImageDrawable(drawable);
				itemButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
			}
    	
    	itemButton.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
        	// The action is called with a null action bar; the actions built in toolActionItems
        	// ignore their argument.
        	items.get(position).getItemAction().
        		action(null);
        }
        });
		

      return toolView;
		}

	}


	/**
	 * Arrays are matched by index and the loop runs over the icon count, so tool_classes, and
	 * tool_names when it is not empty, need at least as many entries. Preconditions apply only
	 * when that array is exactly as long as tool_classes; with 6 classes and 5 preconditions every
	 * tool gets 0.
	 */
	private ArrayList<ActionBarItem> toolActionItems(Context context) {
		CharSequence[] toolNames = context.getResources().getTextArray(R.array.tool_names);
		CharSequence[] exemptNames = context.getResources().getTextArray(R.array.jump_exceptions);
		// The capacity is only a starting size; more exceptions still fit.
		HashSet<String> exemptSet = new HashSet<String>(5);
		for(int i = 0; i < exemptNames.length; i++)
		{
			exemptSet.add(exemptNames[i].toString());
		}
		final TypedArray toolIcons;
		int[] imageIds;
		toolIcons = context.getResources().obtainTypedArray(R.array.tool_icons);
		imageIds = new int[toolIcons.length()];
    for ( int i = 0; i < toolIcons.length(); i++) {
    	imageIds[i] = toolIcons.getResourceId(i, 0);
    }
    
    CharSequence[] toolClassNames = context.getResources().getTextArray(R.array.tool_classes);
    int[] preconditions = context.getResources().getIntArray(R.array.tool_preconditions);
    
		ArrayList<ActionBarItem> items = new ArrayList<ActionBarItem>(4);
    for(int i = 0; i < toolIcons.length(); i++)
    {
    	
	    final String tmpActivityName = toolClassNames[i].toString();
	    final int itemPrecondition;
	    if(preconditions.length == toolClassNames.length)
	    {	
	    	itemPrecondition = preconditions[i];
	    }
	    else
	    {
	    	itemPrecondition = 0;
	    }
	    // The index kept is the position in the resource arrays, not in the grid: if tool 2 is an
	    // exception, the third grid cell reports 3.
	    final int index = i;
	    
	    // An empty tool_names array turns off the exception check.
	    if(toolNames.length > 0)
	    {
	    	String toolString = toolNames[i].toString();
	    	if(exemptSet.contains(toolString)) {
	    		continue;
	    	} 
	    }
			
	    
	    
	    ActionBarItem item = new ActionBarItem(
				toolIcons.getResourceId(i, 0),
				null, new ActionBarItem.ItemAction() {

					@Override
					public void action(final PopupActionBar actionBar) {
						// Stored before dismissing, so the values are in place for whatever code
						// reacts to the dialog closing.
						activityName = tmpActivityName;
						precondition = itemPrecondition;
						position = index;
						dismiss();
					}
				});
			
	    items.add(item);
	    
    }
    
    return items;
		
	}
	
}
