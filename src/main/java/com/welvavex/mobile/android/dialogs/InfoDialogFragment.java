/*
 * Shows a title and HTML details for a route point, route or track in a dialog fragment. The
 * object is passed in through setTripOrNestedObject before the fragment is shown. onCreateView
 * sets the title at once and builds route-point text on the calling thread. Route and track text
 * is built on a background thread, with a progress bar shown until the text is posted back through
 * the activity's runOnUiThread. Route text is prefixed with a segment length when both child
 * objects are route points, and track text uses childObject1 as a GpsPosition. Other object types
 * show only the dismiss button.
 */
package com.welvavex.mobile.android.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.text.Spanned;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.welvavex.mobile.android.R;
import com.welvavex.mobile.geodetic.GeodeticUtil;
import com.welvavex.outdoors.gpsapp.dao.Route;
import com.welvavex.outdoors.gpsapp.dao.RoutePoint;
import com.welvavex.outdoors.gpsapp.dao.Track;
import com.welvavex.outdoors.gpsapp.tracking.GpsPosition;
import com.welvavex.outdoors.gpsapp.util.UnitFormatter;

public class InfoDialogFragment extends DialogFragment
{
    private Object objectToDisplay;
    /**
     * Their role depends on the displayed type. A route uses both as segment endpoints, and a
     * track uses only the first, cast to GpsPosition.
     */
    private Object childObject1, childObject2;
    public static InfoDialogFragment newInstance()
    {
        InfoDialogFragment f = new InfoDialogFragment();
        // STYLE_NO_FRAME drops the standard dialog frame, and the app theme supplies the look.
        f.setStyle(DialogFragment.STYLE_NO_FRAME, R.style.DefaultDialogTheme);
        return f;
    }
    
    public void setTripOrNestedObject(Object objectToDisplay)
    {
        this.objectToDisplay = objectToDisplay;
    }
       
    public void setChildObjects(Object childObject1,Object childObject2)
    {
        this.childObject1=childObject1;
        this.childObject2=childObject2;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        final View v = inflater.inflate(R.layout.dialog_info_details, container, false);
        Display display = ((WindowManager)getActivity().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay(); 
        // Minimum width is two-thirds of the display width, using integer arithmetic. For example,
        // 1080 px gives 720 and 1000 px gives 666.
        v.setMinimumWidth(display.getWidth() * 2 / 3);
        if (objectToDisplay instanceof RoutePoint)
        {
            RoutePoint rp= (RoutePoint)objectToDisplay;
            TextView tv = (TextView)v.findViewById(R.id.title_Text);
            tv.setText(rp.getName());
            tv.setVisibility(View.VISIBLE);
            tv = (TextView)v.findViewById(R.id.info_text);
            tv.setText(Html.fromHtml(rp.getDisplayTextInHtmlFormat()));
            tv.setVisibility(View.VISIBLE);
        }
        else if (objectToDisplay instanceof Route)
        {
        	// For a route, the title shows immediately while the progress bar stands in for text
        	// that is still being built.
        	final Route r= (Route)objectToDisplay;
            TextView tv = (TextView)v.findViewById(R.id.title_Text);
            tv.setText(r.getName());
            tv.setVisibility(View.VISIBLE);
            v.findViewById(R.id.progress_bar).setVisibility(View.VISIBLE);
            
            // Build the HTML text off the UI thread
            new Thread()
            {
            	public void run()
            	{
            		// The segment prefix is an empty string unless both children are route points,
            		// in which case the route's own text follows it.
            		final Spanned html = Html.fromHtml(getDisplayTextInHtmlFormatForSegment(childObject1, childObject2)+r.getDisplayTextInHtmlFormat());
            		final FragmentActivity activity = getActivity();
            		// The fragment may be detached, or its activity gone, before the thread
            		// finishes. In that case the text is dropped and nothing touches the view.
            		if(activity != null && !isDetached())
            		{
            			activity.runOnUiThread(new Runnable()
                		{
                			public void run()
                			{
                                TextView tv = (TextView)v.findViewById(R.id.info_text);
                                tv.setText(html);
                                tv.setVisibility(View.VISIBLE);
                                v.findViewById(R.id.progress_bar).setVisibility(View.GONE);
                			}
                		});
            		}
            	}
            }.start();
        }
        else if (objectToDisplay instanceof Track)
        {
            final Track trk= (Track)objectToDisplay;
            TextView tv = (TextView)v.findViewById(R.id.title_Text);
            tv.setText(trk.getName());
            tv.setVisibility(View.VISIBLE);
            v.findViewById(R.id.progress_bar).setVisibility(View.VISIBLE);
            new Thread()
            {
            	public void run()
            	{
            		// A null childObject1 passes this cast. Any other type that is not a
            		// GpsPosition throws ClassCastException on this worker thread.
            		final Spanned html = Html.fromHtml(trk.getDisplayTextInHtmlFormat((GpsPosition)childObject1));
            		final FragmentActivity activity = getActivity();
            		// Same guard as the route branch: the text is applied only while an activity
            		// is attached.
            		if(activity != null && !isDetached())
            		{
            			activity.runOnUiThread(new Runnable()
                		{
                			public void run()
                			{
                                TextView tv = (TextView)v.findViewById(R.id.info_text);
                                tv.setText(html);
                                tv.setVisibility(View.VISIBLE);
                                v.findViewById(R.id.progress_bar).setVisibility(View.GONE);
                			}
                		});
            		}
            	}
            }.start();

        }

        // Every path shows this button, and it only dismisses the fragment.
        Button b = (Button)v.findViewById(R.id.neutral_button);
        b.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                dismiss();
            }
        });
        b.setVisibility(View.VISIBLE);
        return v;
    }

    /**
     * Returns an empty string unless both objects are RoutePoints. Otherwise it returns a bold
     * "Segment length" label and the formatted distance between them, each followed by a line
     * break.
     */
    private String getDisplayTextInHtmlFormatForSegment(Object childObject1,Object childObject2)
    {
        StringBuffer buffer= new StringBuffer("");
        if (childObject1 instanceof RoutePoint && childObject2 instanceof RoutePoint)
        {
            UnitFormatter uf=new UnitFormatter();
            RoutePoint rp1=(RoutePoint)childObject1;    
            RoutePoint rp2=(RoutePoint)childObject2;
            // GeodeticUtil computes the distance between the two points, and UnitFormatter turns
            // it into display text.
            buffer.append("<b>").append("Segment length").append("</b>").append("<br>").append(uf.getDistanceValue(GeodeticUtil.getDistance(rp1,rp2))).append("<br>");          
        }
        return buffer.toString();
    }

}
