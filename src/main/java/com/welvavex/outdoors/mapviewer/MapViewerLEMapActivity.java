/*
 * Map activity variant that allows map pack editing only when the map caching purchase is
 * available and adds an upgrade button to the about screen. Without caching, the user gets the
 * sunset dialog when online or a sunset toast when offline.
 */
package com.welvavex.outdoors.mapviewer;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.welvavex.mobile.android.WelvavexBaseApplication;
import com.welvavex.mobile.android.inapp.PurchaseManager;

public class MapViewerLEMapActivity extends MapViewerMapActivity {

    @Override
    public void showMapPackEditFragment() {
        if (PurchaseManager.getInstance().isMapCachingAvailable()) {
                super.showMapPackEditFragment();
        } else {
            if(getOutdoorsApplication().isConnectedToNetwork()) {
                WelvavexBaseApplication.getInstance().launchSunsetDialog(MapViewerLEMapActivity.this);
            } else {
                showToast(R.string.sunset_msg);
            }
        }
    }

    @Override
    protected void setupAbout() {
        super.setupAbout();
        findViewById(R.id.map_viewer_upgrade_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                // A VIEW action with the upgrade URL as data lets the system pick an app that can
                // open the link.
                intent.setAction("android.intent.action.VIEW");

                Uri u = Uri.parse(getResources().getString(R.string.upgrade_url));
                intent.setData(u);

                MapViewerLEMapActivity.this.startActivity(intent);
            }
        });

    }
}
