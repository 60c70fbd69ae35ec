// Stand-in for FishBun's FishBunCreator: collects the picker settings and starts AlbumPickerActivity for result 27.
package com.sangcomz.fishbun;

import android.app.Activity;
import android.content.Intent;

public final class FishBunCreator {

    /** The request code the album result comes back with. */
    public static final int ALBUM_REQUEST_CODE = 27;

    private final Activity activity;
    private int maxCount = 10;
    private String limitReachedText;
    private String nothingSelectedText;

    FishBunCreator(Activity activity) {
        this.activity = activity;
    }

    /**
     * Ignored here, like the minimum count, span count and titles below; FishBun applies them to
     * its picker.
     */
    public FishBunCreator setIsUseDetailView(boolean isUse) {
        return this;
    }

    public FishBunCreator setMaxCount(int count) {
        maxCount = count;
        return this;
    }

    public FishBunCreator setMinCount(int count) {
        return this;
    }

    public FishBunCreator setPickerSpanCount(int spanCount) {
        return this;
    }

    public FishBunCreator setAllViewTitle(String allViewTitle) {
        return this;
    }

    public FishBunCreator setActionBarTitle(String actionBarTitle) {
        return this;
    }

    public FishBunCreator textOnImagesSelectionLimitReached(String text) {
        limitReachedText = text;
        return this;
    }

    public FishBunCreator textOnNothingSelected(String text) {
        nothingSelectedText = text;
        return this;
    }

    public void startAlbum() {
        Intent intent = new Intent(activity, AlbumPickerActivity.class);
        intent.putExtra(AlbumPickerActivity.EXTRA_MAX_COUNT, maxCount);
        intent.putExtra(AlbumPickerActivity.EXTRA_LIMIT_REACHED_TEXT, limitReachedText);
        intent.putExtra(AlbumPickerActivity.EXTRA_NOTHING_SELECTED_TEXT, nothingSelectedText);
        activity.startActivityForResult(intent, ALBUM_REQUEST_CODE);
    }
}
