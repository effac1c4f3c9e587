/*
 * Shows one private message in a WebView, taking its ID, subject, sender and body from intent
 * extras. When the extras carry an ID but no body, it fetches the full message through the shared
 * MessageManager, shows it, and then marks it read on the server without waiting for the result. A
 * fetch failure shows a toast and closes the screen, and extras without an ID close it at once.
 */
package com.welvavex.mobile.android.messages;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welvavex.mobile.android.R;
import com.welvavex.mobile.android.UtilBarBaseActivity;
import com.welvavex.mobile.network.restapi.PrivateMessage;

public class MessageViewActivity extends UtilBarBaseActivity
{

   private MessageManager messageManager;
   private WebView messageView;
   private int messageId;

   @Override
   public void onCreate( Bundle savedInstanceState )
   {
      // Requested before super.onCreate, as Android requires window features to be set before
      // content is added.
      this.requestWindowFeature( Window.FEATURE_NO_TITLE );
      super.onCreate( savedInstanceState );

      rightButton.setVisibility( View.INVISIBLE );
      leftButton.setVisibility( View.INVISIBLE );
      messageView = (WebView)findViewById( R.id.MessageView );
      // Color 0 makes the WebView background transparent.
      messageView.setBackgroundColor( 0 );

      Bundle bundle = getIntent().getExtras();
      if( bundle != null && bundle.containsKey( MessageManager.ID ) )
      {
         messageManager = MessageManager.getInstance();

         messageId = bundle.getInt( MessageManager.ID );

         // Only the header is known, so fetch the full message
         String body = bundle.getString( MessageManager.TEXT );
         // An ID of -1 skips the fetch and shows whatever header fields the extras hold.
         if( messageId != -1 && ( body == null || body.length() == 0 ) )
         {
            Handler handler = new Handler()
            {
               @Override
               public void handleMessage( Message msg )
               {
                  // Replies are told apart by the type of msg.obj; empty messages carry no obj and
                  // are ignored.
                  if( msg.obj != null && msg.obj instanceof Exception )
                  {
                     showToast( R.string.error_message_not_available );
                     finish();
                  }
                  else if( msg.obj != null && msg.obj instanceof PrivateMessage )
                  {
                     PrivateMessage pvtMsg = (PrivateMessage)msg.obj;
                     updateMessageView( pvtMsg.getSubject(), pvtMsg.getFromName(), pvtMsg.getMessageText() );
                     // A null handler means the result of marking read is not reported back here.
                     messageManager.markMessageRead( messageId, true, null );
                  }
               }
            };

            messageManager.getMessage( messageId, handler );
         }
         else
         {
            updateMessageView( bundle.getString( MessageManager.SUBJECT ), bundle.getString( MessageManager.FROM ), body );
         }
      }
      else
      {
         finish();
      }
   }

   private void updateMessageView( String subject, String from, String message )
   {

      // A null subject leaves the layout's text; a null sender shows the default string instead.
      if( subject != null )
      {
         ( (TextView)findViewById( R.id.SubjectView ) ).setText( subject );
      }

      if( from != null )
      {
         ( (TextView)findViewById( R.id.FromView ) ).setText( from );
      }
      else
      {
         ( (TextView)findViewById( R.id.FromView ) ).setText( R.string.message_from );
      }

      ( (ProgressBar)findViewById( R.id.progress_bar ) ).setVisibility( View.GONE );
      messageView.setVisibility( View.VISIBLE );
      // Loads the body as HTML with no base URL; with a null MIME type WebView treats it as
      // text/html.
      messageView.loadDataWithBaseURL( null, message, null, "utf-8", null );
   }

   @Override
   protected int utilViewLayout()
   {
      return R.layout.message_detail;
   }

   @Override
   protected String getViewTitle()
   {
      return "Message";
   }

   @Override
   public void leftClicked( View view )
   {
   }
}
