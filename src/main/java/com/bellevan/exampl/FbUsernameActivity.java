/*
 * Asks for a username of at most 15 characters and returns it to the caller. A length filter caps
 * the input at 15, and the error view shows only while the text is at that cap. Tapping yes with
 * empty text shows a dialog and keeps the screen open. Otherwise the username is returned with
 * RESULT_OK and the activity finishes.
 */
package com.bellevan.exampl;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import com.bellevan.exampl.util.Util;

public class FbUsernameActivity extends BaseActivity implements View.OnClickListener {
	private EditText mUsernameEditBox;
	private View     mUsernameErr;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fb_username);
		
		findViewById(R.id.button_yes).setOnClickListener(this);
		mUsernameEditBox = (EditText)findViewById(R.id.username);
		mUsernameErr = findViewById(R.id.username_err);
		
		mUsernameEditBox.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
			@Override
			public void onTextChanged(CharSequence s, int i, int i1, int i2) {
				// Because of the filter, 15 is the cap: typing the 15th character shows the error,
				// and deleting one hides it.
				if (s != null && s.length() == 15) {
					mUsernameErr.setVisibility(View.VISIBLE);
				} else {
					mUsernameErr.setVisibility(View.GONE);
				}
			}
			@Override
			public void afterTextChanged(Editable editable) {}
		});
		
		// Pasted or typed text beyond 15 characters is cut off, so the watcher never sees a length
		// above 15.
		mUsernameEditBox.setFilters( new InputFilter[]{
				new InputFilter.LengthFilter(15)
		} );
	}
	
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.button_yes:
				String username = mUsernameEditBox.getText().toString();
				if (Util.isEmpty(username)) {
					Util.showInfoDialog(this, "Empty!", "Please enter valid username.",null);
					// Stay open so the user can enter a username
					return;
				} else {
					Intent i = new Intent();
					i.putExtra("username", username);
					setResult(RESULT_OK, i);
				}
				break;
		}
		// Reached after a non-empty username has been set as the result.
		finish();
	}
	@Override
	public void onBackPressed() {
		if (!isShowingOffline()) {

		}
		super.onBackPressed();
	}
}
