/*
 * Holds the icon, optional label and tap action of one menu entry, and can build the view that
 * shows it in a popup. actionView sizes everything in density-independent units and stacks the
 * icon over the label. Its click listener hands the popup to the action, so the action decides
 * whether and when the popup closes.
 */
package com.welvavex.mobile.android.widgets;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * One entry of a PopupActionBar or a tool grid: an icon, an optional label and the action run when
 * it is tapped.
 */
public class ActionBarItem {

	/**
	 * The action of an item. actionBar is the popup the item was tapped in, or null when the item
	 * is shown outside a popup.
	 */
	public interface ItemAction {
		void action(PopupActionBar actionBar);
	}

	private final int iconResource;
	private final String itemLabel;
	private final ItemAction itemAction;

	/**
	 * label may be null for an icon-only item.
	 */
	public ActionBarItem(int iconResource, String label, ItemAction action) {
		this.iconResource = iconResource;
		this.itemLabel = label;
		this.itemAction = action;
	}

	public int getIconResource() {
		return iconResource;
	}

	public String getItemLabel() {
		return itemLabel;
	}

	public ItemAction getItemAction() {
		return itemAction;
	}

	/**
	 * Builds the item's view for the popup: the icon with the label under it, if there is one.
	 * Tapping it runs the action with the popup; the action dismisses the popup itself.
	 */
	public View actionView(final PopupActionBar actionBar, LayoutInflater inflater) {
		Context context = inflater.getContext();
		float density = context.getResources().getDisplayMetrics().density;
		// Sizes are given in dp and scaled by the display density: at density 2.0 the padding is
		// 12 pixels and the icon 80 by 80.
		int padding = (int) (6 * density);

		LinearLayout view = new LinearLayout(context);
		view.setOrientation(LinearLayout.VERTICAL);
		view.setGravity(Gravity.CENTER_HORIZONTAL);
		view.setPadding(padding, padding, padding, padding);
		// Clickable and focusable, so the container itself takes taps and keyboard focus.
		view.setClickable(true);
		view.setFocusable(true);

		ImageView icon = new ImageView(context);
		icon.setImageResource(iconResource);
		view.addView(icon, new LinearLayout.LayoutParams((int) (40 * density), (int) (40 * density)));

		if (itemLabel != null) {
			TextView label = new TextView(context);
			label.setText(itemLabel);
			label.setGravity(Gravity.CENTER_HORIZONTAL);
			view.addView(label, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		}

		view.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// An item without an action is still shown and takes taps, which then do nothing.
				if (itemAction != null) {
					itemAction.action(actionBar);
				}
			}
		});
		return view;
	}
}
