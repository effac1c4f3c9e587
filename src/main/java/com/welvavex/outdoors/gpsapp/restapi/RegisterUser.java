/*
 * Creates a new account through Account.Register and, on success, stores the returned session key
 * and user id as the logged-in state in configuration. It starts from the login request's
 * parameters, then sets the user name given here and adds password, email, weight and units. The
 * reply is read as one object with optional fields in a fixed order: session key first, then user
 * id.
 */
package com.welvavex.outdoors.gpsapp.restapi;

import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.debug.Debug;
import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;
import com.welvavex.mobile.util.ObjectInputStream;
import com.welvavex.mobile.util.PositionalInputStream;

import java.util.Hashtable;

public class RegisterUser extends GetLoginAuthToken
{
    String username;
    String password;
    String emailAddress;

    public RegisterUser(RestAPISuccessFailureListener success,
            String username,
            String password,
            String emailAddress)
    {
        super(success);
        Debug.debugWrite("RegisterUser b4 server call");
        this.username = username;
        this.password = password;
        this.emailAddress = emailAddress;
    }

    protected void addUserId(Hashtable params)
    {
        // Uses the stored username setting rather than the constructor value; a subclass overrides
        // this to send another identifier.
        params.put("username", ConfigurationManager.username.get());
    }

    protected Hashtable getParameters()
    {
        Hashtable params = super.getParameters();

        // Hashtable.put replaces any username the parent already put, so the constructor value is
        // the one sent.
        params.put("username", username);
        params.put("password", password);
        params.put("emailAddress", emailAddress);
        // Weight and units come from stored settings, so they must be set before registering.
        params.put("weight", ConfigurationManager.weight.get());
        params.put("units", ConfigurationManager.unitSystem.get());

        return params;
    }

    protected String getMethodName()
    {
        return "Account.Register";
    }

    protected void processData(byte[] data) throws Exception
    {
        PositionalInputStream pis = null;
        ObjectInputStream ois = null;
        // With no data nothing is parsed and the login state is left unchanged.
        if (data != null)
        {
            try
            {
                pis = new PositionalInputStream(data);
                ois = new ObjectInputStream(pis);
                // Skips the leading type byte before the object body.
                ois.read();
                ois.startReadingObject();
                if (ois.nextFieldPresent())
                {
                    // A session key in the reply marks the user as logged in and records when the
                    // key was obtained.
                    String sess = ois.readUTF();
                    ConfigurationManager.isUserLoggedIn.set(true);
                    ConfigurationManager.sessionKey.set(sess);
                    ConfigurationManager.sessionKeyTimeStamp.set(System
                            .currentTimeMillis());
                }
                if (ois.nextFieldPresent())
                {
                    ConfigurationManager.userId.set(ois.readInt());
                }
                ois.doneReadingObject();

                // Sets the weight message flag when the stored weight is zero in either text form.
                if (ConfigurationManager.weight.get().equals("0")
                        || ConfigurationManager.weight.get().equals("0.0"))
                {
                    ConfigurationManager.showWeightMessage.set(true);
                }
                Debug.debugWrite("Registration successful with userId ="
                        + ConfigurationManager.userId.get());
            }

            catch (Exception e)
            {
                Debug.debugWrite("RU:: IO exception deserializing private message: "
                        + e);
                // Logged and rethrown so the error reaches the caller instead of being treated as
                // a success.
                throw e;
            }
            finally
            {
                try
                {
                    // Each stream is closed in its own try and errors are ignored, so one failed
                    // close does not skip the other.
                    ois.close();
                }
                catch (Exception e)
                {
                }
                try
                {
                    pis.close();
                }
                catch (Exception e)
                {
                }
            }
        }
    }
}
