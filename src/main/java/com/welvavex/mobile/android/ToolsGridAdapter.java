package com.welvavex.mobile.android;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import com.welvavex.mobile.android.widgets.BadgableImageButton;
import com.welvavex.mobile.android.widgets.TouchInterceptedImageButton;

import java.util.ArrayList;

/**
 * An extension of {@link BaseAdapter} to display a grid of icons representing clickable shortcuts to activities.
 * Clicking an icon will take you to that activity.
 */
public class ToolsGridAdapter extends BaseAdapter {
  	/**
  	 * This class gets fixed store extras instead of extras parsed from its entry.
  	 */
  	private static String STORE_ITEM_DETAILS_CLASS_NAME = "com.welvavex.mobile.android.store.StoreItemDetails";
    private final int TOOLS_PER_ROW = 3;
    private int rowCount;
    private int toolsPerPage;
    private Context context;
    private TypedArray icons;
    private CharSequence[] toolClassNames;
    private ConditionChecker conditionChecker;
    private CharSequence[] requiresConditionCheck;
    private BadgableImageButton currentlySelectedTool; 
    private boolean toolChanged;
    private int toolPadding = 8;
    private ArrayList<Integer> iconIds;
    private ArrayList<Integer> statusIconIds;
	private ArrayList<Object> onItemTouchListeners;

    /**
     * @param context
     * 		The current context.
     * @param iconArrayId The resource id of a TypedArray of tool icons, or 0 to add tools with
     *  {@link #addToolItem(int, int, Object)}. The activities for the icons are read from the
     *  CharSequence[] of class names in R.array.tool_classes_main. <b>NOTE:</b> Class names
     *  should contain the full path of a class including the package. This can be useful 
     *  for passing extras to the activity as well. The syntax to do this would look like:
     *  <p>
     *  <code>com.welvavex.mobile.android.PackageOrClass&key1=val1&key2=val2</code>
     *  <p>
     *  This will pass extras into the activity's {@link Intent}. All extra keys must be of type
     *  {@link String}. Values "true" and "false" are passed as {@link Boolean}, other values are
     *  tried as {@link Integer}, then {@link Double}, and finally passed as {@link String}.
     */
    public ToolsGridAdapter(Context context, int iconArrayId) {
    	this.context = context;
    	if (iconArrayId == 0) {
    		iconIds = new ArrayList<Integer>();
    		statusIconIds = new ArrayList<Integer>();
    		onItemTouchListeners = new ArrayList<Object>();
    	} else {
    		icons = context.getResources().obtainTypedArray(iconArrayId);
    		toolClassNames = context.getResources().getTextArray(R.array.tool_classes_main);
    		requiresConditionCheck = context.getResources().getTextArray(R.array.requires_condition_check);
    	}
    	
    	// Calculate the number of rows based on screen dpi
    	DisplayMetrics metrics = new DisplayMetrics();
    	((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);
    	
    	// Calculate the height in dp for this screen
    	float heightDP = metrics.heightPixels * 160 / metrics.ydpi;
    	
    	int baseRowCount = context.getResources().getInteger(R.integer.tool_grid_base_row_count);
    	
    	// Generate the number of rows as a multiple of the base row count
    	int multiplier = Math.round(heightDP / 470.0f);
    	rowCount = baseRowCount * multiplier;
    	if (rowCount == 0) {
    		rowCount = 1;
    	}

    	// Calculate padding based on a scaled portion of the padding
    	toolPadding = Math.max(toolPadding, Math.round(toolPadding * (heightDP / 640.0f)));
    	
    	// One page of the adapter holds this many tools; each adapter item is a page, not a tool.
    	toolsPerPage = rowCount * TOOLS_PER_ROW;    
    }
    
    public ToolsGridAdapter(Context context) {
    	this(context, 0);
    }

    public ToolsGridAdapter(Context context, int iconArrayId, ConditionChecker conditionChecker) {
    	this(context, iconArrayId);
    	this.conditionChecker = conditionChecker;
    }     
    
	/**
	 * The click listener opens intentClass with no badge.
	 */
	public int addToolItem(int iconResId, final Class intentClass) {
		return addToolItem(iconResId, -1, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, intentClass);
                context.startActivity(intent);
				
			}
		});
	}
  
    /**
     * Returns the new tool's index, or -1 if the adapter was built from a resource array, in which
     * case nothing is added.
     */
    public int addToolItem(int iconResId, int badgeResId, Object onItemTouchListener) {
    	int returnValue = -1;
    	if (iconIds != null) {
	    	iconIds.add(iconResId);
	    	statusIconIds.add(badgeResId);
	    	onItemTouchListeners.add(onItemTouchListener);
	    	returnValue = iconIds.size() - 1;
    	} else {
    		WelvavexBaseApplication.notifyDeveloperIssue("ToolsGridAdapter", "To call addToolItem(), you should use the constructor ToolsGridAdapter(Context) instead", true);
		}
    	return returnValue;
    	
    }
    
    /**
     * No effect in resource-array mode; an index past the list throws.
     */
    public void setToolIcon(int index, int iconResourceId){
    	if (iconIds != null) {
    		iconIds.set(index, iconResourceId);
    	}
    }
    
    public void setBadgeResourceId(int index, int statusIconResId) {
    	if (statusIconIds != null) {
    		statusIconIds.set(index, statusIconResId);
    	}
    }
    
  public int getRowCount(){
	  return rowCount;
  }
  
  private int getSize() {
	  return icons != null ? icons.length() : iconIds.size();
  }
  
  private Drawable getDrawable(int idx) {
	  return icons != null ? icons.getDrawable(idx) : context.getResources().getDrawable(iconIds.get(idx));
  }  
 
  /**
   * A negative id, including the -1 set by the Class overload, means no badge.
   */
  private Drawable getStatusIcon(int idx) {
	  if ((statusIconIds != null) && (idx < statusIconIds.size())) {
		  int resId = statusIconIds.get(idx);
		 
		  if (resId >= 0) {
			  return context.getResources().getDrawable(resId);  
		  } else {
			  return null;
		  }
	  }
	  return null;
  }
  
  /**
   * Determine whether all the icons fit on a single page.
   * @return true if there is only one page of tools
   */
  public boolean isOnePageOnly() {
	  return getSize() <= toolsPerPage;
  }
  
    @Override
    public int getCount() {
        // Pages needed, rounded up: 10 tools at 9 per page gives 2.
        return (int) Math.ceil((double) getSize() / toolsPerPage);
    }
 
    @Override
    public Object getItem(int position) {
        return position;
    }
 
    @Override
    public long getItemId(int position) {
        return position;
    }

	/**
	 * Set the amount of padding for each tool in the grid.
	 * 
	 * @param padding An int representing the desired padding.
	 */
	public void setToolPadding(final int padding) {
		toolPadding = padding;
	}
	
	/**
	 * Call this method when you know that the tool was clicked programmatically to set the tool highlighted as clicked.
	 */
	public void toolClicked() {
		if(currentlySelectedTool != null) {
			currentlySelectedTool.performClick();
		}
	}
 
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {    	
    	LinearLayout toolsGrid;
    	if ((convertView == null) || !(convertView instanceof LinearLayout)) {
    		// Touches on blank grid space clear the selection unless a tool's own ACTION_DOWN set
    		// toolChanged first in the same gesture; the flag is then reset.
    		toolsGrid = new LinearLayout(context) {
    			 @Override
    			public void setPressed(boolean pressed) {
    				if(currentlySelectedTool != null) {
    					currentlySelectedTool.setPressed(pressed);
    				}  				
    			}
    			
    			@Override
    			public boolean onTouchEvent(MotionEvent event) {
    				if(event.getAction() == MotionEvent.ACTION_DOWN){
    					if(!toolChanged) {
    						currentlySelectedTool = null;
    					}
    					toolChanged = false;
    				}
    				return false;
    			}    			
    		};
	    	toolsGrid.setOrientation(LinearLayout.VERTICAL);
    	} else {
    		toolsGrid = (LinearLayout)convertView;
    		toolsGrid.removeAllViews();
    	}

        LinearLayout row = new LinearLayout(context);

        for (int i = 0; i < toolsPerPage; i++) {
            // Starts a new row every TOOLS_PER_ROW buttons.
            if (i % (toolsPerPage /rowCount) == 0) {
                row = new LinearLayout(context);
                row.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                row.setOrientation(LinearLayout.HORIZONTAL);
                toolsGrid.addView(row);
            }
            
            // Global tool index: page number times page size plus slot.
            final int toolIndex = i + toolsPerPage * position;
             
            final BadgableImageButton badgableButton = new BadgableImageButton(context);

            // Fill the rest of the page with invisible placeholders
            if (toolIndex >= getSize()) {
            	// Placeholders keep the row widths even; they borrow icon 0, so at least one tool
            	// must exist.
            	badgableButton.setBackground(getDrawable(0));
            	badgableButton.setVisibility(View.INVISIBLE);
            } else {
            	badgableButton.setBackground(getDrawable(toolIndex));

            	badgableButton.setOnTouchEventInterceptor(new TouchInterceptedImageButton.OnTouchEventInterceptor() {
            		@Override
            		public boolean onTouchEvent(MotionEvent event) {
            			if(event.getAction() == MotionEvent.ACTION_DOWN) {
            				currentlySelectedTool = badgableButton;
            				toolChanged = true;
            			}
            			return false;
            		}
            	});
            	
				// Listeners exist only in addToolItem mode; resource mode uses class names
				// instead.
				if (onItemTouchListeners != null) {
					// Attach the listener according to its type:
					// touch, click or long click
					Object onItemTouchListener = onItemTouchListeners.get(toolIndex);

					if (onItemTouchListener instanceof View.OnTouchListener) {
						badgableButton
								.setOnTouchListener((View.OnTouchListener) onItemTouchListener);
					} else if (onItemTouchListener instanceof View.OnClickListener) {
						badgableButton
								.setOnClickListener((View.OnClickListener) onItemTouchListener);
					} else if (onItemTouchListener instanceof View.OnLongClickListener) {
						badgableButton
								.setOnLongClickListener((View.OnLongClickListener) onItemTouchListener);
					}
				} else {
					badgableButton.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// Call the tool's associated activity
							if (toolClassNames != null) {
								// An entry looks like "class&key=val&key2=val2". A pair without
								// "=" throws ArrayIndexOutOfBoundsException.
								String[] split = toolClassNames[toolIndex]
										.toString().split("&");
								String className = split[0];
								String[][] extraValuePairs = null;

								for (int i = 1; i < split.length; i++) {
									if (extraValuePairs == null) {
										// Row 0 holds keys, row 1 values, one column per pair.
										extraValuePairs = new String[2][split.length - 1];
									}

									String[] extraSplit = split[i].split("=");
									extraValuePairs[0][i - 1] = extraSplit[0];
									extraValuePairs[1][i - 1] = extraSplit[1];
								}

								try {
									final Intent intent = new Intent(context,
											Class.forName(className));

									if (className
											.equals(STORE_ITEM_DETAILS_CLASS_NAME)) {
										intent.putExtra("eliteItem", context
												.getString(R.string.elite_membership));
										intent.putExtra("productId", 996);
										intent.putExtra("productSku",
												"elitemonthly2");
										intent.putExtra("priceId",
												R.string.price_elite_yearly);
										intent.putExtra("eliteFeature", false);
									} else if (extraValuePairs != null) {
										for (int i = 0; i < extraValuePairs[0].length; i++) {
											String val = extraValuePairs[1][i];
											// Order matters: booleans first, then int, then
											// double, else the raw string, so "5" becomes an
											// Integer, not a Double.
											if ("true".equals(val)
													|| "false".equals(val)) {
												intent.putExtra(
														extraValuePairs[0][i],
														Boolean.parseBoolean(extraValuePairs[1][i]));
											} else {
												try {
													intent.putExtra(extraValuePairs[0][i], Integer.parseInt(extraValuePairs[1][i]));
												} catch (NumberFormatException e) {
													try {
														intent.putExtra(extraValuePairs[0][i], Double.parseDouble(extraValuePairs[1][i]));
													} catch (NumberFormatException e2) {
														intent.putExtra(extraValuePairs[0][i], extraValuePairs[1][i]);
													}
												}											
											}
										}
									}

									// A tool flagged in requires_condition_check starts only when
									// the checker sends a message to this Handler.
									if (conditionChecker != null
											&& requiresConditionCheck.length > 0
											&& toBoolean(requiresConditionCheck[toolIndex].toString())) {
										Handler h = new Handler(
												new Handler.Callback() {
													@Override
													public boolean handleMessage(
															Message msg) {
														context.startActivity(intent);
														return true;
													}
												});
										conditionChecker.checkConditions(h);
									} else {
										context.startActivity(intent);
									}
								} catch (ClassNotFoundException e) {
									// Class not found, don't show anything...
									e.printStackTrace();
								}
							}
						}

					});
				}
            }  
            badgableButton.setPadding(toolPadding, toolPadding, toolPadding, toolPadding);
            Drawable statusIconDrawable = getStatusIcon(toolIndex);
            if ((statusIconDrawable != null)) {
            	badgableButton.setBadgeBackground(statusIconDrawable);
            	badgableButton.setBadgeVisible(true);
            }

            // Center the button horizontally and vertically
            row.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
            row.addView(badgableButton);
            
        }
 
        return toolsGrid;
    }

	private boolean toBoolean(String requireConditionCheck) {
		return "true".equalsIgnoreCase(requireConditionCheck);
	}
}
