/*
 * Shows a full-screen, non-cancelable loading dialog whose logo plays an animation, with an
 * optional message that also switches the panel background between half-transparent white and
 * transparent. A single static field holds the most recently created dialog: createDialog fills
 * it, show and setMessage read it, and onStop clears the logo animation and sets the field back to
 * null. setMessage reads that field directly, so it needs a dialog created since the last stop;
 * show meets this by calling createDialog first.
 */
package com.ixbenix.rsda.custom;

import android.app.Dialog;
import android.content.Context;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixbenix.rsda.R;

/**
 * This class will display a customized progress dialog with the loading logo
 * animation in the center. Show a text message if needed.
 *
 */

public class MyProgressDialog extends Dialog {
    /**
     * Shared by every static method and by onStop. Creating a second dialog replaces the reference
     * to the first, so a later setMessage or onStop, even one on the first dialog, acts on the
     * newer one.
     */
    private static MyProgressDialog myProgressDialog;
    private Context context = null;
    private static ImageView mLoadingLogo;

    public MyProgressDialog(Context context) {
        super(context);
        this.context = context;
    }

    public MyProgressDialog(Context context, int theme) {
        super(context, theme);
        this.context = context;
    }

    public static MyProgressDialog createDialog(Context context) {
        myProgressDialog = new MyProgressDialog(context, R.style.CustomProgressDialog);
        myProgressDialog.setContentView(R.layout.dialog_custom_progress);
        // The MATCH_PARENT window lets the overlay cover the screen. With setCancelable(false) the
        // back key cannot dismiss it, so callers must dismiss it themselves.
        myProgressDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        myProgressDialog.setCancelable(false);

        return myProgressDialog;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Acts on the static instance rather than this, then nulls it. Until createDialog runs
        // again, setMessage would dereference null.
        if (null != myProgressDialog) {
            ImageView imageView = (ImageView) myProgressDialog.findViewById(R.id.iv_loading);
            imageView.clearAnimation();
            myProgressDialog = null;
        }
    }

    /**
     * Call this function to display the progress animation with specific message in the center of screen.
     * @param context the current activity context
     * @param message show the specific loading message, NULL means there is no message.
     * @return the dialog being shown
     */
    public static MyProgressDialog show(Context context, CharSequence message) {
        createDialog(context);
        setMessage(null != message ? message.toString() : null);
        TextView id_loading_message = (TextView) myProgressDialog.findViewById(R.id.id_loading_message);
        ImageView mLoadingLogo = (ImageView) myProgressDialog.findViewById(R.id.iv_loading);
        id_loading_message.setText(message);

        Animation mProgressAnim = AnimationUtils.loadAnimation(context, R.anim.progress_anim);
        // Overrides whatever duration the anim resource declares, so one cycle always lasts 500
        // ms.
        mProgressAnim.setDuration(500);
        mLoadingLogo.startAnimation(mProgressAnim);
        LinearLayout ll_loading_layout = (LinearLayout) myProgressDialog.findViewById(R.id.ll_loading_layout);
        // Null and "" both take the transparent branch, while a message such as "Loading" gets the
        // half-alpha white panel.
        if (null != message && !message.toString().isEmpty()) {
            ll_loading_layout.setBackgroundColor(context.getResources().getColor(R.color.white_with_half_alpha));
        } else {
            ll_loading_layout.setBackgroundColor(context.getResources().getColor(android.R.color.transparent));
        }

        myProgressDialog.show();

        return myProgressDialog;
    }

    /**
     * Chooses the background from the text the view holds after setText, so null and "" behave the
     * same: the view shows no text and the panel turns transparent.
     */
    public static MyProgressDialog setMessage(String strMessage) {
        LinearLayout ll_loading_layout = (LinearLayout) myProgressDialog.findViewById(R.id.ll_loading_layout);
        TextView tipTextView = (TextView) myProgressDialog.findViewById(R.id.id_loading_message);

        if (tipTextView != null) {
            tipTextView.setText(strMessage);
        }

        if (null != tipTextView && !tipTextView.getText().toString().isEmpty()) {
            ll_loading_layout.setBackgroundColor(tipTextView.getResources().getColor(R.color.white_with_half_alpha));
        } else {
            ll_loading_layout.setBackgroundColor(tipTextView.getResources().getColor(android.R.color.transparent));
        }
        return myProgressDialog;
    }

}
