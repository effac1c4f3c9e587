/*
 * Lists the locally stored messages, one row each, with a tap to open a message and a popup button
 * to delete it. onCreate builds the list from the local cursor at once and then asks
 * MessageManager to fetch from the server. One shared handler receives the results of the fetch,
 * mark-read and delete calls, rebuilding the list when a result is not an exception and showing a
 * toast when it is. The activity holds a single cursor: setupListView closes the old one before
 * querying a new one, onPause closes it, and onResume rebuilds the list with a fresh cursor.
 */
package com.welvavex.mobile.android.messages;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.welvavex.mobile.WelvavexException;
import com.welvavex.mobile.android.R;
import com.welvavex.mobile.android.WelvavexBaseActivity;
import com.welvavex.mobile.android.widgets.ActionBarItem;
import com.welvavex.mobile.android.widgets.PopupActionBar;

import java.text.DateFormat;
import java.util.Date;

public class MessageListActivity extends WelvavexBaseActivity  {
    private Cursor messageCursor;
    private ListView messageListView;
    MessageManager messageManager;
    private String messageFromString;
	private LinearLayout progressBar;
	private RelativeLayout noMessagesView;
	/**
	 * Shared by fetch, mark-read and delete so that each completed server call refreshes the same
	 * list.
	 */
	private Handler handler;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        setContentView(R.layout.messages);
        messageFromString = getString(R.string.from);
        messageManager = MessageManager.getInstance();
        noMessagesView = (RelativeLayout) findViewById(R.id.no_messages);
        noMessagesView.setVisibility(View.GONE);
        messageListView = (ListView)findViewById(R.id.message_list);
        progressBar = (LinearLayout)findViewById(R.id.progress_bar);
		// A Handler built with no looper binds to the thread that creates it, here the UI thread,
		// so the callback may touch views directly.
		handler = new Handler() {

			@Override
			public void handleMessage(Message message) {
				progressBar.setVisibility(View.GONE);
				// A WelvavexException's message is shown as it stands. Any other exception gets the
				// generic text instead.
				if (message.obj == null || !(message.obj instanceof Exception)) {
					setupListView();
				} else if (message.obj instanceof WelvavexException) { // if we get a WelvavexException, just display the message
					showToast(((Exception) message.obj).getMessage());
				} else { // if we get something other than a WelvavexException, display a more generic error message
					showToast(R.string.errorUnexpected);
				}
			}
		};

		// Setup the list view
        setupListView();

		// call fetch messages from server and handle any error here
		messageManager.fetchMessagesFromServer(handler); 
    }

	@Override
	public void onResume() {
		super.onResume();
		setupListView();
	}
    
    @Override
	public void onPause() {
		if (messageCursor != null) {
			// The cursor is closed while the activity is paused; onResume calls setupListView,
			// which opens a new one before the list is drawn again.
			messageCursor.close();
		}
		super.onPause();
	}

	private void setupListView() {
		if (messageCursor != null) {
			messageCursor.close();
		}
		messageCursor = messageManager.getMessageCursor();
		// An empty cursor shows the empty-state view, but the list still gets an adapter over zero
		// rows.
		noMessagesView.setVisibility(messageCursor.getCount() == 0 ? View.VISIBLE : View.GONE);
		
        // Create adapter to display list items
		final SimpleCursorAdapter messageListAdapter = new SimpleCursorAdapter(MessageListActivity.this, R.layout.list_item_message, 
			messageCursor, 
			new String[] { "subject",
							"from_name" },
			new int[] { R.id.SubjectView,
						R.id.FromView }){
				/**
				 * Override the view method to be able to customize the view
				*/
				@Override
				public View getView(final int position, View convertView, ViewGroup parent) {
				//get message cursor for this item
				View row = convertView;
				// A recycled row view is reused and only its text, typeface and listeners are
				// reset below.
				if (row == null) {
					LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					row = inflater.inflate(R.layout.list_item_message, null);
				}
				// The cursor is shared by all rows, so it is moved for each one. Columns are read
				// by index: 0 id, 1 subject, 2 sender name, 3 timestamp in seconds, 4 read status,
				// 5 text.
				messageCursor.moveToPosition(position);
				// set row's bold based on read status
				TextView subjectView = ((TextView) row.findViewById(R.id.SubjectView));
				// A read status of 0 means unread and shows the subject in bold.
				if(messageCursor.getInt(4) == 0)
				{
					subjectView.setTypeface(null, Typeface.BOLD);
				}
				else
				{
					subjectView.setTypeface(null, Typeface.NORMAL);
				}
				subjectView.setText(messageCursor.getString(1));
		        ((TextView) row.findViewById(R.id.FromView)).setText(getFromString(messageCursor.getString(2)));
		        final long timestamp = messageCursor.getLong(3);
		        // The stored time is in seconds, so it is multiplied to milliseconds; for example
		        // 1,000,000 becomes 1,000,000,000 ms.
		        Date date = new Date(timestamp * 1000);		        
		        String dateString = DateFormat.getDateInstance().format(date.getTime());
				((TextView) row.findViewById(R.id.DateView)).setText(dateString);
				// The id is captured per row, so the button's listener keeps its own row's id even
				// after the shared cursor moves on.
				final int messageId = (int) messageCursor.getLong(0);
				//get and set quick action button with method to show pop up action bar onClick
				ImageButton btn = (ImageButton) row.findViewById(R.id.QuickActionButton);
				btn.setOnClickListener(new View.OnClickListener() {
					
					public void onClick(View arg0) {
						showActionBar(arg0, messageId);
					}
				});
				row.setOnClickListener(new View.OnClickListener() {
					
					public void onClick(View v) {
						// Only the position is kept; launchMessageView reads the cursor again at
						// click time.
						launchMessageView(position);
					}
				});
				return row;
			}
		};
        messageListView.setAdapter(messageListAdapter);
	}

	/**
	 * Opens the message screen with its fields passed as extras, then marks the message read. The
	 * shared handler then rebuilds the list, so the subject loses its bold.
	 */
	private void launchMessageView(int position) {
		messageCursor.moveToPosition(position);
		int id = messageCursor.getInt(0);

		// Launch Message View activity
        Intent intent = new Intent(MessageListActivity.this, MessageViewActivity.class);
     
        String subject = messageCursor.getString(1);
		String fromName = messageCursor.getString(2);
		String text = messageCursor.getString(5);
		
		intent.putExtra("_id", id);
		intent.putExtra("subject", subject);
		intent.putExtra("from_name", fromName);
		intent.putExtra("text", text);

		startActivity(intent);
		// updates message status to read but takes no action with the result
		messageManager.markMessageRead(id, true, handler);
	}

	/**
	 * A message with no sender name shows the localized "from" string instead.
	 */
	private String getFromString(String originalFrom) {
		if (originalFrom == null) {
			return messageFromString;
    	} else {
    		return originalFrom;
    	}
	}
	
	/**
	 * Adds a single delete item, which asks for confirmation first. Either button dismisses the
	 * popup. A confirmed delete goes through the shared handler, so the list is rebuilt once the
	 * server call returns.
	 */
	private void addActionItems(final PopupActionBar actionBar, final int messageId) {

		ActionBarItem deleteItem = new ActionBarItem(R.drawable.icon_delete, getString(R.string.action_delete), new ActionBarItem.ItemAction() {
			
			public void action(final PopupActionBar actionBar) {

				// confirm message delete yes/no
				new AlertDialog.Builder(MessageListActivity.this)
				.setMessage("     " + getString(R.string.message_confirm_delete) + "    ")
				.setPositiveButton(R.string.action_delete, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface arg0, int arg1) {
						messageManager.deleteMessage(messageId, MessageListActivity.this.handler);
						actionBar.dismiss();
					}
				})
				.setNegativeButton(R.string.dont_delete, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface arg0, int arg1) {
						actionBar.dismiss();
					}
				})
				.show();
			}
		});
		
		actionBar.addActionItem(deleteItem);
	}
	
	private void showActionBar(View anchorView, int messageId) {
		// A new popup is built on every button tap and anchored to that button.
		PopupActionBar actionBar = new PopupActionBar(anchorView);
		addActionItems(actionBar, messageId);
		actionBar.show(anchorView);
	}
	
}
