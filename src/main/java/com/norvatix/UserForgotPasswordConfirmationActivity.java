/*
 * Shows the password-reset confirmation layout; its done button sets RESULT_OK and closes the
 * activity.
 */
package com.norvatix;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

public class UserForgotPasswordConfirmationActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.user_forgot_password_confirmation);
        
        View doneButton = findViewById(R.id.doneButton);
        doneButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(final View v) {
				setResult(RESULT_OK);
				finish();
			}
        });
	}
}
