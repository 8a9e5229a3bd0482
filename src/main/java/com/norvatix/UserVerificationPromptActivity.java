/*
 * Prompts a user whose account is not verified to resend the verification mail or to sign in with
 * another account, and reports back through the activity result. RESULT_OK means a verified
 * account is logged in, either already at start or after the login screen returns; RESULT_CANCELED
 * comes from the cancel button or from confirming the "link sent" dialog. Signing in with another
 * account sends a logout request and at once starts the login screen, without waiting for the
 * logout response. onActivityResult then decides whether the new login ends the prompt.
 */
package com.norvatix;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.norvatix.data.user.LogoutResponse;
import com.norvatix.data.user.UserManager;
import com.norvatix.data.user.VerifyAccountResponse;
import com.norvatix.ui.SmartToast;
import com.norvatix.util.Util;

public class UserVerificationPromptActivity extends DestroyInformerHelper {

  public static final String TAG = Util.generateTAG(UserVerificationPromptActivity.class);

  private UserManager userManager;

  /**
   * Request code that routes the login screen's result into onActivityResult.
   */
  private static final int SUBACTIVITY_LOGIN = 0x00000001;

  private View.OnClickListener finishListener() {
    return new View.OnClickListener() {
      public void onClick(View v) {
        // The caller learns the prompt was dismissed without a verified login.
        setResult(RESULT_CANCELED);
        finish();
      }
    };
  }

  private UserManager getUserManager() {
    if (userManager == null) {
      userManager = new UserManager(this);
    }
    return userManager;
  }

  private View.OnClickListener loginListener() {
    return new View.OnClickListener() {
      public void onClick(View v) {
        // The logout runs asynchronously while the login screen below is already starting, so its
        // handler may fire while login is on top; it only shows toasts or logs and never
        // navigates.
        getUserManager().logout(new UserManager.LogoutHandler() {

          @Override
          public void handleResponse(LogoutResponse response) {
            if (!UserVerificationPromptActivity.this.isFinishing()) {
              switch (response.getResponseCode()) {
                case ResponseCode.OK:
                  SmartToast.makeText(getApplicationContext(), R.string.user_logged_out, Toast.LENGTH_LONG).show();
                  return;
                case ResponseCode.USER_NOT_LOGGED_IN:
                  // If user is logged out (or not logged in at all)
                  Util.debug(TAG, "WARNING!!! This situation must not happend ever! User is already logged out");
                  // Nothing is shown to the user on this path, only a debug log.
                  return;
              }
              // Any response code other than the two handled ones ends here.
              SmartToast.makeText(getApplicationContext(), R.string.error_logging_out, Toast.LENGTH_LONG).show();
            }
          }
        });

        Intent intent = new Intent(UserVerificationPromptActivity.this, UserLoginActivity.class);
        startActivityForResult(intent, SUBACTIVITY_LOGIN);
      }
    };
  }

  private void showDialogVerificationLinkSent() {
    AlertDialog.Builder builder = new AlertDialog.Builder(UserVerificationPromptActivity.this);
    builder
    .setMessage(R.string.account_verification_link_sent)
    .setCancelable(true)
    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog,int id) {
        dialog.cancel();
        // Confirming the dialog closes the prompt with RESULT_CANCELED, since the account is still
        // unverified at this point; dismissing the dialog with back skips this handler and leaves
        // the prompt open.
        setResult(RESULT_CANCELED);
        finish();
      }
    });
    builder.create().show();
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    switch (requestCode) {
      case SUBACTIVITY_LOGIN:
        // Only RESULT_OK is handled; a cancelled login returns silently to the prompt.
        switch (resultCode) {
          case RESULT_OK:
            // The newly logged-in account can itself be unverified; then the prompt stays open
            // with a toast so the user can resend or try another account.
            if (getUserManager().isAccountVerified()) {
              Util.debug(TAG, "SUCCESS! User logged in with verified account");
              setResult(RESULT_OK);
              finish();
            } else {
              SmartToast.makeText(getApplicationContext(), R.string.user_verification_prompt_login_incorrect, Toast.LENGTH_LONG).show();
            }
            break;
        }
        break;
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.user_verification_prompt);

    // If already verified, the activity finishes at once with RESULT_OK and the buttons below
    // never get listeners.
    if (getUserManager().isAccountVerified()) {
      // This Activity should not have been called for a verified account.
      Util.debug(TAG, "WARNING! Account was already verified! Call of this Activity is wrong!!!");
      setResult(RESULT_OK);
      finish();
    } else {

      Button sendVerificationButton = (Button)findViewById(R.id.sendVerificationButton);
      sendVerificationButton.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {

          // Sending verification e-mail

          getUserManager().verifyAccount(new UserManager.VerifyAccountHandler() {
            @Override
            public void handleResponse(VerifyAccountResponse response) {
              if (!UserVerificationPromptActivity.this.isFinishing()) {
                // OK opens the dialog whose button closes the prompt; any other code gives a short
                // toast and keeps the prompt open.
                if (response.getResponseCode() == ResponseCode.OK) {
                  // Set message informing mail was sent
                  showDialogVerificationLinkSent();
                } else {
                  Toast.makeText(UserVerificationPromptActivity.this,
                      R.string.error_sending_verification_link, Toast.LENGTH_SHORT).show();
                }
              }
            }
          });

        }
      });

      Button loginAnotherButton = (Button)findViewById(R.id.loginAnotherButton);
      loginAnotherButton.setOnClickListener(loginListener());

      // Finish activity button
      Button cancelButton = (Button)findViewById(R.id.cancelButton);
      cancelButton.setOnClickListener(finishListener());
    }
  }

}
