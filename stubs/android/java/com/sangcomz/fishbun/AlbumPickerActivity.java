// Stand-in for FishBun's album screen: opens the system image picker and returns up to the max count of picked URIs under "intent_path".
package com.sangcomz.fishbun;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import java.util.ArrayList;

public class AlbumPickerActivity extends Activity {

    public static final String EXTRA_MAX_COUNT = "max_count";
    public static final String EXTRA_LIMIT_REACHED_TEXT = "limit_reached_text";
    public static final String EXTRA_NOTHING_SELECTED_TEXT = "nothing_selected_text";
    /** The key under which the picked URIs go back to the caller. */
    public static final String INTENT_PATH = "intent_path";

    private static final int PICK_REQUEST_CODE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            // Uses the system picker; FishBun shows its own album grid instead.
            Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
            pick.setType("image/*");
            pick.addCategory(Intent.CATEGORY_OPENABLE);
            pick.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            startActivityForResult(pick, PICK_REQUEST_CODE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != PICK_REQUEST_CODE) {
            return;
        }
        ArrayList<Uri> picked = new ArrayList<>();
        if (resultCode == RESULT_OK && data != null) {
            ClipData clipData = data.getClipData();
            if (clipData != null) {
                for (int i = 0; i < clipData.getItemCount(); i++) {
                    picked.add(clipData.getItemAt(i).getUri());
                }
            } else if (data.getData() != null) {
                picked.add(data.getData());
            }
        }
        int maxCount = getIntent().getIntExtra(EXTRA_MAX_COUNT, picked.size());
        // Surplus picks are cut afterwards, keeping the first maxCount; FishBun's own screen
        // refuses the extra pick and shows the limit text then.
        if (picked.size() > maxCount) {
            showText(getIntent().getStringExtra(EXTRA_LIMIT_REACHED_TEXT));
            picked = new ArrayList<>(picked.subList(0, maxCount));
        }
        if (picked.isEmpty()) {
            showText(getIntent().getStringExtra(EXTRA_NOTHING_SELECTED_TEXT));
            setResult(RESULT_CANCELED);
        } else {
            setResult(RESULT_OK, new Intent().putParcelableArrayListExtra(INTENT_PATH, picked));
        }
        finish();
    }

    private void showText(String text) {
        if (text != null) {
            Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
        }
    }
}
