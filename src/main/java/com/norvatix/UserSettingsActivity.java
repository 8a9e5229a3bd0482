/*
 * Shows the account screen for the signed-in user: a "logged in as" line, the verification state
 * with a link to resend the verification mail, an optional development-mode marker, and logout and
 * close buttons. One UserManager is created on first use and shared by onCreate and every click
 * handler. Logout and verification are asynchronous UserManager calls whose handlers first check
 * isFinishing(), so a late response does nothing once the screen is closing. A logout answered
 * with OK opens the welcome screen and closes this one; USER_NOT_LOGGED_IN opens the welcome
 * screen but leaves this one beneath it.
 */
package com.norvatix;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.norvatix.data.user.LogoutResponse;
import com.norvatix.data.user.UserManager;
import com.norvatix.data.user.VerifyAccountResponse;
import com.norvatix.ui.SmartToast;
import com.norvatix.util.Util;

public class UserSettingsActivity extends DestroyInformerHelper {

  public static final String TAG = Util.generateTAG(UserSettingsActivity.class);

  private UserManager userManager;

  private Button logoutButton;

  private View.OnClickListener finishListener() {
    return new View.OnClickListener() {
      public void onClick(View v) {
        UserSettingsActivity.this.finish();
      }
    };
  }

  /**
   * Lazily creates the UserManager and keeps it in the field, so all callers in this activity work
   * with the same instance.
   */
  private UserManager getUserManager() {
    if (userManager == null) {
      userManager = new UserManager(this);
    }
    return userManager;
  }

  private View.OnClickListener logoutListener() {
    return new View.OnClickListener() {
      public void onClick(View v) {
        // Disabled while the logout request is pending so repeated taps cannot queue more
        // requests; the handler enables it again when a response arrives, unless the activity is
        // finishing.
        logoutButton.setEnabled(false);
        getUserManager().logout(new UserManager.LogoutHandler() {

          @Override
          public void handleResponse(LogoutResponse response) {
            // The response can arrive after the user has left the screen; touching views or
            // starting activities then is skipped.
            if (!isFinishing()) {
              logoutButton.setEnabled(true);
              switch (response.getResponseCode()) {
                case ResponseCode.OK:
                  SmartToast.makeText(getApplicationContext(), R.string.user_logged_out, Toast.LENGTH_LONG).show();
                  // The welcome screen is started before finish(), so the task never shows an
                  // empty gap and back does not return to this screen.
                  startUserSettingsLoggedOut();
                  finish();
                  return;
                case ResponseCode.USER_NOT_LOGGED_IN:
                  // If user is logged out (or not logged in at all)
                  startUserSettingsLoggedOut();
                  // No finish() here, so this screen stays in the back stack under the welcome
                  // screen.
                  return;
              }
              // Reached for every response code other than OK and USER_NOT_LOGGED_IN, because both
              // handled cases return.
              SmartToast.makeText(getApplicationContext(), R.string.error_logging_out, Toast.LENGTH_LONG).show();
            }
          }
        });
      }
    };
  }

  /**
   * GONE, not INVISIBLE, so the marker takes no layout space when hidden.
   */
  private void showDevMode(boolean show) {
    if (show) {
      findViewById(R.id.developmentModeText).setVisibility(View.VISIBLE);
    } else {
      findViewById(R.id.developmentModeText).setVisibility(View.GONE);
    }
  }

  private void showDialogVerificationLinkSent() {
    AlertDialog.Builder builder = new AlertDialog.Builder(UserSettingsActivity.this);
    builder
    .setMessage(R.string.account_verification_link_sent)
    .setCancelable(true)
    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog,int id) {
        // Only closes the dialog; the settings screen stays open.
        dialog.cancel();
      }
    });
    builder.create().show();
  }

  private void startUserSettingsLoggedOut() {
    Intent intent = new Intent(this, UserWelcomeActivity.class);
    this.startActivity(intent);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.user_settings);

    // Logged in as
    String loggedInAs = getString(R.string.logged_in_as);
    TextView loggedInTextView = (TextView)findViewById(R.id.loggedInAs);
    // Each "%name%" in the logged_in_as text is replaced with the stored username, taken as it is.
    String username = getUserManager().getUsername();
    loggedInTextView.setText(loggedInAs.replace("%name%", username != null ? username : ""));


    // Is_verfied (account)
    if (getUserManager().isAccountVerified()) {
      TextView accountVerificationTextView = (TextView)findViewById(R.id.accountVerified);
      accountVerificationTextView.setText(R.string.account_verified);

      // A verified account has nothing to resend, so the link is removed from the layout.
      findViewById(R.id.sendVerificationLink).setVisibility(View.GONE);
    } else {
      TextView accountVerificationTextView = (TextView)findViewById(R.id.accountVerified);
      accountVerificationTextView.setText(R.string.account_not_verified);

      TextView verifyAccountLink = (TextView)findViewById(R.id.sendVerificationLink);
      verifyAccountLink.setVisibility(View.VISIBLE);

      verifyAccountLink.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {

          getUserManager().verifyAccount(new UserManager.VerifyAccountHandler() {
            @Override
            public void handleResponse(VerifyAccountResponse response) {
              if (!UserSettingsActivity.this.isFinishing()) {
                // OK shows the confirmation dialog; any other code gives a short error toast and
                // leaves the link usable for another try.
                if (response.getResponseCode() == ResponseCode.OK) {
                  // Set message informing mail was sent
                  showDialogVerificationLinkSent();
                } else {
                  Toast.makeText(UserSettingsActivity.this,
                      R.string.error_sending_verification_link, Toast.LENGTH_SHORT).show();
                }
              }
            }
          });

        }
      });
    }

    // Is development setting on
    if (getUserManager().getLoggedInUser() != null) {
      // Without a stored user object the marker keeps whatever visibility the layout gives it.
      boolean isDevelopmentSettingsOn = getUserManager().getLoggedInUser().isDevSettings();
      showDevMode(isDevelopmentSettingsOn);
    }

    this.logoutButton = (Button)findViewById(R.id.logoutButton);
    // The logout handler reads the logoutButton field, so it is assigned on the line above before
    // any click can reach the listener.
    this.logoutButton.setOnClickListener(logoutListener());

    // Finish (cancel) button
    Button cancelButton = (Button)findViewById(R.id.cancelButton);
    cancelButton.setOnClickListener(finishListener());
  }

}
