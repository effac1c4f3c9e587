package com.welvavex.outdoors.mapviewer.providers;

import com.welvavex.mobile.android.contentproviders.MapCacheContentProvider;

public class MapViewerProMapCacheContentProvider extends MapCacheContentProvider {

    /**
     * Return the Authority of this ContentProvider.
     * 
     * @see com.welvavex.mobile.android.contentproviders.MapCacheContentProvider#getAuthority()
     * 
     * @return The Authority of this ContentProvider
     */
    @Override
    protected String getAuthority() {
        // Distinct from the non-Pro authority so both variants can be installed side by side
        // without a provider clash.
        return "com.welvavex.outdoors.mapviewer.providers.mapviewerpromapcachecontentprovider";
    }

}
