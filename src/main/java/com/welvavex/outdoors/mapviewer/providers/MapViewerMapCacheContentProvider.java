package com.welvavex.outdoors.mapviewer.providers;

import com.welvavex.mobile.android.contentproviders.MapCacheContentProvider;

public class MapViewerMapCacheContentProvider extends MapCacheContentProvider {

    /**
     * Return the Authority of this ContentProvider.
     * 
     * @see com.welvavex.mobile.android.contentproviders.MapCacheContentProvider#getAuthority()
     * 
     * @return The Authority of this ContentProvider
     */
    @Override
    protected String getAuthority() {
        // The authority string must differ between the two app variants, so a provider installed
        // by one never collides with the other's.
        return "com.welvavex.outdoors.mapviewer.providers.mapviewermapcachecontentprovider";
    }
}
