/*
 * Manages the signed-in account: it sends register, login, logout, password-reset and
 * verify-account requests over HTTP, keeps the resulting credentials in the default
 * SharedPreferences, and keeps the user object in a process-wide state singleton. Register,
 * logout, reset and verify share one HttpTask slot, so starting one cancels any unfinished earlier
 * one, while login goes through the download queue instead. Each request reports back through its
 * own handler interface. A response code of 0 is treated as success, and -1 is built locally for
 * I/O, JSON or network failures. Being logged in means only that a login token is stored.
 */
package com.norvatix.data.user;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.norvatix.App;
import com.norvatix.R;
import com.norvatix.ResponseCode;
import com.norvatix.data.DownloadManager;
import com.norvatix.data.DownloadTask;
import com.norvatix.data.Response;
import com.norvatix.data.NorvatixState;
import com.norvatix.data.channel.ChannelManager;
import com.norvatix.util.HttpManager;
import com.norvatix.util.UriHelper;
import com.norvatix.util.Util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpHost;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class UserManager {

    private static final String TAG = Util.generateTAG(UserManager.class);
    /**
     * Host given to every HttpTask below; login does not use it because it is queued as a
     * DownloadTask.
     */
    private static final HttpHost HTTP_HOST = new HttpHost("m.mobile.example", 80, "http");

    private static final String LOGIN_URL = "/phone/user/login";
    private static final String CREATE_USER_URL = "/phone/user/register";
    private static final String LOGOUT_URL = "/phone/user/logout";
    private static final String RESET_PASSWORD_URL = "/phone/user/resetpassword";
    private static final String VERIFY_ACCOUNT_URL = "/user/api/verify_account/";

    /**
     * Shared by createUser, logout, resetPassword and verifyAccount. Each of them replaces it and
     * first cancels the previous task if it has not finished, so only the most recent of these
     * four requests keeps running.
     */
    private HttpManager.HttpTask currentTask;
    private Context context;
    private ChannelManager channelManager;
    private SharedPreferences preferences;

    /**
     * Only the context is stored here; the preferences and channel manager are resolved lazily
     * from it on first use.
     */
    public UserManager(Context context) {
        this.context = context;
    }

    private ChannelManager getChannelManager() {
        if (channelManager == null) { channelManager = ChannelManager.getChannelManager(context); }
        return channelManager;
    }

    private SharedPreferences getPreferences() {
        if (preferences == null) {
            preferences = PreferenceManager.getDefaultSharedPreferences(this.context);
        }
        return preferences;
    }

    /**
     * Changes only the in-memory user; credentials in preferences are written separately by the
     * setters.
     */
    private void setLoggedInUser(User loggedInUser) {
        NorvatixState.getInstance().setUser(loggedInUser);
    }

    /**
     * Returns a new list that holds a single token pair when a token is stored, or an empty list
     * otherwise. It never returns null, so callers can append it to any request.
     */
    public List<BasicNameValuePair> authenticationParameters() {
        ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        if (isLoggedIn()) {
            params.add(new BasicNameValuePair("token", getToken()));
        }
        return params;
    }

    public void createUser(String username, String email, String password, UserCreateHandler createUserHandler) {
        createUser(username, email, password, false, createUserHandler);
    }

    /**
     * Unlike the other requests, this one posts a JSON body, and the basic parameters go into the
     * query string of the path. Registering stores no token or credentials, so the user is not
     * logged in afterwards.
     */
    public void createUser(String username, String email, String password, boolean keepNotified, final UserCreateHandler createUserHandler) {
        try {
            Uri.Builder builder = new Uri.Builder();
            builder.path(CREATE_USER_URL);
            UriHelper.getInstance().appendBasicParams(builder);

            HttpPost post = new HttpPost(builder.build().toString());
            JSONObject json = new JSONObject();
            json.put("username", username);
            json.put("email", email);
            json.put("password", password);
            json.put("keep_notified", keepNotified);
            post.setEntity(new StringEntity(json.toString()));
            Util.debug(TAG, "Creating user: " + username);

            // An unfinished logout, reset or verify request started earlier is cancelled so that
            // the shared slot can be reused.
            if(currentTask != null && currentTask.getStatus() != AsyncTask.Status.FINISHED){
                currentTask.cancel(true);
            }

            currentTask = new HttpManager.HttpTask(HTTP_HOST, new HttpManager.ResponseHandler() {

                public void handleResponse(String responseString) throws IOException {
                    try {
                        Util.debug(TAG, "Create user response: " + responseString);

                        JSONObject jsonResponse = new JSONObject(responseString);
                        UserCreateResponse newUserResponse = UserCreateResponse.parseResponse(jsonResponse);

                        // On success only the channel cache is marked stale; nothing about the new
                        // account is saved locally.
                        if (newUserResponse.getResponseCode() == 0) {
                            // user created
                            getChannelManager().setCachedChannelsNeedUpdate(true);
                        }
                        createUserHandler.handleResponse(newUserResponse);
                    } catch (JSONException e){
                        Log.e(TAG, "this shouldn't be happening", e);
                        // A reply that is not valid JSON still reaches the handler, as a response
                        // with code -1.
                        createUserHandler.handleResponse(new UserCreateResponse(-1));
                    }
                }

                public void handleException(Exception exception){
                    Log.e(TAG, "error when creating user", exception);
                    createUserHandler.handleResponse(new UserCreateResponse(-1));
                }
            });
            currentTask.execute(post);
        } catch (Exception e) {
            Toast.makeText(context, R.string.error_creating_user, Toast.LENGTH_SHORT).show();
            Log.e(TAG, "There was a problem when creating user...", e);
        }
    }

    /**
     * Uses the in-memory user first. Only when that is missing and a token is stored does it
     * rebuild the user from the JSON saved under the user-object key, and it caches the result
     * back into the shared state.
     */
    public User getLoggedInUser() {
        Util.debug(TAG, "getLoggedInUser");
        User user = NorvatixState.getInstance().getUser();
        if (user == null && isLoggedIn()) {
            try {
                String userJson = getPreferences().getString("settings.user.object", null);
                if (userJson != null) {
                    user = User.parse(new JSONObject(userJson));
                    NorvatixState.getInstance().setUser(user);
                }
            } catch (JSONException e) {
                // On bad JSON the method returns null and leaves the shared state unset, so the
                // next call parses the stored JSON again.
                Log.e(TAG, "getLoggedInUser");
            }
        }
        return user;
    }

    public String getPassword() {
        return getPreferences().getString("settings.user.password", null);
    }

    public String getToken() {
        return getPreferences().getString("settings.user.logintoken", null);
    }

    public String getUsername() {
        return getPreferences().getString("settings.user.username", null);
    }


    /**
     * Defaults to true when the flag has never been written.
     */
    public boolean hasToRemindToLogin() {
        return getPreferences().getBoolean("settings.user.remindtologin", true);
    }

    /**
     * True only for ACTIVATED. UserState.parse maps unknown or missing state strings to ACTIVATED,
     * so such users also count as verified here.
     */
    public boolean isAccountVerified() {
        if (getLoggedInUser() != null) {
            Util.debug(TAG, "isAccountVerified:state:" + getLoggedInUser().getState());
            if (getLoggedInUser().getState().equals(UserState.ACTIVATED)) {
                return true;
            }
        }
        return false;
    }

    public boolean isDeveloper() {
        User loggedUser = getLoggedInUser();
        return loggedUser != null && loggedUser.isDevSettings();
    }

    /**
     * Checks only that a token is stored; it does not require a user object or a password.
     */
    public boolean isLoggedIn() {
        String token = getPreferences().getString("settings.user.logintoken", null);
        return token != null;
    }

    public boolean isOtherPhone() {
        return getPreferences().getBoolean("settings.user.otherphone", false);
    }

    /**
     * Needs both the username and the password. Logout and an other-phone login failure clear the
     * password, so this returns false afterwards even though the username is kept.
     */
    public boolean isUserSet() {
        return getPreferences().getString("settings.user.username", null) != null
                && getPreferences().getString("settings.user.password", null) != null;
    }

    /**
     * Logs in again with the stored credentials, without forcing.
     */
    public void login(LoginHandler loginHandler) {
        login(getUsername(), getPassword(), loginHandler);
    }

    public void login(String username, String password, LoginHandler loginHandler) {
        login(username, password, loginHandler, false);
    }

    /**
     * The force flag is sent as the text "true" or "false". Unlike the other requests, this one
     * does not use or cancel currentTask.
     */
    public void login(final String username, final String password, final LoginHandler loginHandler, boolean force) {
        try {
            Util.debug(TAG, "logging in user " + username);

            ArrayList<NameValuePair> requestParameters = new ArrayList<NameValuePair>();
            UriHelper.getInstance().appendBasicParams(requestParameters);
            requestParameters.add(new BasicNameValuePair("username", username));
            requestParameters.add(new BasicNameValuePair("password", password));
            requestParameters.add(new BasicNameValuePair("force", Boolean.toString(force)));

            // Only the path is given here; the request is sent by the download queue and not by an
            // HttpTask with HTTP_HOST.
            HttpPost post = new HttpPost(LOGIN_URL);

            // put the parameters in the post body
            post.setEntity(new UrlEncodedFormEntity(requestParameters));

            // do post
            DownloadTask downloadTask = new DownloadTask("USER-LOGIN");
            downloadTask.post = post;
            Util.debug(TAG, "login post:" + post);

            downloadTask.setHandler(
                    new HttpManager.ResponseHandler() {
                        @Override
                        public void handleException(Exception exception) {
                            Log.e(TAG, "There was a problem when loging in...", exception);
                            loginHandler.handleResponse(new LoginResponse(-1));
                        }

                        @Override
                        public void handleResponse(String responseString) throws IOException {

                            try {
                                Util.debug(TAG, "Login response received");

                                // check the success of the request
                                LoginResponse loginResponse = LoginResponse.parseResponse(new JSONObject(responseString));
                                // On success the user, username, password and token are stored,
                                // and the other-phone flag is cleared. Preferences are then
                                // re-initialised and the channel cache is marked stale, so channel
                                // data is fetched again for this account.
                                if (loginResponse.getResponseCode() == 0) {
                                    setLoggedInUser(loginResponse.getUser());
                                    setUsername(username);
                                    setPassword(password);
                                    setToken(loginResponse.getToken());
                                    setOtherPhone(false);
                                    App.getInstance().initPreferences();
                                    getChannelManager().setCachedChannelsNeedUpdate(true);
                                }
                                else {
                                    // When the account is logged in on another phone, the stored
                                    // password is dropped and the flag is set. isUserSet then
                                    // returns false, and the stored credentials cannot simply be
                                    // replayed.
                                    if (loginResponse.getResponseCode() == ResponseCode.USER_LOGGED_IN_OTHER_PHONE) {
                                        setPassword(null);
                                        setOtherPhone(true);
                                    }
                                    // Every failed login clears the token, so isLoggedIn returns
                                    // false afterwards even if a session existed before.
                                    setToken(null);
                                }
                                loginHandler.handleResponse(loginResponse);
                            } catch (JSONException e){
                                Log.e(TAG, "this shouldn't be happening", e);
                                loginHandler.handleResponse(new LoginResponse(-1));
                            }
                        }
                    }
            );
            // Puts the login at the front of the download queue, ahead of tasks that were queued
            // earlier.
            DownloadManager.getInstance().addToTop(downloadTask);

        } catch (IOException e) {
            Log.e(TAG, "There was a problem when login in", e);
            LoginResponse loginResponse = new LoginResponse(-1);
            loginHandler.handleResponse(loginResponse);
        }
    }

    /**
     * Local state is cleared only when the server confirms the logout. The username stays stored,
     * so it can be used to fill in the next login.
     */
    public void logout(final LogoutHandler logoutHandler) {
        Util.debug(TAG, "logging out user " + getUsername());

        try {
            ArrayList<NameValuePair> requestParameters = new ArrayList<NameValuePair>();
            UriHelper.getInstance().appendBasicParams(requestParameters);

            HttpPost post = new HttpPost(LOGOUT_URL);

            // put the parameters in the post body
            post.setEntity(new UrlEncodedFormEntity(requestParameters));

            // do post
            if(currentTask != null && currentTask.getStatus() != AsyncTask.Status.FINISHED){
                currentTask.cancel(true);
            }

            currentTask = new HttpManager.HttpTask(HTTP_HOST, new HttpManager.ResponseHandler() {
                @Override
                public void handleException(Exception exception) {
                    Log.e(TAG, "There was a problem when loging in...", exception);
                    logoutHandler.handleResponse(new LogoutResponse(-1));
                }

                @Override
                public void handleResponse(String responseStrings) throws IOException {
                    try {
                        Util.debug(TAG, "Logout response: " + responseStrings);

                        JSONObject jsonResponse = new JSONObject(responseStrings);
                        LogoutResponse logoutResponse = LogoutResponse.parseResponse(jsonResponse);
                        Util.debug(TAG, "Logout response: " + logoutResponse.getResponseCode() + " - " + logoutResponse.getResponseMessage());

                        // On a failed or unparsable logout the token and user are kept, so the app
                        // stays logged in.
                        if (logoutResponse.getResponseCode() == 0) {
                            // clear login and password information
                            setLoggedInUser(null);
                            setPassword(null);
                            setToken(null);
                            App.getInstance().initPreferences();
                            getChannelManager().setCachedChannelsNeedUpdate(true);
                        }
                        logoutHandler.handleResponse(logoutResponse);
                    } catch (JSONException e){
                        Log.e(TAG, "this shouldn't be happening", e);
                        logoutHandler.handleResponse(new LogoutResponse(-1));
                    }

                }
            });
            currentTask.execute(post);

        }
        catch (IOException e) {
            Log.e(TAG, "There was a problem when logging out...", e);
            LogoutResponse logoutResponse = new LogoutResponse(-1);
            logoutHandler.handleResponse(logoutResponse);
        }
    }

    /**
     * Sends the e-mail address with the basic parameters and passes the parsed reply straight to
     * the handler. No local state changes, whatever the result.
     */
    public void resetPassword(String email, final ResetPasswordHandler handler) {

        Util.debug(TAG, "resetting user password for " + email);
        try {
            ArrayList<NameValuePair> requestParameters = new ArrayList<NameValuePair>();
            UriHelper.getInstance().appendBasicParams(requestParameters);
            requestParameters.add(new BasicNameValuePair("email", email));

            HttpPost post = new HttpPost(RESET_PASSWORD_URL);

            // put the parameters in the post body
            post.setEntity(new UrlEncodedFormEntity(requestParameters));

            // do post
            if(currentTask != null && currentTask.getStatus() != AsyncTask.Status.FINISHED){
                currentTask.cancel(true);
            }

            currentTask = new HttpManager.HttpTask(HTTP_HOST, new HttpManager.ResponseHandler() {
                @Override
                public void handleException(Exception exception) {
                    Log.e(TAG, "There was a problem when resetting password...", exception);
                    handler.handleResponse(new ResetPasswordResponse(-1));
                }

                @Override
                public void handleResponse(String responseStrings) throws IOException {
                    try {
                        Util.debug(TAG, "Reset password response: " + responseStrings);

                        // check the success of the request
                        JSONObject jsonResponse = new JSONObject(responseStrings);
                        ResetPasswordResponse response = ResetPasswordResponse.parseResponse(jsonResponse);

                        Util.debug(TAG, "reset password response: " + response.getResponseCode() + " - " + response.getResponseMessage());
                        handler.handleResponse(response);
                    } catch (JSONException e){
                        Log.e(TAG, "this shouldn't be happening", e);
                        handler.handleResponse(new ResetPasswordResponse(-1));
                    }
                }
            });

            currentTask.execute(post);
        }
        catch (IOException e) {
            Log.e(TAG, "There was a problem when resetting password...", e);
            ResetPasswordResponse resetPasswordResponse = new ResetPasswordResponse(-1);
            handler.handleResponse(resetPasswordResponse);
        }
    }

    /**
     * Every setter uses commit, which writes to storage before it returns. Putting a null string
     * removes the key, so the matching getter then returns null.
     */
    public void setEmail(String value) {
        getPreferences().edit().putString("settings.user.email", value).commit();
    }

    public void setHasToRemindToLogin(boolean value) {
        getPreferences().edit().putBoolean("settings.user.remindtologin", value).commit();
    }

    public void setOtherPhone(boolean value) {
        getPreferences().edit().putBoolean("settings.user.otherphone", value).commit();
    }

    public void setPassword(String value) {
        getPreferences().edit().putString("settings.user.password", value).commit();
    }

    public void setToken(String value) {
        getPreferences().edit().putString("settings.user.logintoken", value).commit();
    }

    public void setUsername(String value) {
        getPreferences().edit().putString("settings.user.username", value).commit();
    }

    /**
     * Sends the e-mail address of the current user object. With no user the method does nothing,
     * and the handler is never called.
     */
    public void verifyAccount(final VerifyAccountHandler handler) {
        Util.debug(TAG, "sending verify account for user " + getUsername());
        User user = getLoggedInUser();
        if (user != null)
            try {
                ArrayList<NameValuePair> requestParameters = new ArrayList<NameValuePair>();
                UriHelper.getInstance().appendBasicParams(requestParameters);
                requestParameters.add(new BasicNameValuePair("email", user.getEmail()));

                HttpPost post = new HttpPost(VERIFY_ACCOUNT_URL);

                // put the parameters in the post body
                post.setEntity(new UrlEncodedFormEntity(requestParameters));

                // do post
                if(currentTask != null && currentTask.getStatus() != AsyncTask.Status.FINISHED){
                    currentTask.cancel(true);
                }

                // Starting this request cancels any unfinished register, logout or reset request
                // held in currentTask.
                currentTask = new HttpManager.HttpTask(HTTP_HOST, new HttpManager.ResponseHandler() {
                    @Override
                    public void handleException(Exception exception) {
                        Log.e(TAG, "There was a problem when sending request to verify account...", exception);
                        handler.handleResponse(new VerifyAccountResponse(-1));
                    }

                    @Override
                    public void handleResponse(String responseStrings) throws IOException {
                        try {
                            Util.debug(TAG, "Verify account response: " + responseStrings);

                            // check the success of the request
                            JSONObject jsonResponse = new JSONObject(responseStrings);
                            VerifyAccountResponse response = VerifyAccountResponse.parseResponse(jsonResponse);

                            Util.debug(TAG, "Verify account response: " + response.getResponseCode() + " - " + response.getResponseMessage());
                            handler.handleResponse(response);
                        } catch (JSONException e){
                            Log.e(TAG, "this shouldn't be happening", e);
                            handler.handleResponse(new VerifyAccountResponse(-1));
                        }
                    }
                });

                currentTask.execute(post);
            }
            catch (IOException e) {
                Log.e(TAG, "There was a problem when sending request to verify account...", e);
                handler.handleResponse(new VerifyAccountResponse(-1));
            }
    }


    /**
     * Generic handler for a {@link Response}.
     */
    public static interface ResponseHandler {
        public void handleResponse(Response response);
    }


    /**
     * Receives the parsed login reply, or a response with code -1 for I/O, JSON or network
     * failures.
     */
    public static interface LoginHandler {
        public void handleResponse(LoginResponse response);
    }

    /**
     * Receives the parsed logout reply; by then local credentials have already been cleared if the
     * code was 0.
     */
    public static interface LogoutHandler {
        public void handleResponse(LogoutResponse response);
    }

    public static interface ResetPasswordHandler {
        public void handleResponse(ResetPasswordResponse response);
    }

    /**
     * Receives the registration result, including code -1 when the reply cannot be parsed or the
     * request fails.
     */
    public static interface UserCreateHandler {
        public void handleResponse(UserCreateResponse response);
    }

    public static interface VerifyAccountHandler {
        public void handleResponse(VerifyAccountResponse response);
    }
}
