package com.welvavex.mobile.android.widgets;

import android.animation.LayoutTransition;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.welvavex.mobile.android.OutdoorsApplication;
import com.welvavex.mobile.android.R;
import com.welvavex.mobile.android.TrackingBaseActivity;
import com.welvavex.mobile.android.inapp.PurchaseManager;
import com.welvavex.mobile.android.login.LoginManager;
import com.welvavex.mobile.android.map.DigitalMapBundlesManager;
import com.welvavex.mobile.android.map.MapSet;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Handles the display of the Digital Map Bundles.
 *
 */
public class DigitalMapBundlesList extends WelvavexView {

    /**
     * These belong to each instance, so every view has its own update lock and rerun flag, and its
     * results are posted to its own handler.
     */
    private final AtomicBoolean      listUpdateInProgress = new AtomicBoolean();
    private volatile boolean         runAgain;

    private ListView                 digitalMapBundlesList;
    private OnListItemClickedListener onListItemClickedListener;
    private DMBListCompleteListener   dmbListCompleteListener;
    private View                     progressBarWLabel;
    private final BundleListUpdateHandler listUpdateHander = new BundleListUpdateHandler(this);

    /**
     * Interface which gets notified when the DMB list has completed being drawn.
     */
    public interface DMBListCompleteListener {
        /**
         * Called when the DMB list is completed drawing.
         */
        void onListComplete();
    }

    /**
     * Interface for notifying when a digital map bundle list item is clicked.
     */
    public interface OnListItemClickedListener {
        /** List item clicked event */
        void onListItemClicked(MapSet clickedMapSet);
    }

    /**
     * Constructor
     *
     * @param context
     */
    public DigitalMapBundlesList(Context context) {
        super(context);
        setOrientation(LinearLayout.VERTICAL);

        setupViews();
    }

    /**
     * Constructor
     * @param context
     * @param attrs
     */
    public DigitalMapBundlesList(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(LinearLayout.VERTICAL);

        setupViews();
    }

    /**
     * Shows the access problems dialog.
     */
    @SuppressWarnings("deprecation")
    protected void showAccessProblemsDialog(final MapSet mapSet) {
        String problems = getString(R.string.dmb_access_msg);
        String problemsSd = getString(R.string.dmb_access_msg_sd);
        String problemsElite = getString(R.string.dmb_access_msg_elite);
        String problemActKey = getString(R.string.dmb_access_activation_key_missing);
        String problemActLogin = getString(R.string.dmb_access_login);
        String problemEliteExp = getString(R.string.dmb_access_elite_expired);
        String problemGeneralSd = getString(R.string.dmb_access_general_sd);
        String problemDevice = getString(R.string.dmb_access_device);
        StringBuilder problemsSb = new StringBuilder(problems);

        // With metadata present, the SD, login, activation key and device messages are appended,
        // in that order, before the entitlement messages below.
        if (DigitalMapBundlesManager.getInstance().hasMetadata()) {
            // Access problems possible
            problemsSb.append(problemsSd);
            if (!LoginManager.getInstance().isUserLoggedIn()) {
                problemsSb.append(problemActLogin);
            }
            problemsSb.append(problemActKey);
            problemsSb.append(problemDevice);

            if (DigitalMapBundlesManager.getInstance().hasActivationErrors()) {
                // If there are any activation errors, then try to put a general
                // message.
                problemsSb.append(problemGeneralSd);
            }
        }
        if (!mapSet.hasPartialAccess()) {
            // Entitlement problems possible
            boolean eliteMsgAppended = false;
            if (!LoginManager.getInstance().isUserLoggedIn()) {
                problemsSb.append(problemsElite);
                eliteMsgAppended = true;
                problemsSb.append(problemActLogin);
            }
            if (PurchaseManager.getInstance().isPurchased("EliteSubscription") && PurchaseManager.getInstance().isEliteExpired(-1)) {
                // Elite expiry problem
                if(!eliteMsgAppended) {
                    problemsSb.append(problemsElite);
                }
                problemsSb.append(problemEliteExp);
            }
        }

        // Create the error dialog
        AlertDialog.Builder alert = new AlertDialog.Builder(mActivity);

        alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (mapSet.hasPartialAccess()) {
                    // OK is also the only button. With no partial access it just closes the
                    // dialog.
                    onListItemClickedListener.onListItemClicked(mapSet);
                }
            }
        });
        // Other setup of the dialog
        alert.setTitle(R.string.dmb_access_title);
        alert.setMessage(problemsSb);
        AlertDialog dialog = alert.create();
        dialog.show();
    }

    /**
     * Setup the views
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void setupViews() {
        // LayoutTransition needs API 11. The CHANGING type needs API 16 to be enabled, and without
        // it only the default transition types animate.
        if (android.os.Build.VERSION.SDK_INT>=11) {
            LayoutTransition transition = new LayoutTransition();
            if (android.os.Build.VERSION.SDK_INT >=16) {
                transition.enableTransitionType(LayoutTransition.CHANGING);
            }
            setLayoutTransition(transition);
        }

        digitalMapBundlesList = new ListView(mActivity);
        progressBarWLabel = inflate(mActivity, R.layout.progress_bar, null);

        this.addView(progressBarWLabel);
        this.addView(digitalMapBundlesList);

    }

    /**
     * @see com.welvavex.mobile.android.widgets.WelvavexView#getLayout()
     */
    @Override
    protected int getLayout() {
        return ViewGroup.LayoutParams.MATCH_PARENT;
    }

    /**
     * Clears the list
     */
    @SuppressWarnings("unchecked")
    public void clearList() {
        // The adapter is null until the first update reaches the handler, and then this only shows
        // the progress bar.
        final ArrayAdapter<MapSet> arrayAdapter = (ArrayAdapter<MapSet>)digitalMapBundlesList.getAdapter();
        if (arrayAdapter != null) {
            arrayAdapter.clear();
            arrayAdapter.notifyDataSetChanged();
        }
        progressBarWLabel.setVisibility(View.VISIBLE);
    }

    /**
     * Asynchronously adds the data from the stored MapSets to the DMB list view. Must
     * be called on the main thread.
     */
    public void addDigitalMapBundlesAsync() {
        // Only one worker may build the list at a time. A caller that loses the race only marks
        // runAgain, and the running worker then rebuilds from the newest stored MapSets before it
        // exits.
        if (!listUpdateInProgress.compareAndSet(false, true)) {
            // If this call is invoked while the stored MapSet list processing is
            // already in progress, do nothing but update the progress bar and set
            // the flag upon which the thread processing the MapSet list
            // triggers itself to process the new MapSet list. Doing this will avoid
            // issues which can occur when multiple threads enter the code below and
            // try to modify the MapSet list instance concurrently.
            progressBarWLabel.setVisibility(View.VISIBLE);
            // This write is volatile so the worker's check at the end of the loop sees it. A call
            // that lands after that check but before the flag is cleared in finally is caught by
            // the worker's check after the flag is cleared.
            runAgain = true;
            return;
        }

        new Thread() {

            @SuppressWarnings("synthetic-access")
            @Override
            public void run() {
                do {
                try {
                    do {
                        // This must be set to false within this thread prior to entering the
                        // loop below. It will be set back to true if an additional call to this
                        // method has been made while the loop below is executing.
                        runAgain = false;

                        // The list is read straight from the shared CopyOnWriteArrayList, so each
                        // get sees a stable snapshot element, but size() is re-read every pass; a
                        // concurrent change between passes can shift indices or change which item
                        // counts as the last.
                        CopyOnWriteArrayList<MapSet> mapSets = DigitalMapBundlesManager.userMapSets;
                        ArrayList<MapSet> displayMapSets = new ArrayList<MapSet>(); // The resulting MapSet list
                        MapSet currentlyAssemblingMapSet = null;
                        boolean currentSetAlreadyAdded = false;
                        for (int i = 0; i < mapSets.size(); i++) {
                            MapSet mapSet = mapSets.get(i);

                            // If we find a MapSet in the built list that is the same product
                            // we don't want it to get added to the list twice.
                            for (int j = 0; j < displayMapSets.size(); j++) {
                                MapSet displayMapSet = displayMapSets.get(j);

                                // A match here is by equal product id or equal non-null place
                                // code. Unlike the test below, a product id of -1 is not excluded,
                                // so two sets that both have -1 are folded together at this step.
                                if (mapSet.getProductId() == displayMapSet.getProductId() ||
                                        (mapSet.getPlaceCode() != null && mapSet.getPlaceCode().equals(displayMapSet.getPlaceCode()))) {

                                    // Make sure we don't add the current set we're assembling to
                                    // to results more than once, and add it if we haven't already.
                                    if (currentlyAssemblingMapSet != null && !currentSetAlreadyAdded) {
                                        // Before switching to the existing result entry, the set
                                        // built so far is flushed into the results, so a partly
                                        // assembled product is not lost when an earlier product
                                        // reappears further down the list.
                                        displayMapSets.add(currentlyAssemblingMapSet);
                                    }
                                    // Make this next expand set the MapSet we found that exists in
                                    // the results, so that we will continue to append to that set.
                                    currentlyAssemblingMapSet = displayMapSet;
                                    // Make sure that we know that we've already added the set that
                                    // we're expanding to the results so that we don't add it more than once.
                                    currentSetAlreadyAdded = true;
                                }
                            }

                            // A product id of -1 is treated as "no product id" in this check, so
                            // sets with -1 only group by place code. A null mapSet always falls to
                            // the else branch and is passed to MapSet.from.
                            if (currentlyAssemblingMapSet != null && mapSet != null
                                    && (mapSet.getProductId() != -1 && mapSet.getProductId() == currentlyAssemblingMapSet.getProductId() ||
                                        (mapSet.getPlaceCode() != null && mapSet.getPlaceCode().equals(currentlyAssemblingMapSet.getPlaceCode())))) {

                                // If we're on a new MapSet of the same product, we want
                                // to add the map type info to the earlier found MapSet.
                                currentlyAssemblingMapSet.expand(mapSet);
                            } else {
                                // Else we're on new product so it's time to add the
                                // built up MapSet to the results and make a new
                                // built up MapSet (copy of the new one).
                                if (currentlyAssemblingMapSet != null && !currentSetAlreadyAdded) {
                                    displayMapSets.add(currentlyAssemblingMapSet);
                                }
                                currentSetAlreadyAdded = false;
                                // A new assembling set is made with MapSet.from rather than by
                                // using the stored element, so the expand calls that follow build
                                // up a separate object for display.
                                currentlyAssemblingMapSet = MapSet.from(mapSet);
                            }

                            // The last element is flushed here because the loop has no later item
                            // that would trigger the add in the else branch. With an empty source
                            // list this never runs and an empty list is posted.
                            if (i == mapSets.size()-1) {
                                // Add to the end of results if we're on the last set of the MapSet list.
                                if (currentlyAssemblingMapSet != null && !currentSetAlreadyAdded) {
                                    displayMapSets.add(currentlyAssemblingMapSet);
                                }
                            }
                        }
                        // MapSet's natural ordering decides display order. The merge above depends
                        // on source order, so sorting has to come after it.
                        Collections.sort(displayMapSets);
                        // The result goes to the main thread through the handler; the list view
                        // and adapter are never touched from this worker thread.
                        listUpdateHander.sendMessage(Message.obtain(listUpdateHander, 0, displayMapSets));
                        // continually process the stored list until the running
                        // flag is false again at the end of an iteration.
                    } while(runAgain);
                } finally {
                    // At this point the method is no longer running. If another call to this same
                    // method is made, its thread is expected to manage its own execution of the code.
                    listUpdateInProgress.set(false);
                }
                } while (runAgain && listUpdateInProgress.compareAndSet(false, true));
            }
        }.start();
    }

    /**
     * Gets the summary text for the digital map bundle list item.
     *
     * @param zipFileMapSet
     *            Zip file map set object
     * @param isHtml
     *            Whether HTMl text needs to be generated or not
     * @return The text description
     */
    private String getMapSetSummaryText(MapSet zipFileMapSet, boolean isHtml) {
        StringBuffer sb = new StringBuffer();

        char[] mapTypes = zipFileMapSet.getMapTypes();
        int[] minZoomLevels = zipFileMapSet.getMinZoomLevels();
        int[] maxZoomLevels = zipFileMapSet.getMaxZoomLevels();

        for (int i = 0; i < mapTypes.length; i++) {
            // The zoom arrays are indexed in step with mapTypes, so they must be at least as long
            // as mapTypes.
            String summary = ((OutdoorsApplication) (mActivity.getApplicationContext())).getMapTypeUserFriendlyName(mapTypes[i]) + " " + minZoomLevels[i] + "-" + maxZoomLevels[i];
            // Type 'u' entries also show the year of the bundle's last modified time.
            if (mapTypes[i] == 'u') {
                summary = summary + " (" + DateFormat.format("yyyy", new Date(zipFileMapSet.getLastModified())) + ")";
            }
            if (isHtml) {
                String colorString;
                if (zipFileMapSet.hasAccessRightForMapType(mapTypes[i])) {
                    // substring(2) drops the alpha byte from the ARGB hex string, leaving RRGGBB
                    // for the font tag. For example ff336699 becomes 336699. This assumes the
                    // alpha is 0x10 or more; with a smaller alpha the hex string is shorter and
                    // the cut removes colour digits.
                    colorString = Integer.toHexString(mActivity.getResources().getColor(R.color.AlternateTextColor)).substring(2);
                } else {
                    colorString = Integer.toHexString(mActivity.getResources().getColor(R.color.WarningTextColor)).substring(2);
                }
                sb.append("<font color=\"#").append(colorString).append("\">");
            }
            sb.append(summary);
            if (isHtml) {
                sb.append("</font>");
            }
            if (i != mapTypes.length - 1) {
                sb.append(", ");
            }
        }

        // With no map types, the summary is just "valid for" followed by the year of the last
        // modified time.
        if (mapTypes.length == 0) {
            if (isHtml) {
                 sb.append("<font color=\"#").append(Integer.toHexString(mActivity.getResources().getColor(R.color.AlternateTextColor)).substring(2)).append("\">");
            }
            sb.append(getString(R.string.valid_for) + " "
                    + DateFormat.format("yyyy", new Date(zipFileMapSet.getLastModified())));
            if (isHtml) {
                sb.append("</font>");
            }
        }

        return sb.toString();
    }

    /**
     * Sets the listener notified when a list item is clicked.
     * @param onListItemClickedListner
     */
    public void setOnListItemClickedListener(OnListItemClickedListener onListItemClickedListner) {
        this.onListItemClickedListener = onListItemClickedListner;
    }

    /**
     * Sets the digital map bundles list complete listener on the view.
     * @param dmbListCompleteListener
     */
    public void setDMBListCompleteListener(DMBListCompleteListener dmbListCompleteListener) {
        this.dmbListCompleteListener = dmbListCompleteListener;
    }

    /**
     * Handler which applies a processed MapSet list to the list view on the main thread.
     */
    private static class BundleListUpdateHandler extends Handler {

        /**
         * The handler only holds a weak reference, so a queued message does not keep a detached
         * view and its activity in memory.
         */
        private final WeakReference<DigitalMapBundlesList> dmblWeakRef;

        public BundleListUpdateHandler(DigitalMapBundlesList dmbl) {
            this.dmblWeakRef = new WeakReference<DigitalMapBundlesList>(dmbl);
        }

        @Override
        public void handleMessage(Message msg) {
            DigitalMapBundlesList dmbl = dmblWeakRef.get();
            if (dmbl == null) {
                // The view has been collected, so the finished result is dropped.
                return;
            }

            final ArrayList<MapSet> displayMapSets = (ArrayList<MapSet>)msg.obj;

            ListAdapter adapter = dmbl.digitalMapBundlesList.getAdapter();

            if (adapter == null) {
                // The adapter wraps the displayMapSets list from the first message, and getView
                // reads that list by position. Later updates go through clear and add on the
                // adapter, which change the same backing list, so the two stay in sync.
                dmbl.digitalMapBundlesList.setAdapter(new ArrayAdapter<MapSet>(dmbl.mActivity, 0, displayMapSets) {

                    @SuppressWarnings("deprecation")
                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {

                        View listItem;
                        // Recycled rows keep the click and button listeners from the item shown
                        // before. Every branch below resets visibility, and the row click listener
                        // is set again whenever a listener is present.
                        if (convertView != null) {
                            listItem = convertView;
                        } else {
                            LayoutInflater layoutInflater = (LayoutInflater) dmbl.mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                            listItem = layoutInflater.inflate(R.layout.list_item_digital_mapbundle, null);
                        }
                        final MapSet zipFileMapSet = displayMapSets.get(position);

                        TextView bundleName = (TextView) listItem.findViewById(R.id.bundle_name);
                        TextView bundleSummary = (TextView) listItem.findViewById(R.id.bundle_summary);
                        Button productButton = (Button) listItem.findViewById(R.id.productButton);
                        ImageView problemsImage = (ImageView) listItem.findViewById(R.id.problemsImage);
                        ImageView bundleImage = (ImageView) listItem.findViewById(R.id.bundle_image);

                        bundleName.setText(zipFileMapSet.getName());

                        // The sync state is read when the row is drawn and captured for its click
                        // handler. A row drawn during sync keeps showing the loading toast until
                        // it is drawn again.
                        final boolean dmbSyncInProgress = DigitalMapBundlesManager.getDmbSyncInProgress();

                        // There are a few states in which the list item should display
                        if (dmbSyncInProgress) {
                            // If DMB sync is in progress, gray out the list item; clicking
                            // it only shows a loading message.
                            bundleImage.setAlpha(128);
                            bundleSummary.setTextColor(dmbl.mActivity.getResources().getColor(android.R.color.darker_gray));
                            bundleSummary.setText(dmbl.getMapSetSummaryText(zipFileMapSet, false));
                            productButton.setVisibility(View.GONE);
                            problemsImage.setVisibility(View.GONE);
                        } else if (zipFileMapSet.hasFullAccess()) {
                            // If there's full access to the mapSet, make item clickable.
                            bundleImage.setImageResource(PurchaseManager.getInstance().getProductTypeIcon(zipFileMapSet.getPlaceType()));
                            bundleImage.setAlpha(255);
                            bundleSummary.setText(Html.fromHtml(dmbl.getMapSetSummaryText(zipFileMapSet, true)));
                            problemsImage.setVisibility(View.GONE);

                            productButton.setVisibility(View.GONE);
                        } else {
                            // Without full access, show the problemsImage.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                problemsImage.setBackground(dmbl.getResources().getDrawable(R.drawable.sync_error));
                            } else {
                                problemsImage.setBackgroundDrawable(dmbl.getResources().getDrawable(R.drawable.sync_error));
                            }
                            problemsImage.setVisibility(View.VISIBLE);
                            if (!zipFileMapSet.hasPartialAccess()) {
                                // Show gray icon, it is totally inaccessible.
                                bundleImage.setImageResource(PurchaseManager.getInstance().getProductTypeUnavailableIcon(zipFileMapSet.getPlaceType()));
                            } else {
                                // Show packages so they may be tapped upon.
                                bundleImage.setImageResource(PurchaseManager.getInstance().getProductTypeIcon(zipFileMapSet.getPlaceType()));
                            }
                            // Show other information which should be visible regardless.
                            bundleImage.setAlpha(255);
                            bundleSummary.setText(Html.fromHtml(dmbl.getMapSetSummaryText(zipFileMapSet, true)));

                            // The renew button is offered only outside the TNP app, to a logged-in
                            // user without Elite, on an install that did not come from the Amazon
                            // app store.
                            if (!dmbl.mActivity.isTNPApp() && LoginManager.getInstance().isUserLoggedIn() && !PurchaseManager.getInstance().isElite() && !((TrackingBaseActivity)dmbl.mActivity).isAppInstalledFromAmazonAppStore()) {
                                // Logged in but not Elite: offer a renewal
                                productButton.setVisibility(View.VISIBLE);
                                productButton.setText(R.string.renew);
                                productButton.setOnClickListener(new View.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {
                                        dmbl.mActivity.getOutdoorsApplication().showUpgradeActivity(dmbl.mActivity);
                                    }
                                });
                            } else if (!LoginManager.getInstance().isUserLoggedIn()) {
                                // Allow the user the opportunity to login
                                productButton.setVisibility(View.VISIBLE);
                                productButton.setText(R.string.login);
                                productButton.setOnClickListener(new View.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {
                                        LoginManager.getInstance().login(dmbl.mActivity, false, this.getClass().getName());
                                    }
                                });
                            } else {
                                productButton.setVisibility(View.GONE);
                            }
                        }

                        LinearLayout ll = (LinearLayout)listItem.findViewById(R.id.dmb_layout);
                        // Rows alternate light and dark backgrounds by position: even rows are
                        // light, odd rows are dark.
                        if(position%2==0) {
                            ll.setBackgroundResource(R.drawable.list_item_background_light);
                        } else {
                            ll.setBackgroundResource(R.drawable.list_item_background_dark);
                        }

                        if (dmbl.onListItemClickedListener != null) {
                            listItem.setOnClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    if (!dmbSyncInProgress) {
                                        // Without full access the click goes through the dialog.
                                        // The dialog's OK button passes the item on only when
                                        // there is partial access, so items with no access never
                                        // reach the listener.
                                        if (!zipFileMapSet.hasFullAccess()) {
                                            // Bring up the access problems dialog; with partial
                                            // access the push of the item is sent to the listener
                                            // from the okay button of that dialog.
                                            dmbl.showAccessProblemsDialog(zipFileMapSet);
                                        } else {
                                            dmbl.onListItemClickedListener.onListItemClicked(zipFileMapSet);
                                        }
                                    } else {
                                        Toast.makeText(dmbl.mActivity, R.string.loading_maps, Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                        }
                        return listItem;
                    }
                });
            } else {
                // List adapter already exists so just reuse by updating the information.
                ArrayAdapter<MapSet> arrayAdapter = (ArrayAdapter<MapSet>)adapter;
                arrayAdapter.clear();
                for (MapSet mapSet : displayMapSets) {
                    arrayAdapter.add(mapSet);
                }
                arrayAdapter.notifyDataSetChanged();
            }
            // The progress bar stays visible and the complete listener is not called while a sync
            // is running; a later update is expected once the sync ends.
            final boolean dmbSyncInProgress = DigitalMapBundlesManager.getDmbSyncInProgress();
            dmbl.progressBarWLabel.setVisibility(dmbSyncInProgress?View.VISIBLE:View.GONE);
            if (!dmbSyncInProgress && dmbl.dmbListCompleteListener != null) {
                // No sync in progress so list is completed.
                dmbl.dmbListCompleteListener.onListComplete();
            }
        }
    }
}
