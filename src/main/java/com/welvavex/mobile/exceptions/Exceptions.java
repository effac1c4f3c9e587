/*
 * Builds a WelvavexException subclass from an error type name, using a static table filled once at
 * class load that maps each simple class name to its class. getExceptionType looks the name up,
 * creates the class through its no-argument constructor, and sets the message from a resource
 * string keyed "error_" plus the name, with the name itself as details. For one configured
 * application name, the device-limit type keeps the caller's default message instead. Any name not
 * in the table, and any failure along the way, yields a plain WelvavexException.
 */
package com.welvavex.mobile.exceptions;

import com.welvavex.mobile.WelvavexException;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.ui.resources.ResourceManager;

import java.util.Hashtable;

/**
 * Turns an error type name into a typed WelvavexException carrying a message.
 */
public class Exceptions
{
	// Exception type names mapped to the classes instantiated for them
	private static Hashtable exceptionTypes;

	/**
	 * Runs once when the class loads and the table is only read afterwards; a type left out here
	 * always comes back as the plain base exception, so each new typed exception needs its own
	 * entry.
	 */
	static
	{
		exceptionTypes = new Hashtable();
		// Keys are exact simple class names and lookups are case-sensitive, so
		// "duplicatevalueexception" finds nothing and takes the fallback path.
		exceptionTypes.put("AllSportEmailLoginException", AllSportEmailLoginException.class);
		exceptionTypes.put("AllSportPhoneNumberLoginException", AllSportPhoneNumberLoginException.class);
		exceptionTypes.put("AllSportUnknownLoginException", AllSportUnknownLoginException.class);
		exceptionTypes.put("AuthTokenIPAddressException", AuthTokenIPAddressException.class);
		exceptionTypes.put("ContentLengthMissmatchException", ContentLengthMissmatchException.class);
		exceptionTypes.put("SDCardAlreadyActivatedException", SDCardAlreadyActivatedException.class);
		exceptionTypes.put("SDCardDecryptException", SDCardDecryptException.class);
		exceptionTypes.put("DuplicateDisplayNameException", DuplicateDisplayNameException.class);
		exceptionTypes.put("DuplicateEmailAddressException", DuplicateEmailAddressException.class);
		exceptionTypes.put("DuplicatePhoneNumberException", DuplicatePhoneNumberException.class);
		exceptionTypes.put("DuplicateUsernameException", DuplicateUsernameException.class);
		exceptionTypes.put("DuplicateValueException", DuplicateValueException.class);
		exceptionTypes.put("EmailAddressFormatException", EmailAddressFormatException.class);
		exceptionTypes.put("ExpiredAuthTokenException", ExpiredAuthTokenException.class);
		exceptionTypes.put("InAppPurchaseAccountClosedException", InAppPurchaseAccountClosedException.class);
		exceptionTypes.put("InAppPurchaseAccountLockedException", InAppPurchaseAccountLockedException.class);
		exceptionTypes.put("InAppPurchaseAccountNotFoundException", InAppPurchaseAccountNotFoundException.class);
		exceptionTypes.put("InAppPurchaseDuplicateSubscriptionException", InAppPurchaseDuplicateSubscriptionException.class);
		exceptionTypes.put("InAppPurchaseException", InAppPurchaseException.class);
		exceptionTypes.put("InAppPurchaseIneligibleProductException", InAppPurchaseIneligibleProductException.class);
		exceptionTypes.put("InAppPurchaseOverSpendingLimitException", InAppPurchaseOverSpendingLimitException.class);
		exceptionTypes.put("IncorrectPasswordException", IncorrectPasswordException.class);
		exceptionTypes.put("InvalidAuthTokenException", InvalidAuthTokenException.class);
		exceptionTypes.put("InvalidCredentialsException", InvalidCredentialsException.class);
		exceptionTypes.put("MediaToPoiException", MediaToPoiException.class);
		exceptionTypes.put("MissingCapabilityException", MissingCapabilityException.class);
		exceptionTypes.put("MissingParameterException", MissingParameterException.class);
		exceptionTypes.put("NotAuthorizedException", NotAuthorizedException.class);
		exceptionTypes.put("ParameterException", ParameterException.class);
		exceptionTypes.put("ParameterOutOfRangeException", ParameterOutOfRangeException.class);
		exceptionTypes.put("PasswordFormatException", PasswordFormatException.class);
		exceptionTypes.put("PhoneNumberFormatException", PhoneNumberFormatException.class);
		exceptionTypes.put("RecordNotFoundException", RecordNotFoundException.class);
		exceptionTypes.put("RequestException", RequestException.class);
		exceptionTypes.put("RequestTooLargeException", RequestTooLargeException.class);
		exceptionTypes.put("SearchAreaTooLargeException", SearchAreaTooLargeException.class);
		exceptionTypes.put("UsernameFormatException", UsernameFormatException.class);
		exceptionTypes.put("InAppPurchaseTrialAlreadyUsedException", InAppPurchaseTrialAlreadyUsedException.class);
		 
		 // ExceededDeviceLimitException is the only key that the message choice below treats
		 // differently.
		 exceptionTypes.put("ExceededDeviceLimitException", ExceededDeviceLimitException.class);
		 exceptionTypes.put("UpgradeRequiredException", UpgradeRequiredException.class);
		 exceptionTypes.put("ExpiredSubscriptionException", ExpiredSubscriptionException.class);
	}

	/**
	 * Never returns null. Unknown names, or any failure during creation, give a plain
	 * WelvavexException with defaultMessage as the message and the type name as the details.
	 */
	public static WelvavexException getExceptionType(String exceptionType, String defaultMessage)
	{
		WelvavexException returnException;

		try
		{
			// A null exceptionType makes Hashtable.get throw NullPointerException, which the catch
			// below turns into the plain fallback.
			Class exceptionClass = (Class)exceptionTypes.get(exceptionType);
			if (exceptionClass != null) {
				// newInstance needs a public no-argument constructor; each mapped class gets one
				// implicitly, while a class with only message constructors would throw here and
				// end in the fallback.
				returnException = (WelvavexException)exceptionClass.newInstance();
				// equalsIgnoreCase on the literal returns false when the configured name is null,
				// so a missing application name falls through to the resource-based branch.
				if(  ("TerrainNavigatorMobile").equalsIgnoreCase(ConfigurationManager.applicationName.get() )  &&
						 exceptionType.equalsIgnoreCase("ExceededDeviceLimitException")){
					returnException.setMessage(defaultMessage);
					returnException.setDetails(exceptionType);
				}else {
					// The key is built from the name, e.g. "DuplicateUsernameException" reads
					// "error_DuplicateUsernameException"; if the lookup throws, the half-built
					// instance is dropped and the catch returns the fallback.
					returnException.setMessage( ResourceManager.getString("error_" + exceptionType ) );
					returnException.setDetails( exceptionType );
				}
			} else {
				// Even an unrecognized name is kept as the details, so callers can still tell
				// which type was asked for.
				returnException = new WelvavexException(defaultMessage, exceptionType);
			}
		}
		catch (Throwable e)
		{
			// Catching Throwable also covers failures from newInstance, the cast, configuration
			// and resource lookups, so this method itself never throws.
			returnException = new WelvavexException(defaultMessage, exceptionType);
		}

		return returnException;
	}
}
