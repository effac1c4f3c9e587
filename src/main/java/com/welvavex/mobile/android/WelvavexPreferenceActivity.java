/*
 * Base preference screen that ties Android preference widgets to the app's ConfigurationManager
 * items. loadPreferences walks the settings table, finds the preference with each key, and
 * attaches a listener that validates, converts and stores the new value. Feet or meters shown on
 * screen are converted to and from the metric values kept in configuration. Local broadcasts for
 * login completion, social network sync and alert requests refresh summaries or show dialogs.
 * Confirmation flows launched through AlertDialogActivity or showDialog come back through
 * onActivityResult or onCreateDialog, matched by request code or dialog id.
 */
package com.welvavex.mobile.android;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.Toast;

import com.facebook.Session;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.ytd.Authorizer;
import com.google.ytd.GlsAuthorizer;
import com.welvavex.mobile.Application;
import com.welvavex.mobile.WelvavexException;
import com.welvavex.mobile.android.dialogs.AlertDialogActivity;
import com.welvavex.mobile.android.inapp.PurchaseManager;
import com.welvavex.mobile.android.login.LoginManager;
import com.welvavex.mobile.android.map.MapPackManager;
import com.welvavex.mobile.config.ConfigurationItem;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.geodetic.GeodeticUtil;
import com.welvavex.mobile.network.restapi.RestAPIMethod;
import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;
import com.welvavex.mobile.ui.resources.ResourceManager;
import com.welvavex.mobile.util.MathUtil;
import com.welvavex.outdoors.gpsapp.restapi.AccountUpdate;
import com.welvavex.outdoors.gpsapp.restapi.ActivateSDCard;
import com.welvavex.outdoors.gpsapp.restapi.DisconnectSocialNetwork;
import com.welvavex.outdoors.gpsapp.util.UnitFormatter;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

/**
 * Supplies the BaseActivity login manager and listens for shared preference changes while resumed.
 */
public abstract class WelvavexPreferenceActivity extends PreferenceActivity implements
    BaseActivity, SharedPreferences.OnSharedPreferenceChangeListener {
	/**
	 * Casts the application object, so the app's Application class has to be an
	 * OutdoorsApplication.
	 */
	protected OutdoorsApplication getOutdoorsApplication(){
		return (OutdoorsApplication) getApplication();
	}
	protected EditTextPreference arrivalRadiusPreference;
	protected EditTextPreference updateDistancePreference;
	protected EditTextPreference weightPreference;
	protected EditTextPreference mapCacheSizePreference;
	protected ListPreference datumPreference;
	protected ListPreference locationFormatPreference;
	protected ListPreference unitSystemPreference;
	protected Preference loginPreference;
	protected Preference registerPreference;
	protected CheckBoxPreference facebookCheckbox;
	protected CheckBoxPreference twitterCheckbox;
	/**
	 * Maps each preference key to the ConfigurationItem it edits; loadPreferences reads it without
	 * a null check, so it has to be filled before that call.
	 */
	protected Hashtable<String, ConfigurationItem> settings;
	protected EditTextPreference activatePreference;
	protected WelvavexListPreference youTubePreference;
	/**
	 * Current arrival radius and update distance as whole-number strings in the selected unit.
	 * They let an unchanged entry be skipped and let a rejected entry be put back in the text
	 * field.
	 */
	private String displayedArrivalRadiusValue;
	private String displayedUpdateDistanceValue;
	
	/**
	 * Summary text read from the preference before any value is appended. Later updates build on
	 * this base so the value is not appended again each time.
	 */
	private String arrivalRadiusSummary;
	private String mapCacheSizeSummary;
	private String updateDistanceSummary;
	
	private AccountManager accntMnger;
	private Authorizer authorizer;
	private BroadcastReceiver localForegroundOnlyBroadcastReceiver;
	private BroadcastReceiver loginReceiver;
	private BroadcastReceiver socialNetworkReceiver;
	
	/**
	 * Request codes for startActivityForResult; onActivityResult tells the returning screens apart
	 * by these.
	 */
	protected static final int YOUTUBE = 1235;
	protected static final int TWITTER = 1236;
	/**
	 * Dialog ids handled by onCreateDialog.
	 */
	private final int CONFIRM_FB_LOGOUT_DIALOG = 1;
	private final int CONFIRM_TW_LOGOUT_DIALOG = 2;
	
	/**
	 * Set once the auto-launch request (e.g. YouTube setup) has been handled,
	 * so it is not started again when coming back to this activity.
	 */
	private boolean autolauchedItemStarted = false;

	@Override
	public LoginManager getLoginManager() {
		return LoginManager.getInstance();
	}

	/**
	 * Name shown in the logged-in summary of the login preference.
	 */
	protected String getDisplayUsername(){	
		return getOutdoorsApplication().getUserIdentification();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        if (getOutdoorsApplication().isInitialized() == false) {
            ProgressDialog loadingDialog = ProgressDialog.show(this, "", getResources().getText(R.string.loading_please_wait));
            loadingDialog.setCancelable(true);
            loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                	// this will close the activity
                	finish();
                }
			});
            loadingDialog.dismiss();
        }
        
		// After a login completes elsewhere, refreshes the login, register and social network
		// preferences on this screen.
		loginReceiver = new BroadcastReceiver() {
			
			@Override
			public void onReceive(Context context, Intent intent) {
				updateLoginState();
			}
		};
		LocalBroadcastManager.getInstance(this).registerReceiver(loginReceiver, new IntentFilter("com.welvavex.mobile.android.login.LOGIN_COMPLETED"));
		
		// After a social network sync, refreshes all three social summaries and may clear the old
		// YouTube credentials and ask the user to reconnect.
		socialNetworkReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				updateSocialNetworkSummaries();
				startConditionalYouTubeResetAndReconnection();

			}
		};
		LocalBroadcastManager.getInstance(this).registerReceiver(socialNetworkReceiver, new IntentFilter("com.welvavex.mobile.android.synchronization.SOCIAL_NETWORK_SYNC_COMPLETED"));

		accntMnger = AccountManager.get(this);
		// Authorizer for the "youtube" scope, used by the YouTube account list to add accounts and
		// fetch tokens.
		authorizer = new GlsAuthorizer.GlsAuthorizerFactory().getAuthorizer(this, "youtube");	
    	// Extra debug preferences are added only when the configured server URL contains "vdev".
    	if (ConfigurationManager.serverUrl.get().indexOf("vdev") != -1){
    		addPreferencesFromResource(R.layout.debug_prefs);
    	}
    	
	}

	@Override
	public void onDestroy() {
		// Both receivers were registered in onCreate, so they are unregistered here to match that
		// lifecycle.
		if (loginReceiver != null) {
			LocalBroadcastManager.getInstance(this).unregisterReceiver(loginReceiver);
		}
		if (socialNetworkReceiver != null) {
			LocalBroadcastManager.getInstance(this).unregisterReceiver(socialNetworkReceiver);
		}
		super.onDestroy();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
    	// Track mode is retained while visible and released in onStop with the same arguments, so
    	// the two calls stay paired.
    	WelvavexBaseApplication.getLocationManager().retainTrackMode(0, this);
    	
        if (automaticallyTrackThisActivity()) {
        	GoogleAnalytics.getInstance(this).reportActivityStart(this);
        }
	}

	@Override
	protected void onStop() {
		super.onStop();
        if (automaticallyTrackThisActivity()) {
        	GoogleAnalytics.getInstance(this).reportActivityStop(this);
        }
		
    	WelvavexBaseApplication.getLocationManager().releaseTrackMode(0, this);
	}
	/**
	 * Subclasses can return false to stop the automatic Google Analytics start and stop reports.
	 */
	protected boolean automaticallyTrackThisActivity(){
		return true;
	}
	public void onResume() {
		super.onResume();

		// Kept registered only between onResume and onPause.
		getPreferenceScreen().getSharedPreferences()
		    .registerOnSharedPreferenceChangeListener(this);
		
		/*
		 * Start an auto-launched item (e.g. YouTube authorization) only once
		 */
		if (!autolauchedItemStarted){
			// The flag is set before reading the intent, so the auto-launch extra is acted on at
			// most once per activity instance, even if the activity resumes again.
			autolauchedItemStarted = true;
			Intent intent = getIntent();
			Bundle extras = intent.getExtras();
			if (extras != null) {
				boolean autoLaunchYouTube = extras.getBoolean("extra_auto_launched_youtube_setup", false);
				// youTubePreference is only set once loadPreferences has mapped the YouTube
				// account item, so without it the auto-launch is quietly skipped.
				if (autoLaunchYouTube && (youTubePreference != null)){
					youTubePreference.onClick();
				}	
			}
		}
    	// Created on the first resume and reused after that; it shows alerts only while this
    	// screen is in the foreground.
    	if (localForegroundOnlyBroadcastReceiver == null) {
			localForegroundOnlyBroadcastReceiver = new BroadcastReceiver() {				
				@Override
				public void onReceive(Context context, Intent intent) {

					// The title is optional and is applied only when present; the message is
					// always set.
					final String title = intent.getStringExtra("EXTRA_TITLE");
					final String message = intent.getStringExtra("EXTRA_MESSAGE");
					AlertDialog.Builder localAlertBuilder = new AlertDialog.Builder(WelvavexPreferenceActivity.this);
					
					if (title!=null) {
						localAlertBuilder.setTitle(title);
					}					
					localAlertBuilder.setMessage(message);
					localAlertBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();							
						}
					});
					AlertDialog localAlertDialog = localAlertBuilder.create();
					localAlertDialog.show();
				}
			};
		}
    	IntentFilter intentFilter = new IntentFilter("ACTION_SHOW_ALERT_DIALOG");
    	// Registered again on every resume to match the unregistration in onPause.
    	LocalBroadcastManager.getInstance(this).registerReceiver(localForegroundOnlyBroadcastReceiver, intentFilter);
	}

	@Override
	protected void onPause() {
    	if (localForegroundOnlyBroadcastReceiver != null) {
        	LocalBroadcastManager.getInstance(this).unregisterReceiver(localForegroundOnlyBroadcastReceiver);
    	}		
		getPreferenceScreen().getSharedPreferences()
		    .unregisterOnSharedPreferenceChangeListener(this);
		super.onPause();
	}
	
	/**
	 * Stored values stay metric, so a unit change only redraws the weight, arrival radius and
	 * update distance from those values in the new unit. When the user is logged in, the account
	 * data is also pushed to the server.
	 */
	protected void onUnitSystemChange() {
		if (weightPreference != null) updateDisplayWeight(weightPreference);
		if (arrivalRadiusPreference != null) updateDisplayArrivalRadius(ConfigurationManager.arrivalRadius.getDouble());
		if (updateDistancePreference != null) updateDisplayUpdateDistance(ConfigurationManager.updateDistance.getDouble());
		if (getLoginManager().isUserLoggedIn()) {
			// push new user data
			new AccountUpdate(null,null).execute(true);
		}
	}
	
	/**
	 * Fills the version summary, then binds every settings entry that has a matching preference.
	 * The branches compare by identity against specific ConfigurationManager items, and any other
	 * item falls through to generic handling by widget type. Ends by installing the version tap
	 * counter.
	 */
	protected void loadPreferences() {
		Preference p = findPreference("version");
		if (p != null){
			p.setSummary(Application.getInstance().getVersion() + "   " + 
					ConfigurationManager.serverUrl.get());
			
			// On dev servers the build's version code is appended; if the package lookup fails, 0
			// is shown.
			if (ConfigurationManager.serverUrl.get().indexOf("vdev") != -1){
				int versionCode = 0;
				try {
					versionCode = getPackageManager().getPackageInfo(getPackageName(), 0 ).versionCode;
				}
				catch (Exception e){
					// do nothing
				}
				p.setSummary(p.getSummary() + "  " + versionCode);
			}
		}
		Enumeration<String> enu = settings.keys();
		while (enu.hasMoreElements()) {			
			String key = enu.nextElement();
			final ConfigurationItem cItem = settings.get(key);
			final Preference e = findPreference(key);
			// Keys without a preference on this screen, or without an item, are skipped.
			if (e != null && cItem != null) {
				if (cItem == ConfigurationManager.weight) {
					this.weightPreference = (EditTextPreference) e;
			        weightPreference.setTitle(this.getString(R.string.weight));
			        updateDisplayWeight(weightPreference);

					final Preference weightPref = e; 
			        weightPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

						@Override
						public boolean onPreferenceChange(Preference preference, Object newValue) {
							// Blank input is ignored, so the stored weight stays as it was.
							if (((String)newValue).trim().length() != 0) {
								//preference value is in currently selected unit system so if its English we have to convert to metric
								if (ConfigurationManager.unitSystem.get().equals("english")) {
									// Weight is stored in metric; English input is converted
									// first, so for example pounds typed by the user become the
									// metric value.
									ConfigurationManager.weight.set(UnitFormatter.convertWeight("english", "metric", ((String)newValue)));
								} else {
									ConfigurationManager.weight.set( (String)newValue );
								}
						        updateDisplayWeight((EditTextPreference) weightPref);
						        if (getLoginManager().isUserLoggedIn()) {
									// push new weight data
									new AccountUpdate(null,null).execute(true);
								}
							}
					        // Returning false stops the framework from saving the raw typed text;
					        // the metric value was stored above and the display refreshed from it.
					        return false;
						}
					});
				} else if (cItem == ConfigurationManager.unitSystem) {
					unitSystemPreference = (ListPreference) e;
					unitSystemPreference.setEntries(R.array.units);
					// Entry values must line up with the R.array.units labels by index, because
					// the summary is built from the entry at the matching index.
					unitSystemPreference.setEntryValues(new String[] {"english", "metric"});
					unitSystemPreference.setValue(ConfigurationManager.unitSystem.get());
					unitSystemPreference.setSummary(WelvavexPreferenceActivity.this.getString(R.string.unit_system_summary, 
							unitSystemPreference.getEntry()));
					unitSystemPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

						@Override
						public boolean onPreferenceChange(Preference preference,
								Object newValue) {
							ConfigurationManager.unitSystem.set((String)newValue);
							unitSystemPreference.setValue((String)newValue);
							CharSequence[] entryVals = unitSystemPreference.getEntryValues();
							// Finds the label for the chosen value. If nothing matches, the
							// summary is left as it was.
							for (int i=0;i<entryVals.length;i++) {
								if (entryVals[i].equals(newValue)) {
									//entry value matched - set summary with correct string, then break loop
									unitSystemPreference.setSummary(WelvavexPreferenceActivity.this.getString(R.string.unit_system_summary, 
											unitSystemPreference.getEntries()[i]));
									break;
								}
							}
							// Runs after the new unit is stored, so the redraw uses it.
							onUnitSystemChange();
							return true;
						}
						
					});
				} else if (cItem == ConfigurationManager.facebookSetup) {
					facebookCheckbox = (CheckBoxPreference) e;
					facebookCheckbox.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
						
						@Override
						public boolean onPreferenceChange(Preference preference, Object newValue) {
							// A tap either closes and clears an existing Facebook session or
							// starts a Facebook login. It returns false, so the checkbox state
							// comes from updateFacebookSummary and never from the tap itself.
							Session fbSession = getOutdoorsApplication().getFacebookSession();
							if (fbSession != null) {
								fbSession.closeAndClearTokenInformation();
								updateFacebookSummary();
							} else {
								getOutdoorsApplication().loginToFacebook(WelvavexPreferenceActivity.this);
							}
							return false;
						}
					});
					
					updateFacebookSummary();

				} else if (cItem == ConfigurationManager.twitterSetup){
					twitterCheckbox = (CheckBoxPreference) e;
					// Twitter setup screen, opened with the TWITTER request code so
					// onActivityResult refreshes the summary when it returns.
					final Intent intent = new Intent(this, EditTwitterPreference.class);
					intent.setAction(Intent.ACTION_MAIN);
					twitterCheckbox.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
						
						@Override
						public boolean onPreferenceClick(Preference preference) {
							// If Twitter is already set up, the tap asks to confirm logout through
							// CONFIRM_TW_LOGOUT_DIALOG; otherwise it opens the setup screen.
							if(ConfigurationManager.twitterSetup.get()) {	
								showDialog(CONFIRM_TW_LOGOUT_DIALOG);
							} else {
								startActivityForResult(intent, TWITTER);
							}								
							
							return true;
						}
					});

				}
				else if (cItem == ConfigurationManager.selectedYouTubeAccnt) {
					youTubePreference = (WelvavexListPreference) e;
					final List<String> accntNames = new ArrayList<String>();
					final String dontPostTxt = this.getResources().getString(R.string.dont_post_to_youtube);
					final String addAnotherEntry = this.getResources().getString(R.string.add_an_existing_youtube_accnt);

					// Lists Google accounts on the device; with none, the stored YouTube account
					// is cleared.
					Account[] accnts = accntMnger.getAccountsByType("com.google");
					if (accnts.length == 0) {
						ConfigurationManager.selectedYouTubeAccnt.set("");
					}
					for (int i = 0; i < accnts.length; i++) {
						accntNames.add( accnts[i].name );
					}
					
					// Two fixed labels follow the account names: one to stop posting and one to
					// add another account.
					accntNames.add(dontPostTxt);
					accntNames.add(addAnotherEntry);
					
					// Entries and values are the same strings, so the listener tells the fixed
					// labels apart from account names by comparing text.
					youTubePreference.setEntries( accntNames.toArray(new String[0]) ); 
					youTubePreference.setEntryValues( accntNames.toArray(new String[0]) );
										
					youTubePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

						@Override
						public boolean onPreferenceChange(Preference preference, Object newValue) {
							boolean result = true;
							// Adding an account returns false, so the list keeps its old value;
							// the new account is stored only after it is added and its token
							// fetched.
							if (addAnotherEntry.equals((String)newValue)) {
								result = false;
								authorizer.addAccount(WelvavexPreferenceActivity.this, new Authorizer.AuthorizationListener<String>() {
									
									@Override
									public void onSuccess(final String accntName) {
										authorizer.fetchAuthToken(accntName, WelvavexPreferenceActivity.this, new Authorizer.AuthorizationListener<String>() {
											
											@Override
											public void onSuccess(String result) {
												// The account is saved only after its auth token
												// arrives, so a failed fetch leaves the previous
												// selection.
												ConfigurationManager.selectedYouTubeAccnt.set(accntName);
												updateYouTubeSummary();
											}
											
											@Override
											public void onError(Exception e) {
												Toast.makeText(WelvavexPreferenceActivity.this, R.string.error_getting_youtube_auth_token, Toast.LENGTH_SHORT).show();
												Log.w("TPA", "Error fetching auth token for accnt " + accntName + " : " + e);
											}
											
											@Override
											public void onCredentialRequired(Intent intent) {
											}
											
											@Override
											public void onCanceled() {
											}
										});
									}
									
									@Override
									public void onError(Exception e) {
									}
									
									@Override
									public void onCredentialRequired(Intent intent) {
									}
									
									@Override
									public void onCanceled() {
									}
								});
							}
							else if (dontPostTxt.equals((String)newValue)) {
								// Clearing the account to an empty string makes
								// updateYouTubeSummary show "off".
								ConfigurationManager.selectedYouTubeAccnt.set("");
								updateYouTubeSummary();
							}
							else {
								// An existing account is checked by fetching a token. The list
								// value is accepted right away, but the configuration changes only
								// in onSuccess.
								authorizer.fetchAuthToken((String)newValue, WelvavexPreferenceActivity.this, new Authorizer.AuthorizationListener<String>() {
									
									@Override
									public void onSuccess(String result) {
										ConfigurationManager.selectedYouTubeAccnt.set((String)newValue);
										updateYouTubeSummary();
									}
									
									@Override
									public void onError(Exception e) {
										Toast.makeText(WelvavexPreferenceActivity.this, R.string.error_getting_youtube_auth_token, Toast.LENGTH_SHORT).show();
										Log.w("TPA", "Error fetching auth token for accnt " + (String)newValue + " : " + e);
									}
									
									@Override
									public void onCredentialRequired(Intent intent) {
										
										// When the account needs credentials, the authorizer's
										// intent is started so the user can grant access.
										startActivity(intent);										
									}
									
									@Override
									public void onCanceled() {
									}
								});

							}
							return result;
						}
					});
					updateYouTubeSummary();
				}
				else if (cItem == ConfigurationManager.arrivalRadius) {
					arrivalRadiusPreference = (EditTextPreference) e;
					// Base summary is captured before any value is appended.
					arrivalRadiusSummary = (String) arrivalRadiusPreference.getSummary();
					double ar = ConfigurationManager.arrivalRadius.getDouble();
					updateDisplayArrivalRadius(ar);
					String units;
					if (ConfigurationManager.unitSystem.get().equals("english")) {
						units = getString(R.string.feet);
					} else {
						units = getString(R.string.meters);
					}					
					arrivalRadiusPreference.setSummary(arrivalRadiusSummary + displayedArrivalRadiusValue + " (" + units + ")");
					arrivalRadiusPreference.setText(displayedArrivalRadiusValue);
					
					arrivalRadiusPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {						
						@Override
						public boolean onPreferenceChange(Preference preference, Object newValue) {
							// Non-numeric input shows a toast. Numeric input goes to
							// updateArrivalRadius, which checks the range and stores the value.
							try {
							// the new value is validated and stored by updateArrivalRadius
							updateArrivalRadius(Long.parseLong((String)newValue));
							} catch (NumberFormatException ae) {
								Toast.makeText(WelvavexPreferenceActivity.this, "Invalid value provided for arrival radius!", Toast.LENGTH_SHORT).show();
							}							
							// The listener always returns false, so only updateArrivalRadius
							// changes the stored value and the shown text.
							return false; //don't update value automatically
						}

					});
				} 
				else if (cItem == ConfigurationManager.updateDistance) {
					updateDistancePreference = (EditTextPreference) e;
					updateDistanceSummary = (String) updateDistancePreference.getSummary();
					double ar = ConfigurationManager.updateDistance.getDouble();
					updateDisplayUpdateDistance(ar);
					String units;
					if (ConfigurationManager.unitSystem.get().equals("english")) {
						units = getString(R.string.feet);
					} else {
						units = getString(R.string.meters);
					}
					updateDistancePreference.setSummary(updateDistanceSummary + " " + displayedUpdateDistanceValue + " (" + units + ")");
					updateDistancePreference.setText(displayedUpdateDistanceValue);
					
					updateDistancePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {						
						@Override
						public boolean onPreferenceChange(Preference preference, Object newValue) {
							// Same pattern as arrival radius, with the too-small warning turned on
							// for user input.
							try {
							// the new value is validated and stored by updateUpdateDistance
							updateUpdateDistance(Long.parseLong((String)newValue), true);
							} catch (NumberFormatException ae) {
								Toast.makeText(WelvavexPreferenceActivity.this, "Invalid value provided for update distance!", Toast.LENGTH_SHORT).show();
							}								
							return false; //don't update value automatically
						}

					});
				}
				else if (cItem == ConfigurationManager.Maps.mapCacheSize){
					mapCacheSizePreference = (EditTextPreference) e;
					mapCacheSizeSummary = (String) mapCacheSizePreference.getSummary();
					// The cache size is stored in bytes and shown in whole megabytes; integer
					// division truncates, so 52428800 bytes shows as 50 and 52428799 shows as 49.
					long size = ConfigurationManager.Maps.mapCacheSize.get() / 1024 / 1024;
					mapCacheSizePreference.setSummary(mapCacheSizeSummary + size + " mb");
					mapCacheSizePreference.setText(String.valueOf(size));
					// Editing is allowed only when map caching is available for purchase.
					mapCacheSizePreference.setEnabled(PurchaseManager.getInstance().isMapCachingAvailable());
					mapCacheSizePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
						
						@Override
						public boolean onPreferenceClick(Preference preference) {
							// In demo mode the edit dialog is closed, a toast explains why, and
							// returning true consumes the click.
							if (PreferenceManager.getDefaultSharedPreferences(WelvavexPreferenceActivity.this).getBoolean("DEMO_MODE", false)){
								Dialog d = mapCacheSizePreference.getDialog();
								if (d != null)
									d.dismiss();
								Toast.makeText(WelvavexPreferenceActivity.this, R.string.feature_not_available_in_demo, Toast.LENGTH_SHORT).show();
								return true;
							}
							return false;
						}
					});
					mapCacheSizePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
						
						@Override
						public boolean onPreferenceChange(Preference preference, Object newValue) {
							boolean result = false;
							try{
								long mbSize = Long.parseLong((String)newValue);
								// Example: entering 50 stores 50 × 1024 × 1024 = 52428800 bytes.
								long size = mbSize * 1024 * 1024;
								mapCacheSizePreference.setSummary(mapCacheSizeSummary + mbSize + " mb");
								ConfigurationManager.Maps.mapCacheSize.set(size);
								result = true;
							}
							catch (NumberFormatException nfe){
								Toast.makeText(WelvavexPreferenceActivity.this, "Invalid value provided for map cache size!", Toast.LENGTH_SHORT).show();
							}
							// True only after a successful parse and store, so invalid text is not
							// saved.
							return result;
						}
					});
				}
				else if (cItem == ConfigurationManager.datum) {
					datumPreference = (ListPreference) e;
					datumPreference.setValue(ConfigurationManager.datum.get());
					datumPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
						
						@Override
						public boolean onPreferenceChange(Preference preference, Object newValue) {
							// The datum change is accepted only if changeDatum returns true;
							// otherwise the list keeps its old value.
							return getOutdoorsApplication().changeDatum(newValue.toString(), WelvavexPreferenceActivity.this);	
						}
					});
				}
				else if (cItem == ConfigurationManager.locationFormat){
					locationFormatPreference = (ListPreference) e;
					locationFormatPreference.setValue( Long.toString(ConfigurationManager.locationFormat.get()));
					locationFormatPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
						
						@Override
						public boolean onPreferenceChange(Preference preference, Object newValue) {
							// List values are the numeric location format ids as strings, matching
							// the Long.toString used to preselect the value.
							int selectedLocFormatId = Integer.parseInt( newValue.toString() );
							GeodeticUtil.changeLocationFormat( selectedLocFormatId );
							return true;
						}
					});
				}
				else {
					// Other items are shown according to the widget type. A checkbox value that
					// cannot be parsed leaves the box as it was.
					if (e instanceof CheckBoxPreference) {
						try{
							((CheckBoxPreference) e).setChecked( Boolean.parseBoolean(cItem.toString()) );
						}
						catch (Exception ex) {}
					} else if (e instanceof EditTextPreference) {
						((EditTextPreference) e).setText(cItem.toString());
					} else if (e instanceof ListPreference) {
						((ListPreference) e).setValue(cItem.toString());
					}
					e.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
						public boolean onPreferenceChange(
								Preference preference, Object newValue) {
							// Each change is written back to the item as a string and accepted.
							cItem.setStringValue(newValue.toString());
							return true;
						}
					});
				}
			}
		}
		// Runs after the version summary is set.
		setupDebugEasterEgg();
	}

	/**
	 * The activation code goes to the server in upper case. Returning false keeps the typed code
	 * from being saved as the preference text.
	 */
	protected void setupActivatePref(){
		activatePreference = (EditTextPreference) findPreference("activate");
		if (activatePreference != null){
			activatePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				
				@Override
				public boolean onPreferenceChange(Preference preference,
						Object newValue) {
					String activationCode = (String) newValue;

					ActivateSDCard activateSdCard = new ActivateSDCard(new RestAPISuccessFailureListener() {
						@Override
						public void onRestAPIMethodCallSuccess(RestAPIMethod successfulMethod) {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									Toast.makeText(WelvavexPreferenceActivity.this, R.string.activation_successful, Toast.LENGTH_LONG).show();
								}
							});
							// On success, purchases are synced and the maps screen opens with tab
							// extra 1, then this screen closes. The toast goes through
							// runOnUiThread because the callback is not assumed to run on the UI
							// thread.
							PurchaseManager.getInstance().syncPurchases(null);
							Intent i = new Intent(WelvavexPreferenceActivity.this, OffTheGridMapsActivity.class);
							i.putExtra("EXTRA_TAB_TYPE", 1);
							startActivity(i);
							finish();                        
						}
						
						@Override
						public void onRestAPIMethodCallFailure(RestAPIMethod failedMethod, Exception e) {
							final String message;
							// WelvavexException messages are shown as they are; any other failure
							// shows the generic activation-failed text.
							if (e instanceof WelvavexException) {
								message = e.getMessage();
							} else {
								message = getString(R.string.activation_failed);
							}
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									Toast.makeText(WelvavexPreferenceActivity.this, message, Toast.LENGTH_LONG).show();
								}
							});							
						}
					}, null /*no call back*/);
					activateSdCard.setSdCode(activationCode.toUpperCase());
					activateSdCard.execute();
					
					return false;
				}
			});
		}		
	}
	
	/**
	 * Expects a "login" preference on the screen, since it is used without a null check. The
	 * register preference is optional here, but updateLoginState uses it directly.
	 */
	protected void setupLoginPrefs() {
		loginPreference = findPreference("login");
		registerPreference = findPreference("register");
		updateLoginState();

		loginPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				boolean res = false;
				// When logged in, logout confirmation goes through AlertDialogActivity with
				// request code 100, which onActivityResult handles.
				if (getLoginManager().isUserLoggedIn()) {
					showAlertDialog(100, R.string.logout, R.string.logout_confirmation, R.string.yes, R.string.no);
					res = true;
				} else {
					// Otherwise login starts with this class name, and this screen finishes so it
					// is rebuilt after login.
					getLoginManager().login(WelvavexPreferenceActivity.this, true, getClass().getName());
					WelvavexPreferenceActivity.this.finish();
					res = true;
				}
				return res;
			}

		});
		if (registerPreference != null){
			registerPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					// A logged-in user is logged out on a background thread behind a progress
					// dialog.
					if (getLoginManager().isUserLoggedIn()) {
						final ProgressDialog progress = new ProgressDialog(WelvavexPreferenceActivity.this, R.style.DefaultProgressDialogTheme);
						progress.setMessage(getString(R.string.logout_wait_msg));
						progress.show();
						new Thread() {
							public void run() {
								getLoginManager().logout();
								progress.dismiss();
							};
						}.start();
					}
					// Registration starts at once, without waiting for the logout thread to
					// finish.
					getLoginManager().register(WelvavexPreferenceActivity.this);
					return true;
				}
			});
				
		}
	}

	/**
	 * Needs both loginPreference and registerPreference set. It is also called from the login
	 * broadcast, so setupLoginPrefs has to have run first.
	 */
	protected void updateLoginState() {
		registerPreference.setTitle(R.string.register_pref_title);
		
		if (getLoginManager().isUserLoggedIn()) {
			loginPreference.setTitle(R.string.logout_pref_title);
			loginPreference.setSummary(String.format(getString(R.string.logged_in_summary), getDisplayUsername()));
			registerPreference.setEnabled(false);
		} else {
			loginPreference.setTitle(R.string.login_pref_title);
			loginPreference.setSummary(getString(R.string.logged_out_summary));
			registerPreference.setEnabled(true);
		}
		// Social network preferences depend on login state, so they are refreshed here as well.
		updateSocialNetworkSummaries();
	}
	
	/**
	 * Tapping the version preference five times or more enables debug mode.
	 */
	private int debugTouchCount = 0;
	/**
	 * debugTouchCount is never reset here, so every tap from the fifth one on sets forceDebug and
	 * shows the toast again.
	 */
	protected void setupDebugEasterEgg() {
		Preference version = findPreference("version");
		if (version != null){
			version.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					debugTouchCount++;
					if (debugTouchCount >= 5) {
						ConfigurationManager.forceDebug.set(true);
						Toast.makeText(WelvavexPreferenceActivity.this, "Debug Enabled", Toast.LENGTH_SHORT).show();
					}
					return false; // not consumed
				}
			});
		}
	}

	/**
	 * Builds the dialogs requested through showDialog. An unknown id returns null.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		if (id == CONFIRM_FB_LOGOUT_DIALOG) {
			AlertDialog.Builder ab = new AlertDialog.Builder(this);
			ab.setMessage(R.string.facebook_logout_confirm);
			ab.setPositiveButton(R.string.yes, new Dialog.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			ab.setNegativeButton(R.string.no, new Dialog.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			dialog = ab.create();
		} else if (id == CONFIRM_TW_LOGOUT_DIALOG) {
			AlertDialog.Builder ab = new AlertDialog.Builder(this);
			ab.setMessage(R.string.twitter_logout_confirm);
			// Confirming starts the server-side Twitter disconnect.
			ab.setPositiveButton(R.string.yes, new Dialog.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {
					logoutTW();
					dialog.dismiss();
				}
			});
			ab.setNegativeButton(R.string.no, new Dialog.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			dialog = ab.create();
		}
		return dialog;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results for request code 1234 are passed to the active Facebook session, if there is
		// one.
		if (requestCode == 1234) {
			Session fbSession = Session.getActiveSession();
			if (fbSession != null) {
				fbSession.onActivityResult(this, requestCode, resultCode, data);
			}
		} else if (requestCode == YOUTUBE) {
			updateYouTubeSummary();
		} else if (requestCode == TWITTER) {
			updateTwitterSummary();
		} else if (requestCode == 57){
			// Answer to the YouTube reconnection dialog from
			// startConditionalYouTubeResetAndReconnection. Result code 2 reopens the YouTube
			// account list.
			if (resultCode == 2){
				if (youTubePreference != null){
					youTubePreference.onClick();	
				}
			}
		} else if (requestCode == 100) {
			// Answer to the logout confirmation from the login preference. Result code 2 logs out
			// on a background thread.
			if (resultCode == 2) {
				final ProgressDialog progress = new ProgressDialog(this, R.style.DefaultProgressDialogTheme);
				progress.setMessage(getString(R.string.logout_wait_msg));
				progress.show();
				new Thread() {
					public void run() {
						getLoginManager().logout();
						progress.dismiss();
						// Preference views are updated back on the UI thread once logout has
						// finished.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								updateLoginState();
								if (weightPreference != null) updateDisplayWeight(weightPreference);
							}
						});
					};
				}.start();
			}
		}
		// Every result is also passed to the superclass.
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**	
	 * Collects the common strings from the resources and adds them to the resource manager
	 */
	protected void initCommonResources(){
		// Each name in R.array.common_resource is looked up as an R.string field by reflection. A
		// missing name leaves -1, so that name is skipped and the rest still load.
		Class<R.string> RS = R.string.class;
		String[] resourceKeys = this.getResources().getStringArray(R.array.common_resource);
		for (int i=0;i<resourceKeys.length;i++) {
			String resourceKey = resourceKeys[i];
			int resourceId = -1;
			try {
			Field f = RS.getField(resourceKey);
			resourceId = f.getInt(RS);
			} catch (Exception e) {}
			
			if (resourceId != -1) {
				String resourceValue = getString(resourceId);
				ResourceManager.addResource(resourceKey, resourceValue);
			}
		}
	}
	
	/**
	 * Stored weight is metric. A positive value is formatted in the current unit and put in both
	 * the preference and its edit field; zero or less leaves them empty, so the hint shows.
	 */
	protected void updateDisplayWeight(EditTextPreference weightPreference) {
		UnitFormatter uf = new UnitFormatter();
		weightPreference.getEditText().setHint(getString(R.string.enter_weight_hint));
		weightPreference.setDialogTitle(getString(R.string.weight) + " (" + uf.getWeightUnits() + ")");
		String initialWeightValue = ConfigurationManager.weight.get();
		if (Double.parseDouble(initialWeightValue) > 0) {
			initialWeightValue = uf.getFormattedWeightWithoutUnit(initialWeightValue);
			weightPreference.getEditText().setText(initialWeightValue);
			weightPreference.setText(initialWeightValue);
		} else {
			weightPreference.getEditText().setText("");
			weightPreference.setText("");
		}
	}
	
	/**
	 * Takes user input in the current unit. Input whose rounded string equals the shown value is
	 * ignored. Out-of-range input shows a toast and restores the shown text. Valid input is stored
	 * in meters and the display is updated.
	 */
	private void updateArrivalRadius(long userInputArrivalRadius) {
		if (!String.valueOf(MathUtil.round(userInputArrivalRadius, 0)).equals(displayedArrivalRadiusValue)) {
			String units = " " + getString(R.string.meters);
			int upperLimit = 1000;
			int lowerLimit = 0;
			double udInMetric = userInputArrivalRadius;
			boolean isMetric = !ConfigurationManager.unitSystem.get().equals("english");
			// With English units the limits move to feet and the input moves to meters. The range
			// check compares feet with feet, and the stored value is always meters.
			if (!isMetric) {
				units = getString(R.string.feet);
				udInMetric = GeodeticUtil.convert(userInputArrivalRadius, GeodeticUtil.feet, GeodeticUtil.meters);
				upperLimit = (int) Math.round(GeodeticUtil.convert(upperLimit, GeodeticUtil.meters, GeodeticUtil.feet));
				lowerLimit = (int) Math.round(GeodeticUtil.convert(lowerLimit, GeodeticUtil.meters, GeodeticUtil.feet));
			}
					
			// Example in metric: 1500 is above 1000, so a toast gives the range "0 and 1000
			// meters" and the text goes back to the shown value.
			if (((isMetric &&(udInMetric > upperLimit || udInMetric < lowerLimit)) ||
					(!isMetric && (userInputArrivalRadius > upperLimit || userInputArrivalRadius < lowerLimit)))) {
				Toast.makeText(this, getString(R.string.arrival_radius_message) + " " + lowerLimit + " " + getString(R.string.and) + " " + upperLimit + " " + units, Toast.LENGTH_LONG).show();
				arrivalRadiusPreference.setText(displayedArrivalRadiusValue);
			} else {
				// Example in metric: 25 is stored as 25.0 m and shown as "25".
				ConfigurationManager.arrivalRadius.set(udInMetric);
				displayedArrivalRadiusValue = String.valueOf(MathUtil.round(userInputArrivalRadius, 0));
				// Cuts off any fractional part of the string, so "25.0" becomes "25".
				displayedArrivalRadiusValue = (displayedArrivalRadiusValue.indexOf('.') > -1) ? displayedArrivalRadiusValue.substring(0, displayedArrivalRadiusValue.indexOf('.')) : displayedArrivalRadiusValue;
				arrivalRadiusPreference.setSummary(arrivalRadiusSummary + displayedArrivalRadiusValue + " (" + units + ")");
				arrivalRadiusPreference.setText(displayedArrivalRadiusValue);
				arrivalRadiusPreference.getEditText().setText(displayedArrivalRadiusValue);
			}
		}
	}
	
	/**
	 * Converts the stored meters to the selected unit, rounds to a whole number, and puts the
	 * result in the summary, the preference text and the edit field.
	 */
	private void updateDisplayArrivalRadius(double arrivalRadiusInMeters) {
		String units;
		double radiusInCurrentUnits = arrivalRadiusInMeters;
		if (ConfigurationManager.unitSystem.get().equals("english")) {
			units = getString(R.string.feet);
			radiusInCurrentUnits = GeodeticUtil.convert(arrivalRadiusInMeters, GeodeticUtil.meters, GeodeticUtil.feet);
		} else {
			units = getString(R.string.meters);
		}
		displayedArrivalRadiusValue = String.valueOf(MathUtil.round(radiusInCurrentUnits, 0));
		displayedArrivalRadiusValue = (displayedArrivalRadiusValue.indexOf('.') > -1) ? displayedArrivalRadiusValue.substring(0, displayedArrivalRadiusValue.indexOf('.')) : displayedArrivalRadiusValue;
		arrivalRadiusPreference.setSummary(arrivalRadiusSummary + displayedArrivalRadiusValue + " (" + units + ")");
		arrivalRadiusPreference.setText(displayedArrivalRadiusValue);
		arrivalRadiusPreference.getEditText().setText(displayedArrivalRadiusValue);
	}

	/**
	 * Like updateArrivalRadius, but with a range of 1 to 1000 m and a recommended minimum of 3 m.
	 * With warnIfTooSmall set, a value below the minimum asks for confirmation instead of being
	 * stored.
	 */
	private void updateUpdateDistance(final long ud, boolean warnIfTooSmall) {
		if (!String.valueOf(MathUtil.round(ud, 0)).equals(displayedUpdateDistanceValue)) {
			String units = getString(R.string.meters);
			int upperLimit = 1000, lowerLimit = 1, recommendedLimit = 3;
			double udInMetric = ud;
			boolean isMetric = !ConfigurationManager.unitSystem.get().equals("english");
			if (!isMetric) {
				units = getString(R.string.feet);
				udInMetric = GeodeticUtil.convert(ud, GeodeticUtil.feet, GeodeticUtil.meters);
				upperLimit = (int) Math.round(GeodeticUtil.convert(upperLimit, GeodeticUtil.meters, GeodeticUtil.feet));
				lowerLimit = (int) Math.round(GeodeticUtil.convert(lowerLimit, GeodeticUtil.meters, GeodeticUtil.feet));
				recommendedLimit = (int) Math.round(GeodeticUtil.convert(recommendedLimit, GeodeticUtil.meters, GeodeticUtil.feet));
			}
					
			if (((isMetric &&(udInMetric > upperLimit || udInMetric < lowerLimit)) ||
					(!isMetric && (ud > upperLimit || ud < lowerLimit)))) {
				Toast.makeText(this, getString(R.string.update_distance_message) + " " + lowerLimit + " " + getString(R.string.and) + " " + upperLimit + " " + units, Toast.LENGTH_LONG).show();
				updateDistancePreference.setText(displayedUpdateDistanceValue);
			} else if (warnIfTooSmall && 
						((isMetric && udInMetric < recommendedLimit) || (!isMetric && ud < recommendedLimit))) {						
				// Example in metric: entering 2 passes the range check but is under 3, so the
				// dialog appears. Choosing yes calls this method again with the warning off, and
				// that call stores 2.
				AlertDialog.Builder ab = new AlertDialog.Builder(this);
				ab.setMessage(this.getString(R.string.update_distance_warning, recommendedLimit + " " + units))
				   .setPositiveButton(R.string.yes, new Dialog.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							updateUpdateDistance(ud, false);
						}
				   }).setNegativeButton(R.string.no, new Dialog.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
				   }).show();				
			} else {
				// Stored in meters; the shown value keeps the user's number in the current unit
				// with any fraction cut off.
				ConfigurationManager.updateDistance.set(udInMetric);
				displayedUpdateDistanceValue = String.valueOf(MathUtil.round(ud, 0));
				displayedUpdateDistanceValue = (displayedUpdateDistanceValue.indexOf('.') > -1) ? displayedUpdateDistanceValue.substring(0, displayedUpdateDistanceValue.indexOf('.')) : displayedUpdateDistanceValue;
				updateDistancePreference.setSummary(updateDistanceSummary + displayedUpdateDistanceValue + " (" + units + ")");
				updateDistancePreference.setText(displayedUpdateDistanceValue);
				updateDistancePreference.getEditText().setText(displayedUpdateDistanceValue);
			}
		}
	}
	
	/**
	 * Same conversion as updateDisplayArrivalRadius, for the update distance.
	 */
	private void updateDisplayUpdateDistance(double updateDistanceInMeters) {
		String units;
		double updateDistanceInCurrentUnits = updateDistanceInMeters;
		if (ConfigurationManager.unitSystem.get().equals("english")) {
			units = getString(R.string.feet);
			updateDistanceInCurrentUnits = GeodeticUtil.convert(updateDistanceInMeters, GeodeticUtil.meters, GeodeticUtil.feet);
		} else {
			units = getString(R.string.meters);
		}
		displayedUpdateDistanceValue = String.valueOf(MathUtil.round(updateDistanceInCurrentUnits, 0));
		displayedUpdateDistanceValue = (displayedUpdateDistanceValue.indexOf('.') > -1) ? displayedUpdateDistanceValue.substring(0, displayedUpdateDistanceValue.indexOf('.')) : displayedUpdateDistanceValue;
		updateDistancePreference.setSummary(updateDistanceSummary + " " + displayedUpdateDistanceValue + " (" + units + ")");
		updateDistancePreference.setText(displayedUpdateDistanceValue);
		updateDistancePreference.getEditText().setText(displayedUpdateDistanceValue);
	}
	
	/**
	 * Refreshes Facebook, Twitter and YouTube, each of which skips itself when its preference is
	 * not mapped.
	 */
	private void updateSocialNetworkSummaries(){
		updateFacebookSummary();
		updateTwitterSummary();
		updateYouTubeSummary();
	}
	
	private void updateFacebookSummary(){
		if (facebookCheckbox != null) {
			// Logged-out users get a disabled Facebook checkbox; the checked state and summary
			// always follow the Facebook session state.
			if (!getLoginManager().isUserLoggedIn()){
				facebookCheckbox.setEnabled(false);
			}
			boolean fbLoggedIn = getOutdoorsApplication().isLoggedInToFacebook();
			facebookCheckbox.setChecked(fbLoggedIn);
			facebookCheckbox.setSummary(getString(R.string.facebook) + ": " + (fbLoggedIn == true ? getString(R.string.on):getString(R.string.off)));
		}
	}
	
	private void updateTwitterSummary(){
		if (twitterCheckbox != null){
			twitterCheckbox.setSummary(getString(R.string.twitter) + ": " + (ConfigurationManager.twitterSetup.get() == true ? getString(R.string.on):getString(R.string.off)));
			twitterCheckbox.setChecked(ConfigurationManager.twitterSetup.get());	
			// Twitter can be changed only when the user is logged in and the application reports
			// its social networks as updated.
			twitterCheckbox.setEnabled(getLoginManager().isUserLoggedIn() && ((WelvavexBaseApplication)getApplication()).socialNetworksUpdated());
		}
	}
	
	/**
	 * An empty or blank stored account shows "off"; the list can be used only while logged in.
	 */
	private void updateYouTubeSummary(){
		if (youTubePreference != null){
			String accnt = ConfigurationManager.selectedYouTubeAccnt.get().trim();
			youTubePreference.setSummary(getString(R.string.youtube) + ": " + (accnt.length() > 0 ? accnt:getString(R.string.off)));
			youTubePreference.setEnabled(getLoginManager().isUserLoggedIn());			
		}
	}
	
	/**
	 * Clears any stored YouTube username, password and upload flag. Only when all three were set
	 * does it show the reconnection dialog with request code 57.
	 */
	protected void startConditionalYouTubeResetAndReconnection() {
		boolean ytdUsernameSet = (ConfigurationManager.youtubeUserName.get().trim().length() > 0);
		boolean ytdPasswordSet = (ConfigurationManager.youtubePassword.get().trim().length() > 0);
		boolean ytdAccntConnected = ConfigurationManager.uploadToYoutube.get();
		
		Log.i("CH", "ytdUsernameSet = " + ytdUsernameSet + " - ytdPasswordSet = " + ytdPasswordSet + " - ytdAccntConnected = " + ytdAccntConnected);
		if (ytdUsernameSet){
			ConfigurationManager.youtubeUserName.set("");
		}
		
		if (ytdPasswordSet){
			ConfigurationManager.youtubePassword.set("");
		}
		if (ytdAccntConnected){
			ConfigurationManager.uploadToYoutube.set( false );
		}
		if (ytdUsernameSet && ytdPasswordSet && ytdAccntConnected){
			showAlertDialog(57, R.string.youtube, R.string.youtube_connection_changed_msg, R.string.yes, R.string.no);
		}

	}
	
	/**
	 * dialogId becomes the request code, so the answer comes back to onActivityResult under that
	 * id together with AlertDialogActivity's result code.
	 */
	protected void showAlertDialog(int dialogId, int titleId, int messageId, int posId, int negId){
		Intent i = new Intent(this, AlertDialogActivity.class);
		i.putExtra("title", titleId);
		i.putExtra("messageText", this.getString(messageId));
		i.putExtra("pos", posId);
		i.putExtra("neg", negId);
		startActivityForResult(i, dialogId);				
	}
	
	protected void clearMapCache(){
		final MapPackManager mapPackManager = ((OutdoorsApplication)getApplication()).getMapPackManager();
		// A null map pack manager is reported as a missing SD card.
		if (mapPackManager != null){
			final ProgressDialog progress = new ProgressDialog(this, R.style.DefaultProgressDialogTheme);
			progress.setMessage(getString(R.string.loading));
			progress.show();
			// The cache is cleared on a background thread, and the completion toast goes back to
			// the UI thread.
			new Thread(){
					public void run(){
						mapPackManager.clearAutomaticCache();		
						progress.dismiss();
						runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								Toast.makeText(WelvavexPreferenceActivity.this, R.string.maps_cache_deleted, Toast.LENGTH_LONG).show();
							}
						});
					}
			}.start();
		}
		else{
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					Toast.makeText(WelvavexPreferenceActivity.this, R.string.error_no_sd_card, Toast.LENGTH_LONG).show();
				}
			});
		}
	}
	
	/**
	 * Does nothing unless Twitter is set up. The local flag and credentials are cleared only after
	 * the server confirms the disconnect.
	 */
	public void logoutTW(){
		if (ConfigurationManager.twitterSetup.get()) {
			new DisconnectSocialNetwork(new RestAPISuccessFailureListener() {
				
				@Override
				public void onRestAPIMethodCallSuccess(RestAPIMethod successfulMethod) {
					ConfigurationManager.twitterSetup.set(false);
					ConfigurationManager.twitterUsername.set("");
					ConfigurationManager.twitterPassword.set("");
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(WelvavexPreferenceActivity.this, R.string.twitter_logout_success, Toast.LENGTH_LONG).show();
							updateTwitterSummary();
							twitterCheckbox.setChecked(false);
						}
					});
				}
				
				@Override
				public void onRestAPIMethodCallFailure(RestAPIMethod failedMethod,
						Exception e) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(WelvavexPreferenceActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
						}
					});
				}
			},"Twitter").execute(true);
		} 
	}

    /**
     * Registered in onResume and unregistered in onPause, but empty here; preference changes are
     * handled by the per-preference listeners set up in loadPreferences.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
            String key) {
    }    
}
