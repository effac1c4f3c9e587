/*
 * Shows a list of named problems as expandable groups, each with its detail lines as children.
 * onCreate reads ExpandableListItem objects from the intent extras and builds the group and child
 * maps that SimpleExpandableListAdapter expects. Every map holds a single "problem" key, shown in
 * R.id.text of the same row layout for groups and children. Without extras it shows a toast and
 * finishes. If asked, it clears the dev logs after the list is bound.
 */
package com.welvavex.mobile.android.widgets;

import android.app.ExpandableListActivity;
import android.os.Bundle;
import android.widget.ExpandableListAdapter;
import android.widget.SimpleExpandableListAdapter;
import android.widget.Toast;

import com.welvavex.mobile.android.R;
import com.welvavex.mobile.android.WelvavexBaseApplication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WelvavexExpandableListActivity extends ExpandableListActivity {
	public static final String EXTRA_LIST_ITEMS = "EXTRA_LIST_ITEMS";
	public static final String EXTRA_CLEAR_DEV_LOGS = "EXTRA_CLEAR_DEV_LOGS";
	private static final String PROBLEM = "problem";
	private ExpandableListAdapter mAdapter;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle extras = getIntent().getExtras();
		if (extras == null) {
			Toast.makeText(this, R.string.no_data_found, Toast.LENGTH_SHORT).show();
			finish();
		}
		else {
			boolean clearDevLogs = extras.getBoolean(EXTRA_CLEAR_DEV_LOGS, false);
			ArrayList<ExpandableListItem> problems = extras.getParcelableArrayList(EXTRA_LIST_ITEMS);
			List<Map<String, String>> groupData = new ArrayList<Map<String, String>>();
			List<List<Map<String, String>>> childData = new ArrayList<List<Map<String, String>>>();
			
			// Group i's children are appended at index i, which keeps childData aligned with
			// groupData as the adapter requires.
			for (int i = 0; i < problems.size(); i++) {
				Map<String, String> curGroupMap = new HashMap<String, String>();
				groupData.add(curGroupMap);
				curGroupMap.put(PROBLEM,  problems.get(i).getName());

				List<Map<String, String>> children = new ArrayList<Map<String, String>>();
				ArrayList<String> detailsList = problems.get(i).getDetails();
				for (String details : detailsList) {
					Map<String, String> curChildMap = new HashMap<String, String>();
					children.add(curChildMap);
					curChildMap.put(PROBLEM, details);
				}
				childData.add(children);
			}
			mAdapter = new SimpleExpandableListAdapter(this,
					groupData,
					R.layout.expandable_problem_list_item,
					new String[] { PROBLEM },
					new int[] { R.id.text },
					childData,
					R.layout.expandable_problem_list_item,
					new String[] { PROBLEM },
					new int[] { R.id.text }
					);
			setListAdapter(mAdapter);

			// Clearing runs only when the extra is true, after the adapter is set. Any Throwable
			// it raises is ignored, so the list still shows.
			if (clearDevLogs) {
				try {
					//after displaying the problems, clear the dev logs
					WelvavexBaseApplication.clearDevLogs();
				} catch (Throwable e) {
					//nothing to do here if it fails to clear devlogs
				}
			}
		}
	}
}
