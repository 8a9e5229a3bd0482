package com.norvatix.data;

import com.norvatix.util.Util;

import java.util.Observable;
import java.util.Observer;
import java.util.Stack;

/**
 * The DownloadManager is a singleton class that is responsible for managing
 * {@link DownloadTask} objects.
 * <p>
 * DownloadManager holds internal stack of DownloadTask and executes each
 * one of them consequently.
 */
public class DownloadManager implements Observer {
	private static final String TAG = Util.generateTAG(DownloadManager.class);
	
	/*
	 * Task names for user account requests.
	 */
	public static final String TASK_USER_VERIFY = "USER-VERIFY";
    public static final String TASK_USER_LOGIN = "USER-LOGIN";
    public static final String TASK_USER_RESET_PASS = "USER-RESET-PASS";
    public static final String TASK_USER_CREATE = "USER-CREATE";
    public static final String TASK_USER_LOGOUT = "USER-LOGOUT";

	/*
	 * DownloadManager availiable states
	 */
	public static final int IDLE         = 0;
	public static final int IN_WORK      = 1;
	
	private static String[] sStateStrings = null;
	private static DownloadManager sInstance = null;
	
	private int                  mState    = IDLE;
	private Stack<DownloadTask>  mTasks    = new Stack<DownloadTask>();
	private DownloadTask         mCurrentTask;
	
	private DownloadManager() {
		
	}
	
	/**
	 * @return instance of DownloadManager
	 */
	public static DownloadManager getInstance() {
		// Created lazily on first call, with no lock around the check.
		if (sInstance==null) {
			sInstance = new DownloadManager();
		}
		return sInstance;
	}
	
	/**
	 * Start the task directly, bypassing the stack.
	 * @param task is new DownloadTask which should cause the action
	 */
	public static void execute(DownloadTask task) {
		task.download();
	}
	
	/**
	 * Add the task into the stack.
	 * @param newTask is new DownloadTask which should cause the action
	 */
	public void add(DownloadTask newTask) {
		if (newTask==null) {
			return;
		}
		
		// A new task with the same name as the running one cancels the running one before
		// queueing.
		if (mCurrentTask != null && newTask.name.equals(mCurrentTask.name)) {
			// WE ARE ALREADY DOING THIS TASK!
			//
			mCurrentTask.cancel();
			mCurrentTask = null;
		}
		
		synchronized(mTasks) {
			// With no match the task is pushed on top and runs next. With a match it goes at that
			// position, just below the older same-name entry, and both stay queued.
			int taskPos = _getSameTaskPosition(newTask.name);
			if (taskPos==-1) {
				mTasks.addElement(newTask);
			} else {
				mTasks.insertElementAt(newTask, taskPos);
			}
			// Registering the observer also moves the task to PENDING, and download() starts a
			// thread only from PENDING, so this must precede _checkStack().
			newTask.addObserver(this);
			
			_checkStack();
		}
	}
	
	/**
	 * Add the task at the top of the stack.
	 * @param newTask is new DownloadTask which should cause the action
	 */
	public void addToTop(DownloadTask newTask) {
		Util.debug(TAG, "addToTop()"); 
		if (newTask==null) {
			return;
		}
		
		if (mCurrentTask != null && newTask.name.equals(mCurrentTask.name)) {
			// WE ARE ALREADY DOING THIS TASK!
			//
			mCurrentTask.cancel();
			mCurrentTask = null;
		}
		
		synchronized(mTasks) {
			Util.debug(TAG, "in synchronized block"); 
			// Remove existing tasks with same name
			int taskPos = _getSameTaskPosition(newTask.name);
			// Only the lowest same-name entry is removed; any others remain.
			if (taskPos != -1) {
				mTasks.remove(taskPos);
			}
			
			mTasks.push(newTask);
			newTask.addObserver(this);
			
			_checkStack();
		}
	}
	
	/**
	 * Return current DownloadManager's state
	 * @return integer value that represents one of possible states (IDLE, IN_WORK) 
	 */
	public int getState() {
		return mState;
	}
	
	
	/**
	 * Remove all waiting tasks and cancel the current one.
	 */
	public void cancelAll() {
		synchronized (mTasks) {
			mTasks.removeAllElements();
			if (mCurrentTask!=null) {
				mCurrentTask.cancel();
				mCurrentTask = null;
			}
		}
	}
	
	/**
	 * Cancel the given task and remove it from the stack.
	 * @param task To-be-cancelled DownloadTask
	 */
	public void cancel(DownloadTask task) {
		if (task==null) {
			return;
		}

		// If the task is currently executing, we cancel it
		if (task.getState()==DownloadTask.EXECUTING) {
			// A pending task is only removed from the stack and gets no CANCELLED notification.
			task.cancel();
		}
		// then we remove it from the stack
		//
		synchronized(mTasks) {
			mTasks.removeElement(task);
			_checkStack();
		}
	}
	
	/*
	 * ========================================================================
	 * Private section
	 * ========================================================================
	 */
	private void _checkStack() {
		// Starts a task only when IDLE; with nothing left to start it clears the current task. While
		// a task runs, the others wait for it to end.
		if (mState==IDLE && !mTasks.empty()) {
			synchronized(mTasks) {
				// Pop takes the most recently added element (LIFO).
				mCurrentTask = mTasks.pop();
				mCurrentTask.download();
				mState = IN_WORK;
			}
		} else if (mState==IDLE) {
			mCurrentTask = null;
			mState = IDLE;
		}
	}
	
	/**
	 * Returns position of the task in a mTasks stack. If this task not found, returns -1.
	 * @param name - name of the task to find.
	 * @return -1 if task doesn't exist
	 */
	private int _getSameTaskPosition(String name) {
		synchronized(mTasks) {
			int size = mTasks.size();
			for (int i=0; i<size; i++ ) {
				DownloadTask t = mTasks.get(i);
				if (t.name.equals(name)) {
					return i;
				}
			}
			return -1;
		}
	}

	@Override
	public void update(Observable task, Object data) {
		DownloadTask downloadTask = (DownloadTask) task;
		// Only terminal states move the stack on; CREATED, PENDING and EXECUTING notifications are
		// ignored. The ended task frees the manager for the next one.
		if (downloadTask.getState() == DownloadTask.COMPLETE
				|| downloadTask.getState() == DownloadTask.CANCELLED
				|| downloadTask.getState() == DownloadTask.ERROR) {
			mState = IDLE;
			_checkStack();
		}
	}

	
}
