/*
 * Shows a one-field email form for requesting a password reset, sends the address through
 * UserApi.forgotPassword and reports the outcome in an info dialog. The up button, the back key
 * and the success dialog each call showLoginScreen before the screen closes.
 */
package com.bellevan.exampl;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.bellevan.exampl.api.UserApi;
import com.bellevan.exampl.rest.RestCallback;
import com.bellevan.exampl.rest.RestErrorCallback;
import com.bellevan.exampl.util.Util;

import java.util.HashMap;

public class PasswordResetActivity extends BaseActivity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The inflated root is kept in the inherited mView as well as being set as the content
		// view.
		mView = getLayoutInflater().inflate(R.layout.activity_password_reset, null);
		setContentView(mView);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		findViewById(R.id.button_submit).setOnClickListener(this);
		toolbar.findViewById(R.id.up).setOnClickListener(this);

		((TextView) (findViewById(R.id.email).findViewById(R.id.title))).setText("Email");
		((EditText) (findViewById(R.id.email).findViewById(R.id.editbox))).setHint("Email");
		
	}

	@Override
	public void onBackPressed() {
		// While isShowingOffline() is true, back is ignored: neither showLoginScreen nor the
		// default back handling runs.
		if (!isShowingOffline()) {
			showLoginScreen();
			super.onBackPressed();
		}
	}

	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.up:
            showLoginScreen();
			finish();
            break;
        case R.id.button_submit:
        	submit();
            break;
		}
	}
	
	/**
	 * Initiate the password reset request
	 */
	private void submit() {
		String email = ((EditText) findViewById(R.id.email).findViewById(R.id.editbox)).getText().toString();
		// An empty address sends no request and shows no message.
		if (!email.isEmpty()) {
			UserApi api = new UserApi(this);
			// Both callbacks are registered before forgotPassword is called below, so the reply
			// always finds them set.
			api.setCallback(new RestCallback() {
				@Override
				public void success(Object data) {
					Util.showInfoDialog(PasswordResetActivity.this, "Your Password reset request has been submitted",
							"Please check your inbox for a link to reset your password.", 
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int idx) {
									showLoginScreen();
									finish();
								}
							});
				}
			});
			api.setErrorCallback(new RestErrorCallback() {
				@Override
				public void error(String error) {
					// Only an error keyed by "email" is shown, as "email " plus its message. Any
					// other parsed error leaves the screen unchanged.
					HashMap<String, String> err = Util.parseError(error);
					if (err.containsKey("email")) {
						Util.showInfoDialog(PasswordResetActivity.this, "Error", "email " + err.get("email"), null);
					}
				}
			});
			api.forgotPassword(email);
		}
	}
}
