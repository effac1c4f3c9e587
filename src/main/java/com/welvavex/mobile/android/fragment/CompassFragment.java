package com.welvavex.mobile.android.fragment;

import android.animation.LayoutTransition;
import android.graphics.Matrix;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.welvavex.mobile.android.OutdoorsApplication;
import com.welvavex.mobile.android.R;
import com.welvavex.mobile.android.locations.UserLocation;
import com.welvavex.mobile.android.utilities.AndroidCompassHelper;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.geodetic.Datum;
import com.welvavex.mobile.geodetic.GeodeticCoordinate;
import com.welvavex.mobile.geodetic.GeodeticUtil;
import com.welvavex.mobile.gps.GpsFixData;
import com.welvavex.mobile.gps.LocationListener;
import com.welvavex.mobile.gps.LocationManager;
import com.welvavex.outdoors.gpsapp.dao.PrecisionLocation;
import com.welvavex.outdoors.gpsapp.util.UnitFormatter;

import java.util.concurrent.atomic.AtomicBoolean;

public class CompassFragment extends OutdoorsFragment implements AndroidCompassHelper.CompassListener {

    private ToggleButton northToggle;
    private ImageView roseView;
    private ImageView bearingPointerView;
    private ImageView declinationView;

    private boolean gpsAvailable = false;
    private RadioGroup typeSwitch;
    private RadioButton trueButton;

    private View dataLayout;
    private View nameLayout;
    private TextView nameView;
    private View distanceLayout;
    private TextView distanceView;
    private View positionLayout;
    private TextView positionView;
    private View locationLayout;
    private TextView locationView;
    private View accuracyLayout;
    private TextView accuracyView;
    private View bearingLayout;
    private TextView bearingView;
    private Button clearButton;
	private TextView compassHeadingView;

    private float lastCompassHeading = 0f;
    private final AtomicBoolean updatingCompassHeadingView = new AtomicBoolean(false);

    private boolean pointToTrueNorth = true;
    
    private UserLocation navLocation;
    private GeodeticCoordinate navPoint = null;
    
    private float trueNorth; // true north bearing in degrees
    private float magneticNorth; // magnetic north bearing in degrees
    private GpsFixData lastFix = null;
    private LocationListener locationListener;
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		ViewGroup v = (ViewGroup) inflater.inflate(R.layout.compass_fragment, container, false);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
		    LayoutTransition transition = new LayoutTransition();
		    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
		        transition.enableTransitionType(LayoutTransition.CHANGING);
		    }
		    v.setLayoutTransition(transition);
		}
		return v;
	}
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        clearButton = (Button) getActivity().findViewById(R.id.clearButton);
        roseView = (ImageView) getActivity().findViewById(R.id.rose_view);
        bearingPointerView = (ImageView) getActivity().findViewById(R.id.bearing_view);
        if (bearingPointerView != null) {
        	bearingPointerView.setVisibility(View.GONE);
        }
        declinationView = (ImageView) getActivity().findViewById(R.id.declination_view);
		compassHeadingView = (TextView) getActivity().findViewById(R.id.compass_data);
        
        setupNorthButtons();
        
        locationListener = new LocationListener() {
        	@Override
        	public void gpsStatusChange(int status, long timestamp) {
        	}
        	@Override
        	public void positionChanged(final GpsFixData fix) {
        		// FIX_NOT_UPDATED is a shared marker for no new position, so it is compared by
        		// identity and ignored here.
        		if (fix != null && fix != GpsFixData.FIX_NOT_UPDATED) {
        			if (!gpsAvailable) {
        				// The first valid fix switches the selector to magnetic north and enables
        				// the true-north option.
        				gpsAvailable();
        			}
        			lastFix = fix;
        			FragmentActivity activity = getActivity();
        			if (activity != null) {
        				// Fixes may arrive off the UI thread, so view updates are posted to it. If
        				// the fragment has been detached, the update is dropped.
        				activity.runOnUiThread(new Runnable() {
        					@Override
        					public void run() {
        						updateWaypointViews(fix);
                                updateCompass(fix);
                            }
        				});
        			}
        		}
        	}
        };
        setupWaypointViews();
        setupOrUpdateNavigationControl(true);
        // This is called last so that the north controls and the data views are already bound when
        // it selects magnetic north.
        gpsUnavailable(); // Start by default with GPS not available
    }

    /**
     * This shows the previous and next buttons while following a track or a route. The true
     * argument keeps polling once a second until the current point exists; button clicks pass
     * false, so no extra poll threads are started.
     */
    private void setupOrUpdateNavigationControl(boolean refreshUntilNavPointReady) {
        if (OutdoorsApplication.isNavigatingTrack()) {
            if (OutdoorsApplication.getNavigatingTrackPoint() != null) {
                Button buttonNavigateNext = (Button) getActivity().findViewById(R.id.button_naviate_next);
                buttonNavigateNext.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        OutdoorsApplication.moveToNextPointInTrack();
                        setupOrUpdateNavigationControl(false);
                    }
                });
                Button buttonNavigatePrev = (Button) getActivity().findViewById(R.id.button_naviate_previous);
                buttonNavigatePrev.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        OutdoorsApplication.moveToPrevPointInTrack();
                        setupOrUpdateNavigationControl(false);
                    }
                });
                // The buttons are enabled only where the track allows movement in that direction.
                getActivity().findViewById(R.id.navigate_control).setVisibility(View.VISIBLE);
                if (!OutdoorsApplication.canMoveToNextPointInTrack()) {
                    buttonNavigateNext.setEnabled(false);
                } else {
                    buttonNavigateNext.setEnabled(true);
                }
                if (!OutdoorsApplication.canMoveToPrevPointInTrack()) {
                    buttonNavigatePrev.setEnabled(false);
                } else {
                    buttonNavigatePrev.setEnabled(true);
                }
            } else if (refreshUntilNavPointReady) {
                // The poll sleeps off the UI thread and then posts back to the UI thread, but only
                // while the activity is still attached and not finishing.
                new Thread() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(1000);
                            if (getActivity() != null && !getActivity().isFinishing()) {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        setupOrUpdateNavigationControl(true);
                                    }
                                });
                            }
                        } catch (InterruptedException e) {
                            // Nothing to do here
                        }
                    }
                }.start();
            }
        } else if (OutdoorsApplication.isNavigatingRoute()) {
            if (OutdoorsApplication.getNavigatingRoutePoint() != null) {
                Button buttonNavigateNext = (Button) getActivity().findViewById(R.id.button_naviate_next);
                buttonNavigateNext.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        OutdoorsApplication.moveToNextPointInRoute();
                        setupOrUpdateNavigationControl(false);
                    }
                });
                Button buttonNavigatePrev = (Button) getActivity().findViewById(R.id.button_naviate_previous);
                buttonNavigatePrev.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        OutdoorsApplication.moveToPrevPointInRoute();
                        setupOrUpdateNavigationControl(false);
                    }
                });
                getActivity().findViewById(R.id.navigate_control).setVisibility(View.VISIBLE);
                if (!OutdoorsApplication.canMoveToNextPointInRoute()) {
                    buttonNavigateNext.setEnabled(false);
                } else {
                    buttonNavigateNext.setEnabled(true);
                }
                if (!OutdoorsApplication.canMoveToPrevPointInRoute()) {
                    buttonNavigatePrev.setEnabled(false);
                } else {
                    buttonNavigatePrev.setEnabled(true);
                }
            } else if (refreshUntilNavPointReady) {
                new Thread() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(1000);
                            if (getActivity() != null && !getActivity().isFinishing()) {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        setupOrUpdateNavigationControl(true);
                                    }
                                });
                            }
                        } catch (InterruptedException e) {
                            // Nothing to do here
                        }
                    }
                }.start();
            }
        } else {
            getActivity().findViewById(R.id.navigate_control).setVisibility(View.GONE);
        }
    }

    private void setupNorthButtons() {
        northToggle = (ToggleButton) getActivity().findViewById(R.id.toggle_north_button);
        try {
        	typeSwitch = (RadioGroup) getActivity().findViewById(R.id.compass_type);
        	trueButton = (RadioButton) getActivity().findViewById(R.id.true_button);
        	if (typeSwitch != null) {
        		typeSwitch.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						if (checkedId == R.id.mn_button) {
							selectedMN(group);
						} else {
							selectedTrue(group);
						}
					}
        		});
        	}
        } catch (NoSuchFieldError e) { }
        // When the radio group is present, it replaces the toggle, so the toggle is hidden.
        if (typeSwitch != null) {
        	northToggle.setVisibility(View.GONE);
        }
    }

    /**
     * The compass sensors and location updates are registered here and removed in onPause, so
     * nothing updates while the fragment is hidden.
     */
    @Override
    public void onResume() {
        super.onResume();
        AndroidCompassHelper compassHelper = AndroidCompassHelper.getInstance();
        compassHelper.start(getActivity());
        // A missing sensor is only reported; listening still continues.
        if (!compassHelper.isAccelerometerAvailable() || !compassHelper.isMagnetometerAvailable()) {
            Toast.makeText(getActivity(), R.string.accelerometer_or_magnetometer_not_available, Toast.LENGTH_SHORT).show();
        }
        
        compassHelper.addCompassListener(this);

        LocationManager.addListener(locationListener);
        setupOrUpdateNavigationControl(true);
    }

    @Override
    public void onPause() {
        AndroidCompassHelper.getInstance().removeCompassListener(this);
        LocationManager.removeListener(locationListener);
        super.onPause();
    }

    /**
     * The bearing pointer is visible exactly when a target point is set.
     */
    public void setNavPoint(GeodeticCoordinate point) {
    	navPoint = point;
    	if (navPoint != null && bearingPointerView != null) {
    		bearingPointerView.setVisibility(View.VISIBLE);
    	} else if (bearingPointerView != null) {
    		bearingPointerView.setVisibility(View.GONE);
    	}
    }
    
    /**
     * A null location clears the target and hides the bearing pointer.
     */
    public void setNavLocation(UserLocation userLocation) {
    	navLocation = userLocation;
    	if (navLocation == null) {
    		setNavPoint(null);
    	} else {
    		setNavPoint(navLocation.getLocation());
    	}
    	updateWaypointViews();
    }    
    
	private void gpsAvailable() {
		gpsAvailable = true;
		if (typeSwitch != null) {
			typeSwitch.check(R.id.mn_button);
			trueButton.setEnabled(true);
		} else {
			northToggle.setChecked(true);
		}
	}
    
    /**
     * Without GPS there is no true heading, so the display is forced to magnetic north and the
     * declination indicator is shown.
     */
    private void gpsUnavailable() {
    	gpsAvailable = false;
    	selectedMN(null);
    	if (typeSwitch != null) {
    		typeSwitch.check(R.id.mn_button);
    	} else {
    		northToggle.setChecked(true);
    	}
    	pointToMagneticNorth();
    }

    public void toggleNorthClicked(View sender) {
        if (((ToggleButton) sender).isChecked()) {
            selectedMN(sender);
        } else {
            selectedTrue(sender);
        }
    }

    /**
     * True north needs a GPS fix. Without one, the user is told and the control is put back on
     * magnetic north.
     */
    public void selectedTrue(View sender) {
        if (!gpsAvailable) {
            Toast toast = Toast.makeText(getActivity(), R.string.true_north_unavailable, Toast.LENGTH_LONG);
            toast.show();
            if (typeSwitch != null) {
            	typeSwitch.check(R.id.mn_button);
            } else {
            	northToggle.setChecked(true);
            }
        } else {
            pointToTrueNorth();
            // A null sender means the call came from code rather than a click, so the radio group
            // is updated to match.
            if (sender == null && typeSwitch != null) {
            	typeSwitch.check(R.id.true_button);
            } else {
            	northToggle.setChecked(false);
            }
        }
    }

    public void selectedMN(View sender) {
        pointToMagneticNorth();
        if (sender == null && typeSwitch != null) {
        	typeSwitch.check(R.id.mn_button);
        } else {
        	northToggle.setChecked(true);
        }
    }

    public void pointToTrueNorth() {
        pointToTrueNorth = true;
        declinationView.setVisibility(View.INVISIBLE);
        updateCompass();
    }

    public void pointToMagneticNorth() {
        pointToTrueNorth = false;
        declinationView.setVisibility(View.VISIBLE);
        updateCompass();
    }

    public void updateCompass(GpsFixData newFix) {
        // This only runs when the magnetic compass is turned off in settings and the fix carries a
        // bearing; otherwise the headings are left to compass updates.
        if (!ConfigurationManager.useMagneticCompass.get() && newFix.hasBearing()) {
            trueNorth = newFix.getHeading();
            // The stored declination is degrees times 100, so 1250 means 12.5 degrees, which is
            // subtracted from the GPS heading.
            magneticNorth = newFix.getHeading() - ConfigurationManager.magneticDeclination_x100.get() / 100f;
            // A negative heading is wrapped into 0..360 by adding 360. Example: heading 5 with
            // declination 12.5 gives -7.5, which becomes 352.5.
            if (magneticNorth < 0f) {
                magneticNorth = 360f + magneticNorth;
            }
	        updateCompass();
        }
    }

    
    public void updateCompass(float compassAzimuth) {
        // The sensor azimuth has the declination subtracted to give the magnetic heading, so an
        // azimuth of 3 with a declination of 10 gives -7, which the wrap turns into 353.
        magneticNorth = compassAzimuth - ConfigurationManager.magneticDeclination_x100.get() / 100f;
        if (magneticNorth < 0f) {
            magneticNorth += 360f;
        }
        // The true heading is the raw azimuth reduced modulo 360, while the magnetic heading is
        // only lifted from below zero and is never reduced from above.
        trueNorth = compassAzimuth % 360;

        updateCompass();
    }

    /**
     * The rose follows the selected north. The declination needle is drawn only in magnetic mode.
     * The bearing pointer needs both a target and at least one fix.
     */
    protected void updateCompass() {
        if (pointToTrueNorth) {
            updateCompassNorth(trueNorth);
        } else {
            updateCompassNorth(magneticNorth);
            updateDeclination(trueNorth);
        }
        if (navPoint != null && lastFix != null) {
        	bearingView.setVisibility(View.VISIBLE);
        	float magneticBearing = (float) GeodeticUtil.findTC(lastFix, navPoint);
        	// Both headings are in 0..360, so the difference lies in -360..360; adding 720 keeps
        	// it positive before the modulo. Example: bearing 10, heading 350 gives
        	// (10-350+720)%360 = 20.
        	float bearing = ((magneticBearing - ((pointToTrueNorth) ? trueNorth : magneticNorth))+720)%360;
        	updateBearing(bearing);
        } else {
        	bearingView.setVisibility(View.GONE);
        }
    }

    protected void updateBearing(float degrees) {
    	rotateViewTo(bearingPointerView, degrees);
    }
    
    protected void updateCompassNorth(float degrees) {
    	updateCompassHeadingView(degrees);
    	rotateViewTo(roseView, -degrees);
    }

	private void updateCompassHeadingView(float degrees) {
		// A change of more than 3 degrees is shown at once. Smaller changes only record the value
		// and schedule at most one refresh 2 seconds later, so jitter does not redraw the text on
		// every sensor event.
		if (Math.abs(degrees - lastCompassHeading) > 3f) {
			compassHeadingView.setText(String.format("%.1f", degrees)+"°");
			lastCompassHeading = degrees;
		} else {
			lastCompassHeading = degrees;
			// The compareAndSet keeps a single delayed refresh pending at a time. When it runs,
			// the refresh shows whatever lastCompassHeading holds at that moment.
			if (updatingCompassHeadingView.compareAndSet(false, true)) {
				compassHeadingView.postDelayed(new Runnable() {
					@Override
					public void run() {
						updatingCompassHeadingView.set(false);
						compassHeadingView.setText(String.format("%.1f", lastCompassHeading)+"°");
					}
				}, 2000);
			}
		}
	}
    
    protected void updateDeclination(float degrees) {
        rotateViewTo(declinationView, -degrees);
    }

    /**
     * This rotates the image about its centre using the larger view side as the image size, then
     * scales it down to fit the smaller side. The leftover space goes to the horizontal offset in
     * landscape and to the vertical offset in portrait.
     */
    private void rotateViewTo(ImageView view, float degrees) {
        Matrix matrix = view.getImageMatrix();
        DisplayMetrics dm = getResources().getDisplayMetrics();
        
        int size = Math.min(view.getWidth(), view.getHeight());
        int imgSize = Math.max(view.getWidth(), view.getHeight());
        float mul = 1;
        if (size < imgSize) {
        	// The scale is the ratio of the two sides. Example: a 300x400 view gives mul 0.75 and
        	// a centring offset of (400-300)/2 = 50 pixels.
        	mul = (float) size / (float) imgSize;
        }
        
        int transY = imgSize/2; 
        int transX = imgSize/2;
        
        // Before layout the view has zero size, so the rotation is skipped rather than applied to
        // a matrix with no centre.
        if (transY == 0 || transX == 0) {
            return;
        }

        // These steps must happen in this order: move the centre to the origin, rotate, move back,
        // and only then scale. Changing the order would rotate the image about a corner.
        matrix.setTranslate(-transX, -transY);
        matrix.postRotate(degrees);
        matrix.postTranslate(transX, transY);
        matrix.postScale(1f*mul, 1f*mul);
        
        if (size < imgSize) {
        	if (dm.widthPixels > dm.heightPixels) {
        		matrix.postTranslate((imgSize-size)/2f, 0);
        	} else {
        		matrix.postTranslate(0, (imgSize-size)/2f);
        	}
        }

        view.setImageMatrix(matrix);
        // The MATRIX scale type is required, or the ImageView ignores the matrix that was just
        // set.
        view.setScaleType(ImageView.ScaleType.MATRIX);
        view.invalidate();        
    }

	public void clearNavInfo() {
		clearButton.setVisibility(View.INVISIBLE);
		nameLayout.setVisibility(View.INVISIBLE);
		dataLayout.setVisibility(View.INVISIBLE);
		distanceLayout.setVisibility(View.INVISIBLE);
		positionLayout.setVisibility(View.INVISIBLE);
		bearingLayout.setVisibility(View.INVISIBLE);
	}

    private void updateWaypointViews(){
        int visibility = View.INVISIBLE;

        if (OutdoorsApplication.isNavigatingRoute() || OutdoorsApplication.isNavigatingTrack() || OutdoorsApplication.isNavigatingToPoint()){
            visibility = View.VISIBLE;
        }

        clearButton.setVisibility(visibility);
        nameLayout.setVisibility(visibility);
        dataLayout.setVisibility(visibility);
        distanceLayout.setVisibility(visibility);
        positionLayout.setVisibility(visibility);
        bearingLayout.setVisibility(visibility);	
        if (navLocation != null) {
            nameView.setText(navLocation.getName());
        }
    }
    
    /**
     * A null fix hides the data rows but keeps the name row visible with a notice. Distances and
     * positions are filled in only when there is both a target and a fix.
     */
    private void updateWaypointViews(GpsFixData fix){
        int visibility = View.INVISIBLE;

        if (fix==null || (!OutdoorsApplication.isNavigatingRoute() && !OutdoorsApplication.isNavigatingTrack() && !OutdoorsApplication.isNavigatingToPoint()) ){
            visibility = View.INVISIBLE;
        } else {
        	visibility = View.VISIBLE;
        }

        clearButton.setVisibility(visibility);
        nameLayout.setVisibility(visibility);
        distanceLayout.setVisibility(visibility);
        positionLayout.setVisibility(visibility);
        bearingLayout.setVisibility(visibility);	
        if (fix == null) {
            nameView.setText("GPS unavailable");
            nameLayout.setVisibility(View.VISIBLE);
        }
        if (navLocation != null && fix != null) {
            nameView.setText(navLocation.getName());
			double distance = GeodeticUtil.getAccurateDistance(navLocation.getLocation(), fix);
			UnitFormatter formatter = new UnitFormatter();
            distanceView.setText(formatter.getDisplayDistanceValue(distance));
            positionView.setText(navLocation.getLocation().formatLocation((int) ConfigurationManager.locationFormat.get(), Datum.fromName(ConfigurationManager.datum.get()), ", ", false));
            
            String separator;
            if (getOutdoorsApplication().isTNPApp()) {
            	separator = ", \n";
            } else {
            	separator = ", ";
            }
			locationView.setText(fix.formatLocation((int) ConfigurationManager.locationFormat.get(), Datum.fromName(ConfigurationManager.datum.get()), separator, false));

            //Show mode data and horiz accuracy, if available, otherwise hide
            if (fix.isModeAvailable() && fix.hasLatLonAccuracy()) {
                //If the mode is RTX, display RTX logo instead of text
                if (fix.getMode() == PrecisionLocation.Mode.RTX.getIntValue()){
                    findViewById(R.id.rtx_logo).setVisibility(View.VISIBLE);
                    findViewById(R.id.mode_value).setVisibility(View.GONE);
                } else {
                    findViewById(R.id.rtx_logo).setVisibility(View.GONE);
                    TextView modeNameView = (TextView) findViewById(R.id.mode_value);
                    modeNameView.setText(PrecisionLocation.getModeForValue((int) (fix.getMode())).toString());
                    modeNameView.setVisibility(View.VISIBLE);
                }
                findViewById(R.id.layout_mode).setVisibility(View.VISIBLE);

                accuracyLayout.setVisibility(View.VISIBLE);

                UnitFormatter unitFormatter = new UnitFormatter();

                // The accuracy is divided by 1000 before it is formatted as a distance.
                String[] distanceAndUnit = unitFormatter.getDisplayDistanceValueAndUnit(fix.getLatLonAccuracy() / 1000d);
                accuracyView.setText(distanceAndUnit[0] + " " + distanceAndUnit[1]);
            } else {
                findViewById(R.id.layout_mode).setVisibility(View.GONE);
                accuracyLayout.setVisibility(View.GONE);
            }
        	// This reads navPoint, which is set together with navLocation through setNavLocation.
        	float magneticBearing = (float) GeodeticUtil.findTC(fix, navPoint);
           bearingView.setText(String.format("%2.1f, %2.1f", magneticBearing, trueNorth));
        }
    }
    
	protected void setupWaypointViews() {
		dataLayout =  getActivity().findViewById(R.id.data_layout);
	
		nameLayout = getActivity().findViewById(R.id.name_layout);
		nameView = (TextView) getActivity().findViewById(R.id.waypoint_name);
		distanceLayout = getActivity().findViewById(R.id.distance_layout);
		((TextView) distanceLayout.findViewById(R.id.label_view)).setText(R.string.distance);
		distanceView = (TextView) distanceLayout.findViewById(R.id.value_view);
		
		positionLayout = getActivity().findViewById(R.id.coordinate_layout);
		
		int pointLabelRscId = R.string.location;
		// Route points get a shorter label. This is decided once, when the views are bound.
		if (OutdoorsApplication.isNavigatingRoute() || OutdoorsApplication.getNavigatingRoutePoint() != null) {
			pointLabelRscId = R.string.route_point_short;
		}
		((TextView) positionLayout.findViewById(R.id.label_view)).setText(pointLabelRscId);
		positionView = (TextView) positionLayout.findViewById(R.id.value_view);

		locationLayout = getActivity().findViewById(R.id.location_layout);
		((TextView) locationLayout.findViewById(R.id.label_view)).setText(R.string.my_location);
		locationView = (TextView) locationLayout.findViewById(R.id.value_view);

		accuracyLayout = getActivity().findViewById(R.id.accuracy_layout);
		accuracyLayout.setVisibility(View.GONE);
		((TextView) accuracyLayout.findViewById(R.id.label_view)).setText(R.string.accuracy);
		accuracyView = (TextView) accuracyLayout.findViewById(R.id.value_view);

		bearingLayout = getActivity().findViewById(R.id.bearing_layout);
		((TextView) bearingLayout.findViewById(R.id.label_view)).setText(R.string.bearing);
		bearingView = (TextView) bearingLayout.findViewById(R.id.value_view);
	
		nameView.setText("---");
		distanceView.setText("---");
		positionView.setText("---");
		locationView.setText("---");
		bearingView.setText("---");
	}

	@Override
	public void compassUpdated() {
		// The compass helper is a single shared instance, and the heading is read from it on each
		// notification.
		AndroidCompassHelper compass = AndroidCompassHelper.getInstance();
		updateCompass(compass.getHeading());
	}

	@Override
	public void compassInterference() {}
}
