/*
 * Lets the user pick a unit system and enter a weight, then saves both to ConfigurationManager,
 * with the weight always stored in metric. doUpdate writes the unit system first, then the weight,
 * which it converts when the system is English. A logged-in user's account is then updated on the
 * server while a progress dialog runs. The listener built in onCreate posts to two Handlers:
 * success dismisses the dialog and finishes, and failure dismisses it and shows a toast, leaving
 * the screen open. A user who is not logged in sees the screen finish right away.
 */
package com.welvavex.mobile.android.login;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.welvavex.mobile.android.R;
import com.welvavex.mobile.android.WelvavexBaseActivity;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.debug.Debug;
import com.welvavex.mobile.network.restapi.RestAPIMethod;
import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;
import com.welvavex.outdoors.gpsapp.restapi.AccountUpdate;
import com.welvavex.outdoors.gpsapp.util.UnitFormatter;

/**
 * Handles weight and units input.
 * 
 */
public class WeightActivity
    extends WelvavexBaseActivity
{
    private Spinner unitsSpinner;
    private String[] unitsArray;
    private EditText weightEditText;

    /**
     * Id shared by showDialog, dismissDialog and onCreateDialog for the update progress dialog.
     */
    private static final int DIALOG_UPDATE_PROGRESS = 1;
    private RestAPISuccessFailureListener updateApiListener;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.weight);

        // Index positions match the spinner, so the selected position indexes this array directly.
        unitsArray = getResources().getStringArray(R.array.units);
        unitsSpinner = (Spinner) findViewById(R.id.unitsSpinner);
        ArrayAdapter<String> adapter =
                new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, unitsArray);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        unitsSpinner.setAdapter(adapter);

        unitsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
            {
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {
            }
        });

        weightEditText = (EditText) findViewById(R.id.edit_weight);

        // Created during onCreate, so messages posted from the API callbacks are handled on the
        // thread that ran onCreate.
        final Handler failedHandler = new Handler()
        {

            @Override
            public void handleMessage(Message msg)
            {
                try
                {
                    // dismissDialog throws IllegalArgumentException when no dialog with this id
                    // was shown; the catch keeps a late callback from crashing the activity.
                    dismissDialog(DIALOG_UPDATE_PROGRESS);
                    Toast.makeText(WeightActivity.this, R.string.error_updating_weight,
                            Toast.LENGTH_SHORT).show();
                }
                catch (IllegalArgumentException exc)
                {
                    // Dialog not attached to a window
                }
            }
        };

        final Handler successHandler = new Handler()
        {
            @Override
            public void handleMessage(Message msg)
            {
                try
                {
                    dismissDialog(DIALOG_UPDATE_PROGRESS);
                }
                catch (IllegalArgumentException exc)
                {
                    // Dialog not attached to a window
                }

                // Outside the try, so the screen finishes even when dismissal fails.
                finish();
            }
        };

        updateApiListener = new RestAPISuccessFailureListener()
        {
            @Override
            public void onRestAPIMethodCallSuccess(RestAPIMethod successfulMethod)
            {
                successHandler.sendEmptyMessage(0);
            }

            @Override
            public void onRestAPIMethodCallFailure(RestAPIMethod failedMethod, Exception e)
            {
                // The exception is dropped; the failure toast is always the same fixed message.
                failedHandler.sendEmptyMessage(0);
            }

        };

    }

    public void doUpdate(View view)
    {
        Debug.debugWrite("doUpdate: selected Pos= " + unitsSpinner.getSelectedItemPosition());
        Debug.debugWrite("doUpdate: selected unitsArray()= "
                + unitsArray[unitsSpinner.getSelectedItemPosition()]);

        Debug.debugWrite("doUpdate: selected settting unitSystem to = "
                + getGeodeticUnitsSystem(unitsArray[unitsSpinner.getSelectedItemPosition()]));

        // Written before the weight, because the branch below reads the stored unit system, not
        // the spinner.
        ConfigurationManager.unitSystem.set(getGeodeticUnitsSystem(unitsArray[unitsSpinner.getSelectedItemPosition()]));

        // Taken as typed, without trimming or a format check, and passed as-is to the converter or
        // to storage.
        final String weightValue = weightEditText.getText().toString();
        if (ConfigurationManager.unitSystem.get().equals("english"))
        {
            ConfigurationManager.weight.set(UnitFormatter.convertWeight(
                    "english", "metric",
                    weightValue));
        }
        else
        {
            ConfigurationManager.weight.set(weightValue);
        }

        ConfigurationManager.showWeightMessage.set(false);

        // If the user is logged into the site - update their information regardless
        if (getLoginManager().isUserLoggedIn())
        {
            // start update progress bar
            showDialog(DIALOG_UPDATE_PROGRESS);
            // Unlike the post-registration save, this sends the stored user email with the update.
            AccountUpdate ac = new AccountUpdate(updateApiListener, ConfigurationManager.userEmail.get());
            ac.execute(true);
        }
        else
        {
            // The values are kept only locally in this case.
            finish();
        }
    }

    public String getGeodeticUnitsSystem(String units)
    {
        // A label matching neither string yields "", which doUpdate stores as the unit system
        // while keeping the weight unconverted.
        String unitSystem = "";
        if (units.equals(getString(R.string.english)))
        {
            unitSystem = "english";
        }
        else if (units.equals(getString(R.string.metric)))
        {
            unitSystem = "metric";
        }
        return unitSystem;
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog rtrn = null;
        if (id == DIALOG_UPDATE_PROGRESS)
        {
            ProgressDialog progress = new ProgressDialog(this, R.style.DefaultProgressDialogTheme);
            rtrn = progress;
            progress.setTitle(R.string.updating);
            progress.setIndeterminate(true);
            // Cancelling sets RESULT_CANCELED and finishes, but the result and the stored values
            // from doUpdate stay unchanged.
            progress.setCancelable(true);
            progress.setOnCancelListener(new DialogInterface.OnCancelListener()
            {

                @Override
                public void onCancel(DialogInterface dialog)
                {
                    setResult(RESULT_CANCELED);
                    finish();
                }
            });
        }
        else
        {
            rtrn = super.onCreateDialog(id);
        }

        return rtrn;
    }
}
