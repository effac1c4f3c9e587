/*
 * Keeps trips in the local SQLite store in step with the server's REST API, and handles the
 * related account, team, purchase, share and delete requests. syncTrips does the two-way sync. It
 * gathers server ids and revision numbers for team trips and the user's own trips, and
 * updateLocalDB then inserts new trips and merges changed ones into the local copies. After that,
 * uploadLocalChanges uploads each dirty local trip in turn through saveAndSync, which also pushes
 * media, team links and sharing. The in-memory recordingTrip is saved to the database before any
 * of these steps reads trips from it. The isSyncing flag and currentlySavingTripIds stop a sync
 * and a single-trip upload from overlapping.
 */
package com.welvavex.mobile.android.synchronization.Trip;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.util.SparseIntArray;
import android.widget.Toast;

import com.welvavex.allsport.tripmanager.SQLiteTripManager;
import com.welvavex.mobile.Application;
import com.welvavex.mobile.WelvavexException;
import com.welvavex.mobile.android.MediaManager;
import com.welvavex.mobile.android.R;
import com.welvavex.mobile.android.WelvavexBaseApplication;
import com.welvavex.mobile.android.inapp.SQLitePurchaseManager;
import com.welvavex.mobile.android.utilities.AndroidYoutubeUploadHelper;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.debug.Debug;
import com.welvavex.mobile.exceptions.DuplicateValueException;
import com.welvavex.mobile.exceptions.NoInternetConnectionException;
import com.welvavex.mobile.network.restapi.RestAPIMethod;
import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;
import com.welvavex.mobile.ui.CallbackHandler;
import com.welvavex.mobile.ui.resources.ResourceManager;
import com.welvavex.mobile.util.AdvancedVector;
import com.welvavex.mobile.util.Comparator;
import com.welvavex.mobile.util.DateTime;
import com.welvavex.outdoors.gpsapp.dao.InAppPurchase;
import com.welvavex.outdoors.gpsapp.dao.InAppTripProduct;
import com.welvavex.outdoors.gpsapp.dao.Media;
import com.welvavex.outdoors.gpsapp.dao.PointOfInterest;
import com.welvavex.outdoors.gpsapp.dao.Route;
import com.welvavex.outdoors.gpsapp.dao.RoutePoint;
import com.welvavex.outdoors.gpsapp.dao.Team;
import com.welvavex.outdoors.gpsapp.dao.Track;
import com.welvavex.outdoors.gpsapp.dao.Trip;
import com.welvavex.outdoors.gpsapp.dao.TripManager;
import com.welvavex.outdoors.gpsapp.dao.User;
import com.welvavex.outdoors.gpsapp.restapi.AddMedia;
import com.welvavex.outdoors.gpsapp.restapi.AddPoi;
import com.welvavex.outdoors.gpsapp.restapi.AddTripToTeam;
import com.welvavex.outdoors.gpsapp.restapi.AddYoutubeMedia;
import com.welvavex.outdoors.gpsapp.restapi.DeleteTrip;
import com.welvavex.outdoors.gpsapp.restapi.FindAccount;
import com.welvavex.outdoors.gpsapp.restapi.FindTeams;
import com.welvavex.outdoors.gpsapp.restapi.GetByTeamId;
import com.welvavex.outdoors.gpsapp.restapi.GetFeatures;
import com.welvavex.outdoors.gpsapp.restapi.GetInAppProductContent;
import com.welvavex.outdoors.gpsapp.restapi.GetMedia;
import com.welvavex.outdoors.gpsapp.restapi.GetTeamTripIdsAndRevisionNumbers;
import com.welvavex.outdoors.gpsapp.restapi.GetTrip;
import com.welvavex.outdoors.gpsapp.restapi.GetTripList;
import com.welvavex.outdoors.gpsapp.restapi.GetTripListIDsAndRevisionNumber;
import com.welvavex.outdoors.gpsapp.restapi.GetTripStatsForTeam;
import com.welvavex.outdoors.gpsapp.restapi.ShareTrip;
import com.welvavex.outdoors.gpsapp.restapi.ShareTripWithNetworks;
import com.welvavex.outdoors.gpsapp.restapi.SynchronizedSave;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.UUID;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

public class AndroidOnlineTripManager {

	/**
	 * Sorts points of interest in ascending getOrderInTrip order. updateLocalDB uses it with
	 * AdvancedVector.addElementSorted so that new server POIs are appended in their server order.
	 */
	public class OrderInTripComparator implements Comparator{

		public int compareTo(Object o1, Object o2) {
			int order1 = ((PointOfInterest)o1).getOrderInTrip();
			int order2 = ((PointOfInterest)o2).getOrderInTrip();
			
			// Negative means o1 sorts first. For example, orders 2 and 5 give -3, so the POI with
			// order 2 goes ahead.
			return order1 - order2;
		}	
	}
	
	// messages passed to the saveAndSync callback handler
	public static final String SAVE_AND_SYNC_IN_PROGRESS = "1";
	/**
	 * With either message, the callback object is the problem list. SAVE_AND_SYNC_IN_PROGRESS is
	 * sent when saveAndSync refuses to start. This one is sent when the server call failed or
	 * finished with logged problems. A clean upload instead passes the trip's server id with a
	 * null message.
	 */
	public static final String SAVE_AND_SYNC_ONE_OR_ERROR = "2";
	
	/**
	 * Lazily created by getInstance. The public constructor can still build other instances, and
	 * each instance has its own isSyncing flag and set of saving ids.
	 */
	private static AndroidOnlineTripManager instance;
	/**
	 * A trip held in memory that may carry changes not yet written to the database. Every path
	 * that reads trips from the database for merging or uploading first saves this object when it
	 * is set.
	 */
	private Trip recordingTrip;
	/**
	 * The single listener told when syncTrips ends. It gets (null, null) when no problem was
	 * logged, otherwise the problem list. Registering a new listener replaces the old one.
	 */
	private CallbackHandler tripSyncListener;
	/**
	 * The request started by the latest getTrip call, kept so cancelGettingTrip can reach it. The
	 * listener clears the field only if it still points to the request that is finishing, so an
	 * older request that ends late cannot clear a newer one.
	 */
	private GetTrip getTrip;
	private Context context;
	/**
	 * Prefix joined with a downloaded YouTube id to form a media filename in getMediaData.
	 */
	private final String YOUTUBE_URL = "http://www.youtube.com/watch?v=";
    
    /**
     * Set by compareAndSet when syncTrips starts and cleared in its finally block. While it is
     * true, a saveAndSync call from outside the sync refuses to run.
     */
    private AtomicBoolean isSyncing;    
    /**
     * Local ids of trips whose saveAndSync server call is in progress. An id is added before the
     * request and removed in the finally block of both listener paths. syncTrips refuses to start
     * while the vector is not empty.
     */
    private Vector<Integer> currentlySavingTripIds = new Vector<Integer>();

    
	/**
	 * The context supplies localized strings, default shared preferences and the local broadcast
	 * manager. isSyncing starts false.
	 */
	public AndroidOnlineTripManager(Context context) {
		this.context = context;
		isSyncing = new AtomicBoolean(false);
	}

	/**
	 * Built on first use from the application context, so the instance never holds an Activity.
	 */
	public static AndroidOnlineTripManager getInstance() {
		if (instance == null) {
			instance = new AndroidOnlineTripManager(WelvavexBaseApplication.getInstance().getApplicationContext());
		}
		return instance;
	}

	/**
	 * Null means no trip is being recorded. Each user of this field checks for null first.
	 */
	public void setRecordingTrip(Trip recordingTrip) {		
		this.recordingTrip = recordingTrip;
	}
	
	public Trip getRecordingTrip() {
		return recordingTrip;
	}	
	
	/**
	 * Appends one problem entry and returns it, so updateLocalDB can throw the same object. A
	 * NoInternetConnectionException is appended as it is, and errorMsg and abort are ignored. Any
	 * other case builds a new entry whose message is errorMsg and whose detail is the cause's
	 * message, or null when there is no cause.
	 */
	private final WelvavexException logProblem(ArrayList<WelvavexException> errorLog, String errorMsg, Exception exception, boolean abort) {
		WelvavexException te;
		if (exception instanceof NoInternetConnectionException) {
			te = (NoInternetConnectionException)exception;
			errorLog.add(te);
		} else {
			String detail = null;
			if (exception != null) {
				detail = exception.getMessage();
			}
			// When abort is set, the localized "aborted" text is appended after a space. For
			// example, "Sync failed" becomes "Sync failed " followed by that text.
			if (abort) {
				errorMsg += " " + context.getString(R.string.trips_msg_aborted);
			}
			te = new WelvavexException(errorMsg, detail);
			errorLog.add(te);
		}
		return te;
	}
	
	/**
	 * Appends an entry that the caller has already built.
	 */
	private void logProblem(ArrayList<WelvavexException> errorLog, WelvavexException welvavexException) {
		errorLog.add(welvavexException);
	}
	
	/**
	 * Uploads the media and then the POI record for every POI that has no server id yet. It
	 * returns true only when a media file could not be found and the media was detached, which
	 * tells saveAndSync to run the same save request again. Other failures are logged to
	 * problemLog and the loop moves on to the next POI.
	 */
	private final boolean uploadMedia(Trip trip, ArrayList<WelvavexException> problemLog) {
		boolean shouldResyncTrip = false;
		// The read lock is held only to clone the POI vector and read the server id, so the
		// network calls below run without locking the trip. readUnlock is given the count that
		// readLock returned.
		int rhCnt = trip.readLock();
		int serverTripId = trip.getServerId();
		Vector<?> pois = (Vector)trip.getPoints().clone();
		trip.readUnlock(rhCnt);
		for (int i = 0; i < pois.size(); ++i) {
			PointOfInterest poi = (PointOfInterest)pois.elementAt(i);
			// A POI that already has a server id only gets marked as uploaded.
			if (poi.getServerId() != -1) {
				poi.onUploadComplete();
				continue;
			}

			// poi is not on server yet: upload its media
			Media media = poi.getMedia();
			// A POI with no media, or whose media has zero dirty flags, is skipped. Nothing in
			// this method uploads such a POI.
			if (media != null) {
				if (media.getSyncDirtyFlags() != 0) {
					// The media is detached and shouldResyncTrip is set, so the trip is saved
					// again without the reference to the missing file.
					if (!MediaManager.hasValidMedia(context, media)) {
						shouldResyncTrip = true;
						poi.setMedia(null);
						String errorMsg = "Unable to locate media";
				        String errorDetail = errorMsg + " of POI " + poi.getName() + " in " + trip.getName() + ": " + media.getFilename();                	
				        Debug.debugWrite("AOTM:: " + errorMsg);
				        logProblem(problemLog, new WelvavexException(errorMsg, errorDetail));
					} else if (Media.TYPE_VIDEO.equals(media.getType()) && isYouTubeUploadEnabled()) {
	                 	String utubeMediaID = media.getYouTubeMediaID();
	                 	if (utubeMediaID == null || utubeMediaID.length() == 0) {
	                 		// need to upload the video to YouTube first                		
	                 		try {
	                 			// The uploader needs a real file path, so the stored filename is
	                 			// resolved through the platform provider.
	                 			String nativeFileName = Application.getPlatformProvider().getNativeFileName(media.getFilename());
	                 			utubeMediaID = uploadToYouTube(nativeFileName, media.getContentType(), poi.getName(),
	                                    poi.getDescription(), poi.getLatitude(), poi.getLongitude(), problemLog);
	                 		} catch (Exception e) {
	                 			Debug.debugWrite("AOTM:: unable to create utubeMediaId: " + e);
	                 			Hashtable<String, String> insertedTxt = new Hashtable<String, String>();
	                 			insertedTxt.put("tripName", trip.getName());
	                 			logProblem(problemLog, new WelvavexException(ResourceManager.getString("errorUploadingToYtd", insertedTxt), e.getMessage()));
	                 		}

	                 		// uploadToYouTube returns an empty string on failure, so a blank id
	                 		// falls through to the else branch below and is logged as a missing
	                 		// YouTube id.
	                 		if (utubeMediaID != null && utubeMediaID.trim().length() > 0) {
	                 			// set it into media
	                 			media.setYouTubeMediaID(utubeMediaID);
	                 			
	                 			// now associate UtubeID with trip
	                 			AddYoutubeMedia addYoutubeMedia = new AddYoutubeMedia(null, media, serverTripId, media.getYouTubeMediaID());
	                 			// The id is attached to the trip first, and only if that succeeds
	                 			// is the POI added. Each successful server write raises the local
	                 			// revision number by one, as the other upload paths do. The final
	                 			// number is stored by saveAndSync.
	                 			addYoutubeMedia.execute(false);
	                 			if (!addYoutubeMedia.isFailed()) {
	                 				trip.incrementRevisionNumByOne();
	    		                    // getServerId on the media is read after the media request, so
	    		                    // the POI request carries whatever server id that request left
	    		                    // on the media.
	    		                    AddPoi addPoi = new AddPoi(null, poi, serverTripId, media.getServerId());
	    		                    addPoi.execute(false);
	    		                    if (!addPoi.isFailed()) { 
	    		                        trip.incrementRevisionNumByOne();
	    		                        poi.onUploadComplete();
	    		                    } else {
	    		                        Exception expt = addPoi.getException();
	    		                        Debug.debugWrite("AOTM:: Exception uploading utube video poi to Welvavex: " + expt);
	    		                        Hashtable<String, String> insertedTxt = new Hashtable<String, String>();
	    		                        insertedTxt.put("tripName", trip.getName());
	    		                        logProblem(problemLog, new WelvavexException(ResourceManager.getString("errorAddingYtdPoiToTrip", insertedTxt), expt.getMessage()));
	    		                    }
	                 			} else {
	                 				Exception expt = addYoutubeMedia.getException();
	                 	            Debug.debugWrite("AOTM:: Exception adding YouTube ID: " + expt);
	                 	            Hashtable<String, String> insertedTxt = new Hashtable<String, String>();
		    			            insertedTxt.put("tripName", trip.getName());
		    			            logProblem(problemLog, new WelvavexException(ResourceManager.getString("errorAssociatingYtdVideoWTrip", insertedTxt), expt.getMessage()));                			
	                 			}
	                 		} else {
	                 			Hashtable<String, String> insertedTxt = new Hashtable<String, String>();
	                 			insertedTxt.put("poiName", poi.getName());
	                 			logProblem(problemLog, new WelvavexException(ResourceManager.getString("errorFindingYtdIdForPoi", insertedTxt)));
	                 		}
	                 	}
              		} else if (Media.TYPE_VIDEO.equals(media.getType()) && media.getSize() > 104857600L) {
            			Hashtable<String, String> insertedTxt = new Hashtable<String, String>();
            			insertedTxt.put("tripName", trip.getName());
	                 	logProblem(problemLog, 
	                 			new WelvavexException(ResourceManager.getString("errorSyncingVideoInTrip", insertedTxt), ResourceManager.getString("errorVideoExceedsLimitAndNoYouTubeAccnt")));
	                } 
              		else {
	                 	// picture POI
	                 	AddMedia addMedia = new AddMedia(null, media, serverTripId);
	                 	addMedia.execute(false);
	                 	if (!addMedia.isFailed()) {
	                 		trip.incrementRevisionNumByOne();
	                 		
	                 		AddPoi addPoi = new AddPoi(null, poi, serverTripId, media.getServerId());
	                 		addPoi.execute(false);
	                 		if (!addPoi.isFailed()) {
	                 			trip.incrementRevisionNumByOne();
	                 			poi.onUploadComplete();
	                 		} else {
	                 			Exception expt = addPoi.getException();
	                 			Debug.debugWrite("AOTM:: Exception uploading media poi to Welvavex: " + expt);
	                 			Hashtable<String, String> insertedTxt = new Hashtable<String, String>();
	                 			insertedTxt.put("tripName", trip.getName());
	                 			logProblem(problemLog, new WelvavexException(ResourceManager.getString("errorAddingMediaPoi", insertedTxt), expt.getMessage()));
	                 		}
	                 	} else {
	                 		Exception expt = addMedia.getException();
	        	            Debug.debugWrite("AOTM:: Exception uploading media to Welvavex: " + expt);
	        	            Hashtable<String, String> insertedTxt = new Hashtable<String, String>();
	    		            insertedTxt.put("tripName", trip.getName());
	    		            logProblem(problemLog, new WelvavexException(ResourceManager.getString("errorAssociatingMediaWTrip", insertedTxt), expt.getMessage()));                			
	                 	}                		
	              		}
				}
			}
		}
		return shouldResyncTrip;
	}
	
	/**
	 * Runs the share request with runInBackground set to false.
	 */
	public void shareTrip(final CallbackHandler callbackHandler, final Trip trip) {
		shareTrip(callbackHandler, trip, false);
	}
	
	/**
	 * Uses ShareTripWithNetworks when flag 6 or flag 4 is set, and ShareTrip otherwise. This is
	 * the same test that shareWithNetworks applies. On success the revision is raised, the trip is
	 * saved locally and the handler gets (null, ""). A failure reported by the request, or an
	 * exception thrown while starting it, reaches the handler as (exception, null).
	 */
	public void shareTrip(final CallbackHandler callbackHandler, final Trip trip, boolean runInBackground) {
		RestAPISuccessFailureListener notificationListener = new RestAPISuccessFailureListener() {
        	public void onRestAPIMethodCallSuccess(RestAPIMethod successfulMethod) {
                // success
                trip.incrementRevisionNumByOne();
                TripManager.getInstance().saveTrip(trip);
                callbackHandler.callbackAction(null, "");
        	}
        	public void onRestAPIMethodCallFailure(RestAPIMethod failedMethod, Exception e) {
        		callbackHandler.callbackAction(e, null);
        	}
        };

        try {
			if (trip.getFlag(6) || trip.getFlag(4)) {
				ShareTripWithNetworks shareTripWithNetworks = new ShareTripWithNetworks(notificationListener, trip);
				shareTripWithNetworks.execute(runInBackground);
			} else {
				ShareTrip shareTrip = new ShareTrip(notificationListener, trip);
				shareTrip.execute(runInBackground);
			}
        } catch (Exception exception) {
        	callbackHandler.callbackAction(exception, null);
        }
	}
	
	/**
	 * Fetches each trip the current user bought that is not yet stored under that user and product
	 * id. Each product's content is requested with execute(false), one purchase after another. A
	 * failure is only written to the log, and the loop moves on to the next purchase.
	 */
	public void syncPurchasedTrips() {
		ArrayList<InAppPurchase> purchases = SQLitePurchaseManager.getInstance().getPurchasesByUserId(ConfigurationManager.userId.get());
		SQLiteTripManager sqlTM = (SQLiteTripManager)TripManager.getInstance();
		for (InAppPurchase purchase : purchases) {
			if (InAppTripProduct.isTrip(purchase.getProductType())) {
				final int productId = purchase.getProductId();
				if (!sqlTM.exists(ConfigurationManager.userId.get(), productId)) {
					GetInAppProductContent request = new GetInAppProductContent(new RestAPISuccessFailureListener() {
						@SuppressWarnings("unchecked")
						@Override
						public void onRestAPIMethodCallSuccess(
								RestAPIMethod successfulMethod) {
							Vector<?> productContents = ((GetInAppProductContent)successfulMethod).getProductContent();
							// Only the first element is used, and only when it is a Trip. Empty
							// content is ignored.
							if (!productContents.isEmpty() && productContents.firstElement() instanceof Trip) {
								Trip trip = (Trip)productContents.firstElement();
								trip.setProductId(productId);
								trip.setServerOwnerId((int)ConfigurationManager.userId.get());
								trip.setFlag(11, true);
								// Integer.MAX_VALUE sets every flag bit below the sign bit, so the
								// whole downloaded trip counts as dirty. Flags 11 and 15 are set
								// as well before saving.
								trip.setSyncDirtyFlags(Integer.MAX_VALUE);
								trip.setFlag(15, true);
								TripManager.getInstance().saveTrip(trip);
							}
						}
						@Override
						public void onRestAPIMethodCallFailure(
								RestAPIMethod failedMethod, Exception e) {
							Log.w("AOTM", "Error getting purchased trip: " + e);
						}}, productId);
					request.execute(false);
				}
			}
		}
	}
	
	/**
	 * Removes the five keys that updateCurrentUserAccountInfo writes. commit writes them
	 * synchronously, and the broadcast tells listeners to read them again.
	 */
	public void clearUserAccountInfo() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove("account_id");
        editor.remove("account_name");
        editor.remove("teams_enable");
        editor.remove("max_users");
        editor.remove("users_enable");
        editor.commit();
    	LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.welvavex.mobile.android.BROADCAST_ACTION_ACCOUNT_INFO_UPDATED"));
	}
	
	/**
	 * FindAccount is started with execute() and no argument. Its success handler stores the
	 * account id and name, then fetches the features synchronously for that account id. A
	 * FindAccount failure is ignored. Calling this while logged out only reports a developer
	 * issue.
	 */
	public void updateCurrentUserAccountInfo() {
		if (ConfigurationManager.isUserLoggedIn.get()) {
			FindAccount findAccount = new FindAccount(new RestAPISuccessFailureListener() {
				
				@Override
				public void onRestAPIMethodCallSuccess(RestAPIMethod successfulMethod) {
					FindAccount.Account account = ((FindAccount)successfulMethod).getAccount();
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		            SharedPreferences.Editor editor = prefs.edit();
		            editor.putInt("account_id", account.id);
		            editor.putString("account_name", account.name);
		            // This first commit keeps the id and name even if GetFeatures fails. In that
		            // case the three feature keys are not rewritten and no broadcast is sent.
		            editor.commit();
					
					GetFeatures getFeatures = new GetFeatures(account.id);
					getFeatures.execute(false);
					if (!getFeatures.isFailed()) {
						GetFeatures.Features features = getFeatures.getFeatures();
						editor.putBoolean("teams_enable", features.teams);
						editor.putInt("max_users", features.maxUsers);
						editor.putBoolean("users_enable", features.users);
			            editor.commit();
				    	LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.welvavex.mobile.android.BROADCAST_ACTION_ACCOUNT_INFO_UPDATED"));
					}
				}
				
				@Override
				public void onRestAPIMethodCallFailure(RestAPIMethod failedMethod, Exception e) {
				}
			});
			findAccount.execute();
		} else {
			WelvavexBaseApplication.notifyDeveloperIssue("AOTM", "Try to update current user's account info while he is not loggged in!", false);
		}
	}
	
	/**
	 * Needs a user id other than -1. On success the teams are stored for the user, and then a
	 * separate user download starts for each team. Failures are ignored.
	 */
	public void updateTeams() {
		final int userServerId = (int)ConfigurationManager.userId.get();
		if (userServerId != -1) {
			FindTeams findTeams = new FindTeams(new RestAPISuccessFailureListener() {
				
				@Override
				public void onRestAPIMethodCallSuccess(RestAPIMethod successfulMethod) {
					ArrayList<Team> teams = ((FindTeams)successfulMethod).getTeams();
					((SQLiteTripManager)TripManager.getInstance()).insertOrUpdateTeamsForUser(teams, userServerId);
					for (Team team : teams) {
						updateUsersForTeam(team);
					}
				}
				
				@Override
				public void onRestAPIMethodCallFailure(RestAPIMethod failedMethod, Exception e) {
				}
			});
			findTeams.execute();
		} else {
			WelvavexBaseApplication.notifyDeveloperIssue("AOTM", "Try to update teams while user id is not initialized!", false);
		}
	}
	
	/**
	 * Downloads the users of a team by its server id. Each user is inserted, and the local user id
	 * returned by insertUser is linked to the team's local id from getId. Failures are ignored.
	 */
	public void updateUsersForTeam(final Team team) {
		GetByTeamId getUsersByTeamId = new GetByTeamId(new RestAPISuccessFailureListener() {
			
			@Override
			public void onRestAPIMethodCallSuccess(RestAPIMethod successfulMethod) {
				ArrayList<User> users = ((GetByTeamId)successfulMethod).getUsers();
				for (User user : users) {
					int userId = ((SQLiteTripManager)SQLiteTripManager.getInstance()).insertUser(true, user);
					((SQLiteTripManager)SQLiteTripManager.getInstance()).insertTeamUser(team.getId(), userId);
				}
			}
			
			@Override
			public void onRestAPIMethodCallFailure(RestAPIMethod failedMethod, Exception e) {
			}
		}, team.getServerId());
		getUsersByTeamId.execute();
	}
	
	/**
	 * Must run off the main thread, and only one sync may run at a time. The order is: give
	 * ownerless trips an owner, gather remote ids and revisions, reconcile the local list,
	 * download new and changed trips, then upload local changes and wait for them. When no problem
	 * was logged, the last-sync time is stored. The finally block clears the flag, notifies the
	 * listener and may write a debug log.
	 */
	public void syncTrips(boolean teamSupported) {
		// A call on the main thread is only reported, and no sync is done. The message refers to
		// syncProjects.
		if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
			WelvavexBaseApplication.notifyDeveloperIssue("AOTM", "You are calling syncProjects in the UI thread. Call syncProjects_Async instead", false);
		} else {
			// compareAndSet checks and sets the flag in one atomic step, so two threads cannot
			// both start. This return comes before the try, so the finally block does not clear
			// the flag owned by the running sync, and the listener is not notified.
			if (!isSyncing.compareAndSet(false, true)) {
				WelvavexBaseApplication.notifyDeveloperIssue("AOTM", "Can't start syncing projects when another sync operation is in progress", false);
				return;
			}
			Debug.debugWrite("AOTM:: Project Sync starts...");
			final ArrayList<WelvavexException> syncProblemsLog = new ArrayList<WelvavexException>();
			final StringBuilder debugLogBuilder = new StringBuilder();
			try {
				final SQLiteTripManager sqlTM = (SQLiteTripManager) TripManager.getInstance();
				
				// An upload from saveAndSync that is still in progress aborts the sync. The
				// problem is logged, and the finally block reports it and clears isSyncing.
				if (isSavingTrip()) {				
					logProblem(syncProblemsLog, context.getString(R.string.error_illegal_concurrent_sync), null, true);
					return;
				}
				
				Debug.debugWrite("AOTM:: Processing projects without an owner");
				final int userServerId = (int) ConfigurationManager.userId.get();
				// Trips whose flag 12 is set get the current user as server owner before anything
				// is uploaded. This step is skipped when there is no user id.
				if (userServerId != -1) {
					final int[] tripsOwnedByAnonymous = TripManager.getInstance().getTripIdsByFlags(new int[][]{{12, 1}});
					Debug.debugWrite("AOTM:: numAnonymousTrips = " + tripsOwnedByAnonymous.length);
					for (int i = 0; i < tripsOwnedByAnonymous.length; ++i) {
						TripManager.getInstance().setServerOwnerIdByTripId(userServerId, tripsOwnedByAnonymous[i]);
					}
				}
				
				List<Team> teams = null;
				Vector<Integer> serverIdsOfRemoteTrips = new Vector<Integer>();
				// Holds one entry per non-empty block of ids appended to serverIdsOfRemoteTrips:
				// the last index of that block and its team server id, or -1 for the user's own
				// trips. For example, team 7 returning three ids gives {2,7}, team 9 returning two
				// gives {4,9}, and four personal ids give {8,-1}.
				ArrayList<int[]> maxIdx_PosTeamServerId_Pairs = new ArrayList<int[]>();
				Vector<Integer> revisionNumsOfRemoteTrips = new Vector<Integer>();
				if (teamSupported) {
					FindTeams findTeams = new FindTeams();
					findTeams.execute(false);
					if (findTeams.isFailed()) {
						logProblem(syncProblemsLog, context.getString(R.string.error_downloading_team_info), findTeams.getException(), true);
						return;
					}
					
					teams = findTeams.getTeams();
					final List<Team> teams_ = teams;
					sqlTM.insertOrUpdateTeamsForUser(teams_, userServerId);
					for (Team team : teams) {
						GetTeamTripIdsAndRevisionNumbers getIdsAndRevisionNumsOfTeam = new GetTeamTripIdsAndRevisionNumbers(team.getServerId());
						getIdsAndRevisionNumsOfTeam.execute(false);
						if (getIdsAndRevisionNumsOfTeam.isFailed()) {
							logProblem(syncProblemsLog, context.getString(R.string.error_downloading_trip_ids_and_revisions), getIdsAndRevisionNumsOfTeam.getException(), true);
							return;
						}
						Vector<Integer> serverIds = getIdsAndRevisionNumsOfTeam.getIdList();
						Vector<Integer> revNums = getIdsAndRevisionNumsOfTeam.getRevisionNumList();
						// Empty results add no entry, so every entry covers at least one index.
						// The team lookup loop below relies on this.
						if ((serverIds != null) && (revNums != null) && (!serverIds.isEmpty()))	{
							serverIdsOfRemoteTrips.addAll(serverIds);
							maxIdx_PosTeamServerId_Pairs.add(new int[] { serverIdsOfRemoteTrips.size() - 1, team.getServerId() });
							revisionNumsOfRemoteTrips.addAll(revNums);
						}
					}
				}
				// Built with the team trip ids collected so far. The personal ids and revisions it
				// returns are appended after all team blocks.
				GetTripListIDsAndRevisionNumber getTripListIDsAndRevisionNumber = new GetTripListIDsAndRevisionNumber(serverIdsOfRemoteTrips);
				getTripListIDsAndRevisionNumber.execute(false);
				if (getTripListIDsAndRevisionNumber.isFailed()) {
					logProblem(syncProblemsLog, context.getString(R.string.error_downloading_trip_ids_and_revisions), getTripListIDsAndRevisionNumber.getException(), true);
					return;
				}
				Vector<Integer> serverIds = getTripListIDsAndRevisionNumber.getIdList();
				Vector<Integer> revNums = getTripListIDsAndRevisionNumber.getRevisionNumList();
				if ((serverIds != null) && (revNums != null) && (!serverIds.isEmpty())) {
					serverIdsOfRemoteTrips.addAll(serverIds);
					maxIdx_PosTeamServerId_Pairs.add(new int[]{serverIdsOfRemoteTrips.size() - 1, -1});
					revisionNumsOfRemoteTrips.addAll(revNums);
				}
				
				final List<Team> teams_ = teams;
				// Reconciles the local trips against the complete remote id list and the teams
				// before any download. The teams are null when team support is off.
				sqlTM.updateLocalTripsGivenAllServerTrips(serverIdsOfRemoteTrips,teams_);
				
				ArrayList<Integer> teamTripServerIdsToUpdate = new ArrayList<Integer>();
				SparseIntArray tripIds2TeamIdsMap = new SparseIntArray();
				ArrayList<Integer> teamServerIds = new ArrayList<Integer>();
				ArrayList<Integer> tripServerIdsToUpdate = new ArrayList<Integer>();
				SparseIntArray serverIdToRevisionNumMap = new SparseIntArray();
				int currentIndex = 0;
				int remoteTripListSize = serverIdsOfRemoteTrips.size();
				// currentIndex moves forward one entry whenever i passes the current block's last
				// index. With {2,7},{4,9},{8,-1}: i=0..2 gives 7; i=3 moves to entry 1 and gives
				// 9; i=4 gives 9; i=5 moves to entry 2 and gives -1. An empty id list never runs
				// the loop, so the empty pairs list is never read.
				for (int i = 0; i < remoteTripListSize; i++) {
					int serverId = serverIdsOfRemoteTrips.get(i).intValue();
					int serverRevisionNum = revisionNumsOfRemoteTrips.get(i);
					int teamServerid = -1;
					int[] maxIdx_PosTeamServerId = maxIdx_PosTeamServerId_Pairs.get(currentIndex);
					if (i <= maxIdx_PosTeamServerId[0]) {
						teamServerid = maxIdx_PosTeamServerId[1];
					} else if (currentIndex < maxIdx_PosTeamServerId_Pairs.size() - 1) {
						teamServerid = maxIdx_PosTeamServerId_Pairs.get(++currentIndex)[1];
					}

					// A remote trip is picked when it is unknown locally or its revision differs.
					// Team trips and personal trips go to separate lists, each team id is recorded
					// once, and the server revision is kept for every picked trip.
					if (!sqlTM.exists(serverId) || sqlTM.isDifferentThanLocal(serverId, serverRevisionNum)) {
						if (teamServerid != -1) {
							if (!teamServerIds.contains(teamServerid)) {
								teamServerIds.add(teamServerid);
							}
							tripIds2TeamIdsMap.put(serverId, teamServerid);
							teamTripServerIdsToUpdate.add(serverId);
						} else {
							tripServerIdsToUpdate.add(serverId);
						}
						serverIdToRevisionNumMap.put(serverId, serverRevisionNum);
					}    				
				}
				if (teamTripServerIdsToUpdate.isEmpty() && tripServerIdsToUpdate.isEmpty()) {
					Debug.debugWrite("AOTM:: Project Sync: No remotely modified or new trip found");
				} else {
					try {
						Debug.debugWrite("AOTM:: Project Sync: Updating local DB...");
						// updateLocalDB throws only after logging the problem. Returning here
						// skips the uploads but still runs the finally block, which passes the
						// problem list to the listener.
						updateLocalDB(
									  tripServerIdsToUpdate,
									  teamTripServerIdsToUpdate,
									  tripIds2TeamIdsMap,
									  teamServerIds,
									  serverIdToRevisionNumMap,
									  syncProblemsLog);
					} catch (WelvavexException welvavexException) {
						welvavexException.printStackTrace();
						return;
					}
				}
				// uploadLocalChanges runs on a new thread while this thread blocks on a latch with
				// count one. The chain's final callback releases the latch in its finally block,
				// after logging an Exception if the callback carries one.
				final CountDownLatch startSignal = new CountDownLatch(1);
				new Thread() {
					public void run() {
						uploadLocalChanges(new CallbackHandler() {
							@Override
							public boolean callbackAction(Object object,
									String message) {
								try {
									if (object instanceof Exception) {
										logProblem(syncProblemsLog, context.getString(R.string.error_uploading_local_changes),
												(Exception)object, false);
									}
								} finally {
									startSignal.countDown();
								}
								return true;
							}}, syncProblemsLog, debugLogBuilder);
					};
				}.start();
				try {
					// If interrupted, the stack trace is printed and the sync carries on to its
					// end without waiting any longer.
					startSignal.await();
				} catch (InterruptedException ie) {
					ie.printStackTrace();
				}
				// The last-sync time only advances when nothing at all was logged, upload problems
				// included.
				if (syncProblemsLog.isEmpty()) {
					ConfigurationManager.lastSyncedDateTime.set(new DateTime().getTime());				
				}
			} finally {
				// The flag is cleared before the listener is called, so a listener may start
				// another sync from inside its callback.
				isSyncing.set(false);
				if (tripSyncListener != null) {
					try {
						if (syncProblemsLog.isEmpty()) {
							Debug.debugWrite("AOTM:: Project Sync completes successfully!");
							tripSyncListener.callbackAction(null, null);
						} else {
							Debug.debugWrite("AOTM:: Project Sync completes with problem(s)!");
							// Each problem adds its message and detail to the debug text, which is
							// written out below only when logging is switched on.
							for (WelvavexException expt : syncProblemsLog) {
								if (expt.getMessage() != null) {
									debugLogBuilder.append("\n").append(expt.getMessage()).append(":");
								}
								if (expt.getDetails() != null) {
									debugLogBuilder.append("\nDetail:").append(expt.getDetails());
								}
							}
							tripSyncListener.callbackAction(syncProblemsLog, null);
						}
					} catch (Exception exception) {
						exception.printStackTrace();
					}
				}
	            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
	            // The "trip_sync_logging" preference works once. It is switched off before the log
	            // is written, so each enabled sync produces at most one log file, and a toast
	            // shows its path.
	            if (sharedPrefs.getBoolean("trip_sync_logging", false)) {
	            	sharedPrefs.edit().putBoolean("trip_sync_logging", false).apply();
	            	String debugSyncLog = debugLogBuilder.toString();
	            	if (debugSyncLog.trim().length() > 0) {
	            	   String filePath = Debug.log("Debug Sync Log", debugSyncLog, true);
	            	   if (filePath != null) {
	            		   WelvavexBaseApplication.toast("A new sync log has been written to " + filePath, Toast.LENGTH_LONG);
	            	   }
	            	}
	            }
				Debug.debugWrite("AOTM:: Project Sync Process exits");
			}
		}
	}
	
	/**
	 * Splits the personal and team server ids into trips that are new locally and trips that
	 * already exist. New personal trips are downloaded in pages, and new team trips are downloaded
	 * per team. Both are inserted with the server revision. Changed trips are downloaded in full,
	 * merged into the local copy, saved and given their team and revision. A failure on a new-trip
	 * download is only logged, but a failure on a changed trip throws the logged entry.
	 */
	private void updateLocalDB(
			ArrayList<Integer> tripServerIdsToUpdate,
			ArrayList<Integer> teamTripServerIdsToUpdate,
			SparseIntArray tripIds2TeamIdsMap,
			ArrayList<Integer> teamServerIds,
			SparseIntArray serverIdToRevisionNumMap,
			ArrayList<WelvavexException> problemLog) throws WelvavexException {
		SQLiteTripManager sqlTM = (SQLiteTripManager)TripManager.getInstance();
		Vector<Integer> modifiedTripIds = new Vector<Integer>();
		Vector<Integer> newTripIds = new Vector<Integer>();
		
		for (Integer server_id : tripServerIdsToUpdate) {
			if (!sqlTM.exists(server_id)) {
				newTripIds.add(server_id);
			} else {
				modifiedTripIds.add(server_id);
			}
		}
		
		ArrayList<Integer> newTeamTripIds = new ArrayList<Integer>();
		if (teamTripServerIdsToUpdate != null) {
			for (Integer server_id : teamTripServerIdsToUpdate) {
				if (!sqlTM.exists(server_id)) {
					newTeamTripIds.add(server_id);
				} else {
					// Existing team trips join modifiedTripIds, so they are merged the same way as
					// personal trips.
					modifiedTripIds.add(server_id);
				}
			}
		}

		Debug.debugWrite("AOTM:: updateLocalDB > Modified trip count: " + modifiedTripIds.size());
		Debug.debugWrite("AOTM:: updateLocalDB > New trip count: " + newTripIds.size());
		Debug.debugWrite("AOTM:: updateLocalDB > New team trip count: " + newTeamTripIds.size());
		
		
		if (!newTripIds.isEmpty()) {
			// Each page resumes after the last index served. For example, a page ending at 699
			// makes the next one start at 700. On failure the start jumps 700 ahead, so the loop
			// still ends, and the ids in that span stay missing with a logged problem.
			int getTripListStartPos = 0;
			Vector<Trip> tripStatsList;
			while (getTripListStartPos < newTripIds.size()) {
				GetTripList getTripList = new GetTripList(newTripIds, getTripListStartPos);
				getTripList.execute(false);
				if (!getTripList.isFailed()) {
					tripStatsList = getTripList.getTrips();
					getTripListStartPos = getTripList.getLastEndPos() + 1;
					Debug.debugWrite("AOTM:: updateLocalDB > Inserting " + tripStatsList.size() + " trips...");
					int listSize = tripStatsList.size();
					for (int i = 0; i < listSize; ++i) {
						Trip trip = tripStatsList.get(i);
						trip.onMetadataDownloaded();
						// The revision comes from the map built in syncTrips. SparseIntArray.get
						// returns 0 for a server id that is not in the map.
						trip.setRevisionNumber(serverIdToRevisionNumMap.get(trip.getServerId()));
						sqlTM.insertTrip(trip);
					}
				} else {
					logProblem(problemLog, context.getString(R.string.error_downloading_some_trips), getTripList.getException(), false);
					getTripListStartPos += 700;
				}
			}
		}
		
		// Each team request receives the whole list of new team trip ids. hasMoreToDownload, kept
		// inside the request object, controls how many pages are fetched. teamServerIds never
		// holds -1, because syncTrips adds only team ids other than -1.
		if ((teamServerIds != null) && (!newTeamTripIds.isEmpty())) {
			for (Integer teamServerid : teamServerIds) {
				GetTripStatsForTeam getTripStatsForTeam = new GetTripStatsForTeam(teamServerid, newTeamTripIds);
				while (getTripStatsForTeam.hasMoreToDownload()) {
					getTripStatsForTeam.execute(false);
					if (!getTripStatsForTeam.isFailed()) {
						Vector<Trip> tripStatsList = getTripStatsForTeam.getTripStats();
						Debug.debugWrite("AOTM:: updateLocalDB > Inserting " + tripStatsList.size() + " trips...");
						int listSize = tripStatsList.size();
						for (int i = 0; i < listSize; ++i) {
							Trip trip = tripStatsList.get(i);
							trip.onMetadataDownloaded();
							if (!teamServerid.equals(-1)) {
								trip.setOwningTeamServerId(teamServerid, false);
							}
							trip.setRevisionNumber(serverIdToRevisionNumMap.get(trip.getServerId()));
							sqlTM.insertTrip(trip);
							// The team link is written using trip.getId() as it stands after
							// insertTrip.
							sqlTM.updateTeamServerIdForTrip(trip.getOwningTeamServerId(), trip.getId());
						}
					} else {
						logProblem(problemLog, context.getString(R.string.error_downloading_some_trips), getTripStatsForTeam.getException(), false);
					}
				}
			}
		}

		// Each changed trip is downloaded in full. The first failure logs a problem with the
		// aborted suffix and throws it, which stops every later merge.
		for (Integer modifiedTripId : modifiedTripIds) {
			GetTrip getTrip = new GetTrip(modifiedTripId.intValue());			
			getTrip.execute(false);		
			if (getTrip.isFailed()) {
				WelvavexException te = logProblem(problemLog, context.getString(R.string.error_updating_local_database), getTrip.getException(), true);
				throw te;
			}

			Trip serverTrip = getTrip.getTrip();
			int localId = sqlTM.getTripLocalIdByServerId(serverTrip.getServerId());
			// A server trip with no local row is skipped.
			if (localId != -1) {
				// The recording trip is saved first, so the database updates and getFullTrip below
				// start from its latest state.
				if ((recordingTrip != null) && (recordingTrip.getId() == localId)) {
					// flush the recording trip first
					sqlTM.saveTrip(recordingTrip);
				}
				// update the local POIs, tracks and routes found on server before merging
				sqlTM.updateDBGivenPoisFoundOnServer(serverTrip.getPoints(), localId);

				sqlTM.updateDBGivenTracksFoundOnServer(serverTrip.getTracks(), localId);
				
				sqlTM.updateDBGivenRoutesFoundOnServer(serverTrip.getRoutes(), localId);
				
				// The local copy is loaded after the child updates above. The server trip takes
				// the local flags before the merge, so local flag values carry over.
				Trip localTrip = sqlTM.getFullTrip(localId);
				serverTrip.setFlags(localTrip.getFlags());					
				serverTrip.onFullTripDownloaded();
				localTrip.merge(serverTrip);
				// When flag 10 is set on the local trip, only the trip-level merge applies, and
				// all POI, track and route matching below is skipped.
				if(!localTrip.getFlag(10))	{
					Enumeration<?> serverPOIEn = serverTrip.getPoints().elements();
					AdvancedVector newPois = new AdvancedVector();
					OrderInTripComparator comparator = new OrderInTripComparator();
					// A server POI matches a local one when their server ids are equal, or when
					// both GUID strings are present and parse to the same UUID. A match is merged
					// into the local POI. A server POI with no match is collected as new, sorted
					// by its order in the trip.
					while(serverPOIEn.hasMoreElements()) {
						PointOfInterest serverPoi = (PointOfInterest)serverPOIEn.nextElement();						
						Enumeration<?> localPOIEn = localTrip.getPoints().elements();
						boolean isPoiMatchInLocal = false;
						if (localPOIEn.hasMoreElements()) {						
							while (localPOIEn.hasMoreElements()) {
								PointOfInterest localPoi = (PointOfInterest)localPOIEn.nextElement();
								String localPoiGUIString = localPoi.getGUIDString();
								String serverPoiGUIString = serverPoi.getGUIDString();
								
								if ((localPoi.getServerId() == serverPoi.getServerId()) ||
									((localPoiGUIString != null && serverPoiGUIString != null) && (UUID.fromString(localPoiGUIString).equals(UUID.fromString(serverPoiGUIString))))) {
									localPoi.merge(serverPoi);
									isPoiMatchInLocal = true;
									break;
								}
							}
							if (!isPoiMatchInLocal) {
								// add new server POIs sorted by their order in trip
								newPois.addElementSorted(serverPoi, comparator);
							}							
						} else {
							newPois.addElementSorted(serverPoi, comparator);
						}
						
					}

					// Media for new POIs is downloaded before they are added. The success result
					// is not checked here.
					getMediaData(newPois);
					Enumeration poisToInsert = newPois.elements();
					while(poisToInsert.hasMoreElements()) {
						PointOfInterest newPoi = (PointOfInterest)poisToInsert.nextElement();
						// New POIs are appended after the existing ones and renumbered in sorted
						// order. For example, with 4 local POIs, new server POIs with orders 2 and
						// 6 become 4 and 5.
						newPoi.setOrderInTrip(localTrip.getPoints().size());
						localTrip.getPoints().add(newPoi);
					}
	
					// Tracks use the same server-id-or-UUID match as POIs. A server track with no
					// local match is added through addTrackAndUpdateStats.
					Enumeration<?> serverTrackEn = serverTrip.getTracks().elements();
					while (serverTrackEn.hasMoreElements()) {
						Track serverTrack = (Track) serverTrackEn.nextElement();
						Enumeration<?> localTrackEn = localTrip.getTracks().elements();
						boolean isTrackMatchInLocal = false;
						if (localTrackEn.hasMoreElements()) {
							Track localTrack = null;
							while (localTrackEn.hasMoreElements()) {
								localTrack = (Track) localTrackEn.nextElement();
								String localTrackGUIString = localTrack.getGUIDString();
								String serverTrackGUIString = serverTrack.getGUIDString();
								if (localTrack.getServerId() == serverTrack.getServerId() ||
									((localTrackGUIString != null && serverTrackGUIString != null) && UUID.fromString(localTrackGUIString).equals(UUID.fromString(serverTrackGUIString)))) {
									localTrack.merge(serverTrack);
									isTrackMatchInLocal = true;
									break;
								}
							}
							// A server track that matches no local track is added.
							if (!isTrackMatchInLocal) {
								localTrip.addTrackAndUpdateStats(serverTrack, false);
							}
						}
						else {
							localTrip.addTrackAndUpdateStats(serverTrack, false);
						}
					}

					// Routes match on server id only. A server route is queued as new when the
					// scan reaches the last local route without a match. For example, with local
					// routes 3 and 5, server route 5 merges and server route 8 is queued.
					Enumeration<Route> serverRouteEnum = serverTrip.getRoutes().elements();
					Vector<Route> newRoutes = new Vector<Route>();
					while (serverRouteEnum.hasMoreElements()) {
						Route serverRoute = serverRouteEnum.nextElement();
						Enumeration<Route> localRouteEnum = localTrip.getRoutes().elements();
						if (localRouteEnum.hasMoreElements()) {
							while (localRouteEnum.hasMoreElements()) {
								Route localRoute = localRouteEnum.nextElement();
								if (localRoute.getServerId() == serverRoute.getServerId()) {
									localRoute.merge(serverRoute);
									break;
								} else if (!localRouteEnum.hasMoreElements()) {
									newRoutes.addElement(serverRoute);
								}
							}
						} else {
							newRoutes.addElement(serverRoute);
						}
					}
					
					if (!newRoutes.isEmpty()) {
						localTrip.addRoutes(newRoutes);
					}
				}
				
				// A trip marked for local deletion that changed on the server is kept, because
				// both delete markers are cleared before the update is saved.
				if (localTrip.isToDelete()) {
					localTrip.setToDelete(false);
					localTrip.setDeletedOnWeb(false);
				}
				
				Debug.debugWrite("AOTM:: updateLocalDB > Updating trip " + localTrip.getId());
				sqlTM.updateTrip(localTrip, false);
				// A team trip picked in syncTrips gets that team. A trip outside the team lists
				// loses any team it had.
				int teamId = tripIds2TeamIdsMap.get(modifiedTripId, -1);
				if (teamId != -1) {
					localTrip.setOwningTeamServerId(teamId, false);
					sqlTM.updateTeamServerIdForTrip(teamId, localTrip.getId());
				} else if (localTrip.getOwningTeamServerId() != -1) {
					localTrip.setOwningTeamServerId(-1, false);
					sqlTM.updateTeamServerIdForTrip(-1, localTrip.getId());
				}
				
				
				Debug.debugWrite("AOTM:: updateLocalDB > Trip w/ sid " + localTrip.getServerId() + " has SRNum " + serverIdToRevisionNumMap.get(localTrip.getServerId()) + " - RNum " + localTrip.getRevisionNumber());				
				// The stored revision is taken from the server's list, not from the merged trip
				// object.
				sqlTM.updateTripRevisionNum(localTrip.getId(), serverIdToRevisionNumMap.get(localTrip.getServerId()));				
			}
		}		
	}

	public long getLastSyncedDateTime() {
		return ConfigurationManager.lastSyncedDateTime.get();
	}
	
	public boolean isSyncing() {
		return isSyncing.get();
	}
	
	/**
	 * Only one listener is kept. Passing null turns off the end-of-sync notification.
	 */
	public void registerTripSyncListener(CallbackHandler tripSyncListener) {
		this.tripSyncListener = tripSyncListener;
	}
	
	/**
	 * Uploads the dirty trips one at a time. The trip at ids[0] starts here, and each saveAndSync
	 * reports to saveAndSyncTripListener, which starts the trip at its index and then advances. A
	 * skipped trip calls callbackAction again directly. Once the index reaches ids.length,
	 * listener is called exactly once.
	 */
	private final void uploadLocalChanges(final CallbackHandler listener, final ArrayList<WelvavexException> problemLog, final StringBuilder debugLogBuilder) {
		final SQLiteTripManager sqlTM = (SQLiteTripManager) TripManager.getInstance();
		// Saving the recording trip first lets getTripsToSyncWithWeb and retrieveTrip see its
		// current state.
		if (recordingTrip != null) {
			// flush the recording trip first
			sqlTM.saveTrip(recordingTrip);
		}
		final int[] ids = ((SQLiteTripManager)TripManager.getInstance()).getTripsToSyncWithWeb();
        Debug.debugWrite("AOTM:: uploadLocalChanges > numTripsToUpload: " + ids.length);
        if (ids.length > 0) {
        	if (debugLogBuilder != null) {
        		String debugSyncLog = ((SQLiteTripManager)TripManager.getInstance()).getSyncLogForDirtyTrips(ids);
        		debugLogBuilder.append("\n").append(debugSyncLog);
        	}
        	CallbackHandler saveAndSyncTripListener = new CallbackHandler() {
        		// Starts at 1 because the trip at ids[0] is started outside this handler.
        		int index = 1;
				@Override
				public boolean callbackAction(Object object, String message) {
	            	// Problems arrive only with these two messages. A clean upload sends its
	            	// server id with a null message and adds nothing.
	            	if (SAVE_AND_SYNC_IN_PROGRESS.equals(message) || SAVE_AND_SYNC_ONE_OR_ERROR.equals(message)) {
            			@SuppressWarnings("unchecked")
						ArrayList<WelvavexException> problems = (ArrayList<WelvavexException>)object;
	    			    problemLog.addAll(problems);
	    		    }

					if (index < ids.length) {
						// There are two modes, chosen by the application name. In the first, the
						// recording trip itself is uploaded after being saved. In the other, the
						// trip whose id equals currentlyRecordingTripId is skipped.
						if ("TerrainNavigatorMobile".equalsIgnoreCase(ConfigurationManager.applicationName.get())) {
							int id = ids[index];
							Trip trip;
							if ((recordingTrip != null) && (recordingTrip.getId() == id)) {
								// flush the recording trip
								sqlTM.saveTrip(recordingTrip);
								trip = recordingTrip;
							} else {
								trip = sqlTM.retrieveTrip(null, id, false, false);
							}
							index++;
							// A missing trip, or one with more than 19600 nested objects, is
							// skipped by moving straight on to the next index. index is raised
							// first so the same id is never tried again.
							if (trip == null || trip.getNestedObjectCount() > 19600) {
								callbackAction(null, null);
							} else {
								saveAndSync(trip, this, true, debugLogBuilder);
							}
						} else {
							if (ids[index] != ConfigurationManager.currentlyRecordingTripId.get()) {
								Trip trip = ((SQLiteTripManager)TripManager.getInstance()).retrieveTrip(null, ids[index], false, true);
								index++;
								if (trip.getNestedObjectCount() > 19600) {
									callbackAction(null, null);
								} else {
									saveAndSync(trip, this, true, debugLogBuilder);
								}
							} else {
								index++;
								callbackAction(null, null);
							}
						}
					} else {
						// All ids have been handled, so the caller's listener gets the single
						// final callback.
						listener.callbackAction(null, null);
					}
					return true;
				} 
        	};

        	// Applies the same per-trip rules as the handler to the first id, so that ids[0] is
        	// not skipped.
        	if ("TerrainNavigatorMobile".equalsIgnoreCase(ConfigurationManager.applicationName.get())) {
        		int id = ids[0];
        		Trip trip;
        		if (recordingTrip != null && recordingTrip.getId() == id) {
        			// flush the recording trip
        			sqlTM.saveTrip(recordingTrip);
        			trip = recordingTrip;
        		} else {
        			trip = ((SQLiteTripManager)TripManager.getInstance()).retrieveTrip(null, id, false, false);
        		}
        		// skip trips that are too big
        		if (trip == null || trip.getNestedObjectCount() > 19600) {
        			// A skipped first trip moves straight on to the next id through the handler.
        			saveAndSyncTripListener.callbackAction(null, null);
        		} else {
        			saveAndSync(trip, saveAndSyncTripListener, true, debugLogBuilder);
        		}
        	} else {
        		if (ids[0] != ConfigurationManager.currentlyRecordingTripId.get()) {
        			Trip trip = ((SQLiteTripManager)TripManager.getInstance()).retrieveTrip(null, ids[0], false, true);
        			// skip trips that are too big
                    if (trip.getNestedObjectCount() > 19600)
                    	saveAndSyncTripListener.callbackAction(null, null);
                    else {
                    	saveAndSync(trip, saveAndSyncTripListener, true, debugLogBuilder);
                    }
        		} else {
        			saveAndSyncTripListener.callbackAction(null, null);
        		}
        	}
        } else {
        	// No dirty trips means the final callback fires at once, which releases the latch in
        	// syncTrips.
        	listener.callbackAction(null, null);
        }		
	}

	/**
	 * True while any saveAndSync server call is in progress.
	 */
	public boolean isSavingTrip() {
		return (currentlySavingTripIds.size() > 0);
	}

	/**
	 * An id of -1 is never reported as being saved.
	 */
	public boolean isBeingSaved(int tripId) {
		if (tripId != -1 && currentlySavingTripIds.contains(tripId)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * True only when a trip is being recorded and its id is in currentlySavingTripIds.
	 */
	public boolean isActiveTripBeingSynced() {
		if (recordingTrip != null) {
			return isBeingSaved(recordingTrip.getId());
		} 
		return false;
	}

	/**
	 * Public entry point for a single trip. Because it does not come from a sync, it refuses to
	 * run while syncTrips is active, and it writes no debug text.
	 */
	public final void saveAndSync(final Trip trip, final CallbackHandler callbackHandler) {
		saveAndSync(trip, callbackHandler, false, null);
	}
	
	/**
	 * Runs on its own thread. It refuses when the same trip is already being saved, or when a sync
	 * is running and this call is not part of it. Otherwise it records the id, then deletes the
	 * trip on the server if it is marked for deletion, or saves it. The listener handles the
	 * result, and the id is removed again in the finally block of both listener paths.
	 */
	private final void saveAndSync(final Trip trip, final CallbackHandler callbackHandler, final boolean calledByTripSynchronization, final StringBuilder debugLogBuilder) {
        Thread thread = new Thread() {
            public void run() {
                final Integer tripId = trip.getId();
                final ArrayList<WelvavexException> problemLog = new ArrayList<WelvavexException>();
                // This check and the addElement below are two separate Vector calls.
                if (!currentlySavingTripIds.contains(tripId) && (calledByTripSynchronization || !isSyncing())) {
                	currentlySavingTripIds.addElement(tripId);
                	RestAPISuccessFailureListener listener = new RestAPISuccessFailureListener() {
                		public void onRestAPIMethodCallSuccess(RestAPIMethod successfulMethod) {
                			try {
                				// Only a save returns a trip outline. Any other successful method
                				// here is the DeleteTrip built below.
                				if (successfulMethod instanceof SynchronizedSave) {
                					try {
                						Trip skeletonTrip = ((SynchronizedSave)successfulMethod).getTrip();
                						if ((trip.getServerId() == -1) && (debugLogBuilder != null)) {
                							debugLogBuilder.append("\n").append("Upload trip " + trip.getName() + " (sid " + skeletonTrip.getServerId() + ", id " + trip.getId() + ") to server");
                						}
                						// this include setServerId() on the trip, and setServerId() (and if necessary setMedia points to the server IDs) on the POIs
                						trip.writeLock();
                						// Under the write lock, the tracks are marked uploaded,
                						// server ids are copied from the outline, the revision is
                						// raised and onTripUploaded runs. A reader such as
                						// uploadMedia's read lock waits until the whole step is
                						// done.
                						try {
                							Enumeration<?> tracksEn = trip.getTracks().elements();
                							while (tracksEn.hasMoreElements()) {
                								Track track = (Track) tracksEn.nextElement();
                								track.onTrackUploadedSinceLastSync();
                							}
                							syncServerIds(trip, skeletonTrip);
                							// increment revision number locally
                							trip.incrementRevisionNumByOne();
                							trip.onTripUploaded();
                						} finally {							
                							trip.writeUnlock();
                						}
                						// Runs after the ids are copied, because AddTripToTeam
                						// uses the trip's server id.
                						if (trip.needsAssocatedWithTeam()) {
                							AddTripToTeam addTripToTeam = new AddTripToTeam(trip.getOwningTeamServerId(), trip.getServerId());
                							addTripToTeam.execute(false);
                							if (addTripToTeam.isFailed()) {
                								Exception exception = addTripToTeam.getException();
                								Log.w("AOTM", "saveAndSync: exception assocating trip with team (" + trip.getOwningTeamServerId() + "): " + exception);
                								if (exception instanceof DuplicateValueException) {
                									// already assigned with team, so consider as good.
                									trip.onAssociatedWithTeamSuccessfully();
                								} else {
                									logProblem(problemLog, new WelvavexException(String.format(context.getString(R.string.error_associating_trip_with_team), trip.getName()), addTripToTeam.getException().getMessage()));
                								}
                							} else {
                								// only when no Exception being thrown is it considered successful
                								trip.onAssociatedWithTeamSuccessfully();
                							}
                			            }
                						// Runs after syncServerIds, so uploadMedia skips POIs that
                						// the outline already gave server ids to.
                						boolean shouldSyncTripAgain = uploadMedia(trip, problemLog);
                						if (shouldSyncTripAgain) {
                							// the repeated save reports to the callback handler itself
                							successfulMethod.execute(false);
                							return;
                						}
                						
                						// now see if the trip is associated with any social networks, 
                                        // and make a call
                						shareWithNetworks(trip, problemLog);
                					} catch (Exception e) {
                						// Any exception during the steps after the save is logged
                						// as an upload problem. The finally below still saves the
                						// trip locally and stores its revision.
                						Log.w("AOTM", "Exception executing saveAndSync: " + e);
                            			logProblem(problemLog, new WelvavexException(context.getString(R.string.error_trip_sync_upload_trip), e.getMessage()));
                					} finally {
                						Debug.debugWrite("AOTM::saveAndSync of trip" + trip.toString());
                						((SQLiteTripManager)TripManager.getInstance()).saveTrip(trip);
                						((SQLiteTripManager)TripManager.getInstance()).updateTripRevisionNum(trip.getId(), trip.getRevisionNumber());
                					}
                				} else {
                					// otherwise it was a delete operation
                					trip.setDeletedOnWeb(true);
                					// After the server delete, the local row is removed as well.
                					trip.setToDelete(false);
                					((SQLiteTripManager)TripManager.getInstance()).deleteTrip(trip.getId());
                					Debug.debugWrite("AOTM::SynchronizedSave deleteTrip :" + trip.toString());
                					if (debugLogBuilder != null) {
                						debugLogBuilder.append("\n").append("Delete trip " + trip.getName() + " (sid " + trip.getServerId() + ") from server");
                					}
                				}
                				// The handler gets the server id when nothing was logged, and
                				// otherwise the problem list with SAVE_AND_SYNC_ONE_OR_ERROR.
                				if (callbackHandler != null) {
                					if (problemLog.isEmpty()) {                				        	
                						callbackHandler.callbackAction(trip.getServerId(), null);
                					} else {
                			        	callbackHandler.callbackAction(problemLog, SAVE_AND_SYNC_ONE_OR_ERROR);
                					}
                				}
                			} finally {
                				// Runs even when the resync branch returns early, so the id never
                				// stays in the set.
                				currentlySavingTripIds.removeElement(tripId);                			
                			}
                		}
                		
                		public void onRestAPIMethodCallFailure(RestAPIMethod failedMethod, Exception e) {                			
                			try {
                				Log.w("AOTM", "saveAndSync: " + e);
                				logProblem(problemLog, new WelvavexException(context.getString(R.string.error_trip_sync_upload_trip), e.getMessage()));
                				if (callbackHandler != null) {                			
                					callbackHandler.callbackAction(problemLog, SAVE_AND_SYNC_ONE_OR_ERROR);
                				}
                			} finally {
                				currentlySavingTripIds.removeElement(tripId);
                			}
                		}                		
                	};
                	RestAPIMethod method;
                	// A trip marked for deletion is deleted on the server by its server id instead
                	// of being saved.
                	if (trip.isToDelete()) {
                		method = new DeleteTrip(listener, trip.getServerId());
                		Debug.debugWrite("AOTM::DeleteTrip " + (calledByTripSynchronization ? "(in Trip Sync) " : "") + trip.toString());
                	} else {
                		method = new SynchronizedSave(listener, trip);
                		Debug.debugWrite("AOTM::SynchronizedSave " + (calledByTripSynchronization ? "(in Trip Sync) " : "") + trip.toString());
                	}
                	method.execute(false);
                } else {
                	// A refused call logs the concurrent-sync problem and reports it with
                	// SAVE_AND_SYNC_IN_PROGRESS, so uploadLocalChanges merges it and moves on.
                	Log.w("AOTM", "saveAndSync of trip " + tripId + " aborted. Illegal concurrent sync occured");
                	logProblem(problemLog, new WelvavexException(context.getString(R.string.error_trip_sync_upload_trip), 
                			context.getString(R.string.error_trip_upload_illegal_concurrent_sync)));
                	if (callbackHandler != null) {                			
                		callbackHandler.callbackAction(problemLog, SAVE_AND_SYNC_IN_PROGRESS);
                	}           		
                }
            }
        };
        
        thread.start();
	}
	
	/**
	 * Copies server ids from serverTrip onto the matching parts of localTrip: the trip, tracks,
	 * POIs with their media, routes and route points. Parts are paired by equal getId. A server
	 * value of -1 is never copied, so the local value stays. Each pairing is a nested scan, one
	 * inner pass per local element.
	 */
	public final static void syncServerIds(Trip localTrip, Trip serverTrip) {
		if (serverTrip.getServerId() != -1) {
			localTrip.setServerId(serverTrip.getServerId());
		}
		Vector<?> localTracks = localTrip.getTracks();
		Vector<?> serverTracks = serverTrip.getTracks();
		for (int i = 0; i < localTracks.size(); ++i) {
			for (int j = 0; j < serverTracks.size(); ++j) {
				Track localTrack = (Track)localTracks.get(i);
				Track serverTrack = (Track)serverTracks.get(j);
				// The break sits inside the server-id check, so a paired track with server id -1
				// lets the scan keep looking at later server tracks.
				if (localTrack.getId() == serverTrack.getId()) {
					if (serverTrack.getServerId() != -1) {
						localTrack.setServerId(serverTrack.getServerId());
						break;
					}
				}
			}
		}
		Vector localPois = localTrip.getPoints();
		Vector serverPois = serverTrip.getPoints();
		for (int i = 0; i < localPois.size(); ++i) {
			PointOfInterest localPoi = (PointOfInterest)localPois.get(i);
			for (int j = 0; j < serverPois.size(); ++j) {
				PointOfInterest serverPoi = (PointOfInterest)serverPois.get(j);
				if (localPoi.getId() == serverPoi.getId()) {
					if (serverPoi.getServerId() != -1) {
						localPoi.setServerId(serverPoi.getServerId());
						// The media server id is copied only when both POIs carry media.
						if (localPoi.getMedia() != null && serverPoi.getMedia() != null) {
							localPoi.getMedia().setServerId(serverPoi.getMedia().getServerId());
						}
						break;
					}
				}
			}
		}
		
		Vector<Route> localRoutes = localTrip.getRoutes();
		Vector<Route> serverRoutes = serverTrip.getRoutes();
		for (int i = 0; i < localRoutes.size(); ++i) {
			for (int j = 0; j < serverRoutes.size(); ++j) {
				Route localRoute = localRoutes.get(i);
				Route serverRoute = serverRoutes.get(j);
				if (localRoute.getId() == serverRoute.getId()) {
					if (serverRoute.getServerId() != -1) {
						localRoute.setServerId(serverRoute.getServerId());
						Vector<RoutePoint> localRoutePoints = localRoute.getRoutePoints();
						Vector<RoutePoint> serverRoutePoints = serverRoute.getRoutePoints();
						for (RoutePoint localRP : localRoutePoints) {
							for (RoutePoint serverRP : serverRoutePoints) {
								// Route points pair by id, and only when the server point already
								// has a server id.
								if ((localRP.getId() == serverRP.getId()) && (serverRP.getServerId() != -1)) {
									localRP.setServerId(serverRP.getServerId());
									break;
								}
							}
						}
						break;
					}
				}
			}			
		}			
	}
	
	/**
	 * Downloads one trip. When a local copy exists, its dirty flags and flags are kept. When
	 * saveToPhoneStorage is set, the trip is saved with the dirty flags cleared, flag 10 off, flag
	 * 0 on and, unless tripIdToSave is -1, that local id. Its media is downloaded too. A media
	 * failure gives an extra error callback before the trip callback.
	 */
	public void getTrip(final CallbackHandler callbackHandler, final int tripServerID, final boolean saveToPhoneStorage, final int tripIdToSave) {
		RestAPISuccessFailureListener getTripListener = new RestAPISuccessFailureListener() {
			@Override
			public void onRestAPIMethodCallSuccess(
					RestAPIMethod successfulMethod) {
				Trip trip = ((GetTrip)successfulMethod).getTrip();
				// A cancelled request gives no callback and saves nothing.
				if (!successfulMethod.isCanceled()) {
					
					int localID = TripManager.getInstance().getTripLocalIdByServerId(tripServerID);
					if (localID != -1) {
						Trip localTrip = TripManager.getInstance().getFullTrip(localID);
						// keep the sync state and flags of the local copy
						trip.setSyncDirtyFlags(localTrip.getSyncDirtyFlags());
						trip.setFlags(localTrip.getFlags());
					} 
					
					if (saveToPhoneStorage) {
						// This overrides the dirty flags copied from the local copy just above.
						trip.setSyncDirtyFlags(0);
						trip.setFlag(10, false);
						trip.setFlag(0, true);
						if (tripIdToSave != -1) {
							trip.setId(tripIdToSave);
						}
						boolean allSuccessful = getMediaData(trip.getPoints());
						if (callbackHandler != null && !allSuccessful) {
							WelvavexException te = new WelvavexException(context.getString(R.string.error_fetching_media_msg));
							callbackHandler.callbackAction(te, null);
						}
						TripManager.getInstance().saveTrip(trip);
					}	
					
					// notify regardless of whether the trip is saved into local phone storage.
					if (callbackHandler != null) {
						callbackHandler.callbackAction(trip, null);
					}
				}	
				// Cleared only if the field still refers to this request.
				if (getTrip == successfulMethod) {
					getTrip = null;
				}				
			}

			
			@Override
			public void onRestAPIMethodCallFailure(
					RestAPIMethod failedMethod, Exception e) {
				if (callbackHandler != null && !failedMethod.isCanceled()) {
					callbackHandler.callbackAction(e,null);
				}
				if (getTrip == failedMethod) {
					getTrip = null;
				}
			}
			
		};
		// Stored before execute starts, so both the listener's identity check and
		// cancelGettingTrip refer to this request.
		getTrip = new GetTrip(getTripListener, tripServerID);
		getTrip.execute(false);		
	}
	
	/**
	 * Does nothing when no request is stored.
	 */
	public void cancelGettingTrip() {
		if (getTrip != null) {
			getTrip.cancel();
		}
	}
	
	/**
	 * Downloads the media of each POI in the current thread, one after another, after setting the
	 * media's POI id to the POI's local id. The AtomicBoolean is a holder that the listener can
	 * write. Only a failed request clears it. A failure while saving the stream only clears the
	 * filename, and the result stays true.
	 */
	private  boolean getMediaData(Vector<?> pois) {
		// returns true if all success, false otherwise
		final AtomicBoolean successfulSoFar = new AtomicBoolean(true);
		for (int i = 0; i < pois.size(); ++i) {
			final PointOfInterest pointOfInterest = (PointOfInterest)pois.elementAt(i);
			if (pointOfInterest.getMedia() != null) {
				final Media media = pointOfInterest.getMedia();
                final int poiId = pointOfInterest.getId();
                media.setPoiId(poiId);
                GetMedia getMedia = new GetMedia(new RestAPISuccessFailureListener() {
					@Override
					public void onRestAPIMethodCallSuccess(
							RestAPIMethod successfulMethod) {
					    GetMedia method = (GetMedia)successfulMethod;
						// A content type containing "youtube" in any case means the body is the
						// video id. For example, data "abc" gives a YouTube id of "abc" and a
						// filename of YOUTUBE_URL followed by "abc".
						if (media.getContentType() != null && media.getContentType().toLowerCase().contains("youtube")) {
							byte[] data = method.getData();
							if (data != null) {
								String youtubeId  = new String(data);
								media.setYouTubeMediaID(youtubeId);
								media.setFilename(YOUTUBE_URL + youtubeId);
							}
						} else {
							InputStream dataStream = null;
							try {
								dataStream = method.getDataStream();
								if (dataStream != null) {
								    try {
								        MediaManager.saveMediaDataStream(context, pointOfInterest.getMedia(), dataStream);
								    } finally {
								        // The inner finally closes the stream even when saving
								        // throws. The catch below then clears the filename.
								        dataStream.close();
								    }
								}
							} catch (Exception e) {
								media.setFilename(null);
								e.printStackTrace();
							} finally {
								System.gc();
							}
						}
					}
					
					@Override
					public void onRestAPIMethodCallFailure(
							RestAPIMethod failedMethod, Exception e) {
						Log.w("AOTM", "Error downloading media: " + e);
						successfulSoFar.set(false);
					}
				}, media.getServerId(), media.getType(), "Size640x480");
	            getMedia.executeInCurrentThread();
			}
		}
		return successfulSoFar.get();
	}
	
	/**
	 * Sends the given id directly to DeleteTrip, the same request saveAndSync builds from a trip's
	 * server id, and leaves the local store untouched. The handler gets null on success and the
	 * exception on failure.
	 */
	public void deleteTrip(final CallbackHandler callbackHandler, int tripId) {
		RestAPISuccessFailureListener deleteTripListener = new RestAPISuccessFailureListener() {
			@Override
			public void onRestAPIMethodCallSuccess(
					RestAPIMethod successfulMethod) {
				if (callbackHandler != null) {
					callbackHandler.callbackAction(null,null);
				}
			}

			@Override
			public void onRestAPIMethodCallFailure(
					RestAPIMethod failedMethod, Exception e) {
				if (callbackHandler != null) {
					callbackHandler.callbackAction(e,null);
				}
			}
		};
		new DeleteTrip(deleteTripListener, tripId).execute(false);		
	}
	
	/**
	 * When flag 6 or flag 4 is set, the trip is shared with networks. Otherwise, when flag 5 is
	 * clear and flag 7 is set, it is published through ShareTrip. Success raises the revision, and
	 * failure is logged without the aborted suffix.
	 */
	private final void shareWithNetworks(Trip tripToShare, ArrayList<WelvavexException> problemLog) {
        if (tripToShare.getFlag(6) || tripToShare.getFlag(4)) {
            // make a call to the social networks
            ShareTripWithNetworks shareTripWithNetworks = new ShareTripWithNetworks(null, tripToShare);
            shareTripWithNetworks.execute(false);
            if (!shareTripWithNetworks.isFailed()) {
            	tripToShare.incrementRevisionNumByOne();
            } else {
            	Exception expt = shareTripWithNetworks.getException();
                Debug.debugWrite("AOTM:: Exception sharing trip with networks: " + expt);
                logProblem(problemLog, String.format(context.getString(R.string.error_trip_sync_social_network), tripToShare.getName()), expt, false);
            }
        } else if (!tripToShare.getFlag(5) && tripToShare.getFlag(7)) {
            ShareTrip shareTrip = new ShareTrip(null, tripToShare);
            shareTrip.execute(false);
            if (!shareTrip.isFailed()) {
            	tripToShare.incrementRevisionNumByOne();
            } else {
            	Exception expt = shareTrip.getException();
                Debug.debugWrite("AOTM:: Exception setting trip public on web: " + expt);
                logProblem(problemLog, String.format(context.getString(R.string.error_trip_sync_publish), tripToShare.getName()), expt, false);
            }
        }
	}
	
	/**
	 * True when the selected account string is not blank. uploadToYouTube clears it after error
	 * code 8, which turns YouTube upload off for later POIs.
	 */
	private boolean isYouTubeUploadEnabled() {
        return (ConfigurationManager.selectedYouTubeAccnt.get().trim().length() > 0);		
	}
	
	/**
	 * Joins the elements with ", ". A null array gives "null" and an empty array gives an empty
	 * string. For example, {"a","b"} gives "a, b".
	 */
	public static String getStringForArray(String[] array) {
		StringBuilder sb = new StringBuilder("");
		if (array != null) {
			boolean appendComma = false;
			for (String element : array) {
				if (appendComma) {
					sb.append(", ");
				} else {
					appendComma = true;
				}
				sb.append(element);
			}
		} else {
			sb.append("null");
		}
		return sb.toString();
	}
	
	/**
	 * Same joining as getStringForArray, but each element is turned into text with toString().
	 */
	public static String getStringForList(List<?> list) {
		StringBuilder sb = new StringBuilder("");
		if (list != null) {
			boolean appendComma = false;
			for (Object element : list) {
				if (appendComma) {
					sb.append(", ");
				} else {
					appendComma = true;
				}
				sb.append(element.toString());
			}
		} else {
			sb.append("null");
		}
		return sb.toString();
	}

	/**
	 * Starts the helper's upload and blocks the calling thread until the helper's callback marks
	 * it done. It returns the video id, or an empty string when the upload reported an error.
	 * Errors are logged under the given title.
	 */
	private String uploadToYouTube(String filePath, String contentType, final String title, String description, double lat, double lon, final ArrayList<WelvavexException> problemLog) throws WelvavexException {
        // The buffer and the one-element array let the callback write results, because the locals
        // it captures must be final.
        final StringBuffer videoId = new StringBuffer();
        final Object obj = new Object();
        final boolean[] done = new boolean[] { false };
        AndroidYoutubeUploadHelper youtubeUploader = new AndroidYoutubeUploadHelper(
                context, new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message msg) {
                        Bundle bundle = msg.getData();
                        synchronized (obj) {
                            if (bundle.getBoolean("successful_")) {
                                videoId.append(bundle.getString("video_id"));
                            } else {
                            	int error_code = bundle.getInt("error_code");
                                Log.i("AOTM", "AYouTubeUH error code = " + error_code);
                                WelvavexException youtubeUploadException = new WelvavexException(context.getString(R.string.error_code) + ": " + error_code);
                                logProblem(problemLog, String.format(context.getString(R.string.error_syncing_trips_msg_youtube), title), youtubeUploadException, false);
                                // Error code 8 clears the selected account, so
                                // isYouTubeUploadEnabled turns false for the rest of this process.
                                if (error_code == 8) {
                                    // disable auto video uploading
                                    ConfigurationManager.selectedYouTubeAccnt.set("");
                                }
                            }
                            done[0] = true;
                            obj.notify();
                            return true;
                        }
                    }});
        youtubeUploader.setVideoFile(new File(filePath));
        youtubeUploader.setContentType(contentType);
        youtubeUploader.setLocation(lat, lon);
        youtubeUploader.setTitle(title);
        youtubeUploader.setDescription(description);
        youtubeUploader.upload();

        synchronized (obj) {
            try {
                // The loop waits only while done is false, so a callback that finished before this
                // block is not missed, and a spurious wake-up just waits again. An interrupt ends
                // the wait and returns whatever id has been collected.
                while (!done[0]) {
                    obj.wait();
                }
            } catch (InterruptedException ie) {
            }
        }
        Log.v("AOTM", "videoId = " + videoId);
        // An empty result makes uploadMedia log the missing YouTube id for that POI.
        return videoId.toString();
    }
}
