package com.welvavex.outdoors.mapviewer;

import android.content.Intent;
import android.os.Bundle;

public class MapViewerLauncherActivity extends MapViewerBaseActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent i = new Intent(this, MapViewerMapActivity.class);
        // CLEAR_TOP reuses an existing map activity in the task instead of stacking another one;
        // this activity closes, so back on the map leaves the app.
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
        finish();
    }
}
