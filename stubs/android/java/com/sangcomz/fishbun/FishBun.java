// Stand-in for FishBun's entry point: FishBun.with(activity).setImageAdapter(..) starts a picker builder.
package com.sangcomz.fishbun;

import android.app.Activity;

import com.sangcomz.fishbun.adapter.image.impl.GlideAdapter;

public final class FishBun {

    private final Activity activity;

    private FishBun(Activity activity) {
        this.activity = activity;
    }

    public static FishBun with(Activity activity) {
        return new FishBun(activity);
    }

    public FishBunCreator setImageAdapter(GlideAdapter imageAdapter) {
        // Ignores the adapter, which FishBun uses to load thumbnails.
        return new FishBunCreator(activity);
    }
}
