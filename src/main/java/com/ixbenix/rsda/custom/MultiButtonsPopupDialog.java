/*
 * The dialog's views are looked up once in createDialog and changed afterwards through the
 * Cutomize methods. Calling those methods earlier finds the fields still null. Every button goes
 * through setupButton, which sets its visibility and background, installs a click handler and
 * recomputes the dividers. Taps on the backdrop close the dialog, while the panel keeps its own
 * taps.
 */
package com.ixbenix.rsda.custom;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.ixbenix.rsda.R;

/**
 * A full-screen dialog with a title, a message and up to four buttons (extra, neutral, positive,
 * negative). Build it with the dialog theme, call createDialog, customise each part, then show.
 * Every button closes the dialog before its listener, if any, runs.
 */
public class MultiButtonsPopupDialog extends Dialog {
    private TextView tvTitle;
    private TextView tvContent;
    private TextView tvExtra;
    private TextView tvNeutral;
    private TextView tvPositive;
    private TextView tvNegative;
    private View vDividerNeutral;
    private View vDividerPositive;

    public MultiButtonsPopupDialog(Context context, int theme) {
        super(context, theme);
    }

    public void createDialog(Activity activity) {
        setOwnerActivity(activity);
        setContentView(R.layout.dialog_multi_buttons);
        // The window covers the whole screen, so taps outside the panel land on the root layout
        // below it.
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        // The back key also cancels the dialog.
        setCancelable(true);

        tvTitle = (TextView) findViewById(R.id.tv_multi_buttons_title);
        tvContent = (TextView) findViewById(R.id.tv_multi_buttons_content);
        tvExtra = (TextView) findViewById(R.id.tv_multi_buttons_extra);
        tvNeutral = (TextView) findViewById(R.id.tv_multi_buttons_neutral);
        tvPositive = (TextView) findViewById(R.id.tv_multi_buttons_positive);
        tvNegative = (TextView) findViewById(R.id.tv_multi_buttons_negative);
        vDividerNeutral = findViewById(R.id.v_multi_buttons_divider_neutral);
        vDividerPositive = findViewById(R.id.v_multi_buttons_divider_positive);

        // A tap on the dimmed area outside the buttons closes the dialog.
        findViewById(R.id.fl_multi_buttons_root).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        // A clickable panel consumes its own taps, so a tap between its buttons never reaches the
        // root and does not close the dialog.
        findViewById(R.id.ll_multi_buttons_panel).setClickable(true);

        // By default the negative button is shown with no listener, so it only closes the dialog.
        // The other buttons keep the visibility set in the layout.
        setupButton(tvNegative, View.VISIBLE, 0, null);
        updateDividers();
    }

    /**
     * visibility takes a View constant such as View.GONE. The text is set even when the title is
     * hidden.
     */
    public void CutomizeTitle(int visibility, String title) {
        tvTitle.setVisibility(visibility);
        tvTitle.setText(title);
    }

    public void CutomizeContent(int visibility, String content) {
        tvContent.setVisibility(visibility);
        tvContent.setText(content);
    }

    /**
     * backgroundResId 0 keeps the default background; textColor colours the label.
     */
    public void CutomizeExtraButton(int visibility, int backgroundResId, String text, int textColor, View.OnClickListener listener) {
        tvExtra.setText(text);
        // textColor is a colour value passed to setTextColor, not a resource id.
        tvExtra.setTextColor(textColor);
        setupButton(tvExtra, visibility, backgroundResId, listener);
    }

    public void CutomizeNeutralButton(int visibility, int backgroundResId, String text, View.OnClickListener listener) {
        tvNeutral.setText(text);
        setupButton(tvNeutral, visibility, backgroundResId, listener);
    }

    public void CutomizePositiveButton(int visibility, int backgroundResId, String text, View.OnClickListener listener) {
        tvPositive.setText(text);
        setupButton(tvPositive, visibility, backgroundResId, listener);
    }

    public void CutomizeNegativeButton(int visibility, int backgroundResId, String text, View.OnClickListener listener) {
        tvNegative.setText(text);
        setupButton(tvNegative, visibility, backgroundResId, listener);
    }

    /**
     * Each call replaces the button's previous click handler, so only the last listener given is
     * run. A null listener leaves a button that only closes the dialog.
     */
    private void setupButton(TextView button, int visibility, int backgroundResId, final View.OnClickListener listener) {
        button.setVisibility(visibility);
        if (backgroundResId != 0) {
            button.setBackgroundResource(backgroundResId);
        }
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
                if (listener != null) {
                    listener.onClick(view);
                }
            }
        });
        // The visibility may have just changed, so the dividers are recomputed on every setup.
        updateDividers();
    }

    /**
     * A line separates two visible buttons of the upper group.
     */
    private void updateDividers() {
        // Nothing is done when the layout lacks either divider.
        if (vDividerNeutral == null || vDividerPositive == null) {
            return;
        }
        boolean extraShown = tvExtra.getVisibility() == View.VISIBLE;
        boolean neutralShown = tvNeutral.getVisibility() == View.VISIBLE;
        boolean positiveShown = tvPositive.getVisibility() == View.VISIBLE;
        // For example, with extra hidden and neutral and positive shown, the neutral divider is
        // hidden and the positive divider is shown. The negative button never affects either
        // divider.
        vDividerNeutral.setVisibility(extraShown && neutralShown ? View.VISIBLE : View.GONE);
        vDividerPositive.setVisibility(positiveShown && (extraShown || neutralShown) ? View.VISIBLE : View.GONE);
    }
}
