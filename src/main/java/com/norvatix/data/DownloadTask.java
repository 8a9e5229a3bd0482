package com.norvatix.data;

import android.os.Handler;
import android.os.Message;

import com.norvatix.util.HttpManager;
import com.norvatix.util.Util;

import java.io.IOException;
import java.util.Observable;
import java.util.Observer;

import org.apache.http.HttpHost;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpPost;

/**
 * Simple task holder in the {@link DownloadManager}. Executes an HTTP POST
 * request on its own thread and passes the result to a response handler.
 * The class is {@link Observable} to make communication with the DownloadManager easier. 
 */
public class DownloadTask extends Observable implements Runnable, HttpManager.ResponseHandler {
	
	private static final String TAG = Util.generateTAG(DownloadTask.class);

	public static final String SCHEME_HTTP = "http";
	
	public static final String SCHEME_HTTPS = "https";
	
	/**
	 * State that indicate that creation of the task is complete.
	 */
	public static final int CREATED = 0;
	
	/** 
	 * Task was added to the execution stack and should came into the execution phase after
	 * other tasks in the stack stopped.
	 */
	public static final int PENDING = 1; 
	
	/**
	 * Task is being executed.
	 */
	public static final int EXECUTING = 2; 
	
	/**
	 * Task's execution ended successfully.
	 */
	public static final int COMPLETE = 3;
	
	/**
	 * Stack operator cancelled task.
	 */
	public static final int CANCELLED = 4;

	/**
	 * Error occurred while executing the task.
	 */
	public static final int ERROR = 5;
	
	/**
	 * Unique identifier of the task.
	 */
	public final String  name;
	
  /**
   * {@link HttpManager.ResponseHandler} that receives the result of the task.
   */
  private HttpManager.ResponseHandler      handler;
	
	private int    mState;
	private Thread mEngine;
	
	/**
	 * Access to the handler is guarded by the task instance itself.
	 */
	private Object mSyncHandler = this;
	
	private static String[] sStateStrings = null;
	
	public String host = "m.server.example";
	public int   port  = 80;
	public HttpPost post = null;
	public String scheme = "http";
	
  /** Innerclass that runs response handler on the UI thread. */
  private Handler mUiThreadCallback = new Handler() {
      @Override
      public void handleMessage(Message msg) {
          super.handleMessage(msg);
          if (handler != null) {
              // Guards the handler against concurrent setHandler() calls
              synchronized (mSyncHandler) {
                  try {
                      if (msg.what == MESSAGE_RESPONSE) {
                          // handleResponse may throw IOException, which is routed to the same
                          // handler's handleException.
                          handler.handleResponse((String)msg.obj);
                      } else if (msg.what == MESSAGE_EXCEPTION) {
                          handler.handleException((Exception)msg.obj);
                      }
                  } catch (IOException e) {
                      Util.error(TAG, "IOException on respondse from task " +
                          name + " [" + mState + "]");  
                      handler.handleException(e);
                  }
              }
          }
      };
  };

  private static final int MESSAGE_RESPONSE = 0;

  private static final int MESSAGE_EXCEPTION = 1;

	/**
	 * Creates a task with the given name.
	 */
	public DownloadTask(String identifier) {
		this.name = identifier;
		
		// No observers exist yet, so this only sets the state.
		stateChanged(CREATED);
	}

	/**
	 * @param newState
	 */
	private void stateChanged(int newState) {
		mState = newState;
		setChanged();
		notifyObservers();
	}
	
	/**
	 * @see java.util.Observable#addObserver(Observer)
	 */
	@Override
	public void addObserver(Observer newObserver) {
		super.addObserver(newObserver);
		// Each registration resets the state to PENDING, whatever it was before.
		stateChanged(PENDING);
	}
	
	public void cancel() {
		if (mEngine!=null) {
			// The field is cleared before interrupting. CANCELLED is reported even if no thread
			// was ever started.
			Thread tempThread = mEngine;
			mEngine = null;
			tempThread.interrupt();
		}
		stateChanged(CANCELLED);
	}
	
	/**
	 * Trigger download routine for this task
	 */
	public void download() {
		// Without a request the task fails at once with ERROR, on the caller's thread. With one,
		// it starts only from PENDING and any other state is silently ignored.
		if (post != null) {
			if (mState==PENDING) {
				mEngine = new Thread(this, name);
				mEngine.start();
			}
		} else {
			stateChanged(ERROR);
		}
	}
	
	/**
	 * @return {@link HttpManager.ResponseHandler} that is used to trigger on either
	 * failure or success of this task
	 */
	public HttpManager.ResponseHandler getHandler() {
		return handler;
	}
	
	/**
	 * @return current state of the task.
	 */
	public int getState() {
		return mState;
	}

  @Override
  public void handleException(Exception ex) {
    // Observers are notified on the worker thread, before the handler callback is posted to the UI
    // thread.
    stateChanged(ERROR);

    if (handler != null) {
        Message message = new Message();
        message.what = MESSAGE_EXCEPTION;
        message.obj = ex;
        mUiThreadCallback.sendMessage(message);
    }
  }

  @Override
  public void handleResponse(String response) throws IOException {
    // COMPLETE reaches observers before the response is delivered to the handler.
    stateChanged(COMPLETE);
    if (handler != null) {
        Message message = new Message();
        message.what = MESSAGE_RESPONSE;
        message.obj = response;
        mUiThreadCallback.sendMessage(message);
    }
  }

	/**
	 * Main worker method which registers state of the task and executes
	 * the request.
	 */
	public void run() {
		// A task cancelled between start() and run() is no longer PENDING, so no request is sent.
		if (mState==PENDING) {
			stateChanged(EXECUTING);
			// Start dealing with the connector.
			//
			HttpHost reqConnection = new HttpHost(host, port, scheme);
			Util.debug(TAG, "host:"+host+", port:"+port+", scheme:"+scheme+", post" + post.toString());
			try {
				HttpManager.executeRequest(reqConnection, post, this);
				// OK, we are done more or less successfully
			} catch (IOException e) {
				// Trouble creating connection ...
				Util.error(TAG, "There was a problem while requesting server", e);
				// Status -2 with an empty message marks a connection failure for the handler.
				handleException(new HttpResponseException(-2, ""));
				
				stateChanged(ERROR);
			}
		}
	}

	/**
	 * @param handler {@link HttpManager.ResponseHandler} that receives the
	 * result of this task
	 */
	public void setHandler(HttpManager.ResponseHandler handler) {
	  synchronized (mSyncHandler) {
	      this.handler = handler;
	  }
	}
}
