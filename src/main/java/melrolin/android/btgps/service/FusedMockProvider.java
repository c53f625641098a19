/*
 * Mirrors mock locations into the Play services fused location API. Mock mode is set only after
 * the GoogleApiClient connects with the listener that enableProvider registers, and
 * setMockLocation forwards locations only while that mode is recorded as on. getInstance returns
 * the real class when Play services are available and otherwise a subclass whose public operations
 * do nothing.
 */
package melrolin.android.btgps.service;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;

public class FusedMockProvider {
	private static String TAG = "FusedMockProvider";
	/**
	 * True only after mock mode was set on a connected client; it gates setMockLocation.
	 */
	private boolean enabled;
	private GoogleApiClient googleApiClient;
	private EnableMockListener enableMockListener;
	/**
	 * Used directly only by the no-op subclass, which needs no client.
	 */
	private FusedMockProvider() {
		enabled = false;
	}

	public FusedMockProvider(Context context) {
		this();
		enableMockListener = new EnableMockListener();
		googleApiClient = new GoogleApiClient.Builder(context)
				.addApi(LocationServices.API)
				.build();

		googleApiClient.connect();
	}

	public void connect() {
		googleApiClient.connect();
	}

	public void disconnect() {
		googleApiClient.unregisterConnectionCallbacks(enableMockListener);
		googleApiClient.disconnect();
	}

	/**
	 * The callbacks are registered before connecting so that onConnected switches mock mode on.
	 */
	public void enableProvider() {
		Log.d(TAG, "Enabling fused mock provider");
		googleApiClient.registerConnectionCallbacks(enableMockListener);
		googleApiClient.connect();
	}

	/**
	 * enabled is cleared in finally so setMockLocation stops forwarding even when the client is
	 * disconnected or the mock-mode call throws.
	 */
	public void disableProvider() {
		Log.d(TAG, "Disabling fused mock provider");
		try {
			googleApiClient.unregisterConnectionCallbacks(enableMockListener);
			if (googleApiClient.isConnected()) {
				LocationServices.FusedLocationApi.setMockMode(googleApiClient, false);
				enabled = false;
			}
		} catch (Exception e) {
			Log.w(TAG, "Unexpected error while disabling fused mock provider.", e);
		} finally {
			enabled = false;
		}
	}

	public void setMockLocation(Location loc) {
		if (enabled) {
			LocationServices.FusedLocationApi.setMockLocation(googleApiClient, loc);
		}
	}

	public static FusedMockProvider getInstance(Context context) {
		// fall back to a dummy provider when Google Play services are not available
		int result = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
		FusedMockProvider fmp;

		if (result == ConnectionResult.SUCCESS) {
			Log.d(TAG, "Using a fused provider");
			fmp = new FusedMockProvider(context);
		} else {
			Log.d(TAG, "Using a dummy fused provider");
			fmp = new DummyFusedProvider(context);
		}
		return fmp;
	}

	/**
	 * Does nothing while the client is not connected, leaving enabled unchanged.
	 */
	private void enableMockProvider(boolean enable) {
		if (googleApiClient.isConnected()) {
			Log.d(TAG, "Setting fused provider mock mode : " + enable);
			LocationServices.FusedLocationApi.setMockMode(googleApiClient, true);
			enabled = enable;
		}
	}

	class EnableMockListener implements
			GoogleApiClient.ConnectionCallbacks,
			GoogleApiClient.OnConnectionFailedListener {

		@Override
		public void onConnected(Bundle bundle) {
			Log.d(TAG, "Google play service api Connected");
			enableMockProvider(true);
		}

		@Override
		public void onConnectionSuspended(int i) {
			Log.d(TAG, "Fused Provider Connection suspended.");
		}

		@Override
		public void onConnectionFailed(ConnectionResult connectionResult) {
			Log.d(TAG, "Google play service api connection failed : " +
					GooglePlayServicesUtil.getErrorString(connectionResult.getErrorCode()));
		}
	}

	/**
	 * Every public operation is a no-op and no client is built, so enabled stays false.
	 */
	public static class DummyFusedProvider extends FusedMockProvider {
		public DummyFusedProvider(Context context) {
			super();
		}

		public void connect() {
		}

		public void disconnect() {
		}

		public void enableProvider() {
		}

		public void disableProvider() {
		}

		public void setMockLocation(Location loc) {
		}
	}
}
