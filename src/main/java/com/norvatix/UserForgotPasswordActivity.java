/*
 * Runs the password-reset request screen. The submit button is enabled only while the email field
 * is non-empty, and a click validates the address format before calling UserManager.resetPassword.
 * The asynchronous handler re-enables the button. It then either shows a dialog confirming that a
 * reset link was sent, whose OK closes this screen with RESULT_CANCELED, or an alert for an
 * unknown address or another failure. Cancel also finishes with RESULT_CANCELED.
 */
package com.norvatix;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.norvatix.data.user.ResetPasswordResponse;
import com.norvatix.data.user.UserManager;
import com.norvatix.util.Util;

public class UserForgotPasswordActivity extends DestroyInformerHelper {	
	private static final int SUBACTIVITY_FORGOT_PASSWORD_CONFIRMATION = 1;

	private Button submitRequestButton;
	private TextView errorTextView;
	private UserManager userManager;
	private TextWatcher inputTextListener;
	
	private EditText email;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.user_forgot_password);
        
        errorTextView = (TextView)findViewById(R.id.error);
        setErrorMessage("");
                
        submitRequestButton = (Button)findViewById(R.id.submitButton);
        submitRequestButton.setOnClickListener(submitRequest());
        
        findViewById(R.id.cancelButton).setOnClickListener(cancel());
        
        email = (EditText)findViewById(R.id.email);
        
        // Initial state before the watcher is attached: the button is disabled when the email
        // field starts empty.
        enableDisableButtons();
        
        email.addTextChangedListener(inputTextListener());
	}
	
	private void enableDisableButtons() {
		if (email.getText().length() > 0) {
			submitRequestButton.setEnabled(true);
		} else {
			submitRequestButton.setEnabled(false);
		}
	}
	
	/**
	 * Created once and cached; on each edit it only recomputes the submit button state.
	 */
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
	 * The dialog is cancelable, so dismissing it with back leaves this screen open; only its OK
	 * button finishes the activity.
	 */
	private void showDialogPasswordResetLinkSent() {
    	final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		 builder.setMessage(R.string.user_forgot_password_sent_confirmation_text)
		        .setCancelable(true)
		        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
		           public void onClick(final DialogInterface dialog, final int id) {
		                dialog.cancel();
		                setResult(RESULT_CANCELED);
						finish();	
		           }
		       });
		 final AlertDialog alert = builder.create();
    	alert.show();
    }
	
	private Button.OnClickListener submitRequest() {

		return new Button.OnClickListener() {

			public void onClick(View v) {
				// Clears any earlier error text before a new attempt.
				setErrorMessage(null);
				
				if (!Util.validateEmail(email.getText().toString())) {
					Util.showAlert(R.string.user_email_invalid_title, R.string.user_email_invalid, UserForgotPasswordActivity.this);
					email.requestFocus();
				} else {
					// Disabled while the request is in flight to block duplicate submissions; it
					// is re-enabled when the handler runs.
					submitRequestButton.setEnabled(false);
					
					getUserManager().resetPassword(email.getText().toString(), new UserManager.ResetPasswordHandler() {
						public void handleResponse(ResetPasswordResponse response) {
							// Skips UI work if the response arrives after the activity began
							// finishing.
							if (!isFinishing()) {
								submitRequestButton.setEnabled(true);
								
								switch (response.getResponseCode()) {
								case ResponseCode.OK:
									showDialogPasswordResetLinkSent();
									break;
								// INVALID_USERNAME_PASSWORD is mapped to the nonexistent-email
								// message; any other non-OK code gets the generic recovery error.
								case ResponseCode.INVALID_USERNAME_PASSWORD:
									Util.showAlert(R.string.user_error_nonexistant_email, UserForgotPasswordActivity.this);
									break;
								default:
									Util.showAlert(R.string.user_error_recovery_password, UserForgotPasswordActivity.this);
									break;
								}
							}
						}	
					});
				}
			}
		};
	}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		
		if (requestCode == SUBACTIVITY_FORGOT_PASSWORD_CONFIRMATION) {
			setResult(RESULT_OK);
			finish();
		}
	}
}
