/*
 * Singleton that queues events while active and sends them as one JSON array in an HTTP POST on an
 * AsyncTask. Each add tries a post; if none starts, a Handler message forces one after
 * POST_INTERVAL with no new events. A started post moves the queue into mEventsPosted and replaces
 * it with a fresh list. On success that batch is dropped and mLastPost is set; on failure it is
 * appended back to the queue for the next try.
 */
package com.norvatix.data.event;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.norvatix.util.HttpManager;
import com.norvatix.util.Util;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.apache.http.HttpHost;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONStringer;

/**
 * User Events manager
 * <p/>
 * Collects user events and posts them to the server in batches
 * from an asynchronous background task.
 */
public class EventsManager {
    private static final String TAG = Util.generateTAG(EventsManager.class);
    
    /**
     * A non-forced post needs at least this many queued events.
     */
    private static final long POST_MIN_EVENTS = 50;
    private static final long POST_MAX_IDLE = 30000;
    
    private static final int POST_MESSAGE = 0;
    
    private static EventsManager sInstance = null;
    
    private static final String EVENTS_URL = "/stream/api/events/";
    
    /**
     * Minimum gap in ms between non-forced posts, and also the delay of the idle post message.
     */
    private static final long POST_INTERVAL = 30000;
    
    private ArrayList<Event> mEvents;
    /**
     * Batch handed to the running PostTask, kept so it can be requeued if the post fails.
     */
    private ArrayList<Event> mEventsPosted;
    private PostTask mTask;
    /**
     * Zero until the first successful post, so the interval check passes at first.
     */
    private long mLastPost;
    
    /**
     * Built with the default constructor on the thread that creates the singleton, so that thread
     * needs a Looper. Each message forces a post of whatever is queued.
     */
    private Handler mPostLoop = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Util.debug(TAG, "Idle message... posting now");
            super.handleMessage(msg);
            postEvents(true);
        }
    };
    
    /**
     * False by default; add ignores events until setActive(true).
     */
    private boolean mActive;
    
    private EventsManager() {
        mEvents = new ArrayList<Event>();
    }
    
    private void _clear() {
        Util.debug(TAG, "Clearing...");
        mEventsPosted = null;
    }
    
    private void _restore() {
        if (mEventsPosted!=null) {
            Util.debug(TAG, "Restoring...");
            // Failed events are appended after any added meanwhile, so queue order no longer
            // follows creation order.
            mEvents.addAll(mEventsPosted);
        }
    }
    
    public static EventsManager getInstance() {
        if (sInstance == null) {
            sInstance = new EventsManager();
        }
        return sInstance;
    }
    
    public void add(Event event) {
        if (mActive) {
            synchronized (mEvents) {
                mEvents.add(event);
                Util.debug(TAG, "Event was added: "+event.channelName+": "+event.poiId+" ["+event.code+"]");
                // Each new event drops a pending idle post, so the timer restarts from the latest
                // event.
                mPostLoop.removeMessages(POST_MESSAGE);
                // If no post started, a forced post is scheduled POST_INTERVAL ms later; for
                // example, 3 events and then silence are sent 30 s after the last one.
                if (!postEvents()) {
                    mPostLoop.sendEmptyMessageDelayed(POST_MESSAGE, POST_INTERVAL);
                }
            }
        }
    }
    
    public boolean isActive() {
        return mActive;
    }
    
    public boolean postEvents() {
        return postEvents(false);
    }
    
    /**
     * Posts the collected events unless the post interval has not passed yet,
     * too few events are collected or a previous post is still running.
     * @param force post regardless of the interval and the minimum event count
     * @return {@code true} if a post task was started
     */
    public boolean postEvents(boolean force) {
        boolean result = false;
        // The interval check happens before taking the lock; with force, as from the idle message,
        // it is skipped.
        if (!force && System.currentTimeMillis()-mLastPost < POST_INTERVAL) {
            return result;
        }
        synchronized (mEvents) {
            if (mEvents.isEmpty()) {
                result = false;
            } else if (force || mEvents.size() >= POST_MIN_EVENTS) {
                // Only one PostTask runs at a time; while one is still running, the queue stays in
                // place and the call returns false.
                if (mTask == null || mTask.isCancelled() || mTask.getStatus() == AsyncTask.Status.FINISHED) {
                    mTask = new PostTask();
                    // The queue is swapped rather than copied, so events added during the post
                    // land in the new list.
                    mEventsPosted = mEvents;
                    mEvents = new ArrayList<Event>();
                    Event[] source = new Event[mEventsPosted.size()];
                    mEventsPosted.toArray(source);
                    mTask.execute(source);
                    result = true;
                } else {
                    Util.debug(TAG, "WARNING! Post task is not finished yet");
                    result = false;
                }
                
            }
        }
        return result;
    }
    
    public void setActive(boolean active) {
        Util.debug(TAG, "setActive("+active+")");
        this.mActive = active;
    }
    
    class PostTask extends AsyncTask<Event, Void, String> implements HttpManager.ResponseHandler {

        private String mResponse = null;
        
        @Override
        protected String doInBackground(Event... params) {
            Util.debug(TAG, "Post task execution started...");
            try {
                // All events go into one JSON array; each generateJSONString call appends an
                // object to this same builder.
                JSONStringer builder = new JSONStringer();
                builder.array();
                for (Event param : params) {
                    param.generateJSONString(builder);
                }
                builder.endArray();
                Util.debug(TAG, "StringEntity: "+builder);
                HttpPost postMethod = new HttpPost(EVENTS_URL);
                postMethod.setEntity(new StringEntity(builder.toString()));
                HttpHost target = new HttpHost("events.example", 80);
                // The handler methods of this task set mResponse, which doInBackground then
                // returns.
                HttpManager.executeRequest(target, postMethod, this);
            } catch (JSONException e) {
                Util.error(TAG, "JSONException while creating JSON array for Events", e);
            } catch (UnsupportedEncodingException e1) {
                Util.error(TAG, "UnsupportedEncodingException: Must not occur ever", e1);
            } catch (IOException e2) {
                Util.error(TAG, "IOException: Connection to server was failed", e2);
            }
            // Stays null when any exception was caught or handleException ran, which makes
            // onPostExecute requeue the batch.
            return mResponse;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Runs on the UI thread; a null result requeues the batch, otherwise the batch is
            // discarded and the interval restarts from now.
            if (result == null) {
                Util.debug(TAG, "WARNING! PostTask failed");
                _restore();
            } else {
                Util.debug(TAG, "PostTask response: "+result);
                _clear();
                mLastPost = System.currentTimeMillis();
            }
                    
        }
        
        @Override
        public void handleException(Exception exception) {
            Util.error(TAG, "Exception while posting", exception);
            this.mResponse = null;
        }
        
        @Override
        public void handleResponse(String body) throws IOException {
            this.mResponse = body;
        }
    }
}
