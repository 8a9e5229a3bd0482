/*
 * Offers account creation, login or skipping, and returns RESULT_OK to its caller when any of them
 * completes. RESULT_CANCELED is set first, so leaving any other way, such as with back, reports
 * cancel. Creation and login run as sub-activities matched by request code in onActivityResult.
 * After creation the user is logged in with the credentials UserManager holds, and the screen
 * finishes with RESULT_OK. Skipping asks whether to remind the user to log in later and stores
 * that choice before finishing.
 */
package com.norvatix;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.norvatix.data.user.LoginResponse;
import com.norvatix.data.user.UserManager;

public class WelcomeActivity extends Activity {

  /**
   * Request codes that match each sub-activity's result to its branch in onActivityResult.
   */
  private static final int SUBACTIVITY_LOGIN = 0x00000001;
  private static final int SUBACTIVITY_USER_CREATE = 0x00000002;

  private UserManager userManager;

  private UserManager getUserManager() {
    if (userManager == null) {
      userManager = new UserManager(this);
    }
    return userManager;
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    switch(requestCode) {
      case SUBACTIVITY_LOGIN:
        // 1] User logged in correctly, finish with OK
        // 2] User failed log in, do nothing, just wait
       if (resultCode == RESULT_OK) {
          // A failed or cancelled login leaves the screen waiting, as the comment above says.
          setResult(RESULT_OK);
          finish();
       }
      break;
      case SUBACTIVITY_USER_CREATE:
        if (resultCode == RESULT_OK) {

          // Automatically login user into applicaition:
          getUserManager();
          userManager.login(userManager.getUsername(), userManager.getPassword(),
              new UserManager.LoginHandler() {

            @Override
            public void handleResponse(LoginResponse response) {
              if (!WelcomeActivity.this.isFinishing()) {
                // The response code is not checked, so this branch finishes with RESULT_OK even
                // when the automatic login fails.
                setResult(RESULT_OK);
                finish();
              }
            }
          }, true
          );
        }
      break;
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Default result that the button paths below overwrite with RESULT_OK.
    setResult(RESULT_CANCELED);
    setContentView(R.layout.welcome);

    Button createAccoutButton = (Button)findViewById(R.id.createAccountButton);
    createAccoutButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        Intent intent = new Intent(WelcomeActivity.this, UserCreateActivity.class);
        startActivityForResult(intent, SUBACTIVITY_USER_CREATE);
      }
    });

    Button loginButton = (Button)findViewById(R.id.loginButton);
    loginButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        Intent intent = new Intent(WelcomeActivity.this, UserLoginActivity.class);
        startActivityForResult(intent, SUBACTIVITY_LOGIN);
      }
    });

    // Skip
    TextView skipView = (TextView)findViewById(R.id.welcome_skip);

    skipView.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {

        AlertDialog dialog = new AlertDialog.Builder(WelcomeActivity.this)
            .setTitle(R.string.welcome_skip_dialog_title)
            .setMessage(WelcomeActivity.this.getResources().getString(R.string.welcome_skip_dialog_message) + "\n"
                + WelcomeActivity.this.getResources().getString(R.string.welcome_skip_dialog_message2))
                .setPositiveButton(R.string.welcome_skip_dialog_remind, new DialogInterface.OnClickListener() {

              @Override
              public void onClick(DialogInterface dialog, int which) {
                // Both dialog buttons finish with RESULT_OK; they differ only in the remind flag,
                // true here and false for "don't ask".
                getUserManager().setHasToRemindToLogin(true);
                setResult(RESULT_OK);
                finish();
              }

            })
            .setNegativeButton(R.string.welcome_skip_dialog_dontask, new DialogInterface.OnClickListener() {

              @Override
              public void onClick(DialogInterface dialog, int which) {
                getUserManager().setHasToRemindToLogin(false);
                setResult(RESULT_OK);
                finish();
              }
            })
            .create();
        dialog.show();
      }
    });

  }

}
