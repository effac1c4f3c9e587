/*
 * Turns a typed place name into the preferred location of the active AndroidLocationManager. A
 * keyboard search action or the search button shows a progress view and starts a ForwardGeocode
 * REST call. Its success or failure callback posts to a Handler, which hides progress and then
 * toasts the error or calls showLocationList. A single result is applied at once. Several results
 * are narrowed to those with a locality and offered in a second dialog, where the chosen one is
 * applied. The results field carries data from the success callback to showLocationList.
 */
package com.welvavex.mobile.android.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.welvavex.mobile.WelvavexException;
import com.welvavex.mobile.android.R;
import com.welvavex.mobile.android.gps.AndroidLocationManager;
import com.welvavex.mobile.gps.LocationManager;
import com.welvavex.mobile.network.restapi.RestAPIMethod;
import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;
import com.welvavex.outdoors.gpsapp.mapping.Location;
import com.welvavex.outdoors.gpsapp.restapi.ForwardGeocode;

import java.util.ArrayList;
import java.util.Vector;

public class ForwardGeocodingDialog extends Dialog
{
  private EditText locationEntry;
  /**
   * Kept because the handler and showLocationList cast it to Activity for runOnUiThread, so
   * callers must pass an Activity.
   */
  private Context context;
  private View progressView;
  
  /**
   * Written by the success callback before it posts, and read by showLocationList when the handler
   * runs.
   */
  Vector<Location> results = null;

  public ForwardGeocodingDialog(Context context)
  {
    super(context,R.style.DefaultDialogTheme);
    this.context = context;
  }
  
  public ForwardGeocodingDialog(Context context, int theme)
  {
    super(context, theme);
    this.context = context;
}

  public ForwardGeocodingDialog(Context context, boolean cancelable, OnCancelListener cancelListener)
  {
    super(context, cancelable, cancelListener);
    this.context = context;
  }
  
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    // A window feature must be requested before content is set, so this comes before
    // setContentView.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    super.onCreate(savedInstanceState);
    setContentView(R.layout.forward_geocoding_dialog);


    // Force the dialog to expand to the width of the device
    WindowManager.LayoutParams params = getWindow().getAttributes();
    // FILL_PARENT width stretches the dialog across the screen instead of wrapping its content.
    params.width = WindowManager.LayoutParams.FILL_PARENT;
    getWindow().setAttributes(params);
    
    progressView = findViewById(R.id.find_location_progress);
    
    locationEntry = (EditText)findViewById(R.id.find_location_entry);
    locationEntry.setOnEditorActionListener(new TextView.OnEditorActionListener()
      {
      public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
      {
        boolean handled = false;
        // Only the search action is consumed; returning false for other actions leaves them to
        // default handling. Unlike the button, this path starts a search even when the entry is
        // empty.
        if(actionId == EditorInfo.IME_ACTION_SEARCH)
        {
          startLocationSearch();
          handled = true;
        }
        return handled;
      }    
    });
    
    ImageButton searchButton = (ImageButton) findViewById(R.id.search_button);
    searchButton.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View v)
      {
        // An empty entry gives a short toast and sends no request.
        if(locationEntry.getText().toString().length() != 0)
          startLocationSearch();
        else
          Toast.makeText(getContext(),R.string.enter_valid_location,Toast.LENGTH_SHORT).show();
      }    
    });
    
    
    Button useCurrentLocation = (Button) findViewById(R.id.my_location_button);
    useCurrentLocation.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View v)
      {
        // Sends a null name, 0.0 latitude and longitude and a null time zone, then closes without
        // any search.
        returnResult(null, 0.0, 0.0,null);
        dismiss();
      }    
    });
    
  }

  private void startLocationSearch()
  {
    String freeFormAddress = locationEntry.getText().toString();
    progressView.setVisibility(View.VISIBLE);
    
    // A Handler created with no looper binds to the calling thread's looper, so handleMessage runs
    // on the thread that started the search, here the click or editor thread.
    final Handler handler = new Handler()
    {
      @Override
      public void handleMessage(final Message message)
      {
        progressView.setVisibility(View.GONE);
        // A failure puts the exception in obj, while success sends an empty message whose obj is
        // null. So a null obj routes to showLocationList.
        if(message.obj != null && message.obj instanceof Exception)
        {
          // A WelvavexException shows its own message; any other exception gets a generic error
          // text.
          if (message.obj instanceof WelvavexException)
          {
            ((Activity)context).runOnUiThread(new Runnable()
            {
              public void run()
              {
                Toast.makeText(context, ((Exception)message.obj).getMessage(), Toast.LENGTH_LONG).show();
              }
            });
          }
          else
          {
            ((Activity)context).runOnUiThread(new Runnable()
            {
              public void run()
              {
                Toast.makeText(context, R.string.errorUnexpected, Toast.LENGTH_LONG).show();
              }
            });
          }
        }
        else
          showLocationList();  
      }
    };
    
    RestAPISuccessFailureListener fwdGeocodeCallback = new RestAPISuccessFailureListener()
    {
      @Override
      public void onRestAPIMethodCallFailure(RestAPIMethod method, Exception ex)
      {
        // The exception travels in obj so the handler can tell failure from success.
        Message message = new Message();
        message.obj = ex;
        handler.sendMessage(message);
      }

      @Override
      public void onRestAPIMethodCallSuccess(RestAPIMethod method)
      {
        // Results are stored before the message is posted, so they are in place when
        // showLocationList reads them.
        results = ((ForwardGeocode)method).getResults();

        handler.sendEmptyMessage(0);
      }
    };
    
    // Requests are always sent with the fixed culture code "en-US".
    final String cultureCode = "en-US";
    final RestAPISuccessFailureListener callbackInstance = fwdGeocodeCallback;
    
    ForwardGeocode fwdGeocode =    new ForwardGeocode(callbackInstance,freeFormAddress,cultureCode);
    fwdGeocode.execute(true);
  }

  /**
   * Casts the active location manager to AndroidLocationManager and passes the name, coordinates
   * and time-zone name straight through.
   */
  protected void returnResult(final String locName, double latitude, double longitude, String tmz)
  {
      ((AndroidLocationManager) LocationManager.getActiveLocationManager()).setPreferredLocation(locName, latitude, longitude, tmz);
  }
  
  private void showLocationList()
  {
    // Grows in step with locationNames, so a list index maps to the same Location. For example,
    // results [A with locality, B without, C with] show [A, C], and tapping index 1 applies C.
    final ArrayList<Location> shownLocations = new ArrayList<Location>();
    final DialogInterface.OnClickListener click = new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface arg0, int index) {
        // The list index matches the locations shown in the list, built below.
        Location location = shownLocations.get(index);
        returnResult(location.getDisplayString(),location.getLatitude(),location.getLongitude(),location.getTimeZoneName());
        dismiss();
      }
    };
    
    // Exactly one result is applied directly, without the locality filter.
    if(results.size() == 1)
    {
      Location location = results.firstElement();
      returnResult(location.getDisplayString(),location.getLatitude(),location.getLongitude(),location.getTimeZoneName());
      dismiss();
    }
    else
    {
        ArrayList<String> locationNames = new ArrayList<String>(results.size());
        for(Location location : results)
            if(location.getLocality()!=null && location.getLocality().length()>0)
            {
                locationNames.add(location.getDisplayString());
                shownLocations.add(location);
            }
        // This branch also covers zero results: with nothing to list, a toast appears and this
        // dialog stays open.
        if (locationNames.size() == 0)
        {
            ((Activity)context).runOnUiThread(new Runnable()
            {
              public void run()
              {
                Toast.makeText(context, R.string.no_results, Toast.LENGTH_LONG).show();
              }
            });
        }
        else
        {
        ArrayAdapter<String> adapter =
          new ArrayAdapter<String>(getContext(), R.layout.item_spinner_dropdown, locationNames);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Picking an item runs the click listener above, which applies that location and dismisses
        // this dialog.
        new AlertDialog.Builder(getContext()).setAdapter(adapter, click).show();
  }
    }
  }
    
}
