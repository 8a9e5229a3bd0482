/*
 * Holds one user's profile, flags, state and two timestamps. parse builds a User from JSON:
 * username, userState, countryCode and phoneId are required, and the other keys are optional and
 * keep their defaults when absent. A malformed date is logged and skipped, not thrown. The
 * password is never read from JSON and is set only through setPassword.
 */
package com.norvatix.data.user;

import android.util.Log;

import com.norvatix.util.Util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A Spotlight user, with a state.
 */
public class User {

	public static final String TAG = Util.generateTAG(User.class);

	private String username;
	/**
	 * parse never fills this field, so it stays null unless setPassword is called.
	 */
	private String password;
	private String email;
	private String firstName;
	private String lastName;
	private String countryCode;
	private String phoneId;
	private boolean keepNotified;
	private boolean suspended;
	private boolean devSettings = false;
	/**
	 * A freshly built User is NOT_ACTIVATED; parse always overwrites this with the required
	 * "userState" value.
	 */
	private UserState state = UserState.NOT_ACTIVATED;
	private Date lastLogin;
	private Date joined;

	/**
	 * Parses JSON object into a User
	 * 
	 * @param object
	 *            The JSON object represent the user
	 * @return The user
	 * @throws JSONException
	 *             If there are any errors during parsing
	 */
	public static User parse(JSONObject object) throws JSONException {
		User user = new User();

		user.setUsername(object.getString("username"));

		if (object.has("first_name")) {
			user.setFirstName(object.getString("first_name"));
		}

		if (object.has("last_name")) {
			user.setLastName(object.getString("last_name"));
		}
		// The string is turned into a UserState by UserState.parse; a missing key throws before
		// the later fields are read.
		user.setState(UserState.parse(object.getString("userState")));
		user.setCountryCode(object.getString("countryCode"));
		user.setPhoneId(object.getString("phoneId"));

		if (object.has("email")) {
			user.setEmail(object.getString("email"));
		}

		if (object.has("keep_notified")) {
			user.setKeepNotified(object.getBoolean("keep_notified"));
		}
		if (object.has("suspended")) {
			user.setSuspended(object.getBoolean("suspended"));
		}
		if (object.has("dev_settings")) {
			user.setDevSettings(object.getBoolean("dev_settings"));
		}

		try {
			// A new formatter is made on each call, so no instance is shared between threads; it
			// reads times in the device's default time zone.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			if (object.has("last_login")) {
				Date lastLogin = sdf
						.parse(object.getString("last_login"));
				user.setLastLogin(lastLogin);
			}

			if (object.has("date_joined")) {
				// Both dates share one try block, so if last_login fails to parse, date_joined is
				// never attempted.
				Date joined = sdf.parse(object.getString("date_joined"));
				user.setJoined(joined);
			}
		} catch (ParseException pe) {
			// The error is only logged, so the user is still returned with its other fields set
			// and any unparsed date left null.
			Log.w(TAG, "There was a problem parsing a date field in the user json object",
					pe);
		}
		return user;
	}

	public String getCountryCode() {
		return countryCode;
	}

	public String getEmail() {
		return email;
	}

	public String getFirstName() {
		return firstName;
	}

	public Date getJoined() {
		return joined;
	}

	public Date getLastLogin() {
		return lastLogin;
	}

	public String getLastName() {
		return lastName;
	}

	public String getPassword() {
		return password;
	}

	public String getPhoneId() {
		return phoneId;
	}

	public UserState getState() {
		return state;
	}

	public String getUsername() {
		return username;
	}

	public boolean isDevSettings() {
		return devSettings;
	}

	public boolean isKeepNotified() {
		return keepNotified;
	}

	public boolean isSuspended() {
		return suspended;
	}

	public void setCountryCode(String value) {
		countryCode = value;
	}

	public void setDevSettings(boolean value) {
		devSettings = value;
	}

	public void setEmail(String value) {
		email = value;
	}

	public void setFirstName(String value) {
		firstName = value;
	}

	public void setJoined(Date value) {
		joined = value;
	}

	public void setKeepNotified(boolean value) {
		keepNotified = value;
	}

	public void setLastLogin(Date value) {
		lastLogin = value;
	}

	public void setLastName(String value) {
		lastName = value;
	}

	public void setPassword(String value) {
		password = value;
	}

	public void setPhoneId(String value) {
		phoneId = value;
	}

	public void setState(UserState value) {
		state = value;
	}

	public void setSuspended(boolean value) {
		suspended = value;
	}

	public void setUsername(String value) {
		username = value;
	}

}
