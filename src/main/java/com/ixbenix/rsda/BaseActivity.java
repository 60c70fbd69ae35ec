/*
 * Keeps app-wide request, config, draft and location state in the MyApplication singleton across
 * activity recreation, and gives subclasses shared helpers for progress dialogs, toasts, alert
 * dialogs, the keyboard, navigation and logout. onSaveInstanceState copies the singleton's fields
 * into the Bundle and records the current draft as its position in the draft list. onCreate reads
 * them back when a saved state exists, then points currentDraft at the element at that position.
 * Logout clears the stored credentials and restarts at LoginActivity in a fresh task, and the
 * go-home helpers restart HomeActivity the same way.
 */
package com.ixbenix.rsda;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.ixbenix.rsda.api.Convert;
import com.ixbenix.rsda.custom.MyProgressDialog;
import com.ixbenix.rsda.json.DFRequest;
import com.ixbenix.rsda.json.Draft;
import com.ixbenix.rsda.json.GetErrConfig.GetErrConfigResponse;
import com.ixbenix.rsda.json.RSRequest;
import com.ixbenix.rsda.utilities.Constants;

import java.util.ArrayList;

public class BaseActivity extends AppCompatActivity {
    /**
     * Set to this in onCreate so that the anonymous logout listener can pass the activity as the
     * Context for gotoActivity in logoutNormally.
     */
    private BaseActivity activity;

    /**
     * Resolved from the runtime class, so each subclass gets its own simple name rather than
     * BaseActivity.
     */
    private final String LOG_TAG = getClass().getSimpleName();

    /**
     * Null means no dialog is tracked; closeProgressDialog resets it to null so that the next show
     * creates a new dialog.
     */
    private MyProgressDialog myProgressDialog;

    /**
     * Kept so that a new toast cancels the previous one instead of queuing behind it.
     */
    private Toast warningToast;

    /**
     * Built in onCreate; it dismisses the dialog if one is given and then logs out, and
     * logoutInvalidExpireToken attaches it to its OK button.
     */
    private DialogInterface.OnClickListener onLogOutBtnClickListener;

    private DialogInterface.OnClickListener dismissListener;

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Copies the shared state out of the MyApplication singleton so that onCreate can put it
        // back when the activity is recreated from this Bundle.
        outState.putSerializable("rs_request", MyApplication.getInstance().gRSRequest);
        outState.putSerializable("df_request", MyApplication.getInstance().gDFRequest);
        outState.putSerializable("err_config_response", MyApplication.getInstance().getErrConfigResponse);
        outState.putSerializable("draft_list", MyApplication.getInstance().draftArrayList);
        // Stored only when present; on restore a missing key yields null from getParcelable, so
        // the field ends up null either way.
        if (MyApplication.getInstance().currentLocation != null) {
            outState.putParcelable("current_location", MyApplication.getInstance().currentLocation);
        }
        outState.putInt("current_mode", MyApplication.getInstance().currentMode);
        // The draft is saved by position so that, after restore, currentDraft can be pointed at an
        // element of the restored list. Matching uses Draft.equals and the first match wins; -1
        // means no list, no current draft, or no match.
        int currentDraftIndex = -1;
        ArrayList<Draft> draftArrayList = MyApplication.getInstance().draftArrayList;
        Draft currentDraft = MyApplication.getInstance().currentDraft;
        if (draftArrayList != null && currentDraft != null) {
            for (int i = 0; i < draftArrayList.size(); i++) {
                if (draftArrayList.get(i).equals(currentDraft)) {
                    currentDraftIndex = i;
                    break;
                }
            }
        }
        Log.i("base", "on save, currentDraftIndex:" + currentDraftIndex);
        // With no match the key is left out, and onCreate's default of -1 leaves currentDraft as
        // it was.
        if (currentDraftIndex != -1) {
            outState.putInt("current_draft_index", currentDraftIndex);
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A null Bundle means a fresh start, so the singleton's current state is kept as it is.
        if (savedInstanceState != null) {
            MyApplication.getInstance().gRSRequest = (RSRequest) savedInstanceState.getSerializable("rs_request");
            MyApplication.getInstance().gDFRequest = (DFRequest) savedInstanceState.getSerializable("df_request");
            MyApplication.getInstance().getErrConfigResponse = (GetErrConfigResponse) savedInstanceState.getSerializable("err_config_response");
            MyApplication.getInstance().draftArrayList = (ArrayList<Draft>) savedInstanceState.getSerializable("draft_list");
            MyApplication.getInstance().currentLocation = (Location) savedInstanceState.getParcelable("current_location");
            // Falls back to online mode when the key is absent.
            MyApplication.getInstance().currentMode = savedInstanceState.getInt("current_mode", Constants.ONLINE_MODE);
            int currentDraftIndex = savedInstanceState.getInt("current_draft_index", -1);
            Log.i("base", "on create, currentDraftIndex:" + currentDraftIndex);
            // The index must fall inside the restored list: a saved 2 with three drafts selects
            // the third, while -1 or 3 leaves currentDraft unchanged.
            if (currentDraftIndex >= 0 && currentDraftIndex < MyApplication.getInstance().draftArrayList.size()) {
                MyApplication.getInstance().currentDraft = MyApplication.getInstance().draftArrayList.get(currentDraftIndex);
            }
        }
        activity = this;
        onLogOutBtnClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (dialog != null) {
                    dialog.dismiss();
                }
                logoutNormally();
            }
        };
        dismissListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        };
        // Stores the screen density in Convert's static field each time an activity is created.
        Convert.mDensity = getResources().getDisplayMetrics().density;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Closing the progress dialog before the activity is destroyed keeps it from outliving its
        // window.
        closeProgressDialog();
        super.onDestroy();
    }

    public void showProgressDialog(String msg) {
        // An open dialog is reused and only its message changes; a new one is created only when
        // none is tracked.
        if (myProgressDialog == null) {
            myProgressDialog = MyProgressDialog.show(this, msg);
        } else {
            MyProgressDialog.setMessage(msg);
        }
    }

    public void showProgressDialog() {
        showProgressDialog("");
    }

    public void closeProgressDialog() {
        // The dialog is cancelled and dismissed only if it is showing, but the reference is
        // cleared either way, so a later show creates a fresh dialog.
        if (myProgressDialog != null) {
            if (myProgressDialog.isShowing()) {
                myProgressDialog.cancel();
                myProgressDialog.dismiss();
            }
            myProgressDialog = null;
        }
    }

    public void showKeyboard(EditText etText) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // A toggle shows the soft keyboard if it is hidden and hides it if it is already
            // showing.
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        }
    }

    public void hideKeyboard(EditText etText) {
        // Hides the keyboard using the field's window token; a null field does nothing.
        if (etText != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(etText.getWindowToken(), 0);
        }
    }

    public void showToastMessage(String message) {
        if (warningToast != null) {
            warningToast.cancel();
        }
        warningToast = Toast.makeText(this, message, Toast.LENGTH_LONG);
        warningToast.show();
    }

    public void showDialog(int messageResId, int okTextResId, DialogInterface.OnClickListener listener) {
        // Resolves both resource IDs to strings and shows an untitled, non-cancelable dialog with
        // a single button.
        this.showDialog("", this.getString(messageResId), this.getString(okTextResId), listener, false);
    }

    public void showDialog(String title, String message, String okText, DialogInterface.OnClickListener listener, boolean cancelModel) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        // With false, a back press or an outside touch won't close the dialog, so only its buttons
        // can.
        builder.setCancelable(cancelModel);
        builder.setMessage(message);
        builder.setPositiveButton(okText, listener);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Two-button variant; the next overload differs only in taking the message as a CharSequence,
     * so styled text can be passed.
     */
    public void showDialog(String title, String message, CharSequence okText, DialogInterface.OnClickListener okListener, CharSequence cancelText, DialogInterface.OnClickListener cancelListener, boolean cancelModel) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setCancelable(cancelModel);
        builder.setMessage(message);
        builder.setPositiveButton(okText, okListener);
        builder.setNegativeButton(cancelText, cancelListener);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    public void showDialog(String title, CharSequence message, CharSequence okText, DialogInterface.OnClickListener okListener, CharSequence cancelText, DialogInterface.OnClickListener cancelListener, boolean cancelModel) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setCancelable(cancelModel);
        builder.setMessage(message);
        builder.setPositiveButton(okText, okListener);
        builder.setNegativeButton(cancelText, cancelListener);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Three-button variant that adds a neutral button.
     */
    public void showDialog(String title, String message, String okText, DialogInterface.OnClickListener okListener, String cancelText, DialogInterface.OnClickListener cancelListener, String neutralText, DialogInterface.OnClickListener neutralListener, boolean cancelModel) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setCancelable(cancelModel);
        builder.setMessage(message);
        builder.setPositiveButton(okText, okListener);
        builder.setNegativeButton(cancelText, cancelListener);
        builder.setNeutralButton(neutralText, neutralListener);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    public void gotoActivity(Context packageContext, Class<?> activity) {
        // The gotoActivity overloads build an explicit Intent from the given context and class,
        // optionally setting flags and adding extras before starting it.
        Intent intent = new Intent(packageContext, activity);
        startActivity(intent);
    }

    public void gotoActivity(Context packageContext, Class<?> activity, int flags) {
        Intent intent = new Intent(packageContext, activity);
        // setFlags replaces any flags already on the Intent rather than adding to them.
        intent.setFlags(flags);
        startActivity(intent);
    }

    public void gotoActivity(Context packageContext, Class<?> activity, Bundle bundle) {
        Intent intent = new Intent(packageContext, activity);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    public void gotoActivity(Context packageContext, Class<?> activity, int flags, Bundle bundle) {
        Intent intent = new Intent(packageContext, activity);
        intent.setFlags(flags);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    public void gotoActivityForResult(Context packageContext, Class<?> activity, int requestCode) {
        Intent intent = new Intent(packageContext, activity);
        // The result comes back to this activity's onActivityResult with the same requestCode.
        startActivityForResult(intent, requestCode);
    }

    public void gotoActivityForResult(Context packageContext, Class<?> activity, Bundle bundle, int requestCode) {
        Intent intent = new Intent(packageContext, activity);
        intent.putExtras(bundle);
        startActivityForResult(intent, requestCode);
    }

    protected void logoutInvalidExpireToken() {
        // The dialog can't be cancelled, so its OK button, which runs onLogOutBtnClickListener, is
        // the only way out and it logs the user out.
        this.showDialog(R.string.message_invalid_token_and_logout_message, R.string.ok, onLogOutBtnClickListener);
    }

    protected void logoutNormally() {
        // Clears the token, user name, id and expiry time in the singleton before the login screen
        // starts.
        MyApplication.getInstance().setToken("");
        MyApplication.getInstance().setUserName("");
        MyApplication.getInstance().setId(0);
        MyApplication.getInstance().setExpiresTime(0L);
        // NEW_TASK with CLEAR_TASK removes every activity already in the task, so back can't
        // return to a logged-in screen.
        gotoActivity(activity, LoginActivity.class, Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
    }

    public boolean checkUniqueID(String uniqueID) {
        boolean isMatched = false;
        String localUniqueID = MyApplication.getInstance().getUniqueID();
        // Comparison ignores case, so "abc" matches "ABC"; a null on either side gives false.
        if (uniqueID != null && localUniqueID != null && uniqueID.equalsIgnoreCase(localUniqueID)) {
            isMatched = true;
        }
        return isMatched;
    }

    /**
     * Sizes a ListView tall enough to show every row without scrolling by measuring each row at
     * its natural size and summing the heights. It needs an adapter and layout params to be set.
     */
    public static void setTotalHeightToListView(final ListView listView) {
        ListAdapter mAdapter = listView.getAdapter();
        int totalHeight = 0;
        for (int i = 0; i < mAdapter.getCount(); i++) {
            // Passing null as the convertView makes the adapter produce a new view for each row on
            // every call.
            View mView = mAdapter.getView(i, null, listView);
            mView.measure(
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

            totalHeight += mView.getMeasuredHeight();

        }
        // For example, three rows of 48px with a 2px divider give 144 + 2 × 2 = 148px, and an
        // empty adapter gives 0.
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // There is one divider between each pair of rows, so count - 1 dividers, and none for no rows.
        params.height = totalHeight + (listView.getDividerHeight() * Math.max(mAdapter.getCount() - 1, 0));
        Log.e("base", "params.height:" + params.height);
        listView.setLayoutParams(params);
    }

    /**
     * Asks for confirmation first; only OK leaves, while Cancel closes the dialog and changes
     * nothing.
     */
    public void goBackHomePage() {
        this.showDialog("", this.getString(R.string.go_back_home_warning), this.getString(R.string.OK), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // In draft mode, drop the last unsaved entry of the current draft
                if (MyApplication.getInstance().currentMode == Constants.OFFLINE_MODE) {
                    Draft currentDraft = MyApplication.getInstance().currentDraft;
                    // Requires a draft that has an RS request; a null or empty entry list leaves
                    // the draft unchanged, and three entries become two.
                    if (currentDraft != null && currentDraft.getRsRequest() != null) {
                        ArrayList<DFRequest> dfRequestArrayList = currentDraft.getDfRequestArrayList();
                        if (dfRequestArrayList != null && dfRequestArrayList.size() > 0) {
                            dfRequestArrayList.remove(dfRequestArrayList.size() - 1);
                        }
                    }
                }
                // HomeActivity starts as a new task that clears the old one, and this activity
                // then finishes.
                Intent intent = new Intent(getApplicationContext(), HomeActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();
            }
        }, this.getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }, false);
    }

    /**
     * Same navigation as goBackHomePage, but with no dialog and the current draft left as it is.
     */
    public void goBackHomePageWithoutConfirm() {
        Intent intent = new Intent(getApplicationContext(), HomeActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }
}
