/*
 * Fuses accelerometer and magnetometer readings into a low-pass-filtered rotation matrix, derives
 * azimuth, pitch and roll in degrees from it, and maps pitch and roll to a coarse screen rotation
 * state that rotation listeners hear about only when it changes. It also requests location updates
 * from gps, network and a cell provider. Each provider's listener writes the newest fix into
 * shared fields and pushes it to registered location listeners. A gps fix stops network and cell
 * updates, and a network fix stops cell updates. When a provider is disabled or out of service,
 * the next one in that order is requested. getInstance creates one shared object on first call,
 * startSensor begins all updates and stopSensor ends them.
 */
package com.norvatix.util;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationProvider;
import android.os.Bundle;
import android.telephony.TelephonyManager;

import com.autonavi.mapapi.LocationManagerProxy;
import com.norvatix.R;
import com.norvatix.data.channel.ChannelManager;
import com.norvatix.ui.RotationChangeInformer;
import com.norvatix.ui.RotationListener;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * SensorHelper tracks the device location and orientation
 * and notifies registered location and rotation listeners.
 */
public class SensorHelper implements SensorEventListener , RotationChangeInformer{


	
	private static final String TAG = SensorHelper.class.getSimpleName();

	public interface SensorHelperListener {
		
		public void locationChanged(Location location);
		
	}
	
	/**
	 * Stays -1 until the first fix, then holds Location.getAccuracy() of the latest fix from any
	 * provider.
	 */
	private float currentAccuracy = -1f;
	
	private SensorManager mSensorManager;
	private LocationManagerProxy mLocationManager;
	
	/**
	 * Keeps startSensor from registering everything twice; only stopSensor sets it back to false.
	 */
	private boolean active;
	/**
	 * Guarded by synchronizing on the list itself in register, unregister and notify.
	 */
	private List<SensorHelperListener> listeners = new ArrayList<SensorHelperListener>();
	
	
	private static SensorHelper instance = null;
	
	private Context mContext;
	
	
	private static final long LOCATION_UPDATE_MIN_TIMES = 10000; // 10 seconds
	private static final float LOCATION_UPDATE_MIN_DISTANCES = 10; // 10 meters
	
	private static final long NETWORK_LOCATION_UPDATE_MIN_TIME = 1000; // 1 second
	private static final long NETWORK_LOCATION_UPDATE_MIN_DISTANCE = 10; // 10 meters
	
	/**
	 * 1000 * 60 * 60 = 3,600,000 ms; startSensor accepts a last known location only if it is
	 * younger than this.
	 */
	private static final int MAX_LOCATION_AGE = 1000 * 60 * 60; // one hour
	
	private static final int MAX_NETWORK_DELTA = 5000;

	/**
	 * Reused by getDistance; only latitude and longitude are set, so each call overwrites the
	 * previous target.
	 */
	private final Location mTempLocation = new Location(SensorHelper.class.getSimpleName());

	public float azimuth;
	public float pitch;
	public float roll;

	/**
	 * Latest copies of the raw sensor vectors; both must be non-null before a rotation matrix is
	 * computed.
	 */
	private float[] accels = null;
	private float[] mags = null;
	
	/**
	 * Bounds for the per-element weight of the filter in onSensorChanged.
	 */
	private static final float SMOOTH_MAX =	2.0f;	//	maximum smoothing
	private static final float SMOOTH_MIN =	0.005f;	//	minimum smoothing

	// ROTATION NOTIFIER
	private static final int ROTATION_SENSITIVITY = 30;

	/**
	 * -1 means no state has been computed yet, which forces the first evaluation. getRotation
	 * returns -1 until then, not ScreenRotationState.UNKNOWN.
	 */
	private int mScreenState = -1;
	private boolean networkProviderListening = false;
	/**
	 * Records that cell updates were requested, so gps and network fixes know to remove them.
	 */
	private boolean cellProvicerListening;

	/**
	 * Update the screen state from the pitch and roll (in degrees).
	 * The state is only re-evaluated when unknown or when the pitch is outside the sensitivity range.
	 * @return true if the screen state changed
	 */
	protected boolean _isScreenRotationStateChanged(final int pitch, final int roll) {
		
		// Once a state exists, it is kept while pitch is strictly within ±30 degrees. For example,
		// pitch 20 returns false at once, and pitch 45 re-evaluates.
		if (mScreenState != -1 && pitch < ROTATION_SENSITIVITY && pitch > -ROTATION_SENSITIVITY) {
			return false;
		}

		// Adding 45 centres each 90-degree sector, and adding 360 keeps the sum non-negative for
		// any roll from getOrientation (±180). For roll -90: 315 / 90 = 3, LANDSCAPE_REVERSE. For
		// roll 10: 55 / 90 = 0, LANDSCAPE. For roll 90: 135 / 90 = 1, PORTRAIT. Sectors 2 and 3
		// both give LANDSCAPE_REVERSE, so PORTRAIT_REVERSE never results here.
		int rollDegree = (roll + 360 + 45) % 360;
		int rollV = rollDegree / 90;

		int state;
		switch(rollV) {
		case 0:
			state = ScreenRotationState.LANDSCAPE;
			break;
		case 1:
			state = ScreenRotationState.PORTRAIT;
			break;

		case 2:
			state = ScreenRotationState.LANDSCAPE_REVERSE;
			break;

		case 3:
			state = ScreenRotationState.LANDSCAPE_REVERSE;
			break;
		default: 
			state = ScreenRotationState.LANDSCAPE;
		}

		// An unchanged state returns false, so listeners are notified only on a real change.
		if (mScreenState == state) {
			return false;
		}

		mScreenState = state;
		
		return true;
	}

	/**
	 * Created lazily on the first call. Later calls ignore their context and return the existing
	 * object.
	 */
	public static SensorHelper getInstance(Context context) {
		if (instance == null) {
			instance = new SensorHelper(context);
		}
		return instance;
	}
	
	private SensorHelper(Context context) {
		mContext = context;
		mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		mLocationManager = new LocationManagerProxy(
				mContext,
				context.getResources().getString(R.string.apiKey));
		
		azimuth = 0.0f;
	}

	private float radToDeg(float rad) {
		return (float) Math.toDegrees(rad);
	}

	public float getCurrentAccuracy() {
		return currentAccuracy;
	}
	
	public float getCurrentDirection() {
		
		return azimuth;
	}

	/**
	 * The fixed location from ChannelManager, when enabled, overrides the sensed one. The sensed
	 * location is null until a fix or a recent last known location exists.
	 */
	public Location getCurrentLocation() 
	{
		Location result = null;
		if (ChannelManager.getChannelManager(mContext).useFixedLocation)
		{
			result = ChannelManager.getChannelManager(mContext).fixedLocation;
		}
		
		else
		{
			result = currentLocation;
		}
		return result;
	}

	public float getCurrentPitch() { // X
		return pitch;
	}

	/**
	 * Returns metres truncated to int. When no fixed location is used and no fix exists yet, it
	 * returns 0.
	 */
	public int getDistance(double lat, double lon) {
		
		mTempLocation.setLatitude(lat);
		mTempLocation.setLongitude(lon);
		if (ChannelManager.getChannelManager(mContext).useFixedLocation)
			return (int)ChannelManager.getChannelManager(mContext).fixedLocation.distanceTo(mTempLocation);
		
		else
			if(currentLocation == null){
				return 0;
			}
			return (int)currentLocation.distanceTo(mTempLocation);
	}
	
	/** return the current screen state */
	public int getRotation()   {
		return mScreenState;
	}



	public boolean hasAccuracy() {
		return hasAccuracy;
	}
	
	public boolean isActive() {
		return active;
	}
	
	public boolean isGPSEnabled() {
		
		return mLocationManager.isProviderEnabled("gps");
		
	}

	public boolean isCELLEnabled() {
		return mLocationManager.isProviderEnabled("AutonaviCellLocationProvider");
	}
	
	private Location currentLocation = null;
	private boolean hasAccuracy = false;
	
	/**
	 * Listeners run while the list lock is held. Registering or unregistering from inside
	 * locationChanged would change the ArrayList during iteration and throw
	 * ConcurrentModificationException.
	 */
	public void notifyLocationListeners(Location location) {
		synchronized (listeners) {
			for (final SensorHelperListener shl : listeners) {

				shl.locationChanged(location);
			}
		}
	}

	// ROTATION NOTIFIER
	public void notifyScreenRotationListeners() {
		synchronized (mScreenRotationListeners) {
			for(final RotationListener rl : mScreenRotationListeners) {
				rl.rotationChanged(mScreenState);
			}
		}
	}
	
	
	
   
    private static final int NORMAL_MODE = 1;
    private static final int FAST_MODE = 0;
    final int matrix_size = 16;

    /**
     * Filter state carried from one sensor event to the next; the identity start lets the first
     * readings blend in from a neutral orientation.
     */
    public float[] Rsmooth = new float[] {	//	smoothed rotation matrix, starts as identity
    		1f, 0f, 0f, 0f,
    		0f, 1f, 0f, 0f,
    		0f, 0f, 1f, 0f,
    		0f, 0f, 0f, 1f};
	float[] Rraw = new float[] {	//	raw rotation matrix from getRotationMatrix()
			1f, 0f, 0f, 0f,
			0f, 1f, 0f, 0f,
			0f, 0f, 1f, 0f,
			0f, 0f, 0f, 1f};
	float[] Rcorrected = new float[matrix_size];     //raw rotation with remapped axes
	public float[] outR = new float[matrix_size];     //smoothed rotation remapped for getOrientation()

    /**
     * Inclination matrix written by getRotationMatrix. values receives azimuth, pitch and roll in
     * radians from getOrientation.
     */
    float[] I = new float[matrix_size];
    float[] values = new float[3];
    
    
    
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		
	}
	
	
	
	public void onSensorChanged(SensorEvent event) {
		
		// Any exception in this block is caught and ignored, so a failing event leaves the
		// previous orientation in place.
		try
		{
			if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
				// The framework may reuse SensorEvent objects, so the values are copied before the
				// next event overwrites them.
				accels = event.values.clone();
			}else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD){
				mags = event.values.clone();
				
				// isReady is set only by a magnetometer event, so no orientation is computed
				// before the first magnetic reading.
				isReady = true;
			}
		
		if (accels != null && mags != null && isReady) {
            int i;
            
    	// When getRotationMatrix returns false, it could not build a matrix, and azimuth, pitch
    	// and roll keep their last values.
    	if (  SensorManager.getRotationMatrix(Rraw, I, accels, mags)	)	//	compute new rotation matrix
		{
			// Remaps the axes so the new X axis is device Y and the new Y axis is device minus X.
			SensorManager.remapCoordinateSystem(Rraw, SensorManager.AXIS_Y,SensorManager.AXIS_MINUS_X, Rcorrected);
			
			for (i=0; i<matrix_size; i++)						//	for each element of the matrix
			{												//	apply a LPF (simple but works!)
				// The weight d is |new - old|, clamped to at least 0.005, and the result is (new*d
				// + old*(2 - d)) / 2. With old 0 and new 1, d is 1 and the result is 0.5. With old
				// 0 and new 0.1, the result is 0.005, so large jumps follow quickly and small
				// jitter barely moves.
				float	delta =	Rcorrected[i] - Rsmooth[i];
				
				if (delta < 0)		delta =	-delta;
				if (	delta	<	SMOOTH_MIN	)	delta =	SMOOTH_MIN;
				if (	delta	>	SMOOTH_MAX	)	{
					Rsmooth[i] = Rcorrected[i];
				} else {
					Rsmooth[i] = (Rcorrected[i]*delta + Rsmooth[i]*(SMOOTH_MAX-delta)) * 0.5f;	//	smooth between the new and the old one! (weighted average)
				}
			}

				SensorManager.remapCoordinateSystem(Rsmooth, SensorManager.AXIS_X, SensorManager.AXIS_Z, outR);
				SensorManager.getOrientation(outR, values);
				azimuth = (float) Math.toDegrees(values[0]);
				pitch = (float) Math.toDegrees(values[1]);
				roll = (float) Math.toDegrees(values[2]);
				// The int casts truncate toward zero, so a pitch of 29.9 counts as 29, which is
				// inside the sensitivity band.
				if (_isScreenRotationStateChanged((int)pitch, (int)roll)) {
					notifyScreenRotationListeners();
				}
		}
		}
		}catch (Exception e){
			
		}

		
	}

    private boolean isReady;
	
	/**
	 * Set true by every fix; this class sets it to false only when startSensor seeds a last known
	 * location.
	 */
	public boolean isLocationNew = false;
	
	private final LocationListener gpsLocationListner = new LocationListener(){

		public void onLocationChanged(Location location) {
			currentLocation = location;
			
			hasAccuracy = location.hasAccuracy();
			currentAccuracy = location.getAccuracy();
			isLocationNew = true;
			// a GPS fix makes the cell and network updates unnecessary
			if (cellProvicerListening) {
				cellProvicerListening = false;
				mLocationManager.removeUpdates(cellLocationListner);				
			}
			if (networkProviderListening) {
				networkProviderListening = false;
				mLocationManager.removeUpdates(networkLocationListner);
			}
			notifyLocationListeners(getCurrentLocation());

		}
		// When gps is disabled, network updates are requested at 1 s and 10 m.
		public void onProviderDisabled(String provider) {
			networkProviderListening = true;
			mLocationManager.requestLocationUpdates(
				"network",
				NETWORK_LOCATION_UPDATE_MIN_TIME,
				LOCATION_UPDATE_MIN_DISTANCES,
				networkLocationListner);
		}
		public void onProviderEnabled(String provider) {
			
		}
		// When out of service or temporarily unavailable, network updates are requested with a 50
		// m minimum distance. When available, network updates stop but networkProviderListening is
		// left unchanged.
		public void onStatusChanged(String provider, int status, Bundle extras) {
			
			switch(status){
				case LocationProvider.OUT_OF_SERVICE:
				case LocationProvider.TEMPORARILY_UNAVAILABLE:{
						networkProviderListening = true;
						mLocationManager.requestLocationUpdates(
								"network", NETWORK_LOCATION_UPDATE_MIN_TIME, LOCATION_UPDATE_MIN_DISTANCES * 5,
								networkLocationListner);
						break;
					}
				case LocationProvider.AVAILABLE:{
						mLocationManager.removeUpdates(networkLocationListner);
						break;
					}
			}
			
		}
	};
	
	/**
	 * A network fix stops cell updates. When network is disabled or unavailable, the cell provider
	 * is requested as a fallback: 100 m minimum distance when disabled, 10 m on a status change.
	 */
	private final LocationListener networkLocationListner = new LocationListener(){

		public void onLocationChanged(Location location) {
			currentLocation = location;
			hasAccuracy = location.hasAccuracy();
			currentAccuracy = location.getAccuracy();
			isLocationNew = true;
			if (cellProvicerListening) {
				cellProvicerListening = false;
				mLocationManager.removeUpdates(cellLocationListner);				
			}
			notifyLocationListeners(getCurrentLocation());
		}
		public void onProviderDisabled(String provider) {
			cellProvicerListening = true;
			TelephonyManager mTelephonyMgr = (TelephonyManager)mContext.getSystemService(
					Context.TELEPHONY_SERVICE);
			// Cell updates are requested only when a SIM is present, but the flag above is set
			// either way.
			if(mTelephonyMgr.getSimState() != TelephonyManager.SIM_STATE_ABSENT) {
			mLocationManager.requestLocationUpdates(
					"AutonaviCellLocationProvider",
					NETWORK_LOCATION_UPDATE_MIN_TIME,
					LOCATION_UPDATE_MIN_DISTANCES * 10,
					cellLocationListner);
			}
		}
		public void onProviderEnabled(String provider) {
		}
		public void onStatusChanged(String provider, int status, Bundle extras) {
			
			switch(status){
				case LocationProvider.OUT_OF_SERVICE:
				case LocationProvider.TEMPORARILY_UNAVAILABLE:{
						cellProvicerListening = true;
						TelephonyManager mTelephonyMgr = (TelephonyManager)mContext.getSystemService(
								Context.TELEPHONY_SERVICE);
						if(mTelephonyMgr.getSimState() != TelephonyManager.SIM_STATE_ABSENT) {
						mLocationManager.requestLocationUpdates("AutonaviCellLocationProvider",
								NETWORK_LOCATION_UPDATE_MIN_TIME, LOCATION_UPDATE_MIN_DISTANCES,
								cellLocationListner);
						}
						break;
					}
				case LocationProvider.AVAILABLE:{
						mLocationManager.removeUpdates(cellLocationListner);
						break;
					}
			}
			
		}
	};
	
	/**
	 * The last fallback; it only records the fix and notifies listeners, and never changes other
	 * providers.
	 */
	private final LocationListener cellLocationListner = new LocationListener(){
		public void onLocationChanged(Location location) {
			currentLocation = location;
			hasAccuracy = location.hasAccuracy();
			currentAccuracy = location.getAccuracy();
			isLocationNew = true;
			notifyLocationListeners(getCurrentLocation());
		}
		public void onProviderDisabled(String provider) {
		}
		public void onProviderEnabled(String provider) {
		}
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
	};
	
	/**
	 * Duplicates, compared by equals, are ignored. A new listener at once gets the stored sensed
	 * location, not the fixed-location override that later notifications use.
	 */
	public void registerLocationListener(SensorHelperListener sensorHelper) {
		
		synchronized (listeners) {
			
			if (!listeners.contains(sensorHelper)) {
				
				listeners.add(sensorHelper);
				if (currentLocation != null) {
					
					sensorHelper.locationChanged(currentLocation);
				}
			}
		}
	}

	/**
	 * Does nothing while active. liveView must be non-null because equals is called on it.
	 */
	public void startSensor(ChannelManager.ChannelView liveView) {
		if (!active) 
		{
			Sensor sensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
			
			mSensorManager.registerListener(this, sensor,
					SensorManager.SENSOR_DELAY_GAME);

			sensor = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
			
			mSensorManager.registerListener(this, sensor,
					SensorManager.SENSOR_DELAY_GAME);

			if (liveView.equals(ChannelManager.ChannelView.AR)) 
			{
				// nothing extra is done for the AR view
			}
			
			// gps updates come at most every 10 s or 10 m. Network and cell updates come at most
			// every 1 s or 10 m.
			mLocationManager.requestLocationUpdates(
					"gps",
					LOCATION_UPDATE_MIN_TIMES,
					LOCATION_UPDATE_MIN_DISTANCES,
				    gpsLocationListner);
			networkProviderListening = true;
			mLocationManager.requestLocationUpdates(
					"network", 
					NETWORK_LOCATION_UPDATE_MIN_TIME, 
					NETWORK_LOCATION_UPDATE_MIN_DISTANCE, 
					networkLocationListner);
			cellProvicerListening = true;
			TelephonyManager mTelephonyMgr = (TelephonyManager)mContext.getSystemService(
					Context.TELEPHONY_SERVICE);
			if(mTelephonyMgr.getSimState() != TelephonyManager.SIM_STATE_ABSENT) {  
			mLocationManager.requestLocationUpdates("AutonaviCellLocationProvider", 
					NETWORK_LOCATION_UPDATE_MIN_TIME, 
					NETWORK_LOCATION_UPDATE_MIN_DISTANCE, 
					cellLocationListner);
			}
			// Only the first non-null last known location, in gps, network, cell order, is
			// considered. If a gps fix exists but is 2 hours old, a 5-minute-old network fix is
			// not tried, and currentLocation stays null.
			Location gpsloc = mLocationManager.getLastKnownLocation("gps");
			Location netloc = mLocationManager.getLastKnownLocation("network");
			Location cellloc = mLocationManager.getLastKnownLocation("AutonaviCellLocationProvider");
            // use a recent last known location until a fresh one arrives
            if(currentLocation == null) {
            	if(gpsloc != null) {
            		if(System.currentTimeMillis() - gpsloc.getTime() < MAX_LOCATION_AGE)
            			currentLocation = gpsloc;
            	}else if(netloc != null) {
            		if(System.currentTimeMillis() - netloc.getTime() < MAX_LOCATION_AGE)
            			currentLocation = netloc;
            	}else if(cellloc != null) {
            		if(System.currentTimeMillis() - cellloc.getTime() < MAX_LOCATION_AGE)
            			currentLocation = cellloc;
            	}
            	isLocationNew = false;
            }
			active = true;
		}
	}
	
	/**
	 * Unregisters all sensor and location listeners. currentLocation and both listener collections
	 * are kept, so after a restart the old fix is reused and seeding from last known locations is
	 * skipped.
	 */
	public void stopSensor () {
		mSensorManager.unregisterListener(this);
		mLocationManager.removeUpdates(gpsLocationListner);
		mLocationManager.removeUpdates(networkLocationListner);
		mLocationManager.removeUpdates(cellLocationListner);
		this.networkProviderListening = false;
		active = false;
	}
	
	/**
	 * Removes by equals; an unknown listener is ignored.
	 */
	public void unRegisterLocationListener(SensorHelperListener sensorHelper) {
		
		synchronized (listeners) {
			
			if (listeners.contains(sensorHelper)) {
				
				listeners.remove(sensorHelper);
			}
		}
	}

	// ROTATION NOTIFIER
	private HashSet<RotationListener> mScreenRotationListeners = new HashSet<RotationListener>();
	
	/**
	 * The HashSet drops duplicates. Unlike location listeners, a new rotation listener gets no
	 * immediate callback with the current state.
	 */
	public void registerRotationListener(RotationListener rotationListener) {
		synchronized(mScreenRotationListeners) {
			mScreenRotationListeners.add(rotationListener);
		}
	}

	public void unregisterRotationListener(RotationListener rotationListener) {
		synchronized(mScreenRotationListeners) {
			mScreenRotationListeners.remove(rotationListener);
		}
	}


	
	
}
