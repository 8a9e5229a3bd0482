/*
 * Lets a logged-out user log in, create an account or skip, and returns RESULT_OK to its caller
 * once a user is logged in. Login and account creation run as sub-activities, told apart in
 * onActivityResult by their request codes. After a successful account creation this screen logs in
 * itself with the credentials UserManager holds, flags cached channels for update, then finishes.
 * The header text can be replaced by passing a string resource id in EXTRAS_HEADER_TEXT_ID.
 */
package com.norvatix;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.norvatix.data.channel.ChannelManager;
import com.norvatix.data.user.LoginResponse;
import com.norvatix.data.user.UserManager;
import com.norvatix.util.Util;

public class UserWelcomeActivity extends DestroyInformerHelper {

  /**
   * Extra key whose value is a string resource id for the header; a missing key or 0 keeps the
   * layout's text.
   */
  public static final String EXTRAS_HEADER_TEXT_ID = "headerTextId";

  /**
   * Request codes that route each sub-activity's result to its branch in onActivityResult.
   */
  private static final int SUBACTIVITY_LOGIN = 1;
  private static final int SUBACTIVITY_USER_CREATE = 2;

  private UserManager userManager;

  private View.OnClickListener createAccount() {
    return new View.OnClickListener() {
      public void onClick(View v) {
        Intent intent = new Intent(UserWelcomeActivity.this, UserCreateActivity.class);
        startActivityForResult(intent, SUBACTIVITY_USER_CREATE);
      }
    };
  }

  private UserManager getUserManager() {
    if (userManager == null) {
      userManager = new UserManager(this);
    }
    return userManager;
  }

  private View.OnClickListener login() {
    return new View.OnClickListener() {
      public void onClick(View v) {
        Intent intent = new Intent(UserWelcomeActivity.this, UserLoginActivity.class);
        startActivityForResult(intent, SUBACTIVITY_LOGIN);
      }
    };
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    switch(requestCode) {
      case SUBACTIVITY_LOGIN:
        // Any other result leaves this screen open so the user can choose again.
        if (resultCode == RESULT_OK) {
          setResult(RESULT_OK);
          finish();
        }
      break;
      case SUBACTIVITY_USER_CREATE:
        // Account created, log in with its stored username and password

        if (resultCode == RESULT_OK) {
          UserManager userManager = getUserManager();
          // Login uses the username and password stored by account creation. The handler finishes
          // with RESULT_OK once logged in; a failed login shows the error and leaves this screen open.
          userManager.login(userManager.getUsername(), userManager.getPassword(),
              new UserManager.LoginHandler() {
            @Override
            public void handleResponse(LoginResponse response) {
              // Skips all UI work if the screen was closed before the login response arrived.
              if (!UserWelcomeActivity.this.isFinishing()) {
                if (response.getResponseCode() != ResponseCode.OK) {
                  Util.showAlert(R.string.error_logging_in, UserWelcomeActivity.this);
                  return;
                }
                // setResult comes before finish() so the caller receives RESULT_OK.
                setResult(RESULT_OK);
                ChannelManager.getChannelManager(UserWelcomeActivity.this).setCachedChannelsNeedUpdate(true);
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
    setContentView(R.layout.user_welcome);

    Bundle extras = getIntent().getExtras();
    if (extras != null) {
      // getInt gives 0 when the key is absent; 0 is never a valid resource id, so it works as "no
      // override".
      int headerTextId = extras.getInt(EXTRAS_HEADER_TEXT_ID, 0);
      if (headerTextId != 0) {
        ((TextView)findViewById(R.id.welcomeText)).setText(headerTextId);
      }
    }

    View loginButton = findViewById(R.id.loginButton);
    loginButton.setOnClickListener(login());
    View createAccountButton = findViewById(R.id.createAccountButton);
    createAccountButton.setOnClickListener(createAccount());
    Button skipButton = (Button)findViewById(R.id.closeButton);
    skipButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Skipping reports RESULT_CANCELED, so callers can tell it apart from a completed login.
        setResult(RESULT_CANCELED);
        finish();
      }
    });
  }

}
