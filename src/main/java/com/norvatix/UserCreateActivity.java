/*
 * Runs the account sign-up screen. The three text fields gate the create button. A click validates
 * the email format, then the username length, then the password length, and hands the values plus
 * the keep-informed checkbox to UserManager.createUser. The asynchronous handler re-enables the
 * button. On success it stores the credentials in the same lazily built UserManager and opens
 * UserCreateConfirmationActivity, and the return from that screen ends this one with RESULT_OK.
 */
package com.norvatix;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.norvatix.data.user.UserCreateResponse;
import com.norvatix.data.user.UserManager;
import com.norvatix.util.Util;

public class UserCreateActivity extends DestroyInformerHelper {
	/**
	 * Request code passed to startActivityForResult and matched in onActivityResult; both places
	 * must use the same value.
	 */
	private static int SUBACTIVITY_CREATE_CONFIRMATION = 1;
	
	private Button createAccountButton;
	private TextView errorTextView;
	private UserManager userManager;
	/**
	 * One watcher instance, created on first use, is shared by all three fields because it only
	 * re-evaluates the button state.
	 */
	private TextWatcher inputTextListener;
	
	private EditText username;
	private EditText email;
	private EditText password;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.user_create);
        
        errorTextView = (TextView)findViewById(R.id.error);
        setErrorMessage("");
                
        createAccountButton = (Button)findViewById(R.id.createButton);
        createAccountButton.setOnClickListener(createUser());
        
        findViewById(R.id.cancelButton).setOnClickListener(cancel());
        
        username = (EditText)findViewById(R.id.username);
        username.setFilters(_getUserNameFilter());
        
        email = (EditText)findViewById(R.id.email);
        password = (EditText)findViewById(R.id.password);
        
        // Sets the initial button state before the watchers are attached, so a screen opening with
        // empty fields starts with create disabled.
        enableDisableButtons();
        
        username.addTextChangedListener(inputTextListener());
        email.addTextChangedListener(inputTextListener());
        password.addTextChangedListener(inputTextListener());
	}
	
	/**
	 * Create is enabled only when username, password and email each hold at least one character;
	 * the real length and format rules are applied later, on click.
	 */
	private void enableDisableButtons() {
		createAccountButton.setEnabled((username.getText().length() > 0 &&
				password.getText().length() > 0 &&
				email.getText().length() > 0));
	}
	
	private TextWatcher inputTextListener() {
		if (inputTextListener == null) {
			inputTextListener = new TextWatcher() {
				public void afterTextChanged(Editable editable) {
				}
	
				public void beforeTextChanged(CharSequence s, int start, int count,
						int after) {
				}
	
				public void onTextChanged(CharSequence s, int start, int before,
						int count) {
					enableDisableButtons();
				}
			};
		}
		
		return inputTextListener;
	}
	
	private void setErrorMessage(String message) {
		errorTextView.setText(message);
	}
	
	private UserManager getUserManager() {
		if (userManager == null) {
			userManager = new UserManager(this);
		}
		
		return userManager;
	}
	
	private Button.OnClickListener cancel() {
		return new Button.OnClickListener() {
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();	
			}
		};
	}
	
	/**
	 * Filters run in array order: the first lowercases inserted text, then LengthFilter caps the
	 * field at 16 characters.
	 */
	private InputFilter[] _getUserNameFilter() {
		return new InputFilter[] {
				new InputFilter() {
					public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
						// Returning null tells the framework to keep the inserted range unchanged,
						// which is the result when no uppercase character is found.
						CharSequence result = null;
						
						if (start < end) {
							for (int index = start; index < end; index++) {
								// If any character in the inserted range is uppercase, the whole
								// range is lowercased, e.g. pasting "JoeB" yields "joeb"; spans
								// from a Spanned source are copied onto the replacement so styling
								// survives.
								if (Character.isUpperCase(source.charAt(index))) {
									int targetLength = end - start;

									char[] targetText = new char[targetLength];
									TextUtils.getChars(source, start, end, targetText, 0);

									String lowerCaseResult = new String(targetText)
											.toLowerCase();

									if (source instanceof Spanned) {
										SpannableString spannableString = new SpannableString(
												lowerCaseResult);

										TextUtils.copySpansFrom((Spanned) source, start,
												end, null, spannableString, 0);

										result = spannableString;
									} else {
										result = lowerCaseResult;
									}
								}
							}
						}

						return result;
					}
				},
				
				new InputFilter.LengthFilter(16) };
	}
	
	private Button.OnClickListener createUser() {

		return new Button.OnClickListener() {

			public void onClick(View v) {
				// Checks stop at the first failure in this order: email format, username of at
				// least 4 characters, password of at least 6. For example, a valid email with
				// username "abc" shows the username-length alert and focuses that field.
				if (!Util.validateEmail(email.getText().toString())) {
					Util.showAlert(R.string.user_email_invalid_title, R.string.user_email_invalid, UserCreateActivity.this);
					email.requestFocus();
				} else if (username.getText().length() < 4) {
					Util.showAlert(R.string.user_username_length_title, R.string.user_username_length, UserCreateActivity.this);
					username.requestFocus();
				} else if (password.getText().length() < 6) {
					Util.showAlert(R.string.user_password_length_title, R.string.user_password_length, UserCreateActivity.this);
					password.requestFocus();
				} else {
					CheckBox keepMeInformedCheckBox = (CheckBox)findViewById(R.id.keepInformed);
					boolean keepMeInformed = keepMeInformedCheckBox.isChecked();
					// Disabled so a second tap cannot send another request while this one is
					// pending; the handler re-enables it.
					createAccountButton.setEnabled(false);
					
					getUserManager().createUser(
						username.getText().toString(), 
						email.getText().toString(), 
						password.getText().toString(), 
						keepMeInformed, 
						new UserManager.UserCreateHandler() {
							public void handleResponse(UserCreateResponse response) {
								// The response arrives asynchronously and may come after the
								// screen started closing, so the UI is touched only while it is
								// still active.
								if (!isFinishing()) {
									createAccountButton.setEnabled(true);
									
									switch (response.getResponseCode()) {
									case ResponseCode.OK:
										//Proceed to continue screen
										UserManager um = getUserManager();
										// The credentials saved are read from the fields when the
										// response arrives, before the confirmation screen opens.
										um.setUsername(username.getText().toString());
										um.setPassword(password.getText().toString());
										um.setEmail(email.getText().toString());
										
										Intent i = new Intent(UserCreateActivity.this, UserCreateConfirmationActivity.class);
										startActivityForResult(i, SUBACTIVITY_CREATE_CONFIRMATION);
										break;
									case ResponseCode.USER_ALREADY_EXISTS:
										Util.showAlert(R.string.user_exists_title, R.string.user_exists, UserCreateActivity.this);
										username.requestFocus();
										break;
									case ResponseCode.USER_EMAIL_EXISTS:
										Util.showAlert(R.string.user_email_exists_title, R.string.user_email_exists, UserCreateActivity.this);
										email.requestFocus();
										break;
									default:
										Util.showAlert(R.string.error_creating_user, UserCreateActivity.this);
									}
								}
						}	
					});
				}
			}
		};
	}
	
	/**
	 * Any return from the confirmation screen, including pressing back there, ends sign-up with
	 * RESULT_OK because resultCode is not checked.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		
		if (requestCode == SUBACTIVITY_CREATE_CONFIRMATION) {
			setResult(RESULT_OK);
			finish();
		}
	}
}
