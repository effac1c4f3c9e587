/*
 * Runs the login screen's layout as a sign-up form: it collects a display name, email, a password
 * and its confirmation, a newsletter choice and, when the static prompt flag is set, a weight with
 * units. doRegistration reads the fields, validates them, shows a progress dialog and sends
 * RegisterUser with the listener built in setupHandlers. Listener callbacks are posted to
 * Handlers, and the success Handler saves credentials and then shows the completion dialog.
 * Pressing OK either finishes or swaps the form for the weight panel, whose save button stores a
 * metric weight and sends AccountUpdate.
 */
package com.welvavex.mobile.android.login;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import com.welvavex.mobile.WelvavexException;
import com.welvavex.mobile.android.R;
import com.welvavex.mobile.android.messages.MessageManager;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.debug.Debug;
import com.welvavex.mobile.network.restapi.RestAPIMethod;
import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;
import com.welvavex.outdoors.gpsapp.restapi.AccountUpdate;
import com.welvavex.outdoors.gpsapp.restapi.RegisterUser;
import com.welvavex.outdoors.gpsapp.util.UnitFormatter;

/**
 * Handles user registration and weight and units input.
 * 
 */

public class RegisterActivity
    extends LoginActivity
{

    /**
     * Dialog id passed to showDialog on success and matched in onCreateDialog; any other id goes
     * to the superclass.
     */
    protected static int DIALOG_REGISTRATION_COMPLETED = 3;
    /**
     * Static, so it is shared by every instance; set it before onCreate, because setupViews reads
     * it to decide whether the weight views get bound, and the OK button reads it again.
     */
    private static boolean promptForWeight = false;

    protected EditText confirmPasswordView;
    protected EditText emailAddressView;
    private CheckBox newsletterCheckBox;

    protected String confirmPassword;
    protected String emailAddress;
    protected String weight;

    protected Spinner spinnerUnits;
    protected EditText editWeight;
    private String[] unitsArray;
    private Dialog progress;
    /**
     * Built in setupHandlers and handed to startRegistration by doRegistration.
     */
    private RestAPISuccessFailureListener registerApiListener;

    @Override
    protected int layoutRes()
    {
        return R.layout.register;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setupViews();
    }

    @Override
    protected void setupViews()
    {
        super.setupViews();

        // Runs before any button can be tapped, so registerApiListener is never null when
        // doRegistration uses it.
        setupHandlers();

        ((Button) findViewById(R.id.login_button)).setText(R.string.register);

        confirmPasswordView = (EditText) findViewById(R.id.edit_password_confirm);
        emailAddressView = (EditText) findViewById(R.id.edit_email);

        newsletterCheckBox = (CheckBox) findViewById(R.id.news_lettercheckBox);

        // When the flag is false, editWeight and spinnerUnits stay null, and checkWeight treats
        // null as "no weight to check".
        if (promptForWeight)
        {
            // setup weight layout
            editWeight = (EditText) findViewById(R.id.edit_weight);

            // The spinner shows this array in order, so unitsArray[getSelectedItemPosition()]
            // gives back the selected label.
            unitsArray = getResources().getStringArray(R.array.weightUnits);

            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                    android.R.layout.simple_spinner_item, unitsArray);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinnerUnits = (Spinner) findViewById(R.id.unitsSpinner);
            spinnerUnits.setAdapter(adapter);

            editWeight.setVisibility(View.VISIBLE);
            spinnerUnits.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void setupTextWatcher(TextWatcher textWatcher)
    {
        // Only the two registration-only fields get the watcher in this override.
        confirmPasswordView.addTextChangedListener(textWatcher);
        emailAddressView.addTextChangedListener(textWatcher);
    }

    @Override
    protected void updateHeader()
    {
        if (headerText != null)
        {
            boolean isProduction = false;
            // indexOf returns -1 when the server URL has no "vdev" in it; a URL containing it
            // gives the register label followed by " (vdev)".
            if (ConfigurationManager.serverUrl.get().indexOf("vdev") == -1)
            {
                isProduction = true;
            }

            if (!isProduction)
            {
                headerText.setText(getString(R.string.register) + " (vdev)");
            }
            else
            {
                headerText.setText(getString(R.string.register));
            }
        }
    }

    public static void setShouldPromptForWeight(boolean promptForWeight)
    {
        RegisterActivity.promptForWeight = promptForWeight;
    }

    @Override
    protected boolean checkLoginInput()
    {
        // Needs updateValues to have run first, since confirmPassword and emailAddress are read
        // directly. The && chain stops at the first failing check, so at most one error toast
        // appears per attempt.
        boolean rtrn = false;

        // Verify fields are entered
        if (checkDisplayName() && checkEmail() && checkPassword())
        {
            // Exact, case-sensitive comparison; confirmPassword was trimmed in updateValues.
            if (!confirmPassword.equals(password))
            {
                showToast(getString(R.string.error_password_mismatch));
            }
            else
            {
                // Passwords match, validate the weight last
                if (checkWeight())
                {
                    rtrn = true;
                }
            }
        }

        return rtrn;
    }

    /**
     * Always passes here; it stays protected and non-final so a subclass can add a check.
     */
    protected boolean checkDisplayName()
    {
        return true;
    }

    protected boolean checkEmail()
    {
        String mailRegEx = "^.+@[^\\.].*\\.[a-z]{2,}$";
        boolean rtrn = true;

        if (!emailAddress.matches(mailRegEx))
        {
            showToast(getString(R.string.error_emailAddress));
            rtrn = false;
        }

        return rtrn;
    }

    protected boolean checkWeight()
    {
        boolean rtrn = true;
        // Null when no weight was requested, and then this returns true without touching the
        // configuration.
        if (editWeight != null)
        {
            final String valueAsString = editWeight.getText().toString().trim();
            // Whole digits with an optional one- or two-digit fraction: "72" and "72.5" pass,
            // while "72.", ".5" and "72.505" fail.
            if (!valueAsString.matches("^[0-9]+(\\.[0-9]{1,2})?$"))
            {
                showToast(getString(R.string.error_invalid_weight));
                rtrn = false;
            }
            else
            {
                // Only the lbs label counts as English, and that value is converted so the stored
                // weight is always metric.
                if ("english".equals(getWeightUnitSystem(unitsArray[spinnerUnits.getSelectedItemPosition()])))
                {
                    // convert from english to metric
                    ConfigurationManager.weight.set(UnitFormatter.convertWeight(
                            "english", "metric",
                            editWeight.getText().toString().trim()));
                }
                else
                {
                    ConfigurationManager.weight.set(valueAsString);
                }
                Debug.debugWrite("RA:: weight = " + ConfigurationManager.weight + " "
                        + unitsArray[spinnerUnits.getSelectedItemPosition()]);
                // Cleared only after a weight has been stored.
                ConfigurationManager.showWeightMessage.set(false);
            }
        }
        return rtrn;
    }

    @Override
    protected void updateValues()
    {
        super.updateValues();
        confirmPassword = confirmPasswordView.getText().toString().trim();
        emailAddress = emailAddressView.getText().toString().trim();
        // The newsletter choice is saved at once, before validation, so it is kept even if the
        // checks then fail.
        ConfigurationManager.usernewsLetter.set(newsletterCheckBox.isChecked());
    }

    protected void startRegistration(RestAPISuccessFailureListener apiListener)
    {
        // Reset so the Handlers act on this attempt's result even if an earlier one was cancelled.
        loginCancelled = false;
        RegisterUser registerUser =
                new RegisterUser(apiListener, username, password, emailAddress);
        registerUser.execute(true);
    }

    public void doRegistration(View v)
    {
        // Fields are read first because checkLoginInput works on the copied values, not on the
        // views.
        updateValues();

        if (checkLoginInput())
        {
            // The email is stored only once every check has passed.
            ConfigurationManager.userEmail.set(emailAddress);
            // Hiding keypad
            InputMethodManager inputMethodManager =
                    (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
            // start register progress bar
            showProgressDialog(R.string.login, loginCancelListener(), false);
            startRegistration(registerApiListener);
        }
    }

    public void doSaveWeight(View v)
    {
        // Showing toast for invalid weight
        if (editWeight != null)
        {
            // Same format rule and unit handling as checkWeight, used for the weight panel shown
            // after registration.
            final String valueAsString = editWeight.getText().toString().trim();
            if (!valueAsString.matches("^[0-9]+(\\.[0-9]{1,2})?$"))
            {
                showToast(getString(R.string.error_invalid_weight));
            }
            else
            {
                if ("english".equals(getWeightUnitSystem(unitsArray[spinnerUnits.getSelectedItemPosition()])))
                {
                    ConfigurationManager.weight.set(UnitFormatter.convertWeight(
                            "english", "metric",
                            editWeight.getText().toString().trim()));
                }
                else
                {
                    ConfigurationManager.weight.set(valueAsString);
                }
                Debug.debugWrite("RA:: weight = " + ConfigurationManager.weight + " "
                        + unitsArray[spinnerUnits.getSelectedItemPosition()]);
                ConfigurationManager.showWeightMessage.set(false);

                // start update weight progress bar
                showProgressDialog(R.string.update);

                // Register update listener
                RestAPISuccessFailureListener accntUpdateListener =
                        new RestAPISuccessFailureListener()
                        {
                            // Both outcomes lead here, so the dialog closes and the screen
                            // finishes whether or not the update succeeded; a failure shows no
                            // message.
                            Handler weightUpdateHandler = new Handler()
                            {
                                @Override
                                public void handleMessage(Message msg)
                                {
                                    // Cancel the dialog
                                    dismissProgressDialog();
                                    finish();
                                }
                            };

                            @Override
                            public void onRestAPIMethodCallSuccess(RestAPIMethod successfulMethod)
                            {
                                weightUpdateHandler.sendEmptyMessage(0);
                            }

                            @Override
                            public void onRestAPIMethodCallFailure(RestAPIMethod failedMethod, Exception e)
                            {
                                weightUpdateHandler.sendEmptyMessage(0);
                            }
                        };

                // Register the information to the server
                AccountUpdate ac = new AccountUpdate(accntUpdateListener, null);
                ac.execute(true);
            }
        }
    }

    public void doSkip(View v)
    {
        // Leaves without saving a weight; RESULT_OK was already set by the completion dialog.
        finish();
    }

    private String getWeightUnitSystem(String units)
    {
        String unitSystem = "metric";
        // Compares against the localized lbs string, so any other label, including an unexpected
        // one, maps to "metric".
        if (units.equals(getString(R.string.lbs)))
        {
            unitSystem = "english";
        }
        return unitSystem;
    }

    protected void setupHandlers()
    {
        // Handlers made with no arguments attach to the thread running setupHandlers, so callbacks
        // that arrive on any thread do their dialog and toast work there.
        final Handler failedHandler = new Handler()
        {
            @Override
            public void handleMessage(Message msg)
            {
                // A cancelled attempt shows nothing, even though the request may still finish.
                if (!loginCancelled)
                {
                    dismissProgressDialog();
                    // Show the WelvavexException's message if there is one, otherwise the
                    // default message given by msg.what.
                    if (null != msg.obj && msg.obj instanceof WelvavexException)
                    {
                        showToast(((Exception) msg.obj).getMessage());
                    }
                    else
                    {
                        // msg.what holds a string resource id as a fallback message, set to the
                        // login-failed text by the listener below.
                        showToast(getString(msg.what));
                    }
                }
            }
        };

        final Handler successHandler = new Handler()
        {
            @Override
            public void handleMessage(Message msg)
            {
                if (!loginCancelled)
                {
                    dismissProgressDialog();
                    // The order is credentials, then login state, then a message fetch, and the
                    // dialog last, so the user is logged in before OK can finish the screen.
                    getLoginManager().updateCredentials(username, password);
                    getLoginManager().loginSuccessful();
                    MessageManager.getInstance().fetchMessagesFromServer(null);
                    showDialog(DIALOG_REGISTRATION_COMPLETED);
                }
            }
        };

        registerApiListener = new RestAPISuccessFailureListener()
        {
            @Override
            public void onRestAPIMethodCallFailure(RestAPIMethod failedMethod, Exception e)
            {
                Message failMessage = new Message();
                failMessage.what = R.string.error_login_failed;
                // The exception rides along in obj so the Handler can show a WelvavexException's
                // own message.
                failMessage.obj = e;
                failedHandler.sendMessage(failMessage);
            }

            @Override
            public void onRestAPIMethodCallSuccess(RestAPIMethod successfulMethod)
            {
                successHandler.sendEmptyMessage(0);
            }

        };
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog rtrn = null;
        // With the flag set, OK keeps the activity open and swaps the registration panel for the
        // weight panel instead of finishing.
        if (id == DIALOG_REGISTRATION_COMPLETED)
        {
            AlertDialog alertDialog =
                    new AlertDialog.Builder(this).setMessage(
                            getString(R.string.registration_successful)).setPositiveButton(
                            R.string.ok, new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    setResult(RESULT_OK);
                                    if (promptForWeight)
                                    {
                                        ((LinearLayout) findViewById(R.id.registration))
                                                .setVisibility(View.GONE);
                                        ((RelativeLayout) findViewById(R.id.weight))
                                                .setVisibility(View.VISIBLE);
                                    }
                                    else
                                    {
                                        finish();
                                    }
                                }
                            }).create();
            rtrn = alertDialog;
        }
        else
        {
            // Kept in a field so the dialog built by the superclass for other ids stays reachable.
            progress = super.onCreateDialog(id);
            rtrn = progress;
        }
        return rtrn;
    }

    @Override
    public boolean onSearchRequested()
    {
        // Disables the search key on the registration screen
        return false;
    }
}
