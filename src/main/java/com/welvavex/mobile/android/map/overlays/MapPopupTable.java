/*
 * Builds a popup in code: a bold white title over a table with one row per name–value pair that
 * has a value. It uses PopupMapInfo to create the window, so it closes on a touch outside, and to
 * place it above a point. A tap on the content also closes it.
 */
package com.welvavex.mobile.android.map.overlays;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.welvavex.util.platlib.NameValue;

/**
 * A popup with a title over a two-column table of names and values, shown above a point of the
 * map. Rows that are missing or have no value are left out.
 */
public class MapPopupTable {

	private final LinearLayout content;
	private final PopupWindow window;

	public MapPopupTable(Context context, String title, NameValue[] rows) {
		// Eight density-independent pixels in screen pixels; for example, 16 px at density 2.
		int padding = (int) (8 * context.getResources().getDisplayMetrics().density);
		content = new LinearLayout(context);
		content.setOrientation(LinearLayout.VERTICAL);
		content.setPadding(padding, padding, padding, padding);

		TextView titleView = new TextView(context);
		titleView.setText(title);
		titleView.setTextColor(Color.WHITE);
		titleView.setTypeface(Typeface.DEFAULT_BOLD);
		content.addView(titleView);

		TableLayout table = new TableLayout(context);
		if (rows != null) {
			for (NameValue row : rows) {
				// Null rows and rows whose value is null or empty are skipped, so they leave no
				// blank line.
				if (row == null || row.value == null || row.value.length() == 0) {
					continue;
				}
				TableRow tableRow = new TableRow(context);
				TextView name = new TextView(context);
				// A null name gives an empty label, so the value still sits in the second column.
				name.setText(row.name != null ? row.name + ":" : "");
				name.setTextColor(Color.LTGRAY);
				// Right padding on the name keeps the two columns apart.
				name.setPadding(0, 0, padding, 0);
				TextView value = new TextView(context);
				value.setText(row.value);
				value.setTextColor(Color.WHITE);
				tableRow.addView(name);
				tableRow.addView(value);
				table.addView(tableRow);
			}
		}
		// The table is added even with no rows, which leaves a popup showing only its title.
		content.addView(table);

		window = PopupMapInfo.newWindow(context, content);
		// A tap on the table closes it
		content.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				window.dismiss();
			}
		});
	}

	/**
	 * x and y are in the coordinates described at PopupMapInfo.showAbove; the window's bottom
	 * centre goes at that point.
	 */
	public void show(View parent, int x, int y) {
		PopupMapInfo.showAbove(window, content, parent, x, y);
	}

	public void dismiss() {
		window.dismiss();
	}
}
