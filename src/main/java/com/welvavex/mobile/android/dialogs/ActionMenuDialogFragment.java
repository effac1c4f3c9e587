/*
 * Shows a frameless popup menu for a RoutePoint, Route or Track and turns each button tap into a
 * navigation start. The caller creates it with newInstance, hands over the object, optional child
 * objects and listeners through the setters, then shows it; onCreateView picks the button set from
 * the object's runtime type. Each navigation button dismisses the menu, stores the target on the
 * application through OutdoorsApplication, tells the matching listener if one is set, and asks a
 * TrackingBaseActivity host to refresh through updatedWaypoint. The details button instead opens
 * an InfoDialogFragment carrying the same object and children.
 */
package com.welvavex.mobile.android.dialogs;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.welvavex.mobile.android.Constants;
import com.welvavex.mobile.android.OutdoorsApplication;
import com.welvavex.mobile.android.R;
import com.welvavex.mobile.android.TrackingBaseActivity;
import com.welvavex.outdoors.gpsapp.dao.Route;
import com.welvavex.outdoors.gpsapp.dao.RoutePoint;
import com.welvavex.outdoors.gpsapp.dao.Track;

public class ActionMenuDialogFragment extends DialogFragment {

	/**
	 * Read once in onCreateView to choose the buttons, and read again at tap time by the Route and
	 * Track handlers; null or any other type leaves every button untouched.
	 */
	private Object objectToDisplay;
	
	/**
	 * Not used by the menu itself; these are only passed on to InfoDialogFragment in
	 * showInfoDialog.
	 */
	private Object childObject1;
	private Object childObject2;

	/**
	 * Each listener is optional and read at tap time, so it may be set before or after the view is
	 * built; a null one is simply skipped.
	 */
	private RoutePointActionSelectedListener routePointActionListener;
	private RouteActionSelectedListener routeActionSelectedListener;
	private TrackActionSelectedListener trackActionSelectedListener;

	/**
	 * STYLE_NO_FRAME drops the dialog frame and R.style.DefaultDialogTheme supplies the look;
	 * setStyle has to run before the dialog is created, so it is applied right after construction.
	 */
	public static ActionMenuDialogFragment newInstance(){
		ActionMenuDialogFragment f = new ActionMenuDialogFragment();
		f.setStyle(DialogFragment.STYLE_NO_FRAME, R.style.DefaultDialogTheme);
		return f;
	}

	public void setRoutePointActionSelectedListener(RoutePointActionSelectedListener actionListener) {
		this.routePointActionListener = actionListener;
    }
	
	public void setRouteActionSelectedListener(RouteActionSelectedListener actionListener) {
		this.routeActionSelectedListener = actionListener;
    }
	
	public void setTrackActionSelectedListener(TrackActionSelectedListener actionListener) {
		this.trackActionSelectedListener = actionListener;
    }
	

	/**
	 * Must be called before the dialog is shown, since onCreateView decides the visible buttons
	 * from this value only once.
	 */
	public void setTripOrNestedObject(Object trip) {
        this.objectToDisplay = trip;
    }

	public void setChildObjects(Object child1, Object child2) {
        this.childObject1 = child1;
        this.childObject2 = child2;
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.dialog_popup_info_menu, container);

		// Only the buttons set up in the matching branch are made visible here; the rest keep
		// whatever visibility the layout gives them.
		if( objectToDisplay instanceof RoutePoint) {
				// The point is captured when the view is built, so a later setTripOrNestedObject
				// call does not change which point a tap navigates to.
				final RoutePoint rp = (RoutePoint)objectToDisplay;
				Button b = (Button)v.findViewById(R.id.show_details_button);
				b.setOnClickListener( new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						showInfoDialog();
					}
				});
				b.setVisibility(View.VISIBLE);

				Button b1 = (Button)v.findViewById(R.id.goto_routepoint_button);
				b1.setOnClickListener( new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Every navigation handler runs in this order: dismiss the menu, store the
						// target on the application, notify the listener, then ask a
						// TrackingBaseActivity host to refresh; hosts of other types get no
						// refresh call.
						ActionMenuDialogFragment.this.dismiss();
		            	FragmentActivity activity = getActivity();
						
			            OutdoorsApplication.setNavigatingRoutePoint(activity.getApplication(), rp);
			            if(routePointActionListener != null) routePointActionListener.onGotoStarted(rp);
			            if(activity instanceof TrackingBaseActivity) {
			            	((TrackingBaseActivity) activity).updatedWaypoint();
			            }
					}
				});
				b1.setVisibility(View.VISIBLE);
		} else if(objectToDisplay instanceof Route) {
				Button b = (Button)v.findViewById(R.id.goto_beginning_button);
				b.setOnClickListener( new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						ActionMenuDialogFragment.this.dismiss();
		            	FragmentActivity activity = getActivity();
			            // The three Route buttons differ only in the last argument passed here (1,
			            // 2 or 3) and in which listener callback follows.
			            OutdoorsApplication.startNavigatingRoute(activity.getApplication(), (Route)objectToDisplay, true, 1);
			            if(routeActionSelectedListener != null) routeActionSelectedListener.onGotoBeginningStarted((Route)objectToDisplay);
			            if(activity instanceof TrackingBaseActivity) {
			            	((TrackingBaseActivity) activity).updatedWaypoint();
			            }
					}
				});
				b.setVisibility(View.VISIBLE);

				
				Button b1 = (Button)v.findViewById(R.id.goto_end_button);
				b1.setOnClickListener( new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						ActionMenuDialogFragment.this.dismiss();
		            	FragmentActivity activity = getActivity();
			            OutdoorsApplication.startNavigatingRoute(activity.getApplication(), (Route)objectToDisplay, true, 2);
			            if(routeActionSelectedListener != null) routeActionSelectedListener.onGotoEndStarted((Route)objectToDisplay);
			            if(activity instanceof TrackingBaseActivity) {
			            	((TrackingBaseActivity) activity).updatedWaypoint();
			            }
					}
				});
				b1.setVisibility(View.VISIBLE);
				
				Button b2 = (Button)v.findViewById(R.id.goto_nearest_button);
				b2.setOnClickListener( new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						ActionMenuDialogFragment.this.dismiss();
		            	FragmentActivity activity = getActivity();						
			            OutdoorsApplication.startNavigatingRoute(activity.getApplication(), (Route)objectToDisplay, true, 3);
			            if(routeActionSelectedListener != null) routeActionSelectedListener.onGotoNearestStarted((Route)objectToDisplay);
			            if(activity instanceof TrackingBaseActivity) {
			            	((TrackingBaseActivity) activity).updatedWaypoint();
			            }
					}
				});
				b2.setVisibility(View.VISIBLE);

		} else if(objectToDisplay instanceof Track) {

			// Same three buttons and the same order of steps as the Route branch, but the target
			// goes to startNavigatingTrack and the Track listener.
			Button b = (Button)v.findViewById(R.id.goto_beginning_button);
			b.setOnClickListener( new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ActionMenuDialogFragment.this.dismiss();
	            	FragmentActivity activity = getActivity();						
		            OutdoorsApplication.startNavigatingTrack(activity.getApplication(), (Track)objectToDisplay, true, 1);
		            if(trackActionSelectedListener != null) trackActionSelectedListener.onGotoBeginningStarted((Track)objectToDisplay);
		            if(activity instanceof TrackingBaseActivity) {
		            	((TrackingBaseActivity) activity).updatedWaypoint();
		            }					
				}
			});
			b.setVisibility(View.VISIBLE);
			
			Button b1 = (Button)v.findViewById(R.id.goto_end_button);
			b1.setOnClickListener( new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ActionMenuDialogFragment.this.dismiss();
	            	FragmentActivity activity = getActivity();						

		            OutdoorsApplication.startNavigatingTrack(activity.getApplication(), (Track)objectToDisplay, true, 2);
		            if(trackActionSelectedListener != null) trackActionSelectedListener.onGotoEndStarted((Track)objectToDisplay);
		            if(activity instanceof TrackingBaseActivity) {
		            	((TrackingBaseActivity) activity).updatedWaypoint();
		            }					
				}
			});
			b1.setVisibility(View.VISIBLE);
			
			Button b2 = (Button)v.findViewById(R.id.goto_nearest_button);
			b2.setOnClickListener( new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ActionMenuDialogFragment.this.dismiss();
	            	FragmentActivity activity = getActivity();						

		            OutdoorsApplication.startNavigatingTrack(activity.getApplication(), (Track)objectToDisplay, true, 3);
		            if(trackActionSelectedListener != null) trackActionSelectedListener.onGotoNearestStarted((Track)objectToDisplay);
		            if(activity instanceof TrackingBaseActivity) {
		            	((TrackingBaseActivity) activity).updatedWaypoint();
		            }					
				}
			});
			b2.setVisibility(View.VISIBLE);
			
		} else if(objectToDisplay instanceof Track) {

			Button b = (Button)v.findViewById(R.id.goto_beginning_button);
			b.setOnClickListener( new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ActionMenuDialogFragment.this.dismiss();
	            	FragmentActivity activity = getActivity();						
		            OutdoorsApplication.startNavigatingTrack(activity.getApplication(), (Track)objectToDisplay, true, 1);
		            if(trackActionSelectedListener != null) trackActionSelectedListener.onGotoBeginningStarted((Track)objectToDisplay);
		            if(activity instanceof TrackingBaseActivity) {
		            	((TrackingBaseActivity) activity).updatedWaypoint();
		            }					
				}
			});
			b.setVisibility(View.VISIBLE);
			
			Button b1 = (Button)v.findViewById(R.id.goto_end_button);
			b1.setOnClickListener( new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ActionMenuDialogFragment.this.dismiss();
	            	FragmentActivity activity = getActivity();						

		            OutdoorsApplication.startNavigatingTrack(activity.getApplication(), (Track)objectToDisplay, true, 2);
		            if(trackActionSelectedListener != null) trackActionSelectedListener.onGotoEndStarted((Track)objectToDisplay);
		            if(activity instanceof TrackingBaseActivity) {
		            	((TrackingBaseActivity) activity).updatedWaypoint();
		            }					
				}
			});
			b1.setVisibility(View.VISIBLE);
			
			Button b2 = (Button)v.findViewById(R.id.goto_nearest_button);
			b2.setOnClickListener( new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ActionMenuDialogFragment.this.dismiss();
	            	FragmentActivity activity = getActivity();						

		            OutdoorsApplication.startNavigatingTrack(activity.getApplication(), (Track)objectToDisplay, true, 3);
		            if(trackActionSelectedListener != null) trackActionSelectedListener.onGotoNearestStarted((Track)objectToDisplay);
		            if(activity instanceof TrackingBaseActivity) {
		            	((TrackingBaseActivity) activity).updatedWaypoint();
		            }					
				}
			});
			b2.setVisibility(View.VISIBLE);
			
		}
		
		return v;
	}

    /**
     * One transaction removes any fragment found under the shared dialog tag, then show adds the
     * info dialog under that same tag and commits, so the new dialog takes the place of the one
     * found; this menu stays open unless it was itself the fragment found.
     */
    private void showInfoDialog() {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment prev = getFragmentManager().findFragmentByTag(Constants.Fragment.Tag.dialog);
        if (prev != null) {
            ft.remove(prev);
        }

        InfoDialogFragment newFragment = InfoDialogFragment.newInstance();
        newFragment.setTripOrNestedObject(objectToDisplay);
        newFragment.setChildObjects(childObject1, childObject2);
        newFragment.show(ft, Constants.Fragment.Tag.dialog);
    }
    
    

	/**
	 * These callbacks fire after the menu is dismissed and the application already holds the new
	 * navigation target.
	 */
	public interface TrackActionSelectedListener {
		public void onGotoBeginningStarted(Track track);
		public void onGotoEndStarted(Track track);
		public void onGotoNearestStarted(Track track);
	}
	public interface RouteActionSelectedListener {
		public void onGotoBeginningStarted(Route route);
		public void onGotoEndStarted(Route route);
		public void onGotoNearestStarted(Route route);
	}
	public interface RoutePointActionSelectedListener {
		public void onGotoStarted(RoutePoint rp);
	}
}
