/*
 * Contract that bound clients get from the service binder to read its lifecycle state, send device
 * commands, stop it and manage the mock provider.
 */
package melrolin.android.btgps.service;

public interface IBTGPSService {

	public static enum Status {IDLE, STANDBY, RUNNING}

	public boolean isRunning();
	public Status getStatus();
	public void sendCommand(String nmea);
	public void stopGps();
	public boolean isMockProviderEnabled();
	public String getMockProvider();
	public void enableMockProvider(String provider);
	public void disableMockProvider();
}
