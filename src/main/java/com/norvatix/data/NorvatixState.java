/*
 * Holds the logged-in user in one eagerly created instance shared by every caller; setUser
 * replaces the user and getUser reads it back. Nothing is saved, so a new process starts with no
 * user.
 */
package com.norvatix.data;

import com.norvatix.data.user.User;

/**
 * Process-wide state: the logged-in user, kept in memory for the life of the process
 */
public class NorvatixState {
	private static final NorvatixState	sInstance	= new NorvatixState();

	private User	mUser;


	/**
	 * Private, so sInstance is the only instance there is.
	 */
	private NorvatixState() {
	}


	/**
	 * Returns the single instance, never null
	 * 
	 * @return State instance
	 */
	public static NorvatixState getInstance() {
		return sInstance;
	}


	/**
	 * Returns the logged-in user
	 * 
	 * @return User, or null when none is set
	 */
	public User getUser() {
		return mUser;
	}


	/**
	 * Sets the logged-in user
	 * 
	 * @param user User, or null on logout
	 */
	public void setUser(User user) {
		mUser = user;
	}
}
