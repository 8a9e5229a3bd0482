/*
 * Shows the post-sign-up confirmation layout; its continue button returns RESULT_OK and closes,
 * which UserCreateActivity treats as the end of sign-up.
 */
package com.norvatix;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

public class UserCreateConfirmationActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.user_create_confirmation);
        
        View continueButton = findViewById(R.id.continueButton);
        continueButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				setResult(RESULT_OK);
				finish();
			}
        });
	}
}
