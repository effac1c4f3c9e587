/*
 * Shows a GPS fix as editable position text and reads a coordinate back from the fields the user
 * may have edited. The text can be degrees with optional minutes and seconds, UTM fields, or one
 * MGRS/USNG string. updatePosition stores a fix and calls updateViews, which picks the visible
 * layout from positionFormat and fills it through GeodeticUtil.formatGeodeticCoordinate, then
 * refreshes the mode and accuracy rows. getPosition returns the stored fix unless editOn is set,
 * in which case it parses the fields of the active format into WGS84. fetchViews, run from
 * onFinishInflate, must come before the other methods, because it caches child views and wires the
 * format spinner. The stationary toggle state lives in private SharedPreferences under
 * "stationary_mode_on".
 */
package com.welvavex.mobile.android.widgets;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.welvavex.mobile.WelvavexException;
import com.welvavex.mobile.android.R;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.geodetic.Datum;
import com.welvavex.mobile.geodetic.GeodeticCoordinate;
import com.welvavex.mobile.geodetic.GeodeticUtil;
import com.welvavex.mobile.geodetic.IllegalCoordinateFormatException;
import com.welvavex.mobile.geodetic.UTMCoordinate;
import com.welvavex.mobile.gps.GpsFixData;
import com.welvavex.outdoors.gpsapp.dao.PrecisionLocation;
import com.welvavex.outdoors.gpsapp.util.UnitFormatter;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PositionEntryView extends LinearLayout {
	/**
	 * Built once in fetchViews; its non-null value also guards the lookup of usngTextEdit, so that
	 * lookup happens only on the first call.
	 */
	private TextWatcher usngTextSeparator;
	private EditText gridZoneTextEdit;
	private EditText eastingTextEdit;
	private EditText northingTextEdit;
	private EditText usngTextEdit;
	/**
	 * The six degree, minute and second fields are cached by fetchViews and again by
	 * updateViews(int); setManualLocationEditingListener wires only those that are non-null when
	 * it runs.
	 */
	private EditText degTextEditLat;
	private EditText minTextEditLat;
	private EditText secTextEditLat;
	private EditText degTextEditLon;
	private EditText minTextEditLon;
	private EditText secTextEditLon;
	private View stationaryModeView;
	private ToggleButton stationaryModeToggleButton;
	private ImageButton stationaryModeToolTipButton;
	private TextView timeToFixTextView;
	/**
	 * Null until setupDirButton runs from updateViews(int), so a listener installed before the
	 * first degrees-layout refresh skips these buttons.
	 */
	private ToggleButton dirButtonLat;
	private ToggleButton dirButtonLon;
	private View.OnFocusChangeListener locationEditTextFocusChangeListener;
	private SharedPreferences sharedPrefs;
	private Context mContext;
	/**
	 * Read from ConfigurationManager at construction and again after each spinner choice. Degree
	 * entry reads only degrees for 0, adds minutes for 1 and minutes plus seconds for 2. 3 and 5
	 * show the UTM fields, 4 and 6 the single text field, and any other value falls to the degree
	 * layout.
	 */
	private int positionFormat = (int) ConfigurationManager.locationFormat
			.get();
	/**
	 * Used both to format displayed text and to interpret typed text; replaced only when a spinner
	 * choice returns a new datum.
	 */
	private Datum datum = Datum.fromName(ConfigurationManager.datum.get());
	/**
	 * Last accepted fix; null until the first updatePosition call.
	 */
	private GpsFixData position;
	
	/**
	 * False makes getPosition return the stored fix untouched. It becomes true through setEditOn
	 * or when any wired location field gains focus.
	 */
	private boolean editOn = false;
	
	private final Handler customHandler = new Handler();
	/**
	 * Set once when the view is built, so the timer shows time since construction, not since the
	 * last accepted fix.
	 */
	private long startTime = SystemClock.elapsedRealtime();
	
	/**
	 * Runs only when posted by updatePosition and does not repost itself, so the text changes once
	 * per accepted stationary fix. For example, 95000 ms elapsed becomes 95 seconds, formatted as
	 * "01:35".
	 */
	private Runnable updateTimerThread = new Runnable() {
		public void run() {
			if (timeToFixTextView != null) {
				long timeInMilliseconds = SystemClock.elapsedRealtime()
						- startTime;
				timeToFixTextView.setText(DateUtils
						.formatElapsedTime(timeInMilliseconds / 1000));
			}
		}
	};

	/**
	 * Both constructors open the same preferences file named after the class, so every instance
	 * shares the stationary-mode flags.
	 */
	public PositionEntryView(Context context) {
		super(context);
		mContext = context;
		sharedPrefs = mContext.getSharedPreferences(PositionEntryView.class.getSimpleName(), Context.MODE_PRIVATE);
	}

	public PositionEntryView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		sharedPrefs = mContext.getSharedPreferences(PositionEntryView.class.getSimpleName(), Context.MODE_PRIVATE);
	}
	
	/**
	 * Child views exist only after inflation, so the view lookups and wiring in fetchViews cannot
	 * run earlier.
	 */
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
			
		fetchViews();		
	}
	
	/**
	 * Drops a pending timer post so it cannot touch the text view after the view leaves the
	 * window.
	 */
	@Override
	protected void onDetachedFromWindow() {
		customHandler.removeCallbacks(updateTimerThread);
		super.onDetachedFromWindow();
	}
	
	/**
	 * True makes getPosition parse the entry fields instead of returning the last fix.
	 */
	public void setEditOn(boolean value)
	{
		editOn=value;
	}
	
	/**
	 * Returns true when the fix is accepted. Without a stored fix, or outside stationary mode,
	 * every fix replaces the stored one. In stationary mode a fix replaces it only if the stored
	 * fix has no accuracy, or the new one has an accuracy strictly lower. With a stored 2500 and a
	 * new 1800, the new fix is accepted; a new 2500 is rejected and false returned.
	 */
	public boolean updatePosition(GpsFixData pos) {
		
		boolean result = true;
		if (position == null || !isStationaryCollectModeToggleButtonON()) {
			position = pos;
			updateViews();
		} else {
			if (isStationaryCollectModeToggleButtonON() && (!position.hasLatLonAccuracy()
					|| pos.hasLatLonAccuracy() && pos.getLatLonAccuracy() < position.getLatLonAccuracy())) {
					position = pos;
					// The timer text is refreshed only when an improved stationary fix is
					// accepted.
					customHandler.postDelayed(updateTimerThread, 0);
					updateViews();		
			} else {
				result = false;
			}
		}
		
		return result;
	}
	
	/**
	 * All three checks must hold; hideStationaryCollectModeToggleButton makes the view invisible
	 * and unchecks the button, which ends the mode even though the stored preference stays on.
	 */
	private boolean isStationaryCollectModeToggleButtonON()
	{
		return stationaryModeView.getVisibility() == View.VISIBLE
				&& stationaryModeToggleButton.isEnabled() && stationaryModeToggleButton.isChecked();
	}

	/**
	 * Restores the checked state from the stored preference and installs the click handler that
	 * keeps preference and button in step.
	 */
	public void showStationaryCollectModeToggleButton() {
		stationaryModeView.setVisibility(View.VISIBLE);
		stationaryModeToggleButton.setEnabled(true);
		stationaryModeToggleButton.setChecked(sharedPrefs.getBoolean("stationary_mode_on", false));
		stationaryModeToggleButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Turning off writes false at once. Turning on either shows an explanatory dialog
				// first, or turns on directly when the popup is disabled or the context is not a
				// FragmentActivity.
				if (sharedPrefs.getBoolean("stationary_mode_on", false)){
					sharedPrefs.edit().putBoolean("stationary_mode_on", false).commit();
					stationaryModeToggleButton.setChecked(false);
				} else {
					// Defaults to true, so the dialog appears until the user ticks "don't show
					// again".
					boolean showPopUp = sharedPrefs.getBoolean("show_stationary_mode_popup_again", true);
					if (showPopUp && mContext instanceof FragmentActivity) {
						DialogFragment df = new DialogFragment() {
							@Override
							public Dialog onCreateDialog(Bundle savedInstanceState) {
								    // Use the Builder class for convenient dialog construction
								    AlertDialog.Builder ab = new AlertDialog.Builder(mContext);
								    ab.setTitle(R.string.stationary_collect_mode);
								    LayoutInflater inflater = getActivity().getLayoutInflater();
								    
								    View contentView = inflater.inflate(R.layout.alert_dialog_stationary_collect, null);
								    CheckBox dontShowMsgAgainChbx = (CheckBox) contentView.findViewById(R.id.checkbox_stationary_mode_dont_show_again);
								    dontShowMsgAgainChbx.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
								    	@Override
								    	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
								    		// A ticked box means do not show again, so the stored
								    		// value is the inverse of isChecked.
								    		sharedPrefs.edit().putBoolean("show_stationary_mode_popup_again", !isChecked).apply();
								    	}
								    });
								    
								    ab.setView(contentView);
								    ab.setPositiveButton(R.string.continue_, new DialogInterface.OnClickListener() {
								               public void onClick(DialogInterface dialog, int id) {
								                   // Only Continue stores true; until then the
								                   // preference stays off.
								                   sharedPrefs.edit().putBoolean("stationary_mode_on", true).commit();
								                   stationaryModeToggleButton.setChecked(true);
								               }
								           });
								    ab.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
								               public void onClick(DialogInterface dialog, int id) {
								                   // Cancelling goes through the fragment's onCancel
								                   // below, which resets the button from the stored
								                   // preference.
								                   dialog.cancel();
								               }
								           });

								    // Create the AlertDialog object and return it

								    return ab.create();
							}
								// The click has already toggled the button to checked; reading the
								// still-false preference unchecks it again.
								public void onCancel(DialogInterface dialog) {	
									stationaryModeToggleButton.setChecked(sharedPrefs.getBoolean("stationary_mode_on", false));
								}
				            };

							// The tag names this dialog fragment in the support fragment manager.
							df.show(((FragmentActivity)mContext).getSupportFragmentManager(), "stationary_collect_popup");
					} else {
						sharedPrefs.edit().putBoolean("stationary_mode_on", true).commit();
						stationaryModeToggleButton.setChecked(true);
					}
				}
			}
		});
	}

	/**
	 * INVISIBLE keeps the row's space in the layout. The stored preference is not changed, so the
	 * next show restores the user's last choice.
	 */
	public void hideStationaryCollectModeToggleButton() {
		stationaryModeView.setVisibility(View.INVISIBLE);
		stationaryModeToggleButton.setChecked(false);
	}
	
	/**
	 * Only hides the rows; the next updateViews call may show them again through
	 * updateModeAndAccuracy.
	 */
	public void hideModeAndAccuracy() {
		View accuracyView = findViewById(R.id.layout_accuracy);
		if (accuracyView.getVisibility() == View.VISIBLE) {
			accuracyView.setVisibility(View.GONE);
		}
		
		View modeView = findViewById(R.id.layout_mode);
		if (modeView.getVisibility() == View.VISIBLE) {
			modeView.setVisibility(View.GONE);
		}
	}

	/**
	 * Shows exactly one of the three entry layouts for the current format, fills it from the
	 * stored fix, then refreshes the mode and accuracy rows.
	 */
	private void updateViews() {
		if (positionFormat == 3) {
			findViewById(R.id.layoutUTM).setVisibility(View.VISIBLE);
			findViewById(R.id.layoutDMS).setVisibility(View.GONE);
			findViewById(R.id.edit_text_usng).setVisibility(View.GONE);
			updateUTMGridZoneViews();
		} else if (positionFormat == 5) {
			findViewById(R.id.layoutUTM).setVisibility(View.VISIBLE);
			findViewById(R.id.layoutDMS).setVisibility(View.GONE);
			findViewById(R.id.edit_text_usng).setVisibility(View.GONE);
			updateUTMNorthSouthViews();
		} else if (positionFormat == 4 || positionFormat == 6 ) {
			findViewById(R.id.layoutUTM).setVisibility(View.GONE);
			findViewById(R.id.layoutDMS).setVisibility(View.GONE);
			findViewById(R.id.edit_text_usng).setVisibility(View.VISIBLE);
			updateUSNGForm();
		} else {
			findViewById(R.id.layoutUTM).setVisibility(View.GONE);
			findViewById(R.id.layoutDMS).setVisibility(View.VISIBLE);
			findViewById(R.id.edit_text_usng).setVisibility(View.GONE);
			// Index 0 fills the latitude row and 1 the longitude row.
			updateViews(0);
			updateViews(1);
		}
		updateModeAndAccuracy();
	}
	
	/**
	 * Both rows show only when the fix reports a mode and an accuracy. RTX mode shows a logo
	 * instead of the mode name, and the accuracy row is hidden for standalone GPS.
	 */
	private void updateModeAndAccuracy() {
		if (position != null && position.isModeAvailable()
				&& position.hasLatLonAccuracy()) {
			// update Mode
			if (position.getMode() == PrecisionLocation.Mode.RTX.getIntValue()) {
				// show RTX image
				findViewById(R.id.rtx_logo).setVisibility(View.VISIBLE);
				findViewById(R.id.mode_value).setVisibility(View.GONE);
			} else {
				findViewById(R.id.rtx_logo).setVisibility(View.GONE);
				TextView modeNameView = (TextView) findViewById(R.id.mode_value);
				modeNameView.setText(PrecisionLocation.getModeForValue((int)position.getMode()).toString());
				modeNameView.setVisibility(View.VISIBLE);
			}
			findViewById(R.id.layout_mode).setVisibility(View.VISIBLE);
			//update Accuracy
			if (position.getMode() != PrecisionLocation.Mode.STANDALONE_GPS.getIntValue()) {
				findViewById(R.id.layout_accuracy).setVisibility(View.VISIBLE);
				final UnitFormatter unitFormatter = new UnitFormatter();
				// The accuracy is divided by 1000.0 before formatting; the formatter returns a
				// value and a unit, which are joined with a space.
				String[] distanceAndUnit = unitFormatter
						.getDisplayDistanceValueAndUnit(position
								.getLatLonAccuracy() / 1000.0);
				((TextView) findViewById(R.id.accuracy_value))
						.setText(distanceAndUnit[0] + " " + distanceAndUnit[1]);
			} else {
				findViewById(R.id.layout_accuracy).setVisibility(View.GONE);
			}
		} else {
			findViewById(R.id.layout_mode).setVisibility(View.GONE);
			findViewById(R.id.layout_accuracy).setVisibility(View.GONE);
		}
	}

	/**
	 * Without editing, returns the stored fix, which may be null. While editing, it parses the
	 * active format's fields. A bad MGRS/USNG string shows a toast and returns null instead of
	 * throwing, while empty fields and out-of-range degrees throw WelvavexException. Degree input
	 * is read in the current datum and shifted to WGS84 unless that datum is already WGS84.
	 */
	public GeodeticCoordinate getPosition() throws WelvavexException {
		GeodeticCoordinate pos = null;
		if(!editOn)
		{
			pos = position;
		}
		else if (positionFormat == 3
				|| positionFormat == 5 ) {
			pos = fetchUTMCoordinate(positionFormat == 3); 
		} else if (positionFormat == 4) {
			try {
				pos = GeodeticUtil.parseMgrsString(getStringOrThrow(usngTextEdit),
						true);
			} catch (IllegalCoordinateFormatException e) {
				Toast.makeText(mContext, R.string.error_illegal_usng_format, Toast.LENGTH_SHORT).show();
			} 
		} else if (positionFormat == 6) {
			try {
				pos = GeodeticUtil.parseMgrsString(getStringOrThrow(usngTextEdit),
						false);
			} catch (IllegalCoordinateFormatException e) {
				Toast.makeText(mContext, R.string.error_illegal_usng_format, Toast.LENGTH_SHORT).show();
			} 
		} else {
			// Latitude is read first, then longitude; either call may throw before the coordinate
			// is built.
			pos = new GeodeticCoordinate(getValue(false),
					getValue(true));
			if(datum!=Datum.WGS84)
				pos = Datum.geographicLib_shiftDatums(datum, Datum.WGS84, pos);
		}
		return pos;
	}

	/**
	 * @param isLong
	 *            true for longitude, false for latitude
	 * @return the signed value in decimal degrees
	 * @throws WelvavexException
	 */
	public double getValue(boolean isLong) throws WelvavexException {
		// Combines the fields as degrees + minutes/60 + seconds/3600, signed by the direction
		// button, which is checked for N or E. For example, format 2 with 45, 30 and 36 and the
		// button unchecked gives -(45 + 0.5 + 0.01) = -45.51. Text that is not a number makes
		// parseDouble throw NumberFormatException. Only the total is range-checked: 10 degrees 90
		// minutes gives 11.5. Latitude must lie in [-90, 90] and longitude in [-180, 180].
		View layout = findViewById(isLong ? R.id.longitude_entry
				: R.id.latitude_entry);
		ToggleButton dirButton = (ToggleButton) layout
				.findViewById(R.id.direction_button);
		int hem = dirButton.isChecked() ? 1 : -1;

		EditText degTextEdit = (EditText) layout.findViewById(R.id.deg);
		EditText minTextEdit = (EditText) layout.findViewById(R.id.min);
		EditText secTextEdit = (EditText) layout.findViewById(R.id.sec);

		double degrees = Double.parseDouble(getStringOrThrow(degTextEdit));
		double minutes = 0;
		double seconds = 0;

		switch (positionFormat) {
		case 2:
			minutes = Double.parseDouble(getStringOrThrow(minTextEdit));
			seconds = Double.parseDouble(getStringOrThrow(secTextEdit));
			break;
		case 1:
			minutes = Double.parseDouble(getStringOrThrow(minTextEdit));
			break;
		case 0:
			break;
		}

		final double tmpVal = hem * (degrees + (minutes / 60) + (seconds / 60 / 60));
		double result;
		if (!isLong && (tmpVal < -90 || tmpVal > 90))
			throw new WelvavexException(
					this.mContext.getString(R.string.error_in_latitude_values));
		else if (tmpVal >= -180 && tmpVal <= 180) {
			result = tmpVal;
		} else
			throw new WelvavexException(
					this.mContext
							.getString(R.string.error_in_longitude_values));
		return result;

	}

	/**
	 * 
	 * @param editText
	 * @return
	 * @throws WelvavexException
	 */
	private String getStringOrThrow(EditText editText) throws WelvavexException {
		// Only empty text throws; text of spaces alone passes through to the caller's parser.
		String string = editText.getText().toString();
		if (string.length() <= 0)
			throw new WelvavexException(
					this.mContext
							.getString(R.string.error_MissingParameterException));
		return string;
	}

	/**
	 * 
	 * @return
	 * @throws WelvavexException
	 */

	private GeodeticCoordinate fetchUTMCoordinate(boolean useMgrsBandLetter)
			throws WelvavexException {
		// All three fields must be non-empty. A grid zone shorter than two characters, or values
		// rejected by validateUTM, throw the UTM error. The band-letter flag is set before
		// converting with the current datum.
		GeodeticCoordinate geodeticCoord;
		String gridzone = getStringOrThrow(gridZoneTextEdit);
		UTMCoordinate utmCoords = new UTMCoordinate(
				getStringOrThrow(eastingTextEdit),
				getStringOrThrow(northingTextEdit), gridzone);
		if (gridzone.length() < 2 || !GeodeticUtil.validateUTM(utmCoords))
			throw new WelvavexException(this.mContext
					.getString(R.string.error_utm_not_set_correctly));
		utmCoords.setUseMGRSBandLetter(useMgrsBandLetter);
		geodeticCoord = GeodeticUtil.geographicLib_utmToGeodetic(utmCoords,
				datum);
		return geodeticCoord;
	}

	/**
	 * The stationary block runs once, guarded by stationaryModeView; the text fields, grid-zone
	 * filter and spinner are set up again on every call.
	 */
	private void fetchViews() {
		// Check if views are already set
		if (stationaryModeView == null) {
			stationaryModeView = findViewById(R.id.stationary_mode_view);
			stationaryModeToggleButton = (ToggleButton) findViewById(R.id.toggle_button_stationary_mode);
			stationaryModeToolTipButton = (ImageButton) findViewById(R.id.stationary_tool_tip);
			final PopupBubble toolTipBubble = new PopupBubble(
					stationaryModeToggleButton,
					R.string.stationary_collect_desc,
					null, null);
			stationaryModeToolTipButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					toolTipBubble.toggle(PositionEntryView.this);				
				}
			});
			boolean onByDefault = sharedPrefs.getBoolean("stationary_mode_on", false);
			stationaryModeToggleButton.setChecked(onByDefault);
			timeToFixTextView = (TextView)findViewById(R.id.time_to_fix_value);
		}
		gridZoneTextEdit = (EditText) findViewById(R.id.grid);
		eastingTextEdit = (EditText) findViewById(R.id.east);
		northingTextEdit = (EditText) findViewById(R.id.north);
		View latLayout = findViewById(R.id.latitude_entry);
		degTextEditLat = (EditText) latLayout.findViewById(R.id.deg);
		minTextEditLat = (EditText) latLayout.findViewById(R.id.min);
		secTextEditLat = (EditText) latLayout.findViewById(R.id.sec);
		View lonLayout = findViewById(R.id.longitude_entry);
		degTextEditLon = (EditText) lonLayout.findViewById(R.id.deg);
		minTextEditLon = (EditText) lonLayout.findViewById(R.id.min);
		secTextEditLon = (EditText) lonLayout.findViewById(R.id.sec);
		// Builds the text as it would be after the edit and keeps the edit only if the result is
		// one or two digits optionally followed by one letter. "3", "33" and "33T" pass, while
		// "333" or "T" is refused with a toast. Returning "" drops the typed characters; returning
		// null keeps the edit. Pure deletions (end == start) are always kept.
		InputFilter[] utmfilters = new InputFilter[] { new InputFilter() {
			@Override
			public CharSequence filter(CharSequence source, int start,
					int end, Spanned dest, int dstart, int dend) {
				// if you didn't delete all the chars
				if (end > start) {
					// combine source + dest chars to new string
					String originalStr = dest.toString();
					String newStr = originalStr.substring(0, dstart)
							+ source.subSequence(start, end)
							+ originalStr.substring(dend);
					if (newStr.length() > 0
							&& !newStr.matches("\\d(\\d)?[a-zA-Z]?")) {
						// reject any change to the string if newStr isn't
						// valid
						Toast.makeText(mContext,
								R.string.error_use_gridzone_format,
								Toast.LENGTH_SHORT).show();
						return "";
					}
				}
				// else accept any string that was removed
				return null;
			}
		} };

		gridZoneTextEdit.setFilters(utmfilters);

		if (usngTextSeparator == null) {
			usngTextEdit = (EditText) findViewById(R.id.edit_text_usng);
			usngTextSeparator = new TextWatcher() {
				private boolean formated = false;
				private boolean isDeletion = false;

				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
					// An edit that inserts fewer characters than it removes counts as a deletion,
					// so backspacing never triggers reformatting.
					isDeletion = count < before ? true : false;
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
					// nothing to be done here.
				}

				@Override
				public void afterTextChanged(Editable s) {
					String textEdited = s.toString();
					if(!isDeletion)
					{
						if(!formated)
						{
							//The following logic is for 'grid', 'zone' and '1km sq' separation  
							if(textEdited.matches(
									"(\\d{2}[[a-z][A-Z]])")
									||
									textEdited.matches(
									"(\\d{2}[[a-z][A-Z]])[ _,-]?([[a-z][A-Z]]{2})"))   
							{
								// The flag makes the next afterTextChanged, fired by this append,
								// skip formatting and only reset. For example, "18S" becomes "18S
								// " and "18S UJ" becomes "18S UJ ".
								formated=true;
								s.append(" ");
								isDeletion = false;
								return;
							}
							//The following logic is for determining the grid coordinates format
							Pattern pattern = Pattern
									.compile(
											"(\\d{2}[[a-z][A-Z]])[ _,-]?([[a-z][A-Z]]{2})[ _,-]?(\\d+([ _,-]?\\d+)?)",
											Pattern.CASE_INSENSITIVE);
							// Matches zone, square and digits, with the digits optionally split by
							// one separator. Only spaces are removed from the digits, so
							// "18SUJ23480647" gives 8 digits and becomes "18S UJ 2348 0647".
							// "18SUJ2348-0647" keeps its dash, giving an odd length of 9, and is
							// left as typed. Because find is used and the whole text is replaced,
							// characters outside the match are dropped.
							Matcher matcher = pattern.matcher(textEdited);
							if (matcher.find()) {
								String gridCoordinatesWithoutSpaces = matcher
										.group(3).replace(" ", "");
								int gridCoordinatesLength = gridCoordinatesWithoutSpaces
										.length();
								if (gridCoordinatesLength % 2 == 0
										&& !formated) {
									String gzdString = matcher.group(1);
									String oneKMetterSqIdString = matcher
											.group(2);
									int halfLength = gridCoordinatesLength / 2;
									String gridCoordinates = gridCoordinatesWithoutSpaces
											.substring(0, halfLength)
											+ " "
											+ gridCoordinatesWithoutSpaces
													.substring(halfLength,
															gridCoordinatesLength);
									formated = true;
									s.replace(0, s.length(), gzdString
											+ " " + oneKMetterSqIdString
											+ " " + gridCoordinates);
									isDeletion = false;
									return;
								}
							}															
						}	
					}							
					// Reached after any deletion, after the edit the watcher made itself, or when
					// no pattern applied; both flags are cleared for the next edit.
					formated=false;
					isDeletion = false;
				}
			};
		}
		
		Spinner spinner = (Spinner) findViewById(R.id.format_spinner);
		// The id array is matched to the name array by position, so both resources must list
		// formats in the same order.
		final String[] locationFormatIds = getResources().getStringArray(R.array.location_format_ids);
		// Create an ArrayAdapter using the string array and a default spinner layout
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getContext(),
		        R.array.location_format_names, R.layout.item_spinner);
		// Specify the layout to use when the list of choices appears
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// Apply the adapter to the spinner
		spinner.setAdapter(adapter);
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int pos, long id) {
				// The chosen id goes to GeodeticUtil.changeLocationFormat, and positionFormat is
				// then re-read from ConfigurationManager rather than taken from the id. A non-null
				// return is the datum that format needs.
				Datum newDatum = GeodeticUtil.changeLocationFormat(Integer.parseInt(locationFormatIds[pos]));
				positionFormat = (int) ConfigurationManager.locationFormat.get();
				updateViews();
				// A toast appears only when the format change also changed the datum.
				if (newDatum != null) {
					datum = newDatum;
					// present warning only when location format selection
					// resulted in datum change
						Toast
								.makeText(
										getContext(),
										getResources()
												.getString(
														R.string.applied_format_requires_datum_shift_msg,
														GeodeticCoordinate
																.getFormatNameById(positionFormat),
														newDatum.getName()),
										Toast.LENGTH_LONG).show();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {}

		});
		
		// Selects the spinner entry whose id matches the stored format; if none matches, no
		// selection is set.
		int currentFormatId = (int)ConfigurationManager.locationFormat.get();
		
		for (int i = 0; i < locationFormatIds.length; i++) {
			if (currentFormatId == Integer.parseInt(locationFormatIds[i])) {
				spinner.setSelection(i);
				break;
			}
		}			
	}
	
	/**
	 * A non-null listener is wired to every cached field through one shared focus listener, which
	 * sets editOn and notifies. The direction buttons only notify and leave editOn as it is. While
	 * a listener is installed, later non-null calls change nothing. Null detaches everything and
	 * clears the shared listener, so the next non-null call wires afresh; editOn is left as it is.
	 */
	public void setManualLocationEditingListener(final ManualLocationEditingListener listener) {
		if (listener != null) {
			if (locationEditTextFocusChangeListener == null) {
				locationEditTextFocusChangeListener = new OnFocusChangeListener() {

					@Override
					public void onFocusChange(View v, boolean hasFocus) {
						if (hasFocus) {
							editOn = true;
							listener.onStartEditingManually();
						}
					}
				};
				// USNG
				if (usngTextEdit != null) {
					usngTextEdit.setOnFocusChangeListener(
							locationEditTextFocusChangeListener);
				}
				// UTM
				if (gridZoneTextEdit != null) {
					gridZoneTextEdit.setOnFocusChangeListener(
							locationEditTextFocusChangeListener);
				}
				if (eastingTextEdit != null) {
					eastingTextEdit.setOnFocusChangeListener(
							locationEditTextFocusChangeListener);
				}
				if (northingTextEdit != null) {
					northingTextEdit.setOnFocusChangeListener(
							locationEditTextFocusChangeListener);
				}
				//Deg, Min, Sec for Latitude
				if (degTextEditLat != null) {
					degTextEditLat.setOnFocusChangeListener(
							locationEditTextFocusChangeListener);
				}
				if (minTextEditLat != null) {
					minTextEditLat.setOnFocusChangeListener(
							locationEditTextFocusChangeListener);
				}
				if (secTextEditLat != null) {
					secTextEditLat.setOnFocusChangeListener(
							locationEditTextFocusChangeListener);
				}
				// Direction button for Latitude
				if (dirButtonLat != null) {
					dirButtonLat.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							listener.onStartEditingManually();
						}
					});
				}
				//Deg, Min, Sec for Longitude
				if (degTextEditLon != null) {
					degTextEditLon.setOnFocusChangeListener(
							locationEditTextFocusChangeListener);
				}
				if (minTextEditLon != null) {
					minTextEditLon.setOnFocusChangeListener(
							locationEditTextFocusChangeListener);
				}
				if (secTextEditLon != null) {
					secTextEditLon.setOnFocusChangeListener(
							locationEditTextFocusChangeListener);
				}
				// Direction button for Longitude
				if (dirButtonLon != null) {
					dirButtonLon.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							listener.onStartEditingManually();
						}
					});
				}
			}
		} else { 
			//remove listener from previously set views if listener is null
			if (usngTextEdit != null) {
				usngTextEdit.setOnFocusChangeListener(null);
			}
			if (gridZoneTextEdit != null) {
				gridZoneTextEdit.setOnFocusChangeListener(null);
			}
			if (eastingTextEdit != null) {
				eastingTextEdit.setOnFocusChangeListener(null);
			}
			if (northingTextEdit != null) {
				northingTextEdit.setOnFocusChangeListener(null);
			}
			if (degTextEditLat != null) {
				degTextEditLat.setOnFocusChangeListener(null);
			}
			if (minTextEditLat != null) {
				minTextEditLat.setOnFocusChangeListener(null);
			}
			if (secTextEditLat != null) {
				secTextEditLat.setOnFocusChangeListener(null);
			}
			if (dirButtonLat != null) {
				dirButtonLat.setOnClickListener(null);
			}
			if (degTextEditLon != null) {
				degTextEditLon.setOnFocusChangeListener(null);
			}
			if (minTextEditLon != null) {
				minTextEditLon.setOnFocusChangeListener(null);
			}
			if (secTextEditLon != null) {
				secTextEditLon.setOnFocusChangeListener(null);
			}
			if (dirButtonLon != null) {
				dirButtonLon.setOnClickListener(null);
			}
			locationEditTextFocusChangeListener = null;
		}
	}

	/**
	 * Runs only while either button is still uncached and sets up just the requested side. Checked
	 * shows N or E and unchecked shows S or W; the button starts checked.
	 */
	private void setupDirButton(boolean isLongitude) {
		if (dirButtonLon == null || dirButtonLat == null) {
			View layout = findViewById(isLongitude ? R.id.longitude_entry
					: R.id.latitude_entry);
			ToggleButton dirButton = (ToggleButton) layout
					.findViewById(R.id.direction_button);
			dirButton
					.setTextOn(getContext().getString(
							isLongitude ? R.string.dir_east
									: R.string.dir_north));
			dirButton
					.setTextOff(getContext().getString(
							isLongitude ? R.string.dir_west
									: R.string.dir_south));
			dirButton.setChecked(true);
			
			if (isLongitude) {
				dirButtonLon = dirButton;
			} else {
				dirButtonLat = dirButton;
			}
		}
	}

	/**
	 * @param lonLat 0 for latitude, 1 for longitude
	 */
	private void updateViews(int lonLat) {
		final boolean isLon = lonLat == 1;
		setupDirButton(isLon);
		String[][] posStrings = null;
		if (position != null) {
			try {
				posStrings = GeodeticUtil.formatGeodeticCoordinate(
						position, positionFormat, datum,
						isHighPrecision(position));
			} catch (WelvavexException e) {
				e.printStackTrace();
			}
		}

		View layout = findViewById(isLon ? R.id.longitude_entry
				: R.id.latitude_entry);
		EditText degTextEdit = (EditText) layout.findViewById(R.id.deg);
		EditText minTextEdit = (EditText) layout.findViewById(R.id.min);
		EditText secTextEdit = (EditText) layout.findViewById(R.id.sec);
		
		minTextEdit.setVisibility(View.VISIBLE);
		secTextEdit.setVisibility(View.VISIBLE);

		if (posStrings != null) {
			ToggleButton dirButton = (ToggleButton) layout
					.findViewById(R.id.direction_button);
			dirButton
					.setChecked(posStrings[lonLat][0]
							.equals(isLon ? "E" : "N"));
			degTextEdit.setText(posStrings[lonLat][1]);
		}

		switch (positionFormat) {
		case 0:
			minTextEdit.setVisibility(View.GONE);
			secTextEdit.setVisibility(View.GONE);
			break;
		case 1:
			if (posStrings != null)
				minTextEdit.setText(posStrings[lonLat][2]);
			secTextEdit.setVisibility(View.GONE);
			break;
		case 2:
			if (posStrings != null) {
				minTextEdit.setText(posStrings[lonLat][2]);
				secTextEdit.setText(posStrings[lonLat][3]);
			}
			break;
		}
		
		if(degTextEditLat == null || minTextEditLat == null || secTextEditLat == null 
				|| degTextEditLon == null || minTextEditLon == null || secTextEditLon == null) {
			if (isLon){
				degTextEditLon = degTextEdit;
				minTextEditLon = minTextEdit;
				secTextEditLon = secTextEdit;
			}
			else{
				degTextEditLat = degTextEdit;
				minTextEditLat = minTextEdit;
				secTextEditLat = secTextEdit;
			}
		}
	}

	/**
	 * The formatted row holds the northing at index 0, the easting at 1 and the grid zone at 2.
	 * This differs from updateUTMNorthSouthViews only in the label text.
	 */
	private void updateUTMGridZoneViews() {

		if (position != null) {
			try {
				TextView labelGridZone = (TextView) findViewById(R.id.label_grid_zone);
				labelGridZone.setText(R.string.gridzone);
				String[][] posStrings = GeodeticUtil.formatGeodeticCoordinate(
						position, positionFormat, datum,
						isHighPrecision(position));
				gridZoneTextEdit.setText(posStrings[0][2]);

				eastingTextEdit.setText(posStrings[0][1]);
				northingTextEdit.setText(posStrings[0][0]);
			} catch (WelvavexException e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Same field layout as the grid-zone variant, with the zone-hemisphere label.
	 */
	private void updateUTMNorthSouthViews() {

		if (position != null) {
			try {
				TextView labelGridZone = (TextView) findViewById(R.id.label_grid_zone);
				labelGridZone.setText(R.string.zone_hemisphere);
				String[][] posStrings = GeodeticUtil.formatGeodeticCoordinate(
						position, positionFormat, datum,
						isHighPrecision(position));
				gridZoneTextEdit.setText(posStrings[0][2]);

				eastingTextEdit.setText(posStrings[0][1]);
				northingTextEdit.setText(posStrings[0][0]);
			} catch (WelvavexException e) {
				e.printStackTrace();
			}
		}

	}
	
	/**
	 * The whole MGRS/USNG text is the first string of the first row.
	 */
	private void updateUSNGForm() {
		if (position != null) {
			try {
				String[][] posStrings = GeodeticUtil.formatGeodeticCoordinate(
						position, positionFormat, datum,
						isHighPrecision(position));
				usngTextEdit.setText(posStrings[0][0]);
			} catch (WelvavexException e) {
				e.printStackTrace();
			}
		}
	}
	
    /**
     * A fix counts as high precision when it reports a mode other than UNKNOWN or MANUAL; the
     * result is passed to the formatter.
     */
    private static boolean isHighPrecision (GpsFixData pos) {
    	return pos.isModeAvailable()
				&& pos.getMode() != PrecisionLocation.Mode.UNKNOWN.getIntValue()
				&& pos.getMode() != PrecisionLocation.Mode.MANUAL.getIntValue();
    }
    
    /**
     * Called when a location field gains focus or a direction button is clicked while the listener
     * is installed.
     */
    public interface ManualLocationEditingListener {
    	void onStartEditingManually();
    }

}
