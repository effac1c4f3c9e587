/*
 * Builds a list of map places and user map packs that can be filtered three ways: all places,
 * purchased places, or what is on the device. Status banners sit above the list. Filter changes,
 * search text, drill-down taps and back presses update filterType, filterText or filterListItem
 * and call updateList. updateList builds the rows on a worker thread and swaps them into the
 * adapter on the UI thread. The adapter's getView queues rows whose details are missing and
 * fetches them in the background, through a REST call for bundles or a database cursor for map
 * packs, refreshing in batches. A scheduled task repaints download progress while the window is
 * visible.
 */
package com.welvavex.mobile.android.widgets;

import android.animation.LayoutTransition;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.text.format.Formatter;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.welvavex.mobile.MyCallback;
import com.welvavex.mobile.SuccessFailListener;
import com.welvavex.mobile.WelvavexException;
import com.welvavex.mobile.android.OutdoorsApplication;
import com.welvavex.mobile.android.PlatCoverageActivity;
import com.welvavex.mobile.android.R;
import com.welvavex.mobile.android.WelvavexBaseActivity;
import com.welvavex.mobile.android.WelvavexBaseApplication;
import com.welvavex.mobile.android.inapp.PlacesManager;
import com.welvavex.mobile.android.inapp.PurchaseManager;
import com.welvavex.mobile.android.inapp.SQLitePurchaseManager;
import com.welvavex.mobile.android.login.LoginManager;
import com.welvavex.mobile.android.map.DigitalMapBundlesManager;
import com.welvavex.mobile.android.map.MapBundleDownloadHelper;
import com.welvavex.mobile.android.map.MapPackManager;
import com.welvavex.mobile.android.map.MapSet;
import com.welvavex.mobile.android.map.WelvavexMapType;
import com.welvavex.mobile.android.tasks.ImageCacheTask;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.network.restapi.RestAPIMethod;
import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;
import com.welvavex.outdoors.gpsapp.dao.InAppPurchase;
import com.welvavex.outdoors.gpsapp.dao.Place;
import com.welvavex.outdoors.gpsapp.restapi.DrmGetDownloadUrl;
import com.welvavex.outdoors.gpsapp.util.UnitFormatter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Works through mActivity inherited from the base view. Fields such as filterListItem,
 * displayMapSets and runListUpdateAgain are written from worker threads and read on the UI thread.
 */
public class OffTheGridMapsList extends WelvavexView {
    /**
     * Values for filterType. The view starts on FILTER_DEVICE, and showPlaceDetails switches it to
     * FILTER_ALL.
     */
    public static final int FILTER_ALL = 0;
    public static final int FILTER_PURCHASED = 1;
    public static final int FILTER_DEVICE = 2;

    /**
     * Action names held in an item's action and action2 fields. Most checks compare them with ==.
     * That works because string literals and these compile-time constants are interned, so a
     * string built at run time with the same text would not match. Place-type actions such as
     * "State" and "County" are compared with equals instead.
     */
    public static final String ACTION_UPDATE = "Update";
    public static final String ACTION_DOWNLOAD = "Download";
    public static final String ACTION_PAUSE = "Pause";
    public static final String ACTION_UPGRADE = "Upgrade";
    public static final String ACTION_EDIT = "Edit";
    public static final String ACTION_REMOVE = "Remove";
    public static final String ACTION_RENEW = "Renew";
    public static final String ACTION_VIEW = "View";
    public static final String ACTION_LOGIN = "Login";
    public static final String ACTION_LEARN_MORE = "LearnMore";
    public static final String ACTION_NONE = "None";

    protected static String DEBUG_TAG = OffTheGridMapsList.class.getSimpleName();

    /**
     * Set by populateOnDeviceItemsAdapter to the map pack label plus one more than the number of
     * packs found. For example, a cursor with 4 packs gives the suffix 5.
     */
    public String nextMapSetName;
    /**
     * onStartUpdate fires when updateList begins and when the purchase view is shown or hidden.
     * onListUpdated or onEmptyList fires after the new rows reach the adapter on the UI thread.
     */
    public interface ListUpdateListener {
        void onEmptyList(int filterType);
        void onStartUpdate(int filterType);
        void onListUpdated(int filterType);
    }

    // Track direct download info.
    private static LinkedHashMap<String, DrmGetDownloadUrl.DirectDownloadInfo> directDownloadInfoCache = new LinkedHashMap<String, DrmGetDownloadUrl.DirectDownloadInfo>(50);

    // At any time, allow a direct download futures queue size of 3.
    private static final int MAX_BUNDLE_DETAILS_FETCHING_THREADS = 3;
    /**
     * Map pack details are read by at most two threads at a time, counted in
     * mapPackFetchingInProgressCount. The bundle cap of three limits the size of
     * downloadsInProgressQueue.
     */
    private static final int MAX_MAPPACK_DETAILS_FETCHING_THREADS = 2;
    /**
     * The bundle interval is both the progress repaint period in seconds and the batch size for
     * bundle detail refreshes. A refresh runs when fetchingDoneCount is a multiple of 2, or when
     * one queued item remains. Map packs use the same rule with 3.
     */
    private static final int LIST_BUNDLE_UPDATE_INTERVAL = 2;
    private static final int LIST_MAPPACK_UPDATE_INTERVAL = 3;

    /**
     * Tags stored on recycled row views so getView can tell header rows from item rows. They are
     * compared with ==, which matches because the same boxed objects are stored and read back.
     */
    private static final Integer LIST_HEADER = 0;
    private static final Integer LIST_ITEM = 1;

    /**
     * One thread runs progressUpdate. progressUpdateHandle records the scheduled run so
     * setupDownloadProgressUpdater does not schedule it twice.
     */
    private final ScheduledExecutorService progressUpdateScheduler = Executors.newScheduledThreadPool(1);

    /**
     * Coalescing guard. Only one list-rebuild thread runs at a time, and a call that finds the
     * flag set just raises runListUpdateAgain so the running thread makes another pass. The dmb
     * pair does the same for collateDigitalMapBundlesAsync.
     */
    AtomicBoolean listUpdateInProgress = new AtomicBoolean();
    volatile boolean runListUpdateAgain;
    AtomicBoolean dmbListUpdateInProgress = new AtomicBoolean();
    volatile boolean runDmbListUpdateAgain;
    
    ListView bundlesList;
    /**
     * Children created in setupList. The search box, three banners and loading row sit above
     * bundlesList in one vertical container.
     */
    View progressBar, searchView, eliteStatusBannerView, upgradeBannerView, restorePurchasesBannerView;
    SharedPreferences prefs;
    
    ListUpdateListener listUpdateListener;
    ElitePlatinumPurchaseView purchaseView;

    private BroadcastReceiver downloadBroadcastReceiver;

    private ScheduledFuture<?> progressUpdateHandle;
    /**
     * Runs on the scheduler thread. It posts an adapter refresh to the UI thread so progress bars
     * in getView redraw, then stops its own schedule once the download queue is empty.
     */
    private final Runnable progressUpdate = new Runnable() {
        public void run() {
            post(new Runnable() {
                @Override
                public void run() {
                    ArrayAdapter<?> adapter = (ArrayAdapter<?>) bundlesList.getAdapter();
                    adapter.notifyDataSetChanged();
                }
            });
            MapBundleDownloadHelper mbdh = MapBundleDownloadHelper.getInstance();
            mbdh.ensureAllowedRetryCount();
            // Check in the update if anything in progress.
            // If not, cancel future handle.
            if (progressUpdateHandle != null && mbdh.getDownloadsInQueue().size() == 0) {
                // Cancelling from inside the running task stops later runs.
                // setupDownloadProgressUpdater schedules a new one after a download is enqueued or
                // the window becomes visible again.
                progressUpdateHandle.cancel(true);
                progressUpdateHandle = null;
            }
        }
    };

    public OffTheGridMapsList(Context context) {
        super(context);
    }

    public OffTheGridMapsList(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * prefs must be loaded before any list rebuild, because populateOnDeviceItemsAdapter and
     * download clicks read it.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        prefs = PreferenceManager.getDefaultSharedPreferences(mActivity);

        setupList();
    }

    /**
     * Visible starts the progress repaint and registers a fresh completion receiver. Any other
     * visibility unregisters the receiver created by the last visible call and cancels the repaint
     * schedule.
     */
    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        if (visibility == View.VISIBLE) { // resuming
            setupDownloadProgressUpdater();
            IntentFilter iFilter = new IntentFilter("BROADCAST_ACTION_DIRECT_DOWNLOAD_COMPLETED");
            downloadBroadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String placeCode = intent.getStringExtra("BROADCAST_EXTRA_DIRECT_DOWNLOAD_PLACE_CODE");
                    // A broadcast arrives for each finished download. Only when no download ids
                    // remain queued for that place code are the bundles resynced, and the success
                    // toast is then posted to the UI thread.
                    if (MapBundleDownloadHelper.getInstance().getDownloadIdsInQueue(placeCode).length == 0) { // all bundles fetched
                        DigitalMapBundlesManager.getInstance().syncDigitalMapBundles(false, false, new Runnable() {
                            @Override
                            public void run() {
                                post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(getContext(), R.string.your_new_maps_have_been_loaded_successfully, Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        });
                    }
                }
            };
            LocalBroadcastManager.getInstance(getContext()).registerReceiver(downloadBroadcastReceiver, iFilter);
        } else { // pausing
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(downloadBroadcastReceiver);
            if (progressUpdateHandle != null) {
                progressUpdateHandle.cancel(true);
                progressUpdateHandle = null;
            }
        }
    }

    /**
     * Schedules only if nothing is scheduled. The first run is immediate (delay 0L), and each
     * later run starts 2 seconds after the previous one ends, because this is fixed delay, not
     * fixed rate.
     */
    public void setupDownloadProgressUpdater() {
        if (progressUpdateHandle == null) {
            progressUpdateHandle = progressUpdateScheduler.scheduleWithFixedDelay(progressUpdate, 0L, LIST_BUNDLE_UPDATE_INTERVAL, TimeUnit.SECONDS);
        }
    }

    /**
     * Clears focus from the search box and asks the input method manager to hide the keyboard for
     * its window.
     */
    public void hideSoftKeyboardIfShown() {
        searchView.clearFocus();
        InputMethodManager imm = (InputMethodManager)mActivity.getSystemService(
                Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
    }

    public void setListUpdateListener(ListUpdateListener l) {
        listUpdateListener = l;
    }

    /**
     * Resets the drill-down to the top level: a new empty item has a null action. It also hides
     * the purchase view, clears the visible rows, rebuilds, then redraws the banners for the new
     * filter.
     */
    public void setFilterType(int type) {
        filterType = type;
        hidePurchaseView();
        filterListItem = new OffTheGridListItem();
        updateList(true);
        updateBannerItems();
    }

    public int getFilterType() {
        return filterType;
    }

    /**
     * Lowercases the text so the contains checks on lowercased names in the populate methods
     * ignore case. The old rows stay on screen until the rebuild finishes. The text must not be
     * null.
     */
    public void setFilterText(String text) {
        filterText = text.toLowerCase();
        updateList(false);
    }

    public void setPurchaseView(ElitePlatinumPurchaseView view) {
        purchaseView = view;
    }

    /**
     * directDownloadInfoCache is a LinkedHashMap in insertion order, so the iterator starts at the
     * oldest entry. Entries are dropped while the size exceeds 200, then the new one is added. For
     * example, 200 entries plus a new key gives 201; the next call trims to 200, then adds to 201
     * again. Re-putting an existing key keeps its old position.
     */
    private void updateDownloadInfoCache(String placeCode, DrmGetDownloadUrl.DirectDownloadInfo downloadInfo) {
        // Limit the cache size by removing the oldest entries from the start.
        Iterator<Map.Entry<String, DrmGetDownloadUrl.DirectDownloadInfo>> iterator = directDownloadInfoCache.entrySet().iterator();
        while (directDownloadInfoCache.size() > 200 && iterator.hasNext()) {
            iterator.next(); // move to the next item, so we can remove if needed below.
            iterator.remove();
        }

        directDownloadInfoCache.put(placeCode, downloadInfo);
    }

    /**
     * No layout resource id; setupList builds every child in code.
     */
    @Override
    protected int getLayout() {
        return -1;
    }

    /**
     * LayoutTransition animates banners and the loading row as they appear or disappear. The
     * CHANGING transition type is enabled only on API 16 and later.
     */
    protected void setupList() {
        LayoutTransition transition = new LayoutTransition();
        if (Build.VERSION.SDK_INT >= 16) {
            transition.enableTransitionType(LayoutTransition.CHANGING);
        }
        setLayoutTransition(transition);

        LinearLayout container = new LinearLayout(mActivity);
        container.setOrientation(LinearLayout.VERTICAL);
        container.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));
        addView(container);

        // Add search view
        LayoutInflater layoutInflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The box is wired to filterTextWatcher, so every edit calls setFilterText and starts a
		// rebuild.
		searchView = layoutInflater.inflate(R.layout.off_the_grid_maps_search, null);
		EditText filterText = (EditText) searchView.findViewById(R.id.search_box);
        filterText.addTextChangedListener(filterTextWatcher);
        container.addView(searchView);

        // Add Elite status/renew/login banner
        eliteStatusBannerView = layoutInflater.inflate(R.layout.list_item_off_the_grid_banner, null);
        eliteStatusBannerView.setBackgroundColor(getResources().getColor(R.color.OffTheGridBannerDark));
        container.addView(eliteStatusBannerView);

        // Add plat upgrade banner
        upgradeBannerView = layoutInflater.inflate(R.layout.list_item_off_the_grid_banner, null);
        upgradeBannerView.setBackgroundColor(getResources().getColor(R.color.OffTheGridBannerLight));

        ((TextView) upgradeBannerView.findViewById(R.id.summary)).setVisibility(View.VISIBLE);
        ((ImageButton) upgradeBannerView.findViewById(R.id.image)).setVisibility(View.VISIBLE);
        ((ImageButton) upgradeBannerView.findViewById(R.id.button)).setImageResource(R.drawable.button_otg_learn_more);

        container.addView(upgradeBannerView);

        // Add Restore Purchases Button
        restorePurchasesBannerView = layoutInflater.inflate(R.layout.list_item_off_the_grid_banner, null);
        ((TextView) restorePurchasesBannerView.findViewById(R.id.title)).setText(getString(R.string.not_seeing_purchases));
        ((ImageButton) restorePurchasesBannerView.findViewById(R.id.button)).setImageResource(R.drawable.button_otg_restore);
        container.addView(restorePurchasesBannerView);

        // Hidden at first. updateList shows it only if a rebuild is still running 400 ms after it
        // starts.
        progressBar = layoutInflater.inflate(R.layout.list_item_loading, null);
        progressBar.setVisibility(View.GONE);
        container.addView(progressBar, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        // Add list view
        bundlesList = new ListView(mActivity);  
        bundlesList.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
        		LinearLayout.LayoutParams.WRAP_CONTENT));
        // One adapter for the life of the view. Other methods cast bundlesList.getAdapter() back
        // to OffTheGridArrayAdapter.
        OffTheGridArrayAdapter offTheGridMapSetsAdapter = new OffTheGridArrayAdapter();
        bundlesList.setAdapter(offTheGridMapSetsAdapter);
        container.addView(bundlesList);
    }

    /**
     * Rebuilds without clearing, so the current rows stay visible until the new ones arrive, then
     * redraws the banners.
     */
    public void updateViews() {
        updateList(false);
        updateBannerItems();
    }

    /**
     * An affectedPackId of -1 resets every map pack row; any other value resets only the row whose
     * placeId holds that pack id. Clearing mapPackInfoFetched makes getView queue the row again on
     * the next draw, which rereads its tile counts.
     */
    public void refreshMapPacks(long affectedPackId) {
        if (bundlesList != null && bundlesList.getAdapter() != null) {
            OffTheGridArrayAdapter adapter = (OffTheGridArrayAdapter) bundlesList.getAdapter();

            // Stop fetching current item details.
            adapter.stopFetchingDownloadInfo();
            // Clear item fetched flags for map pack items.
            for (int i=0; i<adapter.getCount(); i++) {
                OffTheGridListItem listItem = adapter.getItem(i);
                if (listItem.isMapPack && listItem.mapPackInfoFetched
                        && (affectedPackId == -1 || affectedPackId == listItem.placeId)) {
                    listItem.mapPackInfoFetched = false;
                }
            }
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Current drill-down position. An empty item (action null) is the top level. Action "State"
     * shows the county, park and hunt-unit options for placeId. A place type such as "County"
     * lists those places under placeId.
     */
    OffTheGridListItem filterListItem = new OffTheGridListItem();
    /**
     * Collated map sets written by collateDigitalMapBundlesAsync and trimmed by removeItem. The
     * copy-on-write list lets the rebuild thread iterate while another thread changes it.
     */
    CopyOnWriteArrayList<MapSet> displayMapSets = new CopyOnWriteArrayList<MapSet>();
    /**
     * Starting filter; the first rebuild shows what is on the device.
     */
    int filterType = FILTER_DEVICE;
    /**
     * Always lowercase; an empty string means no text filter.
     */
    String filterText = "";

    private TextWatcher filterTextWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            setFilterText(s.toString());
        }
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
        @Override
        public void afterTextChanged(Editable s) { }
    };

    /**
     * Adapter that binds OffTheGridListItem rows and fetches missing row details in the
     * background. Finished fetches update item fields directly and refresh the list in batches.
     */
    public class OffTheGridArrayAdapter extends ArrayAdapter<OffTheGridListItem> {
        /**
         * Items waiting for details or still being fetched. Each item is removed when its fetch
         * finishes or fails. getView adds under a lock with a contains check, so an item is queued
         * once.
         */
        protected CopyOnWriteArrayList<OffTheGridListItem> listItemDetailsFetchingQueue = new CopyOnWriteArrayList<OffTheGridListItem>();
        /**
         * REST calls in flight. Its size is kept below MAX_BUNDLE_DETAILS_FETCHING_THREADS before
         * a new call is started.
         */
        protected CopyOnWriteArrayList<DrmGetDownloadUrl> downloadsInProgressQueue = new CopyOnWriteArrayList<DrmGetDownloadUrl>();
        protected AtomicInteger mapPackFetchingInProgressCount = new AtomicInteger(0);
        /**
         * Counts finished fetches; the refresh checks use its value modulo the update intervals to
         * batch notifyDataSetChanged calls.
         */
        protected volatile int fetchingDoneCount = 0;

        /**
         * Resource id -1 is passed because getView inflates its own row layouts.
         */
        public OffTheGridArrayAdapter() {
            super(mActivity, -1);
        }

        public OffTheGridArrayAdapter(List<OffTheGridListItem> objects) {
            super(mActivity, -1, objects);
        }

        /**
         * Drops the bookkeeping so queued items are not started. Requests already running are not
         * cancelled, and their callbacks still run when they finish.
         */
        public void stopFetchingDownloadInfo() {
            listItemDetailsFetchingQueue.clear();
            downloadsInProgressQueue.clear();
            mapPackFetchingInProgressCount.set(0);
            fetchingDoneCount = 0;
        }

        /**
         * Walks a snapshot of the queue. A map pack starts a reader thread only if fewer than two
         * are running; the increment is undone when the slot check fails. A bundle starts a REST
         * call only if it was never attempted and fewer than three calls are in flight. Each
         * finished fetch calls this again, so the queue drains as slots free up.
         */
        private void fetchListItemDetailsAsync() {
            for (final OffTheGridListItem listItem : listItemDetailsFetchingQueue) {
                if (listItem.isMapPack) { // if it is a mapPack to process
                    // asynchronously fetch map pack details
                    if (mapPackFetchingInProgressCount.getAndIncrement() < MAX_MAPPACK_DETAILS_FETCHING_THREADS)
                        fetchMapPacInfokAsync(listItem);
                    else {
                        // More than n map packs fetching in progress.
                        // Decrement counter and wait for the existing map pack fetching to finish.
                        mapPackFetchingInProgressCount.decrementAndGet();
                        // Recursively retry.
                        if (mapPackFetchingInProgressCount.get() < MAX_MAPPACK_DETAILS_FETCHING_THREADS)
                            fetchListItemDetailsAsync();
                    }
                } else { // if it is not a map pack to process
                    // if listItem has not been tried out with the API yet.
                    if (listItem.directDownloadInfoFetchAttemptTimestamp == 0 &&
                            downloadsInProgressQueue.size() < MAX_BUNDLE_DETAILS_FETCHING_THREADS) {
                        // The attempt timestamp is set before execute, so later passes and getView
                        // skip this item while the call runs. It is not reset afterwards, so a
                        // failed item stays marked.
                        DrmGetDownloadUrl restMethod = getDrmGetDownloadUrlMethod(listItem);
                        downloadsInProgressQueue.add(restMethod);
                        listItem.directDownloadInfoFetchAttemptTimestamp = System.currentTimeMillis();
                        restMethod.execute(true);
                    }
                }
            }
        }

        /**
         * Reads a pack's tile progress on a new thread and sets its buttons. Not downloading and
         * incomplete gives Resume/Download; complete gives Edit. Downloading gives Pause. Remove
         * is always the second action.
         */
        private void fetchMapPacInfokAsync(final OffTheGridListItem listItem) {

            new Thread() {
                public void run() {
                    boolean isDownloading = false;
                    MapPackManager mapPackMgr = mActivity.getOutdoorsApplication().getMapPackManager();
                    if (mapPackMgr.isBeingDownloaded(listItem.placeId)
                            || mapPackMgr.isInDownloadQueue(listItem.placeId)) {
                        isDownloading = true;
                    }
                    Cursor c = null;

                    try {
                        c = mapPackMgr.getPackDetailsCursor(listItem.placeId);
                        if (c.moveToFirst()) {
                            int mapTilesDownloaded = c.getInt(0);
                            int mapTilesCount = c.getInt(1);
                            int currentSize = c.getInt(2);
                            // Double division: 30 of 120 tiles gives 25.0. If the count is 0, the
                            // result is NaN instead of an exception, and the (int) cast in getView
                            // turns it into 0.
                            double percentageDone = (mapTilesDownloaded*100.0 / (double)mapTilesCount);
                            if (!isDownloading) {
                                if (mapTilesDownloaded < mapTilesCount) { //Download remaining
                                    listItem.buttonId = R.drawable.button_otg_resume;
                                    listItem.action = ACTION_DOWNLOAD;
                                } else { // Nothing more to Download
                                    listItem.buttonId = R.drawable.button_otg_edit;
                                    listItem.action = ACTION_EDIT;
                                }
                                listItem.action2 = ACTION_REMOVE;
                                listItem.button2Id = R.drawable.button_otg_remove;
                            } else {
                                // Downloading
                                listItem.action = ACTION_PAUSE;
                                listItem.buttonId = R.drawable.button_otg_pause;
                                listItem.action2 = ACTION_REMOVE;
                                listItem.button2Id = R.drawable.button_otg_remove;
                            }
                            // Summary shows the tile counts and formatted size, followed by the
                            // pack's map type names.
                            String summaryTxt = getMapPackSummaryText(listItem.placeId, mapTilesDownloaded, mapTilesCount, currentSize);
                            listItem.mapPackPercentageDone = percentageDone;
                            listItem.summary = summaryTxt;
                            listItem.mapPackDownloading = isDownloading;
                            // Once this is true, getView stops queuing the row and shows its
                            // summary, buttons and progress instead of the spinner.
                            listItem.mapPackInfoFetched = true; // download count has been fetched for listItem.

                            // Posts a refresh on every third finished pack, for example counts 3,
                            // 6 and 9. It also refreshes when this item is the only one left in
                            // the queue, since it is removed only in the finally block below.
                            fetchingDoneCount++;
                            if (fetchingDoneCount % LIST_MAPPACK_UPDATE_INTERVAL == 0
                                    || listItemDetailsFetchingQueue.size()==1) {
                                // Time to refresh the list. Trigger a notify on adapter.
                                post(new Runnable() {
                                    @Override
                                    public void run() {
                                        notifyDataSetChanged();
                                    }
                                });
                            }
                        }
                    } finally {
                        // Runs on success, exception or an empty cursor alike: frees the slot,
                        // dequeues the item and restarts the queue. With no cursor row,
                        // mapPackInfoFetched stays false, so the next draw queues the item again.
                        if (c != null)
                            c.close();

                        mapPackFetchingInProgressCount.decrementAndGet();
                        listItemDetailsFetchingQueue.remove(listItem);
                        fetchListItemDetailsAsync();
                    }

                }
            }.start();
        }

        /**
         * Success caches the info by place code, updates the row and moves on. Failure only sets
         * the summary. Both remove the call from the in-flight list first so its slot is free for
         * the next pass.
         */
        private DrmGetDownloadUrl getDrmGetDownloadUrlMethod(final OffTheGridListItem listItem) {
            return new DrmGetDownloadUrl(listItem.placeId, new RestAPISuccessFailureListener() {
                @Override
                public void onRestAPIMethodCallSuccess(RestAPIMethod successfulMethod) {
                    downloadsInProgressQueue.remove(successfulMethod);
                    DrmGetDownloadUrl.DirectDownloadInfo downloadInfo = ((DrmGetDownloadUrl) successfulMethod).getDirectDownloadInfo();
                    // Caching by place code lets getView fill a row rebuilt later from the cache,
                    // without another network call.
                    updateDownloadInfoCache(listItem.placeCode, downloadInfo);
                    listItem.downloadInfo = downloadInfo;
                    updateListItemState(listItem);
                    listItemDetailsFetchingQueue.remove(listItem);
                    fetchListItemDetailsAsync();
                }

                @Override
                public void onRestAPIMethodCallFailure(RestAPIMethod failedMethod, Exception e) {
                    downloadsInProgressQueue.remove(failedMethod);
                    // Only a WelvavexException message reaches the row. Any other error, or a null
                    // one, leaves the summary empty.
                    listItem.summary = null; // default summary text.
                    if (e != null) {
                        if (e instanceof WelvavexException) {
                            listItem.summary = e.getMessage(); // more specific description of error.
                        }
                    }
                    listItemDetailsFetchingQueue.remove(listItem);
                    // A failure counts toward the batched refresh just as a success does in
                    // updateListItemState.
                    fetchingDoneCount++;
                    conditionallyRefreshList();
                    // Recursively retry.
                    fetchListItemDetailsAsync();
                }
            });
        }

        /**
         * Derives the summary, update flags and primary button from downloadInfo. It is called
         * from getView on the UI thread and from the REST success callback. A null downloadInfo
         * only counts as done and may trigger a refresh.
         */
        private void updateListItemState(OffTheGridListItem listItem) {
            DrmGetDownloadUrl.DirectDownloadInfo downloadInfo = listItem.downloadInfo;
            if (downloadInfo != null) {
                // privateLandInfo must be non-null here, because its size decides whether land
                // ownership is listed.
                listItem.summary = getPlaceSummary(
                        (listItem.downloadInfo.topoUrl != null),
                        (listItem.downloadInfo.privateLandInfo.size() > 0),
                        (listItem.downloadInfo.gmuUrl != null),
                        listItem.downloadInfo.totalSize);

                listItem.topoUpdate = DigitalMapBundlesManager.getInstance().isTopoUpdateAvailable(listItem.placeCode, listItem.downloadInfo.topoUrl);
                listItem.platUpdate = DigitalMapBundlesManager.getInstance().isPlatUpdateAvailable(listItem.placeCode, listItem.downloadInfo.privateLandInfo);
                // make sure we add missing plats to the update if they are not there. This should not happen, but in cases where the
                // import process was not complete, it may happen.
                if (!listItem.platUpdate && DigitalMapBundlesManager.getInstance().isOnDevice(listItem.placeCode, false) && PurchaseManager.getInstance().isPlatinum(listItem.placeCode)) {
                    listItem.platUpdate = DigitalMapBundlesManager.getInstance().isMissingPlats(listItem.downloadInfo.privateLandInfo);
                }
                // The gmu file is checked only when a gmu URL exists; otherwise tdkbUpdate keeps
                // its previous value.
                if (listItem.downloadInfo.gmuUrl != null) {
                    listItem.tdkbUpdate = DigitalMapBundlesManager.getInstance().isTdkbUpdateAvailable(listItem.downloadInfo.getGmuFilename(), listItem.downloadInfo.gmuUrl.lastModified);
                }

                // With access, the button order is: Update, if no sync is running, the place is on
                // the device and any part has an update; then Download, if it is not fully on the
                // device; otherwise the on-device icon. Without access the action becomes None and
                // buttonId keeps its earlier value.
                if (downloadInfo.hasAccess) {
                    if (!DigitalMapBundlesManager.getInstance().getDmbSyncInProgress()
                            && DigitalMapBundlesManager.getInstance().isOnDevice(listItem.placeCode, false)
                            && (listItem.topoUpdate || listItem.platUpdate || listItem.tdkbUpdate)) {
                        listItem.buttonId = R.drawable.button_otg_update;
                        listItem.action = ACTION_UPDATE;
                    } else if (!DigitalMapBundlesManager.getInstance().isOnDevice(listItem.placeCode, true)) {
                        listItem.buttonId = R.drawable.button_otg_download;
                        listItem.action = ACTION_DOWNLOAD;
                    } else {
                        listItem.buttonId = R.drawable.icon_otg_ondevice;
                        listItem.action = ACTION_NONE;
                    }
                    // Store the download info for use in the download UI.
                    updateDownloadDB(downloadInfo, listItem.placeCode, listItem.placeName);
                } else {
                    listItem.action = ACTION_NONE;
                }
            }
            fetchingDoneCount++;
            conditionallyRefreshList();
        }

        /**
         * Refreshes on every second finished fetch, for example count 4 but not 5, or when one
         * item remains queued. runOnUiThread is used because REST callbacks and reader threads
         * reach here off the UI thread.
         */
        private void conditionallyRefreshList() {
            if (fetchingDoneCount % LIST_BUNDLE_UPDATE_INTERVAL == 0 || listItemDetailsFetchingQueue.size()==1) {
                // Time to refresh the list. Trigger a notify on adapter.
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        notifyDataSetChanged();
                    }
                });
            }
        }

        /**
         * Binds a header or item row, reusing convertView when its tag matches. Missing details
         * are queued here, so fetching is driven by which rows are drawn.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater layoutInflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = null;
            boolean viewReused = false;
            final OffTheGridListItem listItem;
            // If the position is no longer valid, for example after the list was cleared, a blank
            // item row is returned instead of failing.
            try {
                listItem = getItem(position);
            } catch (Exception e) {
                view = layoutInflater.inflate(R.layout.list_item_off_the_grid_mapset, null);
                return view;
            }
            if (listItem.isDivider) {
                if (convertView != null && convertView.getTag() == LIST_HEADER) {
                    view = convertView;
                } else {
                    view = layoutInflater.inflate(R.layout.lv_header_layout, null);
                    view.setTag(LIST_HEADER);
                }
                // Rows alternate by position, even light and odd dark, so each bind sets the
                // background again for a recycled view.
                if (position % 2 == 0) {
                    view.setBackgroundResource(R.drawable.list_item_background_light);
                } else {
                    view.setBackgroundResource(R.drawable.list_item_background_dark);
                }
                TextView hdrTxtView = (TextView)view.findViewById(R.id.lv_list_hdr);
                hdrTxtView.setText(listItem.title);
            } else {
                // A reused row loses its click listener and is flagged, so the code below can
                // clear the previous item's buttons and progress.
                if (convertView != null && convertView.getTag() == LIST_ITEM) {
                    view = convertView;
                    view.setOnClickListener(null);
                    viewReused = true;
                } else {
                    view = layoutInflater.inflate(R.layout.list_item_off_the_grid_mapset, null);
                    view.setTag(LIST_ITEM);
                }

                if (position % 2 == 0) {
                    view.setBackgroundResource(R.drawable.list_item_background_light);
                } else {
                    view.setBackgroundResource(R.drawable.list_item_background_dark);
                }

                final MapBundleDownloadHelper downloadHelper = MapBundleDownloadHelper.getInstance();
                final DigitalMapBundlesManager dmbm = DigitalMapBundlesManager.getInstance();

                ImageView image = (ImageView) view.findViewById(R.id.image);
                image.setImageResource(listItem.imageId);

                // The platinum marker shows only for non-pack rows whose action is "State" and
                // whose place is platinum.
                if (!listItem.isMapPack && "State".equals(listItem.action) &&
                        PurchaseManager.getInstance().isPlatinum(listItem.placeCode)) {
                    view.findViewById(R.id.plat_symbol).setVisibility(View.VISIBLE);
                } else {
                    view.findViewById(R.id.plat_symbol).setVisibility(View.GONE);
                }

                ((TextView) view.findViewById(R.id.title)).setText(listItem.title);

                // Summary color is reset on every bind because a recycled row may have been greyed
                // during a sync.
                TextView summaryText = ((TextView) view.findViewById(R.id.summary));
                summaryText.setTextColor(getResources().getColor(R.color.AlternateTextColor));
                if (!listItem.isMapPack) {
                    // Disable the list item based on DMB Sync in progress state
                    if (DigitalMapBundlesManager.getInstance().getDmbSyncInProgress()) {
                        summaryText.setText(listItem.summary);
                        if (listItem.summaryHtml != null) {
                            summaryText.setTextColor(getResources().getColor(android.R.color.darker_gray));
                            image.setAlpha(128); // 50%
                        }
                    } else  {
                        if (listItem.summaryHtml != null) {
                            summaryText.setText(Html.fromHtml(listItem.summaryHtml));
                        } else {
                            summaryText.setText(listItem.summary);
                        }
                        image.setAlpha(255); // 100%
                    }
                } else {
                    // Set summary for map pack views.
                    // This is set to null before fetching map pack details.
                    // Map pack details are fetched in a separate thread.
                    if (viewReused) {
                        summaryText.setText(null);
                    }
                }

                final ImageButton button = (ImageButton) view.findViewById(R.id.button);
                final ImageButton button2 = (ImageButton) view.findViewById(R.id.button2);
            	final View indeterminateProgressBar = view.findViewById(R.id.indeterminate_progress_bar);
            	final ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.progress);

            	// Clear out events used to display progress bar as they are no longer needed.
                if (viewReused) {
                	button.setVisibility(View.GONE);
                	button.setOnClickListener(null);
                	button2.setVisibility(View.GONE);
                	button2.setOnClickListener(null);
                	indeterminateProgressBar.setVisibility(View.GONE);
                	progressBar.setVisibility(View.GONE);
                }

                // Populate button display and list based on if the item is on device or update is in progress

                // Is item in download queue ?
                boolean inDownloadQueue = !listItem.isMapPack && downloadHelper.getDownloadIdsInQueue(listItem.placeCode).length > 0;

                // On the device filter, packs either show a spinner and queue a detail read, or
                // show their summary, progress and click-to-map. Bundles in the download queue
                // show a percent bar. Other filters fetch download info for Download and None
                // rows.
                if (filterType == FILTER_DEVICE) {
                    if (listItem.isMapPack) {
                        if (!listItem.mapPackInfoFetched) {
                            // Display indicator when fetching map pack details
                            indeterminateProgressBar.setVisibility(View.VISIBLE);
                            // Locks the queue so the contains check and add happen together.
                            synchronized (listItemDetailsFetchingQueue) {
                                if (!listItemDetailsFetchingQueue.contains(listItem)) {
                                    listItemDetailsFetchingQueue.add(listItem);
                                    fetchListItemDetailsAsync();
                                }
                            }
                        } else {
                            indeterminateProgressBar.setVisibility(View.GONE);
                            summaryText.setText(listItem.summary);
                            if(listItem.mapPackDownloading){
                                progressBar.setProgress((int)listItem.mapPackPercentageDone);
                                progressBar.setVisibility(View.VISIBLE);
                            }
                            // Show Map Pack when clicked.
                            view.setOnClickListener(new OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    showMapPackOnMap(listItem.placeId, listItem.title);
                                }
                            });
                        }
                    } else if (inDownloadQueue) {
                        // Update progress bar if download is in progress.
                        int bytesDownloadedSoFar = downloadHelper.getBytesDownloadedSoFar(listItem.placeCode);
                        int totalBytesToDownload = dmbm.getSizeOfAllFiles(listItem.placeId);
                        // Bytes so far over total size: 5,000,000 of 20,000,000 gives 25.
                        progressBar.setProgress((int)((double)bytesDownloadedSoFar/totalBytesToDownload*100));
                        progressBar.setVisibility(View.VISIBLE);
                    }
                } else if ((listItem.action == ACTION_DOWNLOAD) || (listItem.action == ACTION_NONE)) {
                    // Tries the shared cache first, so a rebuilt row whose place was fetched
                    // before is filled without a request.
                    if (listItem.downloadInfo == null) {
                        DrmGetDownloadUrl.DirectDownloadInfo downloadRecord = directDownloadInfoCache.get(listItem.placeCode);
                        listItem.downloadInfo = downloadRecord;
                        updateListItemState(listItem);
                    }

                    // Requests info only if it is missing or expired and no attempt was ever made
                    // for this item object.
                    if ((listItem.downloadInfo == null || listItem.downloadInfo.isExpired()) && listItem.directDownloadInfoFetchAttemptTimestamp == 0) {
                        // Get listItem.downloadInfo from rest API only if not already available.
                        indeterminateProgressBar.setVisibility(View.VISIBLE);
                        synchronized (listItemDetailsFetchingQueue) {
                            if (!listItemDetailsFetchingQueue.contains(listItem)) {
                                listItemDetailsFetchingQueue.add(listItem);
                                fetchListItemDetailsAsync();
                            }
                        }
                    }
                }

                // The primary button shows when there is an action, or as a disabled on-device
                // icon.
                if (listItem.action != ACTION_NONE || listItem.buttonId == R.drawable.icon_otg_ondevice) {
                    button.setBackgroundResource(listItem.buttonId);
                    if (listItem.buttonId == R.drawable.icon_otg_ondevice) {
                        button.setEnabled(false);
                        button.setVisibility(View.VISIBLE);
                    } else {
                        // A Download row with no info yet, other than a fetched pack, keeps its
                        // button hidden while the spinner shows.
                        if (listItem.action == ACTION_DOWNLOAD
                        		&& listItem.downloadInfo == null
                        		&& !(listItem.isMapPack && listItem.mapPackInfoFetched)) {
                        	// do nothing. will display indeterminate progress bar instead.
                        } else {
                        	// Dispatches on the item's action at click time, not bind time, so a
                        	// row whose fields changed since binding acts on the new state.
                        	View.OnClickListener onClick = new View.OnClickListener() {
                        		@Override
                        		public void onClick(View v) {
                        			if (listItem.action == ACTION_DOWNLOAD || listItem.action == ACTION_UPDATE) {
                        				// With the Wi-Fi-only preference on, it continues only if
                        				// WelvavexBaseApplication.ensureWifi(true) returns true.
                        				final boolean downloadOverWifiOnly = prefs.getBoolean("download_dmb_over_wifi_only", false);
                        				if (!downloadOverWifiOnly || WelvavexBaseApplication.ensureWifi(true)) {
                        					if (listItem.isMapPack) {
                        						// getMapPack runs on a new thread, off the UI
                        						// thread.
                        						new Thread() {
                        							public void run() {
                        								mActivity.getOutdoorsApplication().getMapPackManager().getMapPack(listItem.placeId, listItem.title, false, false);
                        							}
                        						}.start();
                        					} else {
                        						// A bundle without usable info is queued for a fetch
                        						// and the click ends. The user taps again once the
                        						// row has its info.
                        						if ((listItem.downloadInfo == null || listItem.downloadInfo.isExpired())
                        								&& listItem.directDownloadInfoFetchAttemptTimestamp == 0) {
                        							// Add listItem.downloadInfo from rest API only if not already available.
                        							synchronized (listItemDetailsFetchingQueue) {
                        								if (!listItemDetailsFetchingQueue.contains(listItem)) {
                        									listItemDetailsFetchingQueue.add(listItem);
                        									fetchListItemDetailsAsync();
                                                            return;
                                                        }
                                                    }
                                                }

                                                // Compares the full size with free space in the map
                                                // bundle directory. When it does not fit, the user
                                                // gets an OK-only message and nothing is downloaded.
                                                if (listItem.downloadInfo.totalSize > MapBundleDownloadHelper.getMapBundleDir().getFreeSpace()) {
                                                    final String msg = getString(R.string.not_enough_space);
                                                    DialogFragment dr = new DialogFragment() {
                                                        @Override
                                                        public Dialog onCreateDialog(Bundle savedInstanceState) {
                                                            // Use the Builder class for convenient dialog construction
                                                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                                            builder.setMessage(msg).setPositiveButton(R.string.ok, null);
                                                            // Create the AlertDialog object and return it
                                                            return builder.create();
                                                        }
                                                    };
                                                    dr.show(mActivity.getSupportFragmentManager(), msg);

                                                    return;
                                                }
                                                // isShowingDialog stops repeated taps from stacking
                                                // confirmation dialogs. The dialog cannot be
                                                // cancelled, so one of its two buttons always clears
                                                // the flag.
                                                if (!isShowingDialog) {
                                                    final String msg = listItem.title + " ("
                                                            + new UnitFormatter().convertBytesToString(listItem.downloadInfo.totalSize)
                                                            + ") " + getString(R.string.direct_download_confirmation);
                                                    DialogFragment dr = new DialogFragment() {
                                                        @Override
                                                        public Dialog onCreateDialog(Bundle savedInstanceState) {
                                                            // Use the Builder class for convenient dialog construction
                                                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                                            builder.setMessage(msg)
                                                                    .setPositiveButton(R.string.download_camel_case, new DialogInterface.OnClickListener() {
                                                                        public void onClick(DialogInterface dialog, int id) {
                                                                            isShowingDialog = false;
                                                                            String tdkbFileToDelete = null;
                                                                            // For a fresh download, isUpdate is false, so topo
                                                                            // and plat are both deleted and re-fetched. For an
                                                                            // update, only the changed parts are. For example, a
                                                                            // plat-only update passes deleteTopo false and
                                                                            // deletePlat true, plus a tdkb path only if
                                                                            // tdkbUpdate.
                                                                            final boolean isUpdate = listItem.topoUpdate || listItem.platUpdate || listItem.tdkbUpdate;

                                                                            if (listItem.tdkbUpdate) {
                                                                                tdkbFileToDelete = DigitalMapBundlesManager.getInstance().getTdkbUpdateFilePath(listItem.downloadInfo.getGmuFilename(), listItem.downloadInfo.gmuUrl.lastModified);
                                                                            }

                                                                            // The enqueue runs in the continue listener, after
                                                                            // the old files are removed. If removal fails, it
                                                                            // runs only if the user picks Continue in the error
                                                                            // dialog.
                                                                            removeItem(listItem.placeCode, isUpdate, !isUpdate || listItem.topoUpdate,
                                                                                    !isUpdate || listItem.platUpdate, tdkbFileToDelete, new DialogInterface.OnClickListener() {
                                                                                public void onClick(DialogInterface dialog, int id) {
                                                                                    MapBundleDownloadHelper.getInstance().enqueueDownload(listItem.downloadInfo, downloadOverWifiOnly, !isUpdate || listItem.topoUpdate,
                                                                                            !isUpdate || listItem.platUpdate, !isUpdate || listItem.tdkbUpdate);
                                                                                    // Update button view and text
                                                                                    listItem.buttonId = R.drawable.icon_otg_ondevice;
                                                                                    listItem.action = ACTION_NONE;
                                                                                    // Update list as a result of map count change
                                                                                    notifyDataSetChanged();
                                                                                    setupDownloadProgressUpdater();
                                                                                }
                                                                            });
                                                                        }
                                                                    })
                                                                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                                                        public void onClick(DialogInterface dialog, int id) {
                                                                            isShowingDialog = false;
                                                                        }
                                                                    });
                                                            // Create the AlertDialog object and return it
                                                            return builder.create();
                                                        }
                                                    };
                                                    isShowingDialog = true;
                                                    dr.setCancelable(false);
                                                    dr.show(mActivity.getSupportFragmentManager(), msg);
                                                }
                                            }
                                        }
                                    } else if (listItem.action == ACTION_PAUSE) { //Pause
                                        // Pause and Remove treat this as the primary button.
                                        // Upgrade opens the purchase flow for the place.
                                        pauseClick(listItem, true);
                                    } else if (listItem.action == ACTION_REMOVE) { //Remove
                                        removeClicked(listItem, true);
                                    } else if (listItem.action == ACTION_UPGRADE) { //Upgrade
                                        showPurchaseView(listItem.placeId, listItem.placeCode, listItem.placeName);
                                    } else if (listItem.action == ACTION_EDIT) { //Edit
                                        // Renames the pack and resyncs packs; the list is rebuilt
                                        // on the UI thread when the sync calls back.
                                        mActivity.showEditDialog(R.string.name, -1, listItem.title,
                                                new WelvavexBaseActivity.EditDialogListener() {
                                                    @Override
                                                    public void ok(String input) {
                                                        // User has changed the name of the map pack
                                                        mActivity.getOutdoorsApplication().getMapPackManager().updateMapPack(listItem.placeId, input);

                                                        // Resync map pack data
                                                        mActivity.getOutdoorsApplication().getMapPackManager().syncMapPacks(true, new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                post(new Runnable() {
                                                                    @Override
                                                                    public void run() {
                                                                        updateViews();
                                                                    }
                                                                });
                                                            }
                                                        });
                                                    }

                                                    @Override
                                                    public void cancel() {
                                                    }
                                                }, InputType.TYPE_TEXT_FLAG_CAP_WORDS);
                                    } else if (listItem.action != ACTION_NONE) { // View item on map
                                        // if map pack item,
                                        if (listItem.isMapPack) {
                                            // Any other action on a map pack row opens the pack on
                                            // the map.
                                            showMapPackOnMap(listItem.placeId, listItem.placeName);
                                        } else if (listItem.action == ACTION_VIEW) {
                                            // show the whole place on map.
                                            CopyOnWriteArrayList<WelvavexMapType> mapTypes = mActivity.getOutdoorsApplication().getAvailableMapTypes();
                                            // Selects the available map type whose id is 't'; if
                                            // several match, the last one wins. The place's
                                            // overlay is shown after that.
                                            for (int i = 0; i < mapTypes.size(); ++i) {
                                                WelvavexMapType mapType = mapTypes.get(i);
                                                if (mapType.getId() == 't') {
                                                    mActivity.getOutdoorsApplication().changeMapType(i, mActivity);
                                                }
                                            }
                                            showMapOverlayOnMap(listItem.placeCode);
                                        } else {
                                            // Drill-down. For an unlicensed state inside a region,
                                            // a "State" item for the whole region replaces the
                                            // tapped one; otherwise the tapped item becomes
                                            // filterListItem. updateViews then rebuilds the list
                                            // for that level.
                                            int parentRegionPlaceId = getEnclosingRegionPlaceId(listItem);
                                            if (parentRegionPlaceId > 0) {
                                                // This is an item under a certain region for which the user does not have a license.
                                                // show the enclosing state to show entire region.
                                                Cursor c = PlacesManager.getInstance().getPlace(parentRegionPlaceId);
                                                try {
                                                    if (c.moveToFirst()) {
                                                        String placeName = c.getString(c.getColumnIndex("place_name"));
                                                        String placeCode = c.getString(c.getColumnIndex("place_code"));
                                                        int imageId = getImageIdForPlace(placeName, null);
                                                        filterListItem = new OffTheGridListItem(imageId, placeName + " " + getString(R.string.topo_maps),
                                                                getString(R.string.view_to_download_maps), R.drawable.button_otg_details,
                                                                "State", parentRegionPlaceId, placeCode, placeName, filterListItem.placeName);
                                                    } else {
                                                        filterListItem = listItem;
                                                    }
                                                } finally {
                                                    c.close();
                                                }
                                            } else {
                                                filterListItem = listItem;
                                            }
                                            updateViews();
                                        }
                                    }
                                }
                            };
                            // The row itself also takes the click for View rows and for rows with
                            // the details button, so tapping anywhere drills down or opens the
                            // map.
                            button.setOnClickListener(onClick);
                            button.setEnabled(true);
                            button.setVisibility(View.VISIBLE);

                            if ((!listItem.isMapPack) &&
                                    (listItem.action == ACTION_VIEW || listItem.buttonId == R.drawable.button_otg_details)) {
                                view.setOnClickListener(onClick);
                            }
                        }
                    }
                }

                // The second button needs a non-pack row or a pack whose details are fetched, and
                // an action2 other than None. A null action2 also passes the check.
                if ((!listItem.isMapPack || listItem.mapPackInfoFetched)
                        && (listItem.action2 != ACTION_NONE)) {
                    button2.setBackgroundResource(listItem.button2Id);
                    button2.setEnabled(true);
                    button2.setVisibility(View.VISIBLE);

                    View.OnClickListener onClick = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (listItem.action2 == ACTION_REMOVE) { // Remove
                                removeClicked(listItem, false);
                            } else if (listItem.action2 == ACTION_PAUSE) { // Pause
                                pauseClick(listItem, false);
                            }
                        }
                    };
                    button2.setOnClickListener(onClick);
                    // The row click goes to the second button's handler when it shows details and
                    // the primary button is unusable, or when action2 is View.
                    if (listItem.button2Id == R.drawable.button_otg_details
                            && (!button.isEnabled() || button.getVisibility() != View.VISIBLE)) {
                        view.setOnClickListener(onClick);
                    } else if (listItem.action2 == ACTION_VIEW) {
                        view.setOnClickListener(onClick);
                    }
                }
            }
            return view;
        }

        /**
         * Holds a pack's tile counts. getPercentageDone returns 0.0 when tileCount is 0; 50 of 200
         * tiles gives 25.0.
         */
        public class MapPackDetails {
            public int downloadedCount;
            public int tileCount;
            public int size;

            public double getPercentageDone() {
                double percentageDone = 0.0;
                if (tileCount > 0) {
                    percentageDone = (downloadedCount * 100.0 / (double) tileCount);
                }
                return percentageDone;
            }
        }
    }

    /**
     * A map pack clears the button slot that was pressed and cancels its download. A bundle leaves
     * the download queue and returns to Download, with the resume icon if its files are already on
     * the device. The list is then rebuilt from scratch.
     */
    private void pauseClick(OffTheGridListItem listItem, boolean primaryButton) {
        if (listItem.isMapPack) { //Pause
            if (primaryButton) {
                listItem.action = ACTION_NONE;
                listItem.buttonId = -1;
            } else {
                listItem.action2 = ACTION_NONE;
                listItem.button2Id = -1;
            }
            mActivity.getOutdoorsApplication().getMapPackManager().cancelDownload(listItem.placeId);
        } else {
            MapBundleDownloadHelper.getInstance().removeFromQueue(listItem.placeCode);
            // Update button view and text
            listItem.action = ACTION_DOWNLOAD;
            if (DigitalMapBundlesManager.getInstance().isOnDevice(listItem.placeCode, true)) {
                listItem.buttonId = R.drawable.button_otg_resume;
            } else {
                listItem.buttonId = R.drawable.button_otg_download;
            }
            // Update list as a result of map count change
            updateList();
        }
    }

    /**
     * Asks for confirmation first. A map pack is cancelled and deleted behind a progress dialog,
     * and the list is rebuilt unless the activity is finishing. A bundle's topo and plat files are
     * removed through removeItem, and its row actions are reset afterwards.
     */
    private void removeClicked(final OffTheGridListItem listItem, boolean primaryButton) {
        if (listItem.isMapPack) { //Map Pack
            final String msg = getResources().getString(R.string.remove_off_the_grid_maps_confirmation, listItem.title);

            DialogFragment df = new DialogFragment() {
                @Override
                public Dialog onCreateDialog(Bundle savedInstanceState) {
                    // Use the Builder class for convenient dialog construction
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setMessage(msg)
                            .setPositiveButton(R.string.remove, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    mActivity.showProgressDialog(R.string.progress_delete, null, false);
                                    mActivity.getOutdoorsApplication().getMapPackManager().cancelDownload(listItem.placeId);
                                    mActivity.getOutdoorsApplication().getMapPackManager().deleteMapPack(listItem.placeId, new MyCallback() {
                                        @Override
                                        public void onComplete(final Object o, final boolean error) {
                                            post(new Runnable() {

                                                @Override
                                                public void run() {
                                                    if (!mActivity.isFinishing()) {
                                                        if (error) {
                                                            ((Exception) o).printStackTrace();
                                                            mActivity.showToast(R.string.error_performing_operation);
                                                        }
                                                        mActivity.dismissProgressDialog();

                                                        updateViews();
                                                    }
                                                }
                                            });
                                        }
                                    });
                                }
                            })
                            .setNegativeButton(R.string.cancel, null);
                    // Create the AlertDialog object and return it
                    return builder.create();
                }
            };
            df.show(mActivity.getSupportFragmentManager(), msg);
        } else { //Map Bundle
            // The bundle confirmation adds the size the place's files take on disk.
            final String msg = getResources().getString(R.string.remove_off_the_grid_maps_confirmation, listItem.title
                    + " (" + new UnitFormatter().convertBytesToString(DigitalMapBundlesManager.getInstance().getSizeOnDisk(listItem.placeCode)) + ") ");
            DialogFragment df = new DialogFragment() {
                @Override
                public Dialog onCreateDialog(Bundle savedInstanceState) {
                    // Use the Builder class for convenient dialog construction
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setMessage(msg)
                            .setPositiveButton(R.string.remove, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    removeItem(listItem.placeCode, false, true, true, null, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Resets the row's fields, which the view shows the
                                            // next time the row is bound.
                                            if (listItem.action == ACTION_DOWNLOAD) {
                                                listItem.action = ACTION_NONE;
                                                listItem.button2Id = -1;
                                            }
                                            if (filterType == FILTER_DEVICE) {
                                                listItem.action2 = ACTION_NONE;
                                                listItem.button2Id = R.drawable.button_otg_download;
                                            }
                                        }
                                    });
                                }
                            })
                            .setNegativeButton(R.string.cancel, null);
                    // Create the AlertDialog object and return it
                    return builder.create();
                }
            };
            df.show(mActivity.getSupportFragmentManager(), msg);
        }
    }

    /**
     * Rebuilds and clears the visible rows first.
     */
    protected void updateList() { updateList(true); }

    /**
     * Starts a rebuild. It stops detail fetches, optionally clears the rows, shows the loading row
     * after 400 ms, then builds rows on a worker thread for the current filter and drill-down. The
     * parameter only decides whether old rows stay visible during the rebuild.
     */
    public void updateList(boolean clearListContents) {
        if (listUpdateListener != null) {
            listUpdateListener.onStartUpdate(filterType);
        }

        // Determine if this is a State level listing that further shows the options
        // Counties for State/ Parks for State / Hunting zones for State.
        final boolean shouldShowStateOptions = "State".equals(filterListItem.action) && filterType != FILTER_DEVICE;

        // Show or hide search box based on if we are displaying the State options.
        if (shouldShowStateOptions) {
            // At the state options level the search box is hidden and the text filter is emptied,
            // so every option is listed.
            searchView.setVisibility(View.GONE);
            // Do not filter by text at the state level as that does not make sense.
            // Set filter text to display everything for the state.
            filterText = "";
        } else {
            searchView.setVisibility(View.VISIBLE);
        }

        if (bundlesList != null && bundlesList.getAdapter() != null) {
            OffTheGridArrayAdapter adapter = (OffTheGridArrayAdapter) bundlesList.getAdapter();

            // Stop fetching current details.
            adapter.stopFetchingDownloadInfo();

            if (clearListContents) {
                adapter.clear();
                adapter.notifyDataSetChanged();
            }
        }

        // The loading row appears only if the rebuild takes longer than 400 ms, so quick rebuilds
        // do not flash it.
        shouldShowProgressBar = true;
        postDelayed(new Runnable() {
            @Override
            public void run() {
                if (shouldShowProgressBar) {
                    progressBar.setVisibility(View.VISIBLE);
                }
            }
        }, 400);

        // Async update list. this allows old list to remain on display till new list is available.
        if (!listUpdateInProgress.compareAndSet(false, true)) {
            // List update currently in progress. Set run list update again.
            runListUpdateAgain = true;
        } else {

            // The inner loop repeats while a new request arrives during a pass, and rows are
            // posted only from a pass that ended with no new request. The finally block releases
            // the guard even if a pass throws. For example, a call that set the flag during a pass
            // skips publishing and loops; one arriving after the inner check is caught by the
            // outer loop.
            new Thread () {
                public void run() {

                    ArrayList<OffTheGridListItem> listItems = null;
                    do {
                    try {
                    do {
                        runListUpdateAgain = false;

                        // A null drill-down action is treated as "State". The on-device branch
                        // reads filterListItem itself, and may reset it and ask for another pass.
                        if ("State".equals(filterListItem.action) && filterType != FILTER_DEVICE) {
                            listItems = populateStateOptionsAdapter();
                        } else {
                            final String action = filterListItem.action != null ? filterListItem.action : "State";
                            final int placeId = filterListItem.placeId;
                            switch(filterType) {
                                case FILTER_ALL:
                                    listItems = populateAllItemsAdapter(action, placeId);
                                    break;
                                case FILTER_PURCHASED:
                                    listItems = populatePurchasedItemsAdapter(action, placeId);
                                    break;
                                case FILTER_DEVICE:
                                    listItems = populateOnDeviceItemsAdapter();
                                    break;
                            }
                        }

                        // A pass that was overtaken by a new request publishes nothing; the next
                        // pass will.
                        if (!runListUpdateAgain) {
                            final ArrayList<OffTheGridListItem> listItemsFinal = listItems;
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (listItemsFinal != null) {
                                        if (bundlesList != null && bundlesList.getAdapter() != null) {
                                            OffTheGridArrayAdapter adapter = (OffTheGridArrayAdapter) bundlesList.getAdapter();
                                            // The adapter is cleared here as well as at the start
                                            // of the rebuild, so replacing old rows happens in one
                                            // UI step.
                                            adapter.clear(); // List is cleared anyways, but it is done at this point for better UX with continued display of old list.
                                            for (OffTheGridListItem listItem : listItemsFinal) {
                                                adapter.add(listItem); // push all the items onto the adapter queue.
                                            }
                                            adapter.notifyDataSetChanged(); // notify data set changed once all items are populated.
                                        }

                                        if (listUpdateListener != null) {
                                            if (!listItemsFinal.isEmpty())
                                                listUpdateListener.onListUpdated(filterType);
                                            else {
                                                // Handle the empty list case. Do not show this if due to clear search box action.
                                                EditText filterTextView = (EditText) searchView.findViewById(R.id.search_box);
                                                // An empty result from a non-empty search is not
                                                // reported as an empty list.
                                                if (filterTextView.getText().length() == 0) {
                                                    listUpdateListener.onEmptyList(filterType);
                                                }
                                            }
                                        }
                                    }

                                    // The loading row stays up while a bundle sync runs.
                                    if (!DigitalMapBundlesManager.getDmbSyncInProgress()) {
                                        shouldShowProgressBar = false;
                                        progressBar.setVisibility(View.GONE);
                                    }
                                }
                            });
                        }
                    } while (runListUpdateAgain);
                    } finally {
                    // Released after the loop exits, even if a pass throws. A request that sets
                    // runListUpdateAgain just after the while check is caught by the outer check.
                    listUpdateInProgress.set(false);
                    }
                    } while (runListUpdateAgain && listUpdateInProgress.compareAndSet(false, true));
                }
            }.start();
        }
    }

    /**
     * Redraws the three banners for the current filter and drill-down. On the device filter all
     * are hidden. Elsewhere the status banner picks the first matching case: platinum for the
     * state, elite, then not logged in on the purchased tab. The upgrade banner shows for a state
     * that offers platinum but lacks it.
     */
    protected void updateBannerItems() {
        // Update the Elite Status banner

        boolean shouldShowBanner = false;
        String title = null;
        int buttonId = R.drawable.button_otg_learn_more;
        String action = ACTION_NONE;

        if (filterType == FILTER_DEVICE) {
            // Maps On Device: No banners.
            eliteStatusBannerView.setVisibility(View.GONE);
            upgradeBannerView.setVisibility(View.GONE);
            restorePurchasesBannerView.setVisibility(View.GONE);
        } else {
            // Platinum for the selected state shows its expiration and a Learn More button.
            if ("State".equals(filterListItem.action) && PurchaseManager.getInstance().isPlatinum(filterListItem.placeCode)) {
                // PLatinum for the selected state - View/ Buy screen
                shouldShowBanner = true;
                title = filterListItem.placeName + " " + getString(R.string.platinum_account) + "\n" + getString(R.string.expires_on)
                        + " " + PurchaseManager.getInstance().getPlatinumExpiration(filterListItem.placeCode);

                action = ACTION_LEARN_MORE;

                title += "\n"+ getString(R.string.sunset_msg2);
            } else if (("State".equals(filterListItem.action) && PurchaseManager.getInstance().isElite()) ||
                    (PurchaseManager.getInstance().isPurchased("EliteSubscription") && PurchaseManager.getInstance().isEliteExpired(-1))) {
                // Elite - View/ Buy screen
                // Also show this if user's elite has expired regardless of state.
                int daysLeft = 10;
                // isEliteExpired(10) decides both the "expired" or "expires" wording and whether a
                // Learn More button appears. The branch itself is taken at state level for elite
                // users, or when an elite subscription was bought and isEliteExpired(-1) is true.
                boolean isEliteExpired = PurchaseManager.getInstance().isEliteExpired(daysLeft);
                shouldShowBanner = true;
                title = getString(R.string.elite_account) + "\n" +
                        (isEliteExpired ? getString(R.string.expired_on) : getString(R.string.expires_on))
                        + " " + PurchaseManager.getInstance().getEliteExpiration();

                if (isEliteExpired) {
                    action = ACTION_LEARN_MORE;
                }

                title += "\n"+ getString(R.string.sunset_msg2);
            } else if (filterType == FILTER_PURCHASED
                    && !LoginManager.getInstance().isUserLoggedIn()
                    && !PurchaseManager.getInstance().isElite()) {
                // Purchased screen when the user is not logged in.
                shouldShowBanner = true;
                // On the purchased tab, a user who is not logged in and not elite gets a login
                // prompt.
                title = getString(R.string.already_a_member);
                buttonId = R.drawable.button_otg_login;
                action = ACTION_LOGIN;
            }

            if (shouldShowBanner) {
                ((TextView)eliteStatusBannerView.findViewById(R.id.title)).setText(title);

                // A banner with no action hides its button.
                if (action == ACTION_NONE) {
                    ((ImageButton) eliteStatusBannerView.findViewById(R.id.button)).setVisibility(View.GONE);
                } else {
                    ((ImageButton) eliteStatusBannerView.findViewById(R.id.button)).setVisibility(View.VISIBLE);
                    ((ImageButton) eliteStatusBannerView.findViewById(R.id.button)).setImageResource(buttonId);

                    // The click compares the action by reference: Renew opens the upgrade screen,
                    // Learn More opens the sunset page, and anything else starts a login.
                    final String s1 = action;
                    ((ImageButton) eliteStatusBannerView.findViewById(R.id.button)).setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            if (s1 == ACTION_RENEW) {
                                // show the buy productId activity.
                                mActivity.getOutdoorsApplication().showUpgradeActivity(mActivity);
                            } else if (s1 == ACTION_LEARN_MORE) {
                                // Link to Sunset Learning page
                                WelvavexBaseApplication.getInstance().sendUserToSunsetLearningPage(mActivity);
                            } else { // Log in.
                                LoginManager.getInstance().login(mActivity, true, OffTheGridMapsList.class.getSimpleName());
                            }
                        }
                    });
                }

                eliteStatusBannerView.setVisibility(View.VISIBLE);
            } else {
                eliteStatusBannerView.setVisibility(View.GONE);
            }

            // Plat is available for purchase for the state. Show banner with option to upgrade.
            if ("State".equals(filterListItem.action) && !PurchaseManager.getInstance().isPlatinum(filterListItem.placeCode) &&
                    PlacesManager.getInstance().isPlatinumAvailable(filterListItem.placeCode)) {

                ((TextView) upgradeBannerView.findViewById(R.id.title))
                        .setText(String.format(getString(R.string.off_the_grid_maps_upgrade_title), filterListItem.placeName));
                ((TextView)upgradeBannerView.findViewById(R.id.summary))
                        .setText(String.format(getString(R.string.off_the_grid_maps_upgrade_summary), filterListItem.placeName));

                ((ImageButton)upgradeBannerView.findViewById(R.id.image)).setBackgroundDrawable(null);
                ((ImageButton) upgradeBannerView.findViewById(R.id.button)).setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        showPurchaseView(filterListItem.placeId, filterListItem.placeCode, filterListItem.placeName);
                    }
                });

                // Without a state code, the upgrade banner keeps its text and button but has no
                // coverage image and no image click. With one, the image is loaded through
                // ImageCacheTask under the file name "<code>.png", and tapping it opens the
                // coverage screen for this place.
                String stateCode = PlacesManager.getInstance().getStateCodeByStateName(filterListItem.placeCode);
                if (stateCode != null) {
                    String url = "https://images.example/states/platcoverage/" + stateCode + ".png";
                    new ImageCacheTask(mActivity, stateCode + ".png", (ImageButton) upgradeBannerView.findViewById(R.id.image), null).execute(url);

                    ((ImageButton) upgradeBannerView.findViewById(R.id.image)).setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            Intent i = new Intent(mActivity, PlatCoverageActivity.class);
                            i.putExtra("extra_place_code", filterListItem.placeCode);
                            i.putExtra("extra_place_id", filterListItem.placeId);
                            mActivity.startActivity(i);
                        }
                    });
                }

                upgradeBannerView.setVisibility(View.VISIBLE);
            } else {
                upgradeBannerView.setVisibility(View.GONE);
            }

            // On the purchased tab at the top level, for non-elite users, the restore banner takes
            // the opposite shade from the status banner. Its button stays disabled after a tap
            // until this method runs again.
            if (filterType == FILTER_PURCHASED && filterListItem.action == null && !PurchaseManager.getInstance().isElite()) {
                restorePurchasesBannerView.setBackgroundColor(shouldShowBanner ?
                        getResources().getColor(R.color.OffTheGridBannerLight) :
                        getResources().getColor(R.color.OffTheGridBannerDark));
                (restorePurchasesBannerView.findViewById(R.id.button)).setEnabled(true);
                (restorePurchasesBannerView.findViewById(R.id.button)).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        (restorePurchasesBannerView.findViewById(R.id.button)).setEnabled(false);
                        PurchaseManager.getInstance().syncPurchases(null);
                    }
                });
                restorePurchasesBannerView.setVisibility(View.VISIBLE);
            } else {
                restorePurchasesBannerView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Sorts by title with String.compareTo, which is case-sensitive, so "Zion" sorts before
     * "alpine". Titles must be non-null; divider rows are added after sorting and are never
     * compared.
     */
    private class OTGComparator implements Comparator<OffTheGridListItem> {
        @Override
        public int compare(OffTheGridListItem lhs, OffTheGridListItem rhs) {
            return lhs.title.compareTo(rhs.title);
        }
    }

    /**
     * Read by the delayed runnable in updateList, and cleared when a rebuild finishes outside a
     * sync.
     */
    boolean shouldShowProgressBar;

    /**
     * Lists places of the given type under parentPlaceId. At state level it also adds one row for
     * each enclosing region, and platinum states go in a separate section. The result is platinum
     * rows under their header, then the other rows under theirs. For other place types it returns
     * one sorted list with no headers.
     */
    protected ArrayList<OffTheGridListItem> populateAllItemsAdapter(String action, int parentPlaceId) {

        // Add platinum items first
        ArrayList<OffTheGridListItem> platinumItems = new ArrayList<OffTheGridListItem>();
        // Add other items next
        ArrayList<OffTheGridListItem> otherItems = new ArrayList<OffTheGridListItem>();
        boolean searchByState = "State".equals(action);

        Cursor c = null;

        try {
            // Fetch from DB
            if (filterText.length() > 0) {
                // A non-empty text filter is passed to the database query.
                c = PlacesManager.getInstance().getPlacesCursor(action, parentPlaceId, filterText);
            } else {
                c = PlacesManager.getInstance().getPlacesCursor(action, parentPlaceId);
            }

            PurchaseManager pm = PurchaseManager.getInstance();

            // A region can enclose several states, so its row is added only the first time one of
            // them appears.
            ArrayList<Integer> addedRegionIds = new ArrayList<Integer>();

            // Populate list
            while (c.moveToNext()) {
                final int placeId = c.getInt(c.getColumnIndex("place_id"));
                String placeName = c.getString(c.getColumnIndex("place_name"));
                final String placeCode = c.getString(c.getColumnIndex("place_code"));

                int imageId = getImageIdForPlace(placeName, null);
                boolean onDevice = DigitalMapBundlesManager.getInstance().isOnDevice(placeCode, true);

                OffTheGridListItem li = null;
                if (searchByState) {
                    // populateOnDeviceItemsAdapter reuses this listing, and on the device filter
                    // states that are not fully on the device are skipped.
                    if (filterType == FILTER_DEVICE && !onDevice) {
                        continue;
                    }
                    // In addition to listing states (for which the user may have a license),
                    // also add additional list items for the region that a state happens to be under.
                    int regionPlaceId = PlacesManager.getInstance().getParentPlaceIdForPlaceCode(placeCode);
                    if (regionPlaceId > 0 && !addedRegionIds.contains(regionPlaceId)) {
                        Cursor p = PlacesManager.getInstance().getPlace(regionPlaceId);
                        try {
                            if (p.moveToFirst()) {
                                String parentPlaceName = p.getString(p.getColumnIndex("place_name"));
                                String parentPlaceCode = p.getString(p.getColumnIndex("place_code"));

                                int parentImageId = getImageIdForPlace(parentPlaceName, null);
                                addedRegionIds.add(new Integer(regionPlaceId));
                                li = new OffTheGridListItem(parentImageId, parentPlaceName + " " + getString(R.string.topo_maps),
                                        getString(R.string.view_to_download_maps),
                                        R.drawable.button_otg_details,
                                        "State", regionPlaceId, parentPlaceCode, parentPlaceName, filterListItem.placeName);
                                // If element under region added, add to Upgrade section.
                                if (filterType == FILTER_ALL && !PurchaseManager.getInstance().isPurchased(PlacesManager.getInstance().getProductIdForPlaceCode(placeCode))
                                        && !PurchaseManager.getInstance().isElite()) { // If not purchased and not elite...
                                    // The region row is marked Upgrade based on the product of the
                                    // state that led to it, not the region's own product.
                                    li.action = ACTION_UPGRADE;
                                }

                                // Platinum rows are added to both lists, so they appear under the
                                // platinum header and again under the general states header.
                                if (filterType == FILTER_DEVICE || !pm.isPlatinum(li.placeCode)) {
                                    // Region Listing is not Platinum.
                                    otherItems.add(li);
                                } else {
                                    // Platinum listing.
                                    platinumItems.add(li);
                                    otherItems.add(li);
                                }
                            }
                        } finally {
                            p.close();
                        }
                    }

                    li = new OffTheGridListItem(imageId, placeName + " " + getString(R.string.topo_maps),
                            getString(R.string.view_to_download_maps),
                            R.drawable.button_otg_details,
                            "State", placeId, placeCode, placeName, filterListItem.placeName);
                    // If state listing added, add to Upgrade section.
                    if (filterType == FILTER_ALL && !PurchaseManager.getInstance().isPurchased(PlacesManager.getInstance().getProductIdForPlaceCode(placeCode))
                            && !PurchaseManager.getInstance().isElite()) { // If not purchased and not elite...
                        li.action = ACTION_UPGRADE;
                    }

                    if (filterType == FILTER_DEVICE || !pm.isPlatinum(li.placeCode)) {
                        // State Listing is not Platinum.
                        otherItems.add(li);
                    } else {
                        // State Platinum listing.
                        platinumItems.add(li);
                        otherItems.add(li);
                    }
                } else {
                    // Not fetching state level listings.

                    // Get item name.
                    if ("County".equals(action) &&
                            PlacesManager.getInstance().isInRegion(placeCode)) {
                        // If it is a county that is under a region, append the parent state code to county name.
                        String parentStateCode = PlacesManager.getInstance().getParentStateCode(placeCode);
                        // Counties inside a region get the parent state code appended, so
                        // same-named counties from different states can be told apart.
                        if (parentStateCode != null) {
                            placeName += ", " + parentStateCode;
                        }
                    }

                    // Not on the device gives the download button and Download. On the device with
                    // nothing queued and files incomplete gives resume and Download. Otherwise the
                    // row shows the on-device icon and None.
                    boolean shouldAllowResume = MapBundleDownloadHelper.getInstance().getDownloadIdsInQueue(placeCode).length == 0
                            && !DigitalMapBundlesManager.getInstance().isCompletelyDownloaded(placeId);
                    li = new OffTheGridListItem(imageId, placeName +  " " + getString(R.string.maps),
                            getString(R.string.fetching_information),
                            onDevice ? (shouldAllowResume ? R.drawable.button_otg_resume : R.drawable.icon_otg_ondevice): R.drawable.button_otg_download,
                            (onDevice && !shouldAllowResume) ? ACTION_NONE : ACTION_DOWNLOAD,
                            placeId, placeCode, placeName, filterListItem.placeName);
                    otherItems.add(li);
                }
                // Records the place type that was queried for this row.
                li.searchType = action;
            }
        } finally {
            if (c != null)
                c.close();
        }

        if (searchByState) {
            if (!platinumItems.isEmpty()) {
                Collections.sort(platinumItems, new OTGComparator());
                OffTheGridListItem sectionDivider = new OffTheGridListItem(getString(R.string.platinum_states), true);
                platinumItems.add(0, sectionDivider);
            }

            if (!otherItems.isEmpty()) {
                // On the purchased tab of the TNP app, the general states section is dropped and
                // only platinum rows remain.
                if (filterType == FILTER_PURCHASED && WelvavexBaseApplication.getInstance().isTNPApp()) {
                    otherItems.clear();
                } else {
                    Collections.sort(otherItems, new OTGComparator());
                    OffTheGridListItem sectionDivider = new OffTheGridListItem(getString(R.string.states), true);
                    otherItems.add(0, sectionDivider);
                }
            }
        } else {
            Collections.sort(otherItems, new OTGComparator());
        }

        // When there are no platinum rows, the other list is returned as it is.
        if (!platinumItems.isEmpty()) {
            if (!otherItems.isEmpty()) {
                // append the other items after the platinum items.
                platinumItems.addAll(otherItems);
            }
        } else {
            platinumItems = otherItems;
        }

        return platinumItems;
    }

    /**
     * Builds the drill-down choices for filterListItem's state. Counties are always listed. Parks
     * appear if the state has national park or wilderness children, and hunt units if it has game
     * management unit children. Each option's action is the child place type, so tapping it makes
     * that type the next drill-down level.
     */
    protected ArrayList<OffTheGridListItem> populateStateOptionsAdapter() {
        ArrayList<OffTheGridListItem> listItems = new ArrayList<OffTheGridListItem>();

        OffTheGridListItem countyListItem = new OffTheGridListItem(R.drawable.icon_otg_county, getString(R.string.counties),
                getString(R.string.view_counties_for) + " " + filterListItem.placeName + ".",
                R.drawable.button_otg_details,
                "County", filterListItem.placeId, filterListItem.placeCode, filterListItem.placeName, null);

        listItems.add(countyListItem);

        if (PlacesManager.getInstance().hasChildPlaces(filterListItem.placeId, "NationalPark") ||
                PlacesManager.getInstance().hasChildPlaces(filterListItem.placeId, "Wilderness")) {

            OffTheGridListItem parkListItem = new OffTheGridListItem(R.drawable.icon_otg_park, getString(R.string.national_parks_wilderness),
                    getString(R.string.view_parks_for) + " " + filterListItem.placeName + ".",
                    R.drawable.button_otg_details,
                    "NationalPark", filterListItem.placeId, filterListItem.placeCode, filterListItem.placeName, null);

            listItems.add(parkListItem);
        }

        if (PlacesManager.getInstance().hasChildPlaces(filterListItem.placeId, "GameManagementUnit")) {
            OffTheGridListItem gmuListItem = new OffTheGridListItem(R.drawable.icon_otg_gmu, getString(R.string.hunt_units),
                    getString(R.string.view_hunt_units_for) + " " + filterListItem.placeName + ".",
                    R.drawable.button_otg_details,
                    "GameManagementUnit", filterListItem.placeId, filterListItem.placeCode, filterListItem.placeName, null);

            listItems.add(gmuListItem);
        }

        return listItems;
    }

    /**
     * Elite users see the full listing. Other users see the current user's purchases of the three
     * product types, matched to places, filtered by text and sorted by title. There are no section
     * headers.
     */
    protected ArrayList<OffTheGridListItem> populatePurchasedItemsAdapter(String action, int parentPlaceId) {
    	ArrayList<OffTheGridListItem> items = null;
    	// If elite, we list all.
    	if (PurchaseManager.getInstance().isElite()) {
    		items = populateAllItemsAdapter(action, parentPlaceId);
    	} else { // if not elite, list only purchased items.
    		items = new ArrayList<OffTheGridListItem>();

    		ArrayList<InAppPurchase> purchases = SQLitePurchaseManager.getInstance().getPurchasesByUserId(ConfigurationManager.userId.get());

    		for (InAppPurchase purchase : purchases) {
    			int imageId = -1;

    			if ("DigitalMapBundlesCounties".equals(purchase.getProductType())) {
    				imageId = R.drawable.icon_otg_county;
    			}
    			else if ("DigitalMapBundlesGameManagementUnit".equals(purchase.getProductType())) {
    				imageId = R.drawable.icon_otg_gmu;
    			}
    			
    			else if ("DigitalMapBundlesParks".equals(purchase.getProductType())) {
    				imageId = R.drawable.icon_otg_park;
    			}
    			else // not in interested range.
    				continue;

    			// Place information.
    			Place productPlace = PlacesManager.getInstance().getPlaceForProductId(purchase.getProductId());
    			// Purchases whose product has no place are skipped.
    			if (productPlace == null)
    				continue;

    			final int placeId = productPlace.getPlaceId();
    			String placeName = productPlace.getPlaceName();
    			final String placeCode = productPlace.getPlaceCode();

    			boolean onDevice = DigitalMapBundlesManager.getInstance().isOnDevice(placeCode, true);

    			// If searching..
				if (!placeName.toLowerCase().contains(filterText))
					continue;

    			//Create item.
    			OffTheGridListItem li = new OffTheGridListItem(imageId, placeName + " " + getString(R.string.maps),
    					getString(R.string.fetching_information),
    					onDevice ? R.drawable.icon_otg_ondevice : R.drawable.button_otg_download,
    					onDevice ? ACTION_NONE : ACTION_DOWNLOAD, placeId, placeCode, placeName, filterListItem.placeName);

    			// Add to list of items.
        		items.add(li);
        	}

        	if (!items.isEmpty())
        		Collections.sort(items, new OTGComparator());
    	}
        return items;
    }

    /**
     * At the top level, combines on-device states, queued downloads and map packs. In a place's
     * details, it lists the collated map sets that belong to that place. The final order is
     * downloading rows, then place or map set rows, then map packs.
     */
    protected ArrayList<OffTheGridListItem> populateOnDeviceItemsAdapter() {
        ArrayList<OffTheGridListItem> mapPackItems = new ArrayList<OffTheGridListItem>();
        ArrayList<OffTheGridListItem> downloadingItems = new ArrayList<OffTheGridListItem>();

        ArrayList<OffTheGridListItem> otherItems = new ArrayList<OffTheGridListItem>();

        if (filterListItem.action == null) {
            // On-device states at top level come from the state listing, with the device filter
            // skipping those not on the device.
            otherItems = populateAllItemsAdapter("State", 0);
            MapPackManager mapPackMgr = mActivity.getOutdoorsApplication().getMapPackManager();
            if (mapPackMgr != null) {
                // The pack whose id is stored in this preference is left out of the listing.
                final int autoCacheId = prefs.getInt("pref_automatic_cache_set_id", -1);

                // Iterate through and display map packs.
                Cursor mapPackCursor = null;
                try {
                    mapPackCursor = mapPackMgr.getMapPacksCursorExcluding(autoCacheId);
                    nextMapSetName = getString(R.string.map_pack) + " " + (mapPackCursor.getCount() + 1);
                    while (mapPackCursor.moveToNext()) {
                        final int packId = mapPackCursor.getInt(mapPackCursor.getColumnIndex("_id"));
                        String packName = mapPackCursor.getString(mapPackCursor.getColumnIndex("name"));

                        // If searching..
                        if (!packName.toLowerCase().contains(filterText))
                            continue;

                        // Pack rows keep the pack id in placeId, have no place code and no second
                        // action, and are marked isMapPack so getView reads their tile progress.
                        OffTheGridListItem listItem = new OffTheGridListItem(R.drawable.icon_otg_mappack, packName,
                                getString(R.string.select_view_maps), -1, ACTION_NONE, -1, null, packId, null, null, null);
                        listItem.isMapPack = true;

                        // Add item to the list of maps exposed on device.
                        mapPackItems.add(listItem);
                    }
                } finally {
                    if (mapPackCursor != null) {
                        mapPackCursor.close();
                    }
                }

                if (!mapPackItems.isEmpty()) {
                    Collections.sort(mapPackItems, new OTGComparator());
                    OffTheGridListItem sectionDivider = new OffTheGridListItem(getString(R.string.custom_map_packs), true);
                    mapPackItems.add(0, sectionDivider);
                }
            }
        } else {
            // Uses displayMapSets, so detail rows show only after collateDigitalMapBundlesAsync
            // has run.
            final MapBundleDownloadHelper mbdh = MapBundleDownloadHelper.getInstance();
            final DigitalMapBundlesManager dmbm = DigitalMapBundlesManager.getInstance();
            // On the details screen, display the zip file downloads at this location
            for (final MapSet mapSet : displayMapSets) {
                // Do not display zip files that are not relevant to the parent item in display.
                if (filterText.length() > 0 && !mapSet.getName().toLowerCase().contains(filterText)) {
                    continue;
                }
                if (filterListItem.placeCode != null) {
                    // A set belongs here if its parent place code is this place, or if this place
                    // is the region enclosing it.
                    if (filterListItem.placeCode.equals(mapSet.getParentPlaceCode())
                            || (filterListItem.placeId == PlacesManager.getInstance().getRegionPlaceId(mapSet.getPlaceCode()))) {

                        // Pull up earlier selected item and name.
                        String placeName = mapSet.getName();

                        final int imageId;
                        if ("County".equals(mapSet.getPlaceType())) {
                            imageId = R.drawable.icon_otg_county;

                            if (PlacesManager.getInstance().isInRegion(mapSet.getPlaceCode())) {
                                // If it is a county that is under a region, append the parent state code to county name.
                                String parentStateCode = PlacesManager.getInstance().getParentStateCode(mapSet.getPlaceCode());
                                if (parentStateCode != null) {
                                    placeName += ", " + parentStateCode;
                                }
                            }
                        } else if ("GameManagementUnit".equals(mapSet.getPlaceType())) {
                            imageId = R.drawable.icon_otg_gmu;
                        } else if ("NationalPark".equals(mapSet.getPlaceType())) {
                            imageId = R.drawable.icon_otg_park;
                        } else {
                            // Other place types fall back to getImageIdForPlace with an empty
                            // name.
                            imageId = getImageIdForPlace("", null);
                        }

                        boolean isDone = mbdh.isDone(mapSet.getPlaceId());

                        // A set counts as a direct download when its file path lies inside the map
                        // bundle directory.
                        final boolean directDownload = wasDirectDownload(mapSet);

                        OffTheGridListItem mapSetListItem = new OffTheGridListItem(imageId, placeName
                                , getMapSetSummaryText(mapSet, false), R.drawable.button_otg_view, ACTION_VIEW,
                                mapSet.getPlaceId(),
                                mapSet.getPlaceCode(),
                                mapSet.getName(), filterListItem.placeName);

                        // Alert when map has user doesn't have access rights
                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mActivity);
                        // The access warning is shown once: the preference is set before the
                        // dialog is posted to the UI thread, and while it stays set the warning is
                        // skipped.
                        if (!DigitalMapBundlesManager.getDmbSyncInProgress() && !mapSet.hasFullAccess()
                                && !prefs.getBoolean("warn_map_set_access", false)) {
                            SharedPreferences.Editor edit = prefs.edit();
                            edit.putBoolean("warn_map_set_access", true);
                            edit.apply();
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    showAccessProblemsDialog();
                                }
                            });
                        }

                        // The html summary colors each map type by access right, and every set
                        // gets a Remove second action.
                        mapSetListItem.summaryHtml = getMapSetSummaryText(mapSet, true);
                        // remove is available for the item.
                        mapSetListItem.setSecondaryAction(ACTION_REMOVE, R.drawable.button_otg_remove);

                        // The size on disk is appended only for sets that were not direct
                        // downloads or whose download is done, and only when it is above zero.
                        if (!directDownload || isDone) {
                            long sizeOnDisk = dmbm.getSizeOnDisk(mapSetListItem.placeCode);
                            if (sizeOnDisk > 0) {
                                mapSetListItem.summaryHtml += ": " + new UnitFormatter().convertBytesToString(sizeOnDisk);
                            }
                        }

                        // Add item to the list of maps exposed on device.
                        otherItems.add(mapSetListItem);
                    }
                }
            }

            if (!otherItems.isEmpty()) {
                Collections.sort(otherItems, new OTGComparator());
            }
        }

        // Top level only. Queue entries hold the place id at index 1. Each place gets one row,
        // newest entry first because of add(0). Rows offer Remove, with a summary from the info
        // cache or empty.
        if (filterListItem.action == null) {
            //Add downloading items to the top of the list
            Vector<long[]> downloadsInQueue = MapBundleDownloadHelper.getInstance().getDownloadsInQueue();
            DigitalMapBundlesManager dmbm = DigitalMapBundlesManager.getInstance();
            ArrayList<Long> placesAddedSoFar = new ArrayList<Long>();
            for(long[] download : downloadsInQueue){
                if(!placesAddedSoFar.contains(download[1])){
                    placesAddedSoFar.add(download[1]);

                    Cursor c = null;
                    try {
                        c = dmbm.getDownloadRecordsByPlaceId((int)download[1]);
                        if (c.moveToFirst()) {
                            String placeName = c.getString(c.getColumnIndex("dmb_place_name"));
                            String placeCode = c.getString(c.getColumnIndex("dmb_place_code"));
                            String parentPlaceName = null;
                            if (!c.isNull(c.getColumnIndex("dmb_parent_place_name"))) {
                                parentPlaceName = c.getString(c.getColumnIndex("dmb_parent_place_name"));
                            }
                            int imageId = getImageIdForPlace(placeName, parentPlaceName);

                            DrmGetDownloadUrl.DirectDownloadInfo downloadInfo = directDownloadInfoCache.get(placeCode);

                            String summary = "";

                            if (downloadInfo != null) {
                                summary = getPlaceSummary((downloadInfo.topoUrl != null),
                                        (downloadInfo.privateLandInfo.size() > 0),
                                        (downloadInfo.gmuUrl != null),
                                        downloadInfo.totalSize);
                            }


                            OffTheGridListItem li = new OffTheGridListItem(imageId, placeName +  " " + getString(R.string.maps),
                                    summary, R.drawable.button_otg_remove, ACTION_REMOVE, (int)download[1], placeCode, placeName, null);
                            downloadingItems.add(0, li);
                        }
                    } finally {
                        if (c != null) {
                            c.close();
                        }
                    }
                }
            }
        }

        // Downloading rows go first, then places or map sets, then packs. When earlier groups are
        // empty, later ones are used on their own.
        ArrayList<OffTheGridListItem> finalItems;
        if (!otherItems.isEmpty()) {
            // Append mapPackItems to otherItems.
            if (!mapPackItems.isEmpty()) {
                otherItems.addAll(mapPackItems);
            }

            if (!downloadingItems.isEmpty()) {
                otherItems.addAll(0, downloadingItems);
            }
            finalItems = otherItems;
        } else if (!mapPackItems.isEmpty()) {
            if (!downloadingItems.isEmpty()) {
                mapPackItems.addAll(0, downloadingItems);
            }

            finalItems = mapPackItems;
        } else {
            finalItems = downloadingItems;
        }

        // An empty detail level outside a sync resets to the top level and asks for another pass.
        // The rebuild loop in updateList then lists the top level instead of an empty screen.
        if (finalItems.isEmpty() && filterListItem.action != null
                && !DigitalMapBundlesManager.getDmbSyncInProgress()) {
            // select and update list with empty item
            filterListItem = new OffTheGridListItem();
            runListUpdateAgain = true;
        }

        return finalItems;
    }

    /**
     * True when the set's file name contains the map bundle directory path.
     */
    private boolean wasDirectDownload (MapSet mapSet) {
        final String filename = mapSet.getFilename();
        final String mapBundleDirPath = MapBundleDownloadHelper.getMapBundleDir().getPath();
        Log.i("mydebug", "filename: " + filename + " - mapBundleDirPath: " + mapBundleDirPath);
        return filename.contains(mapBundleDirPath);
    }

    /**
     * Returns -1 unless the item is a "State" row the user has neither bought nor holds platinum
     * for, and the state has a parent region with a positive id. In that case it returns the
     * region's id.
     */
    private int getEnclosingRegionPlaceId(OffTheGridListItem stateLevelItem) {
        final PlacesManager placesMgr = PlacesManager.getInstance();
        // For a state item the user has no license for, return the enclosing region's place id.
        int parentRegionPlaceId = -1;
        if (stateLevelItem != null && "State".equals(stateLevelItem.action)) {
            if (PurchaseManager.getInstance().isPurchased(placesMgr.getProductIdForPlaceCode(stateLevelItem.placeCode))
                    || PurchaseManager.getInstance().isPlatinum(stateLevelItem.placeCode)) {
                // Return if purchased.
                return parentRegionPlaceId;
            }

            int parentPlaceIdForPlaceCode = placesMgr.getParentPlaceIdForPlaceCode(stateLevelItem.placeCode);
            if (parentPlaceIdForPlaceCode > 0) {
                parentRegionPlaceId = parentPlaceIdForPlaceCode;
            }
        }

        return parentRegionPlaceId;
    }

    /**
     * False when no purchase view has been set.
     */
    public boolean isDisplayingTopLevel() {
        return filterListItem.action == null && purchaseView != null && purchaseView.getVisibility() != View.VISIBLE;
    }

    /**
     * Closes the purchase view and rebuilds without clearing.
     */
    public void purchaseCompleted() {
        hidePurchaseView();
        updateViews();
    }

    /**
     * True while a download confirmation dialog is open.
     */
    boolean isShowingDialog;

    /**
     * Merges entries of DigitalMapBundlesManager.userMapSets that share a product id or place code
     * into one set each, skipping old data. The results replace displayMapSets, then the list is
     * rebuilt on the UI thread. Calls that overlap are coalesced the same way as in updateList.
     * For example, entries A and B with code X and C with code Y give two sets, X and Y.
     */
    public void collateDigitalMapBundlesAsync() {
        if (!dmbListUpdateInProgress.compareAndSet(false, true)) {
            runDmbListUpdateAgain = true;
        } else {
            new Thread() {
                public void run() {
                    do {
                    try {
                        do {
                            runDmbListUpdateAgain = false;
                            CopyOnWriteArrayList<MapSet> mapSets = DigitalMapBundlesManager.userMapSets;

                            ArrayList<MapSet> tempMapSets = new ArrayList<MapSet>();

                            // Collate mapSets.
                            MapSet currentlyAssemblingMapSet = null;
                            boolean currentSetAlreadyAdded = false;
                            for (int i = 0; i < mapSets.size(); i++) {
                                MapSet mapSet = mapSets.get(i);
                                if (mapSet.isOldData()) {
                                    continue; // do not add old data that has expired.
                                }

                                // Resume assembling an already added map set with the same product id or place code.
                                for (int j = 0; j < tempMapSets.size(); j++) {
                                    MapSet displayMapSet = tempMapSets.get(j);
                                    if ((mapSet.getProductId() == displayMapSet.getProductId())
                                            || mapSet.getPlaceCode() != null && mapSet.getPlaceCode().equals(displayMapSet.getPlaceCode())) {
                                        if (currentlyAssemblingMapSet != null && !currentSetAlreadyAdded) {
                                            tempMapSets.add(currentlyAssemblingMapSet);
                                        }
                                        currentlyAssemblingMapSet = displayMapSet;
                                        currentSetAlreadyAdded = true;
                                    }
                                }

                                if (currentlyAssemblingMapSet != null && mapSet != null
                                        && ((mapSet.getProductId() != -1 && mapSet.getProductId() == currentlyAssemblingMapSet.getProductId())
                                        || mapSet.getPlaceCode() != null && mapSet.getPlaceCode().equals(currentlyAssemblingMapSet.getPlaceCode()))) {
                                    currentlyAssemblingMapSet.expand(mapSet);
                                    // have the latest last modified date in the collated mapset.
                                    if (mapSet.hasMapOverlay('u')
                                            && mapSet.getLastModified() > currentlyAssemblingMapSet.getLastModified()) {
                                        currentlyAssemblingMapSet.setLastModified(mapSet.getLastModified());
                                    }
                                } else {
                                    if (currentlyAssemblingMapSet != null && !currentSetAlreadyAdded) {
                                        tempMapSets.add(currentlyAssemblingMapSet);
                                    }

                                    currentSetAlreadyAdded = false;
                                    // A new group starts from a copy made by MapSet.from. It is
                                    // added to the results when an unrelated entry starts another
                                    // group, or at the end of the loop.
                                    currentlyAssemblingMapSet = MapSet.from(mapSet);
                                }

                                // if it is the last item, add the mapset
                                if (i == mapSets.size() - 1 && currentlyAssemblingMapSet != null && !currentSetAlreadyAdded) {
                                    // if the bundle was just assembled, add it.
                                    tempMapSets.add(currentlyAssemblingMapSet);
                                }
                            }

                            // Uses MapSet's natural ordering.
                            Collections.sort(tempMapSets);

                            displayMapSets.clear();
                            displayMapSets.addAll(tempMapSets);

                            if (!runDmbListUpdateAgain) {
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        updateList(false);
                                    }
                                });
                            }
                        } while (runDmbListUpdateAgain);
                    } finally {
                        dmbListUpdateInProgress.set(false);
                    }
                    } while (runDmbListUpdateAgain && dmbListUpdateInProgress.compareAndSet(false, true));
                }
            }.start();
        }
    }

    /**
     * Removes a place's files in the background behind a progress dialog. On success it drops the
     * first matching display set and calls continueListener with BUTTON_POSITIVE on the UI thread.
     * On failure it shows an error dialog: its positive button runs continueListener, labelled
     * Continue for updates and OK for deletes, and only updates also get Cancel.
     */
    public void removeItem(final String placeCode, final boolean isUpdate, boolean deleteTopo, boolean deletePlat, String tdkbFileToDelete, final DialogInterface.OnClickListener continueListener) {
        mActivity.showProgressDialog(R.string.loading);

        DigitalMapBundlesManager.getInstance().removeAllFilesAsync(placeCode, deleteTopo, deletePlat, tdkbFileToDelete, new SuccessFailListener() {
            @Override
            public void success(Object successfulItem) {
                // Remove the first map set with this placeCode from displayMapSets.
                MapSet mapSet;
                for (int i = 0; i < displayMapSets.size(); i++) {
                    mapSet = displayMapSets.get(i);
                    if (placeCode.equals(mapSet.getPlaceCode())) {
                        displayMapSets.remove(i); // remove it.
                        break;
                    }
                }

                // Refresh the view after dismissing progress dialog.
                post(new Runnable() {
                    @Override
                    public void run() {
                        mActivity.dismissProgressDialog();
                        if (continueListener != null) {
                            continueListener.onClick(null, AlertDialog.BUTTON_POSITIVE);
                        }

                    }
                });
            }

            @Override
            public void failure(Object failureItem, String details) {
                // Refresh the view after dismissing progress dialog.
                post(new Runnable() {
                    @Override
                    public void run() {
                        mActivity.dismissProgressDialog();
                        AlertDialog.Builder alert = new AlertDialog.Builder(mActivity);
                        alert.setPositiveButton(isUpdate ? R.string.continue_label : R.string.ok, continueListener);
                        if (isUpdate) {
                            alert.setNegativeButton(R.string.cancel, null);
                        }
                        alert.setTitle(isUpdate ? R.string.off_the_grid_maps_update_error_title : R.string.off_the_grid_maps_delete_error_title);
                        alert.setMessage(isUpdate ? R.string.off_the_grid_maps_update_error_msg : R.string.off_the_grid_maps_delete_error_msg);
                        AlertDialog dialog = alert.create();
                        dialog.show();
                    }
                });
            }
        });
    }

    /**
     * Park, county and hunt-unit drill-down levels use their type icon. Otherwise the drawable is
     * looked up by reflection as "state_" plus the parent or place name, with spaces and periods
     * removed and lowercased, so "New York" looks for state_newyork. If no such field exists, the
     * exception is caught and the map pack icon is used.
     */
    protected int getImageIdForPlace(String placeName, String parentPlaceName) {
        int imageId = R.drawable.icon_otg_mappack;
        if ("County".equals(filterListItem.action)) {
            imageId = R.drawable.icon_otg_county;
        } else if ("GameManagementUnit".equals(filterListItem.action)) {
            imageId = R.drawable.icon_otg_gmu;
        } else if ("NationalPark".equals(filterListItem.action)) {
            imageId = R.drawable.icon_otg_park;
        } else {
            if (parentPlaceName == null) {
                if (filterListItem.placeName != null) {
                    parentPlaceName = filterListItem.placeName;
                } else {
                    parentPlaceName = placeName;
                }
            }
            final Class<R.drawable> c = R.drawable.class;
            try {
                final String placeFilename = "state_" + parentPlaceName.replace(" ", "").replace(".", "").toLowerCase();
                imageId = c.getDeclaredField(placeFilename).getInt(null);
            } catch (Exception e) {
                // Fall back to using default image.
                e.printStackTrace();
            }
        }
        return imageId;
    }

    /**
     * Lists each distinct map type once, as its friendly name and zoom range, taken from the first
     * index of that type. The 'u' type also gets a season label and year. The html form wraps each
     * type in a font color for its access right. A set with no types gets a "valid for" year
     * instead.
     */
    private String getMapSetSummaryText(MapSet zipFileMapSet, boolean htmlFormat) {
        final StringBuffer sb = new StringBuffer();

        final char[] mapTypes = zipFileMapSet.getMapTypes();
        final int[] minZoomLevels = zipFileMapSet.getMinZoomLevels();
        final int[] maxZoomLevels = zipFileMapSet.getMaxZoomLevels();

        HashSet<Character> addedTypes = new HashSet<Character>();

        for (int i = 0; i < mapTypes.length; i++) {
            if (!addedTypes.contains(mapTypes[i])) {
                if (sb.length() > 0) {
                    sb.append(", ");
                }

                addedTypes.add(mapTypes[i]);
                String summary = ((OutdoorsApplication) mActivity.getApplicationContext()).getMapTypeUserFriendlyName(mapTypes[i])
                        + " " + minZoomLevels[i] + "-" + maxZoomLevels[i];
                if (mapTypes[i] == 'u') {
                    Calendar cal = Calendar.getInstance();
                    Date platDate = new Date(zipFileMapSet.getLastModified());
                    cal.setTime(platDate);
                    int month = cal.get(Calendar.MONTH);
                    // Calendar.MONTH counts from 0, so January to May (0 to 4) get the January
                    // label and June to December get the June label.
                    String januaryLabel = month < 5 ? getString(R.string.januaryShortLabel) : getString(R.string.juneShortLabel);
                    summary += " (" + januaryLabel  + " " + DateFormat.format("yyyy", new Date(zipFileMapSet.getLastModified())) + ")";
                }

                // Color the text by access right for the map type.
                if (htmlFormat) {
                    String colorString;
                    if (zipFileMapSet.hasAccessRightForMapType(mapTypes[i])) {
                        // toHexString of an opaque ARGB color such as 0xFF336699 gives "ff336699",
                        // and substring(2) drops the alpha byte to leave "336699".
                        colorString = Integer.toHexString(mActivity.getResources().getColor(R.color.AlternateTextColor)).substring(2);
                    } else {
                        colorString = Integer.toHexString(mActivity.getResources().getColor(R.color.WarningTextColor)).substring(2);
                    }
                    sb.append("<font color=\"#");
                    sb.append(colorString);
                    sb.append("\">");
                }

                sb.append(summary);

                if (htmlFormat) {
                    sb.append("</font>");
                }
            }
        }

        if (mapTypes.length == 0) {
            if (htmlFormat) {
                sb.append("<font color=\"#");
                sb.append(Integer.toHexString(getResources().getColor(R.color.AlternateTextColor)).substring(2));
                sb.append("\">");
            }
            sb.append(getString(R.string.valid_for) + " " + DateFormat.format("yyyy", new Date(zipFileMapSet.getLastModified())));
            if (htmlFormat) {
                sb.append("</font>");
            }
        }

        return sb.toString();
    }

    /**
     * Formats tile counts and size through the map_pack_summary string, then appends the friendly
     * name of each of the pack's map types after a comma.
     */
    private String getMapPackSummaryText(int packId, int mapTilesDownloaded, int mapTilesCount, int currentSize) {
        StringBuilder summaryText = new StringBuilder();

        summaryText.append(getResources().getString(R.string.map_pack_summary, Integer.toString(mapTilesDownloaded), Integer.toString(mapTilesCount), Formatter.formatShortFileSize(getContext(), currentSize)));

        char[] mapTypes = mActivity.getOutdoorsApplication().getMapPackManager().getMapTypes(packId);

        for (int i = 0; i < mapTypes.length; i++) {
            summaryText.append(", " + ((OutdoorsApplication) mActivity.getApplicationContext()).getMapTypeUserFriendlyName(mapTypes[i]));
        }

        return summaryText.toString();
    }

    /**
     * Backs out one level. The purchase view closes first. Otherwise a "State" level goes to the
     * top level, and deeper levels go back to "State" for the same place. At the top level it
     * stops detail fetches and returns false, so the caller handles the back press.
     */
    public boolean backPressed() {
        boolean consumed = true;

        if (purchaseView != null && purchaseView.getVisibility() == View.VISIBLE) {
            hidePurchaseView();
        } else if (filterListItem.action != null) {
            // Go back up if we're going from state level listings to topo / plat etc.
            // level.

            if ("State".equals(filterListItem.action)) {
                // we are going back up in the hierarchy.
                // go back to all items level if not already there.
                filterListItem = new OffTheGridListItem();
            } else  {
                // If we are at topo / urban etc. level,
                // go back up to state level listing.
                filterListItem.action = "State";
            }

            updateList(true);
            updateBannerItems();
        } else {
            consumed = false;

            // Stop fetching current details.
            ListAdapter adapter = bundlesList.getAdapter();
            if (adapter != null) {
                ((OffTheGridArrayAdapter) adapter).stopFetchingDownloadInfo();
                consumed = false;
            }
        }
        	
        return consumed;
    }

    /**
     * One list row: a place, map set, map pack or section header. Fields are changed in place by
     * fetch callbacks and clicks, and the next bind shows the change.
     */
    public class OffTheGridListItem {
        int imageId;
        String title;
        String summary;
        String summaryHtml; // to display styled html summary.
        int buttonId;
        String action, action2;
        int button2Id = -1;
        String placeCode, placeName, parentPlaceName;
        String searchType;
        /**
         * Map pack rows store the pack id here.
         */
        int placeId = -1;
        boolean isMapPack = false;
        boolean mapPackInfoFetched = false;
        double mapPackPercentageDone;
        boolean mapPackDownloading = false;
        boolean isDivider = false;
        boolean topoUpdate = false, platUpdate = false, tdkbUpdate = false;
        View associatedView;

        // Direct download info and the time of the last attempt to fetch it.
        DrmGetDownloadUrl.DirectDownloadInfo downloadInfo;
        /**
         * Zero means details were never requested for this item; getView and
         * fetchListItemDetailsAsync fetch only in that state.
         */
        long directDownloadInfoFetchAttemptTimestamp;

        /**
         * An empty item is the top-level drill-down state, with a null action.
         */
        public OffTheGridListItem() {}

        public OffTheGridListItem(int imgId, String ttl, String smry, int buttonId, String clickAction,
                                  int plcId, String pCode, String pName, String pParentName) {
            imageId = imgId;
            title = ttl;
            summary = smry;
            this.buttonId = buttonId;
            action = clickAction;
            placeId = plcId;
            placeCode = pCode;
            placeName = pName;
            parentPlaceName = pParentName;
            // A new row has no second action unless setSecondaryAction or the eleven-argument
            // constructor gives it one.
            action2 = ACTION_NONE;
        }

        /**
         * Header rows carry only a title; getView draws them with the header layout.
         */
        public OffTheGridListItem(String ttl, boolean isdivider) {
            title = ttl;
            isDivider = isdivider;
        }

        /**
         * Same as the nine-argument form, plus a second button and action.
         */
        public OffTheGridListItem(int imgId, String ttl, String smry, int buttonId1, String clickAction1, int buttonId2, String clickAction2,
                                  int plcId, String pCode, String pName, String pParentName) {
            this(imgId, ttl, smry, buttonId1, clickAction1, plcId, pCode, pName, pParentName);
            action2 = clickAction2;
            button2Id = buttonId2;
        }

        public void setSecondaryAction(String act2, int buttonId) {
            action2 = act2;
            button2Id = buttonId;
        }

        @Override
        public String toString() {
            return title + " | " + summary + " | " + action + " | " + placeId + " | " + placeCode + " | " + placeName;
        }
    }

    /**
     * Hides the list, launches the sunset dialog instead of a purchase screen, and tells the
     * listener an update started.
     */
    protected void showPurchaseView(int placeId, String placeCode, String placeName) {
        bundlesList.setVisibility(View.GONE);
        WelvavexBaseApplication.getInstance().launchSunsetDialog(getContext());
        if(listUpdateListener != null){
            listUpdateListener.onStartUpdate(filterType);
        }
    }

    /**
     * Shows the list again, hides the purchase view if one was set, and notifies the listener.
     */
    protected void hidePurchaseView() {
        bundlesList.setVisibility(View.VISIBLE);
        if (purchaseView != null) {
            purchaseView.setVisibility(View.GONE);
        }
        if(listUpdateListener != null){
            listUpdateListener.onStartUpdate(filterType);
        }
    }

    /**
     * Warns about map sets the user has no full access to; populateOnDeviceItemsAdapter posts it.
     */
    protected void showAccessProblemsDialog() {
        AlertDialog.Builder alert = new AlertDialog.Builder(mActivity);
        alert.setPositiveButton(R.string.ok, null);
        alert.setTitle(R.string.off_the_grid_maps_access_title);
        alert.setMessage(R.string.off_the_grid_maps_access_msg);
        AlertDialog dialog = alert.create();
        dialog.show();
    }

    /**
     * Looks up the place's code and name by id, then stores its download URLs; nothing happens if
     * the place is not found.
     */
    public void updateDownloadDB(DrmGetDownloadUrl.DirectDownloadInfo downloadInfo, int placeId) {
        Cursor c = PlacesManager.getInstance().getPlace(placeId);
        try {
            if (c.moveToFirst()) {
                String placeCode = c.getString(c.getColumnIndex("place_code"));
                String placeName = c.getString(c.getColumnIndex("place_name"));

                updateDownloadDB(downloadInfo, placeCode, placeName);
            }
        } finally {
            c.close();
        }
    }

    /**
     * Stores one download record for each URL, topo, gmu and each private land file, all under the
     * info's place id. Nothing is stored without access.
     */
    protected void updateDownloadDB(DrmGetDownloadUrl.DirectDownloadInfo downloadInfo, String placeCode, String placeName) {
        // insert value of the direct download info for use in offring download UI in view mode.
        if (downloadInfo != null && downloadInfo.hasAccess) {
            DigitalMapBundlesManager dmbm = DigitalMapBundlesManager.getInstance();

            if (downloadInfo.topoUrl!= null) {
                dmbm.insertDownloadInfo(downloadInfo.placeId, downloadInfo.topoUrl.url, downloadInfo.topoUrl.size, placeCode, placeName, downloadInfo.topoUrl.lastModified, null, null );
            }
            if (downloadInfo.gmuUrl != null) {
                dmbm.insertDownloadInfo(downloadInfo.placeId, downloadInfo.gmuUrl.url, downloadInfo.gmuUrl.size, placeCode, placeName, downloadInfo.gmuUrl.lastModified, null, null );
            }
            for (DrmGetDownloadUrl.DownloadUrl privateLandUrl : downloadInfo.privateLandInfo) {
                dmbm.insertDownloadInfo(downloadInfo.placeId, privateLandUrl.url, privateLandUrl.size, placeCode, placeName, privateLandUrl.lastModified, null, null );
            }
        }
    }

    /**
     * Topo adds three layer names, and plat adds land ownership after a comma. The formatted total
     * size always follows a colon.
     */
    protected String getPlaceSummary(boolean topo, boolean plat, boolean gmu, long totalSize) {
        StringBuilder summary = new StringBuilder();

        if (topo) {
            summary.append(getString(R.string.map_type_topo) + ", " + getString(R.string.map_layer_forest) + ", " + getString(R.string.map_layer_public_land));
        }

        if (plat) {
            summary.append(", " + getString(R.string.map_layer_land_ownership));
        }

        summary.append(": " + new UnitFormatter().convertBytesToString(totalSize));

        return summary.toString();
    }

    /**
     * Leaves action null and sets the filter to all places. updateList then queries "State" places
     * whose parent is placeId.
     */
    public void showPlaceDetails(int placeId, String searchType) {
        filterListItem = new OffTheGridListItem();
        filterListItem.placeId = placeId;
        filterListItem.searchType = searchType;
        filterType = FILTER_ALL;
        updateList(true);
        updateBannerItems();        
    }

    /**
     * Opens the map activity with the pack id and name as extras.
     */
    protected void showMapPackOnMap(int placeId, String name) {
        Intent i = new Intent(getContext(), ((OutdoorsApplication)OutdoorsApplication.getInstance()).getMapActivityClass());
        i.putExtra("extra_pack_id", placeId);
        i.putExtra("extra_pack_name", name);
        mActivity.startActivity(i);
    }

    /**
     * Opens the map activity with the place code, so it can show that place's overlay.
     */
    protected void showMapOverlayOnMap(String placeCode) {
        Intent i = new Intent(mActivity, mActivity.getOutdoorsApplication().getMapActivityClass());
        i.putExtra("extra_place_code", placeCode);
        mActivity.startActivity(i);
    }
}
