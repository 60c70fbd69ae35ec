// Stand-in for the Mapbox Maps SDK's annotations.IconFactory.
package com.mapbox.mapboxsdk.annotations;

import android.content.Context;

import androidx.core.content.ContextCompat;

import com.mapbox.mapboxsdk.utils.BitmapUtils;

public final class IconFactory {

    private final Context context;

    private IconFactory(Context context) {
        this.context = context;
    }

    public static IconFactory getInstance(Context context) {
        // Makes a new factory on every call, where the SDK keeps one.
        return new IconFactory(context.getApplicationContext());
    }

    public Icon fromResource(int resourceId) {
        return new Icon(BitmapUtils.getBitmapFromDrawable(ContextCompat.getDrawable(context, resourceId)));
    }
}
