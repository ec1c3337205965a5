/*
 * Tracks the device position from the GPS and network location providers and hands each new fix to
 * registered callbacks. Two listeners each keep their provider's latest fix in a field. They skip
 * fixes whose latitude and longitude have not changed and fixes that arrive while that provider is
 * paused, and they record which provider reported last. getLocation weighs those cached fixes
 * against the system's last known locations through isBetterLocation and keeps the winner in
 * bestLocation. The constructor sets locationManager, context, toast and criteria only when SPEnv
 * reports authorization, and the other methods expect them to be set. Listening starts through
 * startLocationListener and ends at once through stopLocationListener, or after a delay through
 * postStopLocationListener.
 */
package com.galvonex.lab.ar.sys;

import android.content.Context;
import android.location.Criteria;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.widget.Toast;

import com.galvonex.lab.ar.SPEnv;

import java.util.ArrayList;
import java.util.List;

public class SPLocationControl {

	private static final String TAG                = SPLocationControl.class.getSimpleName();
	public interface GPSChangedCallback            {void onGPSChanged    (Location gps)    ;}
	public interface NetworkChangedCallback        {void onNetworkChanged(Location network);}
	/**
	 * Combines both callback types so one object can be registered in both lists.
	 */
	public interface LocationChangedCallback extends GPSChangedCallback, NetworkChangedCallback {}
	                                               
	/**
	 * List order defines the positions returned by the add methods and expected by the remove
	 * methods.
	 */
	private List<GPSChangedCallback>     gpsCallbacks     = new ArrayList<GPSChangedCallback>    ();
	private List<NetworkChangedCallback> networkCallbacks = new ArrayList<NetworkChangedCallback>();
	
	/**
	 * Each of the four intervals comes from the global config when its key is present, otherwise
	 * 100 ms or 1 m. They are read once per instance and passed to requestLocationUpdates as the
	 * minimum time in milliseconds and the minimum distance in meters.
	 */
	private int gpsMinTime          = SPEnv.getInstance().getGlobalConfig().has("location_gps_minimum_time_interval"             )? SPEnv.getInstance().getGlobalConfig().optInt("location_gps_minimum_time_interval"     ): 100;
	private int gpsMinDistance      = SPEnv.getInstance().getGlobalConfig().has("location_gps_minimum_distance_interval"         )? SPEnv.getInstance().getGlobalConfig().optInt("location_gps_minimum_distance_interval" ): 1;
	private int networkMinTime      = SPEnv.getInstance().getGlobalConfig().has("location_network_minimum_time_interval"         )? SPEnv.getInstance().getGlobalConfig().optInt("location_network_minimum_time_interval" ): 100;
	private int networkMinDistance  = SPEnv.getInstance().getGlobalConfig().has("location_network_minimum_distance_interval"     )? SPEnv.getInstance().getGlobalConfig().optInt("location_network_minimum_distance_interval" ): 1;
	private LocationManager  locationManager        ;
	private Context          context                ;
	private Location         gpsLocation            ;
	private Location         networkLocation        ;
	/**
	 * Winner carried across getLocation calls. The stop methods clear the per-provider fixes but
	 * leave this one.
	 */
	private Location         bestLocation           ;
	private boolean          gpsListening           ;
	private boolean          networkListening       ;
	private boolean          gpsPaused              ;
	private boolean          networkPaused          ;
	private Toast            toast                  ;
	private Criteria         criteria               ;
	/**
	 * Only one delayed-stop thread is pending at a time. startLocationListener clears
	 * stopRequested, so a start during the delay cancels that stop.
	 */
	private boolean          stopScheduled          ;
	private boolean          stopRequested          ;
	/**
	 * Set by gpsStatusListener: true on the first GNSS fix and false when GNSS stops.
	 */
	private boolean          gpsFixed               ;
	/**
	 * 0 means GPS reported last and 1 means network. getLocation uses it to pick which cached fix
	 * to compare against.
	 */
	private int              lastLocationSource     ;

	private final LocationListener gpsListener = new LocationListener() {

		private boolean changed;

		@Override
		public final void onLocationChanged(Location location) {

			// The source is recorded before the change test, so an unchanged or paused GPS fix
			// still marks GPS as the latest reporter.
			lastLocationSource=0;
			// Only coordinates are compared, so a fix at the same latitude and longitude with a
			// newer time or better accuracy is not stored.
			changed = gpsLocation == null || gpsLocation.getLatitude() != location.getLatitude() || gpsLocation.getLongitude() != location.getLongitude();
			if (changed && !gpsPaused && location != null) {
				gpsLocation = location;
				for (GPSChangedCallback callback : gpsCallbacks)
					callback.onGPSChanged(gpsLocation);
			}
		}

		@Override public final void onStatusChanged  (String provider, int status, Bundle extras) {}
		@Override public final void onProviderEnabled(String provider)                            {}

		@Override
		public final void onProviderDisabled(String provider) {

			// The toast appears only when the string resource location_gps_disabled is non-empty,
			// so an empty resource silences it.
			int shown = SPEnv.getResourceId(context, "string", "location_gps_disabled");
			if (context.getString(shown).length()>0) {

				toast.setText(shown);
				toast.show();
			}
		}
	};

	private final LocationListener networkListener = new LocationListener() {

		private boolean changed;

		@Override
		public final void onLocationChanged(Location location) {

			// Same scheme as the GPS listener, but it marks network as the latest reporter.
			lastLocationSource=1;
			changed = networkLocation == null || networkLocation.getLatitude() != location.getLatitude() || networkLocation.getLongitude() != location.getLongitude();
			if (changed && !networkPaused && location != null) {
				networkLocation = location;
				for (NetworkChangedCallback callback : networkCallbacks)
					callback.onNetworkChanged(networkLocation);
			}
		}

		@Override public final void onStatusChanged  (String provider, int status, Bundle extras) {}
		@Override public final void onProviderEnabled(String provider)                            {}

		@Override
		public final void onProviderDisabled(String provider) {

			// The toast appears only when location_network_disabled is non-empty.
			int shown = SPEnv.getResourceId(context, "string", "location_network_disabled");
			if (context.getString(shown).length()>0) {

				toast.setText(shown);
				toast.show();
			}
		}
	};

	// GpsStatus listeners are refused from target SDK 30 on; GnssStatus reports the same events.
	private final GnssStatus.Callback gpsStatusListener = new GnssStatus.Callback() {
		@Override
		public final void onFirstFix(int ttffMillis) { gpsFixed =  true; }
		@Override
		public final void onStopped()                { gpsFixed = false; }
	};

	public SPLocationControl(Context context){

		// Without authorization every field keeps its default and no system service is fetched.
		if (!SPEnv.getInstance().isAuthorized()) return;

		this.context=context;
		this.toast = Toast.makeText(context, "", Toast.LENGTH_SHORT);
		if (locationManager == null) locationManager = (LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE);
		if (criteria == null) 
		{
			// getLocation passes these criteria to getBestProvider to choose its first candidate.
			criteria = new Criteria();
			criteria.setAccuracy (Criteria.ACCURACY_COARSE);
	        criteria.setAltitudeRequired(false)            ; 
	    }
	}

	public Toast getToast(){

		return toast;
	}

	public void startGPSListener() {

		// If GPS is disabled, gpsListening stays false, so a later startLocationListener tries
		// again.
		if (isGPSEnabled()) {

			// The GNSS status callback is paired with the GPS updates and is removed again in
			// stopGPSListener.
			locationManager.registerGnssStatusCallback(gpsStatusListener                       );
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER , gpsMinTime    , gpsMinDistance    , gpsListener    );
			gpsListening = true;
		}
	}

	public void startNetworkListener() {

		if (isNetworkEnabled()) {

			locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER , networkMinTime, networkMinDistance, networkListener);
			networkListening = true;
		}
	}

	public void startLocationListener() {

		// Clearing the flag cancels a stop posted by postStopLocationListener whose 3000 ms delay
		// has not yet ended.
		stopRequested=false;
		// The listening flags keep a listener from being registered twice.
		if (!gpsListening    ) startGPSListener    ();
		if (!networkListening) startNetworkListener();
	}

	public void stopGPSListener() {

		locationManager.removeUpdates(gpsListener);
		locationManager.unregisterGnssStatusCallback(gpsStatusListener);
		gpsListening = false;
		// Clearing the cached fix makes the next GPS fix count as changed, even at the same
		// coordinates.
		gpsLocation  =  null;
	}

	public void stopNetworkListener() {

		locationManager.removeUpdates(networkListener);
		networkListening = false;
		networkLocation  =  null;
	}

	public boolean isGPSEnabled() {

		return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}

	public boolean isNetworkEnabled() {

		return locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
	}

	public Location getLocation() {

		try
		{
			// The first candidate is the last known location of the best enabled provider, and it
			// must beat both bestLocation and the cached fix of the provider that reported last.
			// Later steps try that cached fix, then the last known GPS and network locations, each
			// compared only with bestLocation. A rejected candidate is nulled so the next source
			// is tried. An accepted one is compared with itself in the following step, which gives
			// false (zero time and accuracy delta), so the search continues. Any exception ends
			// the search, and the method returns the stored bestLocation, which is null if nothing
			// was ever accepted.
			String provider = locationManager.getBestProvider(criteria, true);
			Location bestProvider         = locationManager.getLastKnownLocation(provider                       );
			if (bestProvider != null && isBetterLocation(bestProvider, bestLocation) && isBetterLocation(bestProvider, lastLocationSource==0? gpsLocation: networkLocation)) bestLocation = bestProvider; else bestProvider = null;
			if (bestProvider == null) bestProvider = lastLocationSource==0? gpsLocation: networkLocation;
			if (bestProvider != null && isBetterLocation(bestProvider, bestLocation)) bestLocation = bestProvider; else bestProvider = null;
			if (bestProvider == null) bestProvider = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER   );
			if (bestProvider != null && isBetterLocation(bestProvider, bestLocation)) bestLocation = bestProvider; else bestProvider = null;
			if (bestProvider == null) bestProvider = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			if (bestProvider != null && isBetterLocation(bestProvider, bestLocation)) bestLocation = bestProvider;
		}
		catch(Exception e)
		{
		}
		return bestLocation;
	}

	public synchronized void postStopLocationListener() {

		// Repeated calls within the delay share one thread, which waits 3000 ms and stops both
		// listeners only if no start has cleared stopRequested meanwhile.
		stopRequested = true;
		if (!stopScheduled) {

			stopScheduled = true;
			new Thread() {

				@Override
				public final void run() {

					try {

						Thread.sleep(3000L);
					} 
					catch (InterruptedException e) {
					}
					if (stopRequested) stopLocationListener();
					stopScheduled = false;
				}
			}.start();
		}
		// Requests a garbage collection on every call, whether or not a thread was started.
		System.gc();
	}

	public void stopLocationListener() {

		stopGPSListener    ();
		stopNetworkListener();
	}

	public int addGPSChangedCallback(GPSChangedCallback c) {

		gpsCallbacks.add(c);
		// Returns the new callback's index. Removing by index shifts later callbacks down, so
		// indices handed out earlier for those callbacks then point one place too far.
		return gpsCallbacks.size()-1;
	}

	public int addNetworkChangedCallback(NetworkChangedCallback c) {

		networkCallbacks.add(c);
		return networkCallbacks.size()-1;
	}

	public void removeGPSChangedCallback(int position) {

		gpsCallbacks.remove(position);
	}

	public void removeNetworkChangedCallback(int position) {

		networkCallbacks.remove(position);
	}

	public void setGPSPaused(boolean paused) {

		// While paused, GPS fixes are dropped rather than stored, so gpsLocation keeps the last
		// fix accepted before the pause.
		gpsPaused = paused;
	}

	public void setNetworkPaused(boolean paused) {

		networkPaused = paused;
	}

	/**
	 * The rules apply in this order: no current best means true, more than 2 minutes newer means
	 * true, more than 2 minutes older means false. Otherwise the candidate wins if it is more
	 * accurate, if it is newer and not less accurate, or if it is newer from the same provider and
	 * at most 200 m less accurate. Example: a candidate 30 s newer with accuracy 150 m against 20
	 * m has delta 130, which is true from the same provider and false from a different one.
	 */
	protected boolean isBetterLocation(Location location, Location currentBestLocation) {

		final int TWO_MINUTES = 1000 * 60 * 2;
		if (currentBestLocation == null) return true;
		long timeDelta = location.getTime() - currentBestLocation.getTime();

		boolean isSignificantlyNewer = timeDelta >  TWO_MINUTES;
		boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;
		boolean isNewer              = timeDelta > 0          ;
		if (isSignificantlyNewer) return true               ;
		if (isSignificantlyOlder    ) return false          ;

		// Accuracy is a radius in meters, where lower is better. The int cast truncates, so a 0.6
		// m difference counts as equal.
		int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
		boolean isLessAccurate            = accuracyDelta > 0 ;
		boolean isMoreAccurate            = accuracyDelta < 0 ;
		boolean isSignificantlyLessAccurate = accuracyDelta > 200;

		String locationProvider        = location          .getProvider();
		String currentBestLocationProvider = currentBestLocation.getProvider();
		// Two null providers count as the same provider.
		boolean isFromSameProvider   = locationProvider==null?currentBestLocationProvider==null:locationProvider.equals(currentBestLocationProvider);

		return isMoreAccurate || (isNewer && !isLessAccurate) || (isNewer && !isSignificantlyLessAccurate && isFromSameProvider);
	}
}
