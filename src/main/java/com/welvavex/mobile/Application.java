/*
 * Keeps one process-wide application object plus static containers, a platform provider and a
 * shared listener list, while subclasses supply identity, auth tokens and network hooks. The
 * lifecycle calls startApp, pauseApp and destroyApp send START_APP, PAUSE_APP and DESTROY_APP to
 * every registered listener in registration order. setInstance may succeed only once until
 * deleteInstance clears it. Notification messages are kept per instance, and a timer task can
 * remove them later.
 */
package com.welvavex.mobile;

import com.welvavex.mobile.exceptions.InvalidCredentialsException;
import com.welvavex.mobile.ui.ApplicationContainer;

import java.util.Enumeration;
import java.util.TimerTask;
import java.util.Vector;

/**
 * The application class is the gate to the Welvavex Leap code for Mobile.
 * In the case of a MIDIlet, the class provides a handle to the MIDlet class created 
 * by the runtime when it is instantiated. Welvavex application classes must implement this
 * class to provide a handle to the instance.  In addition, welvavex application classes
 * must respond to the OnNetworkRequest and OnNetworkComplete events and provide application
 * status information to methods in this class.
 */
public abstract class Application
{
	/**
	 * Null until setInstance runs, so getInstance returns null before then and after
	 * deleteInstance.
	 */
	private static Application instance = null;
	public static PlatformProvider platformProvider;
	private static String ACTION_QUIT = "quit";
	/**
	 * Static, so every Application shares one listener list. Duplicates are allowed: a listener
	 * registered twice gets each event twice, and removeElement drops only its first occurrence.
	 */
	private static Vector<ApplicationEventListener> eventListeners = new Vector<ApplicationEventListener>(); 
	/**
	 * Per-instance message list; the same text added twice is stored twice, and removeElement
	 * removes only the first match.
	 */
	private Vector<String> notifications;

	public static ApplicationContainer applicationContainer, externalContainer;
	
	/**
	 * Writes the static container fields, so constructing another Application replaces the
	 * containers every static getter returns, even though setInstance would refuse that object.
	 */
	protected Application(ApplicationContainer appContainer, ApplicationContainer extContainer)
	{
		applicationContainer = appContainer;
		externalContainer = extContainer;
		notifications = new Vector<String>();
	}
	
	/**
	 * Throws if an instance is already set; call deleteInstance first to replace it. Setting null
	 * while empty leaves it null and permits a later set.
	 */
	public static void setInstance(Application app) 
	{
        if (instance != null) 
        {
            throw new RuntimeException(
                    "Only one instance of an application can be set.");
        }
        instance = app;
    }
	
	public void notifyUser(String title, String message, int duration)
	{
		notifications.addElement(message);
		repaintNotifier();
	}
	
	/**
	 * Inner, non-static TimerTask bound to the enclosing instance's notifications; when a Timer
	 * runs it, it removes its message and refreshes the notifier.
	 */
	public class UserNotificationRemover extends TimerTask
	{
		private String message;
		public UserNotificationRemover(String message)
		{
			this.message = message;
		}
		
		public void run()
		{
			notifications.removeElement(message);
			repaintNotifier();
		}
	}

	protected void repaintNotifier()
	{
		for (int i = 0; i < notifications.size(); i++)
		{
		}
	}
	
	public static Application getInstance()
	{
		return instance;
	}
	
	public static ApplicationContainer getApplicationContainer()
	{
		return applicationContainer;
	}
	
	public static ApplicationContainer getExternalContainer()
	{
		return externalContainer;
	}

	public abstract String getName();
	public abstract String getDisplayName();
	public abstract String getVersion();
	public abstract String getFullVersion();
	public abstract boolean	isProduction();
	
	public abstract String getAuthToken(String provider) throws InvalidCredentialsException, WelvavexException;
	public abstract String getAuthToken() throws InvalidCredentialsException, WelvavexException;
	
	public abstract void onNetworkRequest();
	public abstract void onNetworkComplete();
	
	/**
	 * Sends DESTROY_APP to each listener in order and always returns true; a listener that throws
	 * stops the loop and the exception propagates to the caller.
	 */
	public boolean onBeforeClose()
	{
		Enumeration<ApplicationEventListener> e = eventListeners.elements();
		while (e.hasMoreElements())
		{
			e.nextElement().appEvent(ApplicationEventListener.DESTROY_APP);
		}
		
		return true;
	}
	
	public static PlatformProvider getPlatformProvider() 
	{
		return platformProvider;
	}
		
	public static void setPlatformProvider( PlatformProvider in ) 
	{
		platformProvider = in;
	}
	
	/**
	 * Delegates to the static applicationContainer, so it throws NullPointerException if no
	 * container has been set.
	 */
	public static void repaint() 
	{
		getApplicationContainer().repaint();
	}
	
	public static void registerEventListener(ApplicationEventListener listener)
	{
		eventListeners.addElement(listener);
	}
	
	public static void removeEventListener(ApplicationEventListener listener)
	{
		eventListeners.removeElement(listener);
	}
	
	public void startApp()
	{
		Enumeration<ApplicationEventListener> e = eventListeners.elements();
		while (e.hasMoreElements())
		{
			e.nextElement().appEvent(ApplicationEventListener.START_APP);
		}
	}
	
	/**
	 * The unconditional flag is not consulted; the result of onBeforeClose is discarded.
	 */
	public void destroyApp(boolean unconditional)
	{
		onBeforeClose();
	}
	
	public void pauseApp()
	{
		Enumeration<ApplicationEventListener> e = eventListeners.elements();
		while (e.hasMoreElements())
		{
			e.nextElement().appEvent(ApplicationEventListener.PAUSE_APP);
		}
	}
	
	/**
	 * Clears only the instance so setInstance can succeed again; containers, platformProvider and
	 * listeners keep their values.
	 */
	public static void deleteInstance() 
	{
		if (instance!=null) 
		{
			instance = null;
		}
	}
	
	/**
	 * Replaces only the application container; externalContainer is left as the constructor set
	 * it.
	 */
	public static void setApplicationContainer(ApplicationContainer in) 
	{
		applicationContainer = in;
	}
}
