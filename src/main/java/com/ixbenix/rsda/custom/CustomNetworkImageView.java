/*
 * Extends Volley's NetworkImageView so a local bitmap or drawable resource can stand in for a
 * network image. The setters record which source to show and request layout. onLayout applies the
 * local choice after the superclass lays out, and setImageUrl switches back to network loading.
 */
package com.ixbenix.rsda.custom;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;

public class CustomNetworkImageView extends NetworkImageView {

    private boolean mShowLocal;
    private Bitmap mLocalBitmap;
    private int resourceId = 0;

    public CustomNetworkImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

    }

    /**
     * A null bitmap clears the stored bitmap but leaves mShowLocal unchanged, so a previously set
     * resource still applies.
     */
    public void setLocalImageBitmap(Bitmap bitmap) {
        if(bitmap != null){
            mShowLocal = true;
            resourceId = 0;
        }
        mLocalBitmap = bitmap;
        requestLayout();
    }

    public void setCustomImageResource(int resId){
        if(resId != 0){
            mShowLocal = true;
            mLocalBitmap = null;
        }
        this.resourceId = resId;
        requestLayout();
    }

    @Override
    public void setImageUrl(String url, ImageLoader imageLoader) {
        mShowLocal = false;
        super.setImageUrl(url, imageLoader);
        requestLayout();
    }

    public CustomNetworkImageView(Context context) {
        this(context, null);
    }

    public CustomNetworkImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The local image is set after super.onLayout, so it is applied last on each layout. A bitmap
     * takes priority over a resource id.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if(mShowLocal){
            if(mLocalBitmap != null){
                setImageBitmap(mLocalBitmap);
            }
            else if(resourceId != 0){
                setImageResource(resourceId);
            }
        }
    }


}
