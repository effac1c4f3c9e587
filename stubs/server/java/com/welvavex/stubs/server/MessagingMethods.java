/*
 * Replacement of the app's web service (a stand-in that runs on loopback): the Messaging.* methods
 * (push registration and the message inbox).
 */
package com.welvavex.stubs.server;

import com.welvavex.mobile.network.restapi.PrivateMessage;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.Vector;

/**
 * Messaging.RegisterForPush / DeregisterForPush (push tokens by device id and app name),
 * Messaging.GetMessageList (headers: PrivateMessage objects without text, newest first),
 * Messaging.GetMessage (one PrivateMessage with text), Messaging.MarkAsRead, Messaging.DeleteMessage
 * and Messaging.DeleteSentMessage (no content). Messages are kept in memory per inbox: the account
 * of the session, or the device of an anonymous session. Tests reach the store through
 * {@link #of(ReplacementServer)}.
 */
public class MessagingMethods {

	/** A push registration as RegisterForPush sends it. */
	public static class PushRegistration {
		public final String deviceId;
		public final String appName;
		public final String token;
		public final String platform;
		public final String supportedTypes;

		PushRegistration(String deviceId, String appName, String token, String platform, String supportedTypes) {
			this.deviceId = deviceId;
			this.appName = appName;
			this.token = token;
			this.platform = platform;
			this.supportedTypes = supportedTypes;
		}
	}

	private static class StoredMessage {
		final int id;
		final String fromName;
		final int date;
		final String subject;
		final String text;
		final String appName;
		boolean read;

		StoredMessage(int id, String fromName, int date, String subject, String text, String appName) {
			this.id = id;
			this.fromName = fromName;
			this.date = date;
			this.subject = subject;
			this.text = text;
			this.appName = appName;
		}

		PrivateMessage toPrivateMessage(boolean withText) {
			PrivateMessage message = new PrivateMessage();
			message.setMessageID(id);
			message.setFromName(fromName);
			message.setDate(date);
			message.setReadStatus(read);
			message.setSubject(subject);
			if (withText) {
				message.setMessageText(text);
			}
			return message;
		}
	}

	private static final Map<ReplacementServer, MessagingMethods> INSTANCES = new HashMap<ReplacementServer, MessagingMethods>();

	private final Map<String, PushRegistration> registrations = new LinkedHashMap<String, PushRegistration>();
	private final Map<String, List<StoredMessage>> inboxes = new HashMap<String, List<StoredMessage>>();
	private int nextMessageId = 1;

	static void register(final ReplacementServer server) {
		final MessagingMethods messaging = new MessagingMethods();
		synchronized (INSTANCES) {
			INSTANCES.put(server, messaging);
		}

		server.register("Messaging.RegisterForPush", false, (request, reply) -> {
			messaging.putRegistration(new PushRegistration(request.require("deviceID"), request.get("appName"),
					request.require("pushMessageToken"), request.get("platform"), request.get("supportedTypes")));
			reply.noContent();
		});

		server.register("Messaging.DeregisterForPush", false, (request, reply) -> {
			messaging.removeRegistration(request.require("deviceID"), request.get("appName"));
			reply.noContent();
		});

		server.register("Messaging.GetMessageList", true, (request, reply) -> {
			boolean unreadOnly = "true".equals(request.get("unreadOnly"));
			boolean systemOnly = "true".equals(request.get("systemOnly"));
			int since = request.get("date") != null ? parseDate(request.get("date")) : Integer.MIN_VALUE;
			reply.binary(PrivateMessage.serializeMessageList(messaging.list(inboxOf(request.getSession()), unreadOnly,
					systemOnly, since, request.get("appName"))));
		});

		server.register("Messaging.GetMessage", true, (request, reply) -> {
			String inbox = inboxOf(request.getSession());
			int id = request.requireInt("messageID");
			if ("true".equals(request.get("autoMarkAsRead"))) {
				messaging.markAsRead(inbox, id);
			}
			reply.binary(messaging.get(inbox, id).serialize());
		});

		server.register("Messaging.MarkAsRead", true, (request, reply) -> {
			messaging.markAsRead(inboxOf(request.getSession()), request.requireInt("messageID"));
			reply.noContent();
		});

		server.register("Messaging.DeleteMessage", true, (request, reply) -> {
			messaging.delete(inboxOf(request.getSession()), request.requireInt("messageID"));
			reply.noContent();
		});

		// Sent messages are not kept here: one the sender deletes is gone from its inbox as well.
		server.register("Messaging.DeleteSentMessage", true, (request, reply) -> {
			messaging.delete(inboxOf(request.getSession()), request.requireInt("messageID"));
			reply.noContent();
		});
	}

	/** The messaging store of a running server. */
	public static MessagingMethods of(ReplacementServer server) {
		synchronized (INSTANCES) {
			return INSTANCES.get(server);
		}
	}

	/** The inbox of an account. */
	public static String inboxOf(ServerState.Account account) {
		return "user:" + account.getUserId();
	}

	/** The inbox of an anonymous session's device. */
	public static String deviceInbox(String deviceId) {
		return "device:" + deviceId;
	}

	static String inboxOf(ServerState.Session session) {
		return session.getAccount() != null ? inboxOf(session.getAccount()) : deviceInbox(session.getDeviceId());
	}

	/**
	 * Test hook: puts a message in an inbox.
	 * @param fromName the sender, null for a system message
	 * @param date epoch seconds
	 * @param appName the app the message is for, null for any
	 * @return the message id
	 */
	public synchronized int addMessage(String inbox, String fromName, int date, String subject, String text, String appName) {
		StoredMessage message = new StoredMessage(nextMessageId++, fromName, date, subject, text, appName);
		inboxFor(inbox).add(message);
		return message.id;
	}

	/** @return the message's read flag, or null if the inbox does not hold it */
	public synchronized Boolean isRead(String inbox, int id) {
		for (StoredMessage message : inboxFor(inbox)) {
			if (message.id == id) {
				return message.read;
			}
		}
		return null;
	}

	/** @return the registration of a device and app, or null */
	public synchronized PushRegistration getRegistration(String deviceId, String appName) {
		return registrations.get(deviceId + "/" + appName);
	}

	synchronized void putRegistration(PushRegistration registration) {
		registrations.put(registration.deviceId + "/" + registration.appName, registration);
	}

	synchronized void removeRegistration(String deviceId, String appName) {
		registrations.remove(deviceId + "/" + appName);
	}

	synchronized Vector<PrivateMessage> list(String inbox, boolean unreadOnly, boolean systemOnly, int since, String appName) {
		List<StoredMessage> found = new ArrayList<StoredMessage>();
		for (StoredMessage message : inboxFor(inbox)) {
			if ((unreadOnly && message.read) || (systemOnly && message.fromName != null) || message.date < since
					|| (appName != null && message.appName != null && !appName.equals(message.appName))) {
				continue;
			}
			found.add(message);
		}
		found.sort((a, b) -> Integer.compare(b.date, a.date));
		Vector<PrivateMessage> messages = new Vector<PrivateMessage>();
		for (StoredMessage message : found) {
			messages.add(message.toPrivateMessage(false));
		}
		return messages;
	}

	synchronized PrivateMessage get(String inbox, int id) throws ServiceException {
		return find(inbox, id).toPrivateMessage(true);
	}

	synchronized void markAsRead(String inbox, int id) throws ServiceException {
		find(inbox, id).read = true;
	}

	synchronized void delete(String inbox, int id) throws ServiceException {
		for (Iterator<StoredMessage> it = inboxFor(inbox).iterator(); it.hasNext();) {
			if (it.next().id == id) {
				it.remove();
				return;
			}
		}
		throw notFound(id);
	}

	private StoredMessage find(String inbox, int id) throws ServiceException {
		for (StoredMessage message : inboxFor(inbox)) {
			if (message.id == id) {
				return message;
			}
		}
		throw notFound(id);
	}

	private static ServiceException notFound(int id) {
		return new ServiceException("RecordNotFoundException", "No message " + id);
	}

	private List<StoredMessage> inboxFor(String inbox) {
		List<StoredMessage> messages = inboxes.get(inbox);
		if (messages == null) {
			messages = new ArrayList<StoredMessage>();
			inboxes.put(inbox, messages);
		}
		return messages;
	}

	/** The client's date: yyyy-MM-ddTHH:mm:ss with a trailing "Z" (UTC); epoch seconds. */
	static int parseDate(String value) throws ServiceException {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		try {
			return (int) (format.parse(value.endsWith("Z") ? value.substring(0, value.length() - 1) : value).getTime() / 1000);
		} catch (ParseException e) {
			throw new ServiceException("ParameterException", "Not a date: " + value);
		}
	}
}
