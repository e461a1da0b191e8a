/*
 * Shows the signed-in email and last login time and offers Cancel or Logout. The caller sets these
 * values through the setters before the dialog is created. Cancel dismisses the dialog and reports
 * result 0 to the delegate. Logout runs performLogout on a new thread. That method saves workspace
 * info, re-checks the ADAL sign-in and then calls the identity endpoint. A 200 reply posts
 * LogoutEvent(true) on the event bus. Any other outcome asks the user whether to log out anyway,
 * and Yes posts LogoutEvent(false).
 */
package com.jalririx.playback.server;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.microsoft.aad.adal.AuthenticationResult;
import com.jalririx.playback.IDialogDelegate;
import com.jalririx.playback.LogoutEvent;
import com.jalririx.playback.PlaybackApplication;
import com.jalririx.playback.PlaybackUtils;
import com.jalririx.playback.R;
import com.jalririx.playback.event.BusyIndicatorEvent;
import com.jalririx.playback.json.UserIdentity;
import com.jalririx.playback.json.WorkspaceInfo;
import com.jalririx.playback.utils.DialogUtil;

import nl.belletor.adalauth.ADALUtil;
import nl.belletor.adalauth.ActionAfterLogin;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LogoutDialog extends DialogFragment implements View.OnClickListener {

    /**
     * Optional, and notified only through finishNow, which only the Cancel path reaches; the
     * Logout path dismisses without calling it.
     */
    private IDialogDelegate delegate;
    private String email;
    private long lastLogin;
    private TextView textViewMsg;
    /**
     * Read only when the view is built, so setting it after the dialog is shown has no effect.
     */
    private boolean enableLogout;
    private ProgressBar progressBar;
    /**
     * Set by the first click and never cleared, so each dialog instance acts on a single button
     * press.
     */
    private boolean busy;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Back presses and outside touches cannot close it, so the buttons are the only way out.
		setCancelable(false);
		setStyle(DialogFragment.STYLE_NO_TITLE, getTheme());
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		View view = getActivity().getLayoutInflater().inflate(
				R.layout.fragment_logout, null);

		textViewMsg = (TextView) view.findViewById(R.id.textViewMsg);
        progressBar = (ProgressBar)view.findViewById(R.id.progressbar);

        TextView textViewEmail = (TextView) view.findViewById(R.id.textViewEmail);
        textViewEmail.setText(email);
        TextView textViewLastLogin = (TextView)view.findViewById(R.id.textViewLastLogin);
        // Defaults to 0 epoch milliseconds if setLastLogin was not called.
        textViewLastLogin.setText(PlaybackUtils.formatDateTimeZ(lastLogin));

        View button = view.findViewById(R.id.btnCancel);
		button.setOnClickListener(this);
        button = view.findViewById(R.id.btnLogout);
        button.setOnClickListener(this);
        // Only the Logout button depends on the flag; Cancel stays enabled.
        button.setEnabled(enableLogout);

		builder.setView(view);

		return builder.create();
	}

	public void setDelegate(IDialogDelegate delegate) {
		this.delegate = delegate;
	}

	@Override
	public void onClick(View view) {
        if (busy) {
            return;
        }
        busy = true;

        if (view.getId() == R.id.btnLogout) {
            progressBar.setVisibility(View.VISIBLE);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    performLogout();
                }
            }).start();
        } else {
            finishNow(0);
        }
	}

	private void finishNow(int result) {
		// Dismisses first, then sends the delegate an Intent carrying the fragment tag as "_tag_"
		// and the result code as "_result_".
		super.dismiss();

		if (delegate != null) {
			Intent intent = new Intent();
			intent.putExtra("_tag_", super.getTag());
			intent.putExtra("_result_", result);
			delegate.onDialogDismissed(intent);
		}
	}

    private void performLogout() {
        // make sure to update metadata info for user, companies and current license in case it is not synced
        WorkspaceInfo.saveToPreferences();

        // Captured before dismiss because the callbacks below need the activity after the fragment
        // has been dismissed.
        final Activity activity = getActivity();

        dismiss();

        final ADALUtil adalUtil = new ADALUtil(activity);
        // simulate a login. Since user has already logged-in before, we should not get any exception
        // but will get AuthenticationResult and event.
        PlaybackApplication.postToOttoBus(new BusyIndicatorEvent(true));
        // Success and failure both lead to the same server test, so a failed sign-in check still
        // reaches the identity call and its warning path.
        adalUtil.loginIfNecessary(activity, new ActionAfterLogin() {
            @Override
            public void actionOnLoginSuccess(AuthenticationResult authenticationResult_ADAL) {
                testServerConnectionAndLogout();
            }

            @Override
            public void actionOnLoginFailure(Throwable throwable) {
                testServerConnectionAndLogout();
            }

            @Override
            public void actionOnRefreshingAccount() {
            }

            private void testServerConnectionAndLogout() {
                // Sent through the shared client, whose interceptor adds the bearer token; only
                // the status code is used.
                final Call<UserIdentity> call = MetadataServerUtil.getAPI().getMyIdentity(); // do not send license as it is not needed
                call.enqueue(new Callback<UserIdentity>() {
                    @Override
                    public void onResponse(Call<UserIdentity> call, Response<UserIdentity> response) {
                        PlaybackApplication.postToOttoBus(new BusyIndicatorEvent()); // turn off busy indicator which was turned on in performLogout
                        // Only 200 counts as reachable; for example 401 or 500 falls through to
                        // the warning.
                        if (response.code() == 200) {
                            PlaybackApplication.postToOttoBus(new LogoutEvent(true)); // all is good so just log-out
                        } else {
                            presentWarning();
                        }
                    }

                    @Override
                    public void onFailure(Call<UserIdentity> call, Throwable t) {
                        PlaybackApplication.postToOttoBus(new BusyIndicatorEvent()); // turn off busy indicator which was turned on in performLogout
                        presentWarning();
                    }

                    // Yes logs out without server confirmation; No posts nothing, so the user
                    // stays logged in and this dialog is already gone.
                    private void presentWarning() {
                        DialogUtil.confirmationDialog(activity,
                                activity.getString(R.string.license_release_problem),
                                activity.getString(R.string.logout_unable_to_release_licenses),
                                "Yes", "No", new DialogUtil.OnActionInterface() {
                                    @Override
                                    public void onOK(DialogInterface d, String user) { // allow User to log-out without server connection
                                        d.dismiss();
                                        PlaybackApplication.postToOttoBus(new LogoutEvent(false));
                                    }
                                    @Override
                                    public void onCancel() {
                                    }
                                });

                    }
                });
            }
        });
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setLastLogin(long lastLogin) {
        this.lastLogin = lastLogin;
    }

    public void setEnableLogout(boolean enableLogout) {
        this.enableLogout = enableLogout;
    }
}
