/*
 * Keeps a per-user local SQLite cache of private messages and keeps it in step with REST calls.
 * One shared instance is installed once through instantiate and read back through getInstance. It
 * must have been built with a Context so that db is open before any query runs.
 * fetchMessagesFromServer asks for messages newer than the latest stored timestamp and inserts
 * their headers, and getMessage with a handler later fills in the body of an existing header row.
 * Mark-read and delete change the server first and touch the local row only on success, and
 * prepared statements are compiled on first use and reused for the life of db.
 */
package com.welvavex.mobile.android.messages;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.os.Handler;
import android.os.Message;

import com.welvavex.mobile.android.WelvavexBaseApplication;
import com.welvavex.mobile.android.utilities.Utils;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.network.restapi.DeleteMessage;
import com.welvavex.mobile.network.restapi.GetMessage;
import com.welvavex.mobile.network.restapi.GetMessageList;
import com.welvavex.mobile.network.restapi.MarkAsRead;
import com.welvavex.mobile.network.restapi.PrivateMessage;
import com.welvavex.mobile.network.restapi.RestAPIMethod;
import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;
import com.welvavex.mobile.util.DateTime;

import java.util.Vector;

public class MessageManager
{
   /**
    * Stays null until instantiate is first called, so getInstance returns null before then.
    */
   private static MessageManager instance = null;

   public static MessageManager getInstance()
   {
      return instance;
   }

   /**
    * Only the first call installs the instance; later calls keep the existing one and report a
    * developer issue instead of replacing it.
    */
   public static void instantiate( MessageManager instance )
   {
      if( MessageManager.instance == null )
      {
         MessageManager.instance = instance;
      }
      else
      {
         WelvavexBaseApplication.notifyDeveloperIssue( "PM", "Cannot instantiate MessageManager more than once. An instance already exists!", false );
      }
   }

   /**
    * These column names double as intent extra keys in MessageViewActivity (ID, TEXT, SUBJECT,
    * FROM).
    */
   public static final String ID = "_id";
   public static final String BASE_ID = "base_id";
   public static final String FROM = "from_name";
   public static final String DATE = "timestamp";
   public static final String READ = "read";
   public static final String SUBJECT = "subject";
   public static final String TEXT = "text";

   public static final String MESSAGE_DB_TABLE = "MESSAGE_DB4_TABLE";
   /**
    * Passed to MessageSQLiteOpenHelper when the database is opened.
    */
   public static final int MESSAGE_DB_VERSION = 5;
   public static final String USER_ID = "user_id";
   public static final String MESSAGE_DB = "MESSAGE_DB4";

   /**
    * The database where we will store all the information
    */
   private SQLiteDatabase db;

   /**
    * Each statement is compiled by the method that uses it the first time it runs, then reused;
    * every use clears its bindings afterwards so values don't carry into the next call.
    */
   private SQLiteStatement insertMessageHeader;
   private SQLiteStatement updateMessage;
   private SQLiteStatement mostRecentDate;
   private SQLiteStatement markMessage;
   private SQLiteStatement deleteMessage;

   /**
    * Sent to the server when listing messages, and used as the sender name when a full non-system
    * message arrives without one.
    */
   private String appName;

   public void setAppName( String appName )
   {
      this.appName = appName;
   }

   /**
    * Returns an open cursor over the current user's messages, newest first; the caller owns it and
    * must close it. Column order is ID, SUBJECT, FROM, DATE, READ, TEXT.
    */
   public Cursor getMessageCursor()
   {
      return db.rawQuery( "SELECT " + ID + "," + SUBJECT + "," + FROM + "," + DATE + "," + READ + "," + TEXT + " FROM " + MESSAGE_DB_TABLE + " WHERE " + USER_ID
         + " = ? ORDER BY " + DATE + " DESC", new String[] { "" + ConfigurationManager.userId.get() } );
   }

   /**
    * Looks up by ID alone, not by user; if no row matches, an empty PrivateMessage is returned
    * rather than null.
    */
   public PrivateMessage getMessage( int id )
   {
      Cursor cursor = db.rawQuery( "SELECT " + ID + "," + SUBJECT + "," + FROM + "," + DATE + "," + READ + "," + TEXT + " FROM " + MESSAGE_DB_TABLE + " WHERE "
         + ID + " = ?", new String[] { Integer.toString( id ) } );

      PrivateMessage pvtMsg = new PrivateMessage();
      if( cursor.moveToFirst() )
      {
         // Column indexes follow the SELECT order above; READ is stored as 1 or 0.
         pvtMsg.setMessageID( cursor.getInt( 0 ) );
         pvtMsg.setSubject( cursor.getString( 1 ) );
         pvtMsg.setFromName( cursor.getString( 2 ) );
         pvtMsg.setDate( cursor.getInt( 3 ) );
         pvtMsg.setReadStatus( cursor.getInt( 4 ) == 1 );
         pvtMsg.setMessageText( cursor.getString( 5 ) );
      }
      cursor.close();

      return pvtMsg;
   }

   public int getUnreadMessageCount()
   {
      // Counts by fetching every unread ID for the current user and taking the cursor's row count.
      Cursor cursor = db.rawQuery( "SELECT " + ID + " FROM " + MESSAGE_DB_TABLE + " WHERE " + USER_ID + " = ? AND " + READ + "=0 ", new String[] { "" + ConfigurationManager.userId.get() } );
      int count = cursor.getCount();
      cursor.close();
      return count;
   }

   /**
    * Mark current message as read from server as well as the message manager storage
    * 
    * @param id
    *           - id of the message to mark as read
    * @param handler
    *           - a handler to be notified when the REST command is complete
    */
   public void markMessageRead( final int id, boolean read, final Handler handler )
   {
      // Failure passes the exception as msg.obj; success updates the local row, then sends an
      // empty message with what 0. The handler may be null here.
      RestAPISuccessFailureListener listener = new RestAPISuccessFailureListener()
      {
         @Override
         public void onRestAPIMethodCallFailure( RestAPIMethod method, Exception reason )
         {
            Message msg = new Message();
            msg.obj = reason;

            if( handler != null )
            {
               handler.sendMessage( msg );
            }
         }

         @Override
         public void onRestAPIMethodCallSuccess( RestAPIMethod method )
         {
            // Resolves to the private single-argument overload, which sets READ to 1 locally.
            markMessageRead( id );
            if( handler != null )
            {
               handler.sendEmptyMessage( 0 );
            }
         }

      };

      new MarkAsRead( listener, id ).execute( true );
   }

   /**
    * Delete the message from the server and the message manager storage
    * 
    * @param id
    *           - the ID of the message
    * @param handler
    *           - a handler to be notified when the delete is complete
    */
   public void deleteMessage( final int id, final Handler handler )
   {
      // The handler is required here: both callbacks use it without a null check.
      RestAPISuccessFailureListener listener = new RestAPISuccessFailureListener()
      {
         @Override
         public void onRestAPIMethodCallFailure( RestAPIMethod method, Exception reason )
         {
            Message msg = new Message();
            msg.obj = reason;
            handler.sendMessage( msg );
         }

         @Override
         public void onRestAPIMethodCallSuccess( RestAPIMethod method )
         {
            // The private overload removes the local row only after the server has confirmed the
            // delete.
            deleteMessage( id );
            handler.sendEmptyMessage( 0 );
         }
      };

      new DeleteMessage( listener, id ).execute( true );
   }

   /**
    * Fetches the full message, storing it for later views, and sending it to the handler
    * 
    * @param messageID
    *           - id of the message to fetch
    * @param handler
    *           - the handler to be notified when the REST call is complete
    */
   public void getMessage( int messageID, final Handler handler )
   {
      // Success sends the fetched PrivateMessage as msg.obj and failure sends the exception, so
      // the receiver tells them apart by type.
      RestAPISuccessFailureListener listener = new RestAPISuccessFailureListener()
      {
         @Override
         public void onRestAPIMethodCallFailure( RestAPIMethod method, Exception reason )
         {
            Message msg = new Message();
            msg.obj = reason;
            handler.sendMessage( msg );
         }

         @Override
         public void onRestAPIMethodCallSuccess( RestAPIMethod method )
         {
            // This only updates an existing header row for this ID and user; with no such row the
            // UPDATE changes nothing and the body isn't cached.
            storeFullMessage( ( (GetMessage)method ).getPrivateMessage() );
            Message msg = new Message();
            msg.obj = ( (GetMessage)method ).getPrivateMessage();
            handler.sendMessage( msg );
         }
      };

      new GetMessage( listener, messageID, false, false ).execute( true );
   }

   /**
    * The statement is re-bound with the current user ID on every call, so it follows a change of
    * user; timestamps are stored in seconds.
    */
   private int getMostRecentDate()
   {
      if( mostRecentDate == null )
      {
         mostRecentDate = db.compileStatement( "SELECT MAX( " + DATE + " ) FROM " + MESSAGE_DB_TABLE + " WHERE " + USER_ID + " = ?" );
      }
      mostRecentDate.bindLong( 1, ConfigurationManager.userId.get() );
      int retVal = (int)mostRecentDate.simpleQueryForLong();
      return retVal;
   }

   /**
    * Asks the server for messages newer than the most recent stored one. New message headers are stored and a local broadcast is sent.
    * 
    * @param handler
    *           - the handler to be notified when this is complete
    */
   public void fetchMessagesFromServer( final Handler handler )
   {
      // Adds one second so the newest stored message isn't asked for again, then converts to
      // milliseconds; for example a stored maximum of 1000 asks from 1001000 ms. The long literal
      // keeps the multiplication out of int range.
      int mostRecent = getMostRecentDate() + 1;
      DateTime lastDateTime = new DateTime( mostRecent * 1000L );

      RestAPISuccessFailureListener listener = new RestAPISuccessFailureListener()
      {
         @Override
         public void onRestAPIMethodCallFailure( RestAPIMethod method, Exception reason )
         {
            if( handler != null )
            {
               Message msg = new Message();
               msg.obj = reason;
               handler.sendMessage( msg );
            }
         }

         @Override
         public void onRestAPIMethodCallSuccess( RestAPIMethod method )
         {
            // The handler gets what 1 only when at least one message arrived, otherwise 0; the
            // broadcast goes out whenever the list is non-null, even if it is empty.
            Vector<PrivateMessage> privateMessageList = ( (GetMessageList)method ).getMessageList();

            if( privateMessageList != null )
            {
               storeNewMessages( privateMessageList );

               if( handler != null )
               {
                  handler.sendEmptyMessage( privateMessageList.size() != 0 ? 1 : 0 );
               }
               Utils.sendLocalBroadcast( "com.welvavex.mobile.android.BROADCAST_ACTION_NEW_MESSAGES" );
            }
            else if( handler != null )
            {
               handler.sendEmptyMessage( 0 );
            }
         }
      };

      new GetMessageList( listener, false, lastDateTime, false, appName ).execute( true );
   }

   /**
    * Each header is inserted with its own statement execution; no transaction wraps the loop.
    */
   private void storeNewMessages( Vector<PrivateMessage> messages )
   {
      for( PrivateMessage message : messages )
      {
         saveMessageHeader( message );
      }
   }

   private void saveMessageHeader( PrivateMessage message )
   {

      // ID,BASE_ID,FROM,DATE,READ,SUBJECT,USER_ID
      if( insertMessageHeader == null )
      {
         // OR IGNORE skips an insert that hits a uniqueness conflict, so a re-fetched header
         // leaves the stored row, including READ and TEXT, unchanged.
         insertMessageHeader = db.compileStatement( "INSERT OR IGNORE INTO " + MESSAGE_DB_TABLE + " ( " + ID + "," + BASE_ID + "," + FROM + "," + DATE + ","
            + READ + "," + SUBJECT + "," + USER_ID + ") VALUES (?, ?, ?, ?, ?, ?, ? );" );
      }

      int index = 1;
      insertMessageHeader.bindLong( index++, message.getMessageID() );
      insertMessageHeader.bindLong( index++, message.getBaseMessageID() );
      // System messages get a NULL sender instead of a name.
      if( message.isASystemMessage() )
      {
         insertMessageHeader.bindNull( index++ );
      }
      else
      {
         insertMessageHeader.bindString( index++, message.getFromName() );
      }
      insertMessageHeader.bindLong( index++, message.getDate() );
      insertMessageHeader.bindLong( index++, message.isRead() ? 1 : 0 );
      // A null subject is stored as an empty string.
      insertMessageHeader.bindString( index++, message.getSubject() == null ? "" : message.getSubject() );
      insertMessageHeader.bindLong( index++, ConfigurationManager.userId.get() );

      insertMessageHeader.execute();
      insertMessageHeader.clearBindings();
   }

   /**
    * This method will store the full message found in the REST call, to be retrieved later for viewing. It updates the existing header row for this message
    * and user.
    * 
    * @param message
    *           - the message to store
    */
   private void storeFullMessage( PrivateMessage message )
   {
      // ID,BASE_ID,FROM,DATE,READ,SUBJECT,TEXT,USER_ID
      if( updateMessage == null )
      {
         updateMessage = db.compileStatement( "UPDATE " + MESSAGE_DB_TABLE + " SET " + BASE_ID + " = ? ," + FROM + " = ? ," + DATE + " = ? ," + READ + " = ? "
            + "," + SUBJECT + " = ? ," + TEXT + " = ? WHERE " + ID + " = ? AND " + USER_ID + " = ? ;" );
      }

      int index = 1;
      updateMessage.bindLong( index++, message.getBaseMessageID() );
      if( message.isASystemMessage() )
      {
         updateMessage.bindNull( index++ );
      }
      else
      {
         // A non-system message without a sender is stored under appName.
         String from = message.getFromName();
         updateMessage.bindString( index++, from == null ? appName : from );
      }
      updateMessage.bindLong( index++, message.getDate() );
      updateMessage.bindLong( index++, message.isRead() ? 1 : 0 );
      updateMessage.bindString( index++, message.getSubject() == null ? "" : message.getSubject() );
      // Android's bindString rejects null, so the fetched message must carry text.
      updateMessage.bindString( index++, message.getMessageText() );
      // The WHERE values are bound last to match the placeholder order.
      updateMessage.bindLong( index++, message.getMessageID() );
      updateMessage.bindLong( index++, ConfigurationManager.userId.get() );

      updateMessage.execute();
      updateMessage.clearBindings();
   }

   private void markMessageRead( int id )
   {
      if( markMessage == null )
      {
         // Matches by ID alone, across all users.
         markMessage = db.compileStatement( "UPDATE " + MESSAGE_DB_TABLE + " SET " + READ + " = 1 WHERE " + ID + " = ? ;" );
      }

      markMessage.bindLong( 1, id );
      markMessage.execute();
      markMessage.clearBindings();
   }

   private void deleteMessage( int id )
   {
      if( deleteMessage == null )
      {
         deleteMessage = db.compileStatement( "DELETE FROM " + MESSAGE_DB_TABLE + " WHERE " + ID + " = ? ;" );
      }
      deleteMessage.bindLong( 1, id );
      deleteMessage.execute();
      deleteMessage.clearBindings();
   }

   public void deleteAllMessages()
   {
      // Removes every row for every user; compiled, run once and closed, unlike the cached
      // statements.
      SQLiteStatement deleteAllMessage = db.compileStatement( "DELETE FROM " + MESSAGE_DB_TABLE + " ;" );
      deleteAllMessage.execute();
      deleteAllMessage.close();
   }

   /**
    * Leaves db null; every database method needs the Context constructor.
    */
   public MessageManager()
   {

   }

   public MessageManager( Context context )
   {
      openDataBase( context );
   }

   private final void openDataBase( Context context )
   {
      MessageSQLiteOpenHelper moSQLHelper = new MessageSQLiteOpenHelper( context, MESSAGE_DB, null, MESSAGE_DB_VERSION );
      // Opens the database for writing through the helper.
      db = moSQLHelper.getWritableDatabase();
   }

   /**
    * After closing, db is null and any later database call on this instance fails.
    */
   public final void close()
   {
      if( db != null )
      {
         db.close();
         db = null;
      }
   }
}
