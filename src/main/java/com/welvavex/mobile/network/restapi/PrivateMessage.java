/*
 * Holds one private message and converts it to and from the field-flagged binary form read by
 * ObjectInputStream and written by ObjectOutputStream. deserialize and serialize walk the same
 * seven fields in the same order, each guarded by a presence marker, so adding or reordering a
 * field has to change both. The static list helpers concatenate serialized messages, and they read
 * such a stream back into a Vector while skipping objects of other types.
 */
package com.welvavex.mobile.network.restapi;

import com.welvavex.mobile.debug.Debug;
import com.welvavex.mobile.network.Serialization;
import com.welvavex.mobile.util.DateTime;
import com.welvavex.mobile.util.ObjectInputStream;
import com.welvavex.mobile.util.ObjectOutputStream;
import com.welvavex.mobile.util.PositionalInputStream;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

public class PrivateMessage {
	
	/**
	 * Sentinel meaning "no base message": isAReply tests against it, and serialize marks the base
	 * ID as absent when it holds this value.
	 */
	private static final int NULL_ID = -1000;
	
	private int messageID;
	private String fromName;
	private int date;
	private boolean isRead;
	private String subject;
	private int baseMessageID;
	private String messageText;
	
	public PrivateMessage() {
		// messageID starts at -1 and baseMessageID at NULL_ID; fields missing from deserialized
		// data keep these values.
		messageID = -1;
		baseMessageID = NULL_ID;
	}
	
	public void setMessageID(final int messageID) {
		this.messageID = messageID;
	}
	
	public int getMessageID() {
		return messageID;
	}
	
	public void setFromName(final String fromName) {
		this.fromName = fromName;
	}
	
	public String getFromName() {
		return fromName;
	}
	
	public boolean isASystemMessage() {
		// A message without a sender name counts as a system message, including one whose fromName
		// field was absent when it was deserialized.
		return (fromName == null);
	}
	
	public void setDate(final int date) {
		this.date = date;
	}
	
	public int getDate() {
		return date;
	}
	
	public String getHumanReadableDate() {
		String hrDate = "";
		// date holds seconds and is scaled to milliseconds here, so 90 becomes 90000 ms.
		final DateTime dt = new DateTime(new Integer(getDate()).longValue() * 1000);
		hrDate += dt.getDayOfMonth() + " " + dt.getMonth(false, true) + " " + dt.getYear(true);
		
		return hrDate;
	}
	
	public String getHumanReadableTimeOfDay() {
		String hrTime = ""; 
		
		final Calendar calendar = Calendar.getInstance();
		calendar.setTime(new Date(new Integer(getDate()).longValue() * 1000));
		hrTime = DateTime.getTimeOfDay(calendar, true);
		
		return hrTime;
	}
	
	public void setReadStatus(final boolean isRead) {
		this.isRead = isRead;
	}
	
	public boolean isRead() {
		return isRead;
	}
	
	public void setSubject(final String subject) {
		this.subject = subject;
	}
	
	public String getSubject() {
		return subject;
	}
	
	public void setBaseMessageID(final int baseMessageID) {
		this.baseMessageID = baseMessageID;
	}
	
	public int getBaseMessageID() {
		return baseMessageID;
	}
	
	public boolean isAReply() {
		return (baseMessageID != NULL_ID);
	}
	
	public void setMessageText(final String messageText) {
		this.messageText = messageText;
	}
	
	public String getMessageText() {
		return messageText;
	}
	
	public void deserialize(com.welvavex.mobile.util.ObjectInputStream ois) throws IOException {
		// GetMessage and deserializeMessageList consume the type tag before calling this. Each
		// field is read only when its presence flag is set, so absent fields keep their
		// constructor or earlier setter values.
		ois.startReadingObject();
		if(ois.nextFieldPresent()) {
			setMessageID(ois.readInt());
		}
		if(ois.nextFieldPresent()) {
			setFromName(ois.readUTF());
		}
		if(ois.nextFieldPresent()) {
			setDate(ois.readInt());
		}
		if(ois.nextFieldPresent()) {
			setReadStatus(ois.readBoolean());
		}
		if(ois.nextFieldPresent()) {
			setSubject(ois.readUTF());
		}
		if(ois.nextFieldPresent()) {
			setBaseMessageID(ois.readInt());
		}
		if(ois.nextFieldPresent()) {
			setMessageText(ois.readUTF());
		}
		ois.doneReadingObject();
	}

	public byte[] serialize() throws IOException {
		ObjectOutputStream oos = null;
		DataOutputStream dos = null;
		byte[] data = null;
		
		oos = new ObjectOutputStream();
		dos = new DataOutputStream(oos);
		try {
			// The object opens with the TYPE_PRIVATE_MESSAGE tag, which readers check or peek
			// before they call deserialize.
			oos.startObject(Serialization.TYPE_PRIVATE_MESSAGE);
			
			// MessageID
			oos.addField();
			// messageID, date and isRead are always written; the other fields are marked absent
			// when they are null or NULL_ID.
			dos.writeInt(messageID);		
			
			// FromName
			if(fromName != null) {
				oos.addField();
				dos.writeUTF(fromName);
			} else {
				oos.addField(false);
			}
				
			// Date
			oos.addField();
			dos.writeInt(date);		
			
			// Read Status
			oos.addField();
			dos.writeBoolean(isRead);
			
			// Subject
			if(subject != null) {
				oos.addField();
				dos.writeUTF(subject);
			} else {
				oos.addField(false);
			}
			
			// Base Message ID
			if(baseMessageID != NULL_ID) {
				oos.addField();
				dos.writeInt(baseMessageID);
			} else {
				oos.addField(false);
			}
				
			// Message Text
			if(messageText != null) {
				oos.addField();
				dos.writeUTF(messageText);
			} else {
				oos.addField(false);
			}
			
			oos.endObject();
			
		} finally {
			
			if (dos != null) {
				try { dos.close(); } catch (Throwable t) { }
			}
			
			if (oos != null) {
				// If closing oos fails, oos is cleared, so the method returns null instead of
				// bytes that may be incomplete.
				try { oos.close(); } catch (Throwable t) { oos = null; }
			}
		}
		
		if (oos != null) {
			data = oos.toByteArray();
		}
		
		return data;
	}

	/**
	 * Concatenates each message's serialized bytes with no separator or count and appends nothing
	 * after the last one; a message that serializes to null is skipped.
	 */
	public static byte[] serializeMessageList(final Vector<PrivateMessage> messageList) throws IOException {
		ByteArrayOutputStream baos = null;
		DataOutputStream dos = null;
		byte[] data = null;
		
		baos = new ByteArrayOutputStream();
		dos = new DataOutputStream(baos);
		
		try {
			for(int i = 0; i < messageList.size(); i++) {
				PrivateMessage privateMessage = messageList.elementAt(i);
				byte[] privateMessageData = privateMessage.serialize();
				if(privateMessageData != null) {
					dos.write(privateMessageData);
				}
			}
			
		} finally {
			
			if (dos != null) {
				try { dos.close(); } catch (Throwable t) { }
			}
			
			if (baos != null) {
				try { baos.close(); } catch (Throwable t) { baos = null; }
			}
		}
		
		if (baos != null) {
			data = baos.toByteArray();
		}
		
		return data;
	}
	
	public static Vector<PrivateMessage> deserializeMessageList(byte[] data) {
		Vector<PrivateMessage> messageList = null;
		PositionalInputStream pis = null;
		ObjectInputStream ois = null;
		PrivateMessage privateMessage = null;
		
		// Null or empty input returns null, not an empty Vector.
		if((data != null) && (data.length > 0)) {
			try {
				pis = new PositionalInputStream(data);
				ois = new ObjectInputStream(pis);
				messageList = new Vector<PrivateMessage>();
				
				boolean doneWithData = false;
				while(!doneWithData) {
					
					// peek reads the next tag without consuming it. A private message tag is
					// therefore consumed by read() before deserialize runs, and any other tag is
					// left for skipObject.
					int objectType = ois.peek();
					switch(objectType) {
						case Serialization.TYPE_PRIVATE_MESSAGE:
							try {
								ois.read();
								privateMessage = new PrivateMessage();
								privateMessage.deserialize(ois);
								messageList.addElement(privateMessage);
							}
							catch(IOException ioe) {
								// A message that fails to decode is logged, and the loop moves on
								// to the next tag.
								Debug.debugWrite("PM:: IO exception deserializing private message: " + ioe);
							}
							break;
						// The loop ends only on the TYPE_EOF tag or when an exception escapes to
						// the outer catch.
						case Serialization.TYPE_EOF:
							doneWithData = true;
							break;
						default:
							ois.skipObject();
							break;
					}
				}
			
			}
			catch(Throwable t) {
				// Any other Throwable ends decoding, and the method returns the messages collected
				// so far.
				Debug.debugWrite("PM::DML caught: " + t.toString());
			}
			finally {
				if (ois != null) {
					try { ois.close(); } catch (Throwable t) { }
				}
				if (pis != null) {
					try { pis.close(); } catch (Throwable t) { }
				}
			}
		}			
		
		return messageList;
	}

}
