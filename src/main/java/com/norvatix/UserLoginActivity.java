/*
 * Runs the login screen. The fields are prefilled from credentials held by UserManager, and the
 * login button sends them to UserManager.login. Its asynchronous handler finishes with RESULT_OK
 * on success, or shows an alert for bad credentials, suspension or another failure. When
 * UserManager reports the other-phone flag, the screen shows a warning and a link that composes an
 * email to a configured address, and it changes the title and error text. The forgot-password link
 * opens UserForgotPasswordActivity, and cancel clears the other-phone flag before finishing with
 * RESULT_CANCELED.
 */
package com.norvatix;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.norvatix.data.user.LoginResponse;
import com.norvatix.data.user.UserManager;
import com.norvatix.util.Util;

public class UserLoginActivity extends DestroyInformerHelper {
	private final static int SUBACTIVITY_FORGOT_PASSWORD = 1;
	private TextView errorTextView;
	private TextView forgotPassword;
	private UserManager userManager;
	private Button loginButton;
	
	private EditText username;
	private EditText password;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.user_login);

        errorTextView = (TextView)findViewById(R.id.error);
        setErrorMessage("");
        
        Button cancelButton = (Button)findViewById(R.id.cancelButton);
        cancelButton.setOnClickListener(cancelListener());
                
        loginButton = (Button)findViewById(R.id.loginButton);
        loginButton.setOnClickListener(loginListener());
        
        username = (EditText)findViewById(R.id.username);
        password = (EditText)findViewById(R.id.password);
        
        // The first getUserManager call creates the field that the isOtherPhone check and
        // cancelListener later read directly, so this must run before them.
        String usernameToSet = getUserManager().getUsername();
        String passwordToSet = getUserManager().getPassword();
        
       	// Null stored values become empty text, so the fields never receive null.
       	username.setText((usernameToSet != null) ? usernameToSet : "");
        password.setText((passwordToSet != null) ? passwordToSet : "");
        
        // initialized after the text is set
        username.addTextChangedListener(enableDisableLoginButton(loginButton));
        
        forgotPassword = (TextView)findViewById(R.id.forgotPasswordLink);
        forgotPassword.setOnClickListener(forgotLinkListener());
            
        if (userManager.isOtherPhone()) {
        	findViewById(R.id.otherPhoneWarning).setVisibility(View.VISIBLE);
        	View otherPhoneLink = findViewById(R.id.otherPhoneLink);
        	otherPhoneLink.setVisibility(View.VISIBLE);

        	otherPhoneLink.setOnClickListener(new Button.OnClickListener() {
        		public void onClick(final View v) {
        			// Compose email
        			Intent i = new Intent(Intent.ACTION_SEND);
        			i.setType("plain/text");
        			String[] sendTo = { getResources().getString(R.string.multiple_login_email_address) };
        			i.putExtra(Intent.EXTRA_EMAIL, sendTo);
        			i.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.multiple_login_email_subject));
        			startActivity(Intent.createChooser(i, getResources().getString(R.string.action_chooser_title)));
				}     		
        	});

        	setTitle(R.string.multiple_login_title);
        	// Replaces the blank error text set at the start with the multiple-login message.
        	setErrorMessage(R.string.multiple_login_message);
        }
	}
	
	/**
	 * Only username edits toggle the button: it is enabled when the username has at least one
	 * character, and password changes do not affect it.
	 */
	private TextWatcher enableDisableLoginButton(final Button loginButton) {
		return new TextWatcher() {
			public void afterTextChanged(Editable editable) {}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {}

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if (username.getText().toString().length() > 0) {
					loginButton.setEnabled(true);
				} else {
					loginButton.setEnabled(false);
				}
			}
		};
	}
	
	private void setErrorMessage(String message) {
		errorTextView.setText(message);
	}
	
	/**
	 * Overload taking a string resource id, used for the multiple-login message.
	 */
	private void setErrorMessage(int resourceId) {
		errorTextView.setText(getText(resourceId));
	}
	
	private UserManager getUserManager() {
		if (userManager == null) {
			userManager = new UserManager(this);
		}
		
		return userManager;
	}
	
	private Button.OnClickListener cancelListener() {
		return new Button.OnClickListener() {
			public void onClick(View v) {			
				// The other-phone flag is cleared in UserManager before RESULT_CANCELED is
				// returned.
				userManager.setOtherPhone(false);
				setResult(RESULT_CANCELED);
				finish();	
			}
		};
	}
	
	private Button.OnClickListener forgotLinkListener() {
		return new Button.OnClickListener() {
			public void onClick(View v) {		
				Intent i = new Intent(UserLoginActivity.this, UserForgotPasswordActivity.class);
				startActivityForResult(i, SUBACTIVITY_FORGOT_PASSWORD);
			}
		};
	}

	private Button.OnClickListener loginListener() {
		return new Button.OnClickListener() {

			public void onClick(View v) {				
				// Disabled until the handler runs, so taps during a pending login do not send
				// duplicate requests.
				loginButton.setEnabled(false);
				
				getUserManager().login(
						username.getText().toString(),
						password.getText().toString(),
						new UserManager.LoginHandler() {
							public void handleResponse(final LoginResponse response) {
								// The response is asynchronous, so the UI is touched only if the
								// activity is not already finishing.
								if (!isFinishing()) {
									loginButton.setEnabled(true);
									switch (response.getResponseCode()) {
									case ResponseCode.OK:
										setResult(RESULT_OK);
										finish();
										break;
									case ResponseCode.INVALID_USERNAME_PASSWORD:
										Util.showAlert(R.string.wrong_username_password, UserLoginActivity.this);
										username.requestFocus();
										break;
									case ResponseCode.ACCOUNT_SUSPENDED:
										Util.showAlert(R.string.account_suspended, UserLoginActivity.this);
										username.requestFocus();
										break;
									// Every failure, including unknown codes, returns focus to the
									// username field.
									default:
										Util.showAlert(R.string.error_logging_in, UserLoginActivity.this);
										username.requestFocus();
									}
								}
							}
						}, true);
			}
		};
	}
}
