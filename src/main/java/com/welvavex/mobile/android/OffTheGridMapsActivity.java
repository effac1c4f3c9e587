/*
 * Lists map bundles in an OffTheGridMapsList under filter types 0 all, 1 purchased and 2 on
 * device, with the all tab hidden. onCreate links the list to a purchase view and to this activity
 * as its update listener. It applies a tab taken from the intent and may start a one-time direct
 * download for a place id. Local broadcasts about syncs, purchases, map packs and failed downloads
 * re-collate or redraw the list. The second toolbar button re-syncs the source for the current
 * tab, and help bubbles replace the list when the on-device tab is empty.
 */
package com.welvavex.mobile.android;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.welvavex.mobile.android.inapp.PurchaseManager;
import com.welvavex.mobile.android.map.DigitalMapBundlesManager;
import com.welvavex.mobile.android.map.MapBundleDownloadHelper;
import com.welvavex.mobile.android.widgets.ElitePlatinumPurchaseView;
import com.welvavex.mobile.android.widgets.OffTheGridMapsList;
import com.welvavex.mobile.network.restapi.RestAPIMethod;
import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;
import com.welvavex.outdoors.gpsapp.restapi.DrmGetDownloadUrl;

public class OffTheGridMapsActivity extends UtilBarMultiButtonActivity implements OffTheGridMapsList.ListUpdateListener
{
    /**
     * Set in onCreate. The broadcast, key and tab handlers use it without a null check, while
     * onResume and button2Clicked check it first.
     */
    OffTheGridMapsList otgList;

    ElitePlatinumPurchaseView purchaseView;

    /**
     * Intent extra holding an int place id. On first creation, onCreate fetches the download info
     * for that id and queues the download.
     */
    public static final String EXTRA_START_DOWNLOAD_PLACE_ID = "EXTRA_START_DOWNLOAD_PLACE_ID";

    public static final String EXTRA_VIEW_SEARCH_TYPE = "EXTRA_VIEW_SEARCH_TYPE";

    public static final String EXTRA_VIEW_PLACE_ID = "EXTRA_VIEW_PLACE_ID";

    /**
     * Intent extra holding an int filter type. 1 checks the purchased tab and 2 the on-device tab,
     * and the value is also handed to the list as its filter.
     */
    public static final String EXTRA_TAB_TYPE = "EXTRA_TAB_TYPE";

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Make sure the keyboard doesn't automatically display
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        // Shift <tool_view> up for the hunt and fish apps
        if (WelvavexBaseApplication.getInstance().isHuntApp()
                || WelvavexBaseApplication.getInstance().isFishApp())
        {
            DisplayMetrics metrics = new DisplayMetrics();
            Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
                    .getDefaultDisplay();
            display.getMetrics(metrics);
            View thisView = findViewById(R.id.tool_view);
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) thisView.getLayoutParams();
            // Reduces the top margin by 32 density-independent pixels converted to pixels; at a
            // density of 2.0 that is 64 px. requestLayout on the parent applies the change.
            lp.topMargin -= (int) (32 * metrics.density);
            thisView.getParent().requestLayout();
        }

        // button1 opens the map cache tool and button2 refreshes the current tab, as handled in
        // the click methods below.
        button1.setBackgroundResource(R.drawable.button_otg_mappack);
        button1.setVisibility(View.VISIBLE);
        button2.setBackgroundResource(R.drawable.button_otg_refresh);
        button2.setVisibility(View.VISIBLE);

        otgList = (OffTheGridMapsList) findViewById(R.id.mapBundleList);
        purchaseView = (ElitePlatinumPurchaseView) findViewById(R.id.elitePlatinumPurchase);
        // Both links are set before the filter and download calls below use the list.
        otgList.setPurchaseView(purchaseView);
        otgList.setListUpdateListener(this);

        if (getIntent() != null)
        {
            Bundle extras = getIntent().getExtras();
            if (extras != null)
            {
                if (extras.containsKey(EXTRA_TAB_TYPE))
                {
                    int filterType = extras.getInt(EXTRA_TAB_TYPE);
                    RadioButton allTab = (RadioButton) findViewById(R.id.tab_all);
                    RadioButton purchasedTab = (RadioButton) findViewById(R.id.tab_purchased);
                    RadioButton deviceTab = (RadioButton) findViewById(R.id.tab_device);

                    // Hide the ALL tab..
                    if (allTab != null)
                        allTab.setVisibility(View.GONE);

                    // 1 = purchased tab, 2 = on device tab
                    if (filterType == 1 && purchasedTab != null && !purchasedTab.isChecked())
                        purchasedTab.setChecked(true);
                    else if (filterType == 2 && deviceTab != null && !deviceTab.isChecked())
                        deviceTab.setChecked(true);

                    // The value reaches the list even when no tab was checked for it, so a value
                    // other than 1 or 2 is still passed on.
                    otgList.setFilterType(extras.getInt(EXTRA_TAB_TYPE));
                }

                // The savedInstanceState check stops a recreated activity, for example after
                // rotation, from requesting the same download again, because the intent and its
                // extras survive recreation.
                if (savedInstanceState == null && extras.containsKey(EXTRA_START_DOWNLOAD_PLACE_ID))
                {
                    // Declared final so the anonymous listener can read it after onCreate returns.
                    final int placeId = extras.getInt(EXTRA_START_DOWNLOAD_PLACE_ID);

                    DrmGetDownloadUrl getDownloadUrl = new DrmGetDownloadUrl(placeId,
                            new RestAPISuccessFailureListener()
                            {
                                @Override
                                public void onRestAPIMethodCallSuccess(
                                        RestAPIMethod successfulMethod)
                                {
                                    final DrmGetDownloadUrl dmbMethod = ((DrmGetDownloadUrl) successfulMethod);
                                    DrmGetDownloadUrl.DirectDownloadInfo downloadInfo = dmbMethod
                                            .getDirectDownloadInfo();

                                    // The download is recorded in the list's database before it is
                                    // enqueued. The views are refreshed and the progress updater
                                    // is started only after enqueueing.
                                    otgList.updateDownloadDB(downloadInfo, placeId);

                                    SharedPreferences settings = PreferenceManager
                                            .getDefaultSharedPreferences(OffTheGridMapsActivity.this);

                                    // The Wi-Fi-only flag is read from the default shared
                                    // preferences key download_dmb_over_wifi_only and is false
                                    // when unset. The three trailing true arguments are passed as
                                    // they stand.
                                    MapBundleDownloadHelper
                                            .getInstance()
                                            .enqueueDownload(
                                                    downloadInfo,
                                                    settings.getBoolean(
                                                            "download_dmb_over_wifi_only",
                                                            false), true, true, true);

                                    otgList.updateViews();
                                    otgList.setupDownloadProgressUpdater();

                                }

                                @Override
                                public void onRestAPIMethodCallFailure(RestAPIMethod failedMethod,
                                        Exception e)
                                {
                                    // The toast goes through runOnUiThread, so it is shown on the
                                    // main thread whichever thread runs this callback.
                                    runOnUiThread(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            Toast.makeText(OffTheGridMapsActivity.this,
                                                    R.string.unable_to_retrieve_download_info,
                                                    Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                }
                            });

                    // execute(true) starts the request, and its outcome arrives through the
                    // listener above.
                    getDownloadUrl.execute(true);
                }
            }
        }

        // Hidden here as well, so the all tab stays hidden when no tab extra was given.
        RadioButton allTab = (RadioButton) findViewById(R.id.tab_all);
        if (allTab != null)
            allTab.setVisibility(View.GONE);

        // All seven names registered here have a matching branch in broadcastReceived.
        registerForLocalBroadcast("com.welvavex.mobile.android.map.packs.BROADCAST_ACTION_MAP_BUNDLES_SYNC_COMPLETED");

        // Add the broadcasts which update mapbundle data here
        registerForLocalBroadcast("com.welvavex.mobile.android.map.packs.BROADCAST_ACTION_MAP_BUNDLES_UPDATED");
        registerForLocalBroadcast("com.welvavex.mobile.android.inapp.PURCHASE_SYNC_COMPLETED");
        registerForLocalBroadcast("com.welvavex.mobile.android.map.packs.MAPPACK_UPDATED");
        registerForLocalBroadcast("com.welvavex.mobile.android.map.packs.MAPPACK_ADDED");
        registerForLocalBroadcast("com.welvavex.mobile.android.map.packs.MAPPACK_DELETED");
        registerForLocalBroadcast("BROADCAST_ACTION_DIRECT_DOWNLOAD_FAILED");
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // On resume the on-device tab, filter 2, is re-collated before the redraw, while other
        // tabs only redraw.
        if (otgList != null)
        {
            // On device tab
            if (otgList.getFilterType() == 2)
                otgList.collateDigitalMapBundlesAsync();

            otgList.updateViews();
        }
    }

    @Override
    protected String getViewTitle()
    {
        return getString(com.welvavex.mobile.android.R.string.off_the_grid_maps);
    }

    @Override
    protected int utilViewLayout()
    {
        return R.layout.off_the_grid_maps;
    }

    @Override
    protected void broadcastReceived(Context context, String broadcastName, Intent intent)
    {
        super.broadcastReceived(context, broadcastName, intent);

        // The bundle sync and bundle update broadcasts lead to the same asynchronous re-collation.
        if ("com.welvavex.mobile.android.map.packs.BROADCAST_ACTION_MAP_BUNDLES_SYNC_COMPLETED"
                .equals(broadcastName))
            otgList.collateDigitalMapBundlesAsync();
        else if ("com.welvavex.mobile.android.map.packs.BROADCAST_ACTION_MAP_BUNDLES_UPDATED"
                .equals(broadcastName))
            otgList.collateDigitalMapBundlesAsync();
        else if ("com.welvavex.mobile.android.inapp.PURCHASE_SYNC_COMPLETED"
                .equals(broadcastName))
        {
            // Re-enables the refresh button, which button2Clicked disabled when it started a
            // purchase sync on the purchased tab.
            button2.setEnabled(true);

            otgList.collateDigitalMapBundlesAsync();
            otgList.purchaseCompleted();
        }
        else if ("com.welvavex.mobile.android.map.packs.MAPPACK_UPDATED"
                .equals(broadcastName))
        {
            // The bundle id is read from an extra named the same as the broadcast. It is -1 when
            // the extra is absent and is passed on as is.
            long affectedBundleId = intent.getLongExtra(
                    "com.welvavex.mobile.android.map.packs.MAPPACK_UPDATED", -1);
            otgList.refreshMapPacks(affectedBundleId);
        }
        else if ("com.welvavex.mobile.android.map.packs.MAPPACK_ADDED".equals(broadcastName)
                || "com.welvavex.mobile.android.map.packs.MAPPACK_DELETED"
                        .equals(broadcastName))
            otgList.updateViews();
        else if ("BROADCAST_ACTION_DIRECT_DOWNLOAD_FAILED"
                .equals(broadcastName))
        {            
            // A missing extra gives -1, which falls through to the unknown-error message, while
            // errorCode 1006 selects the disk-full text.
            int errorCode = intent.getIntExtra("BROADCAST_EXTRA_DIRECT_DOWNLOAD_ERROR_CODE", -1);
            
            int messageId = R.string.off_the_grid_maps_error_unknown;
            // 1001 = file error, 1006 = disk full
            if(errorCode == 1001) {
                messageId = R.string.off_the_grid_maps_error_file;
            }
            else if(errorCode == 1006) {
                messageId = R.string.off_the_grid_maps_error_diskfull;
            }
            
            showToast(messageId);

        }
    }

    /*
     * Show the Help Bubbles when the On Device Tab is visible
     */
    public void showOnDeviceHelpBubbles()
    {
        // The list is hidden rather than covered. The top bubble is skipped for the TNP app, but
        // the filler and the bottom bubble are always shown.
        otgList.setVisibility(View.GONE);

        if (!isTNPApp())
            findViewById(R.id.help_bubble_top).setVisibility(View.VISIBLE);

        findViewById(R.id.filler).setVisibility(View.VISIBLE);
        findViewById(R.id.help_bubble_bottom).setVisibility(View.VISIBLE);
    }

    /**
     * Hides all three bubble views, including the top one even if it was never shown, and then
     * shows the list again.
     */
    public void hideOnDeviceHelpBubbles()
    {
        findViewById(R.id.help_bubble_top).setVisibility(View.GONE);
        findViewById(R.id.filler).setVisibility(View.GONE);
        findViewById(R.id.help_bubble_bottom).setVisibility(View.GONE);
        otgList.setVisibility(View.VISIBLE);
    }

    @Override
    public void button1Clicked(View sender)
    {
        getOutdoorsApplication().openMapCacheTool(this, -1);
    }

    @Override
    public void button2Clicked(View sender)
    {
        if (otgList != null)
        {
            // 0 = all, 1 = purchased, 2 = on device
            if (otgList.getFilterType() == 0)
                otgList.updateViews();
            else if (otgList.getFilterType() == 1)
            {
                // On the purchased tab the button stays disabled until PURCHASE_SYNC_COMPLETED
                // arrives in broadcastReceived.
                button2.setEnabled(false);
                PurchaseManager.getInstance().syncPurchases(null);
            }
            else if (otgList.getFilterType() == 2)
            {
                // On the device tab it returns early if the application or its map pack manager is
                // missing. Otherwise it starts both syncs, and this method does not redraw the
                // list itself.
                if (getOutdoorsApplication() == null
                        || getOutdoorsApplication().getMapPackManager() == null)
                    return;

                getOutdoorsApplication().getMapPackManager().syncMapPacks(true, null);
                DigitalMapBundlesManager.getInstance().syncDigitalMapBundles(false, false, null);
            }
        }
    }

    /**
     * Let the map list handle the back key first.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        boolean stopProcessingEvent = false;
        // Only the first back press event, not key repeats, is offered to the list, and a true
        // result from backPressed consumes the key.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0))
        {
            stopProcessingEvent = otgList.backPressed();
        }

        // Call the default key behavior.
        if (stopProcessingEvent == false)
        {
            return super.onKeyDown(keyCode, event);
        }

        // Reached only when the list consumed the back key, so this always returns true.
        return stopProcessingEvent;
    }

    /**
     * The three tab handlers share one order: hide the bubbles, hide the keyboard, then set the
     * new filter.
     */
    public void allSelected(View sender)
    {
        hideOnDeviceHelpBubbles();
        otgList.hideSoftKeyboardIfShown();
        otgList.setFilterType(0);
    }

    public void purchasedSelected(View sender)
    {
        hideOnDeviceHelpBubbles();
        otgList.hideSoftKeyboardIfShown();
        otgList.setFilterType(1);
    }

    public void onDeviceSelected(View sender)
    {
        hideOnDeviceHelpBubbles();
        otgList.hideSoftKeyboardIfShown();
        otgList.setFilterType(2);
    }

    @Override
    public void onEmptyList(int filterType)
    {
        // Help bubbles appear only for an empty on-device list; an empty list under another filter
        // leaves the view as it is.
        if (filterType == 2)
            showOnDeviceHelpBubbles();

    }

    @Override
    public void onStartUpdate(int filterType)
    {

    }

    @Override
    public void onListUpdated(int filterType)
    {
        // Any completed update hides the bubbles and shows the list again, whatever the filter.
        hideOnDeviceHelpBubbles();
    }
}
