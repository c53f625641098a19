package melrolin.android.btgps.device;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Build;
import android.os.ParcelUuid;
import android.util.Log;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.UUID;

/**
 * Helper class for create bluetooth socket via workaround method
 *
 */
public class BTSocketConnectHelper {
	private static final String TAG = "BTConnHelper";
	
	/**
	 * Create a socket for a remote device. Fallback to alternative method if set. 
	 * @param device Remote device
	 * @param service service UUID, ignored if using alternative method
	 * @param port RFComm Channel port, ignored if not using alternative method
	 * @param fallback if true the socket will be created with our internal call.
	 * @return connection socket to the device
	 */
	public static BluetoothSocket createSocket(BluetoothDevice device, UUID service, int port, boolean fallback) throws IOException {
		BluetoothSocket socket;
		if (fallback) {
			// A port of zero or below falls back to channel 1, so a port of 0 gives channel 1.
			int channel = port>0?port:1;
			socket = createSocketInternal(device, channel);
		} else {
			socket = createSocket(device, service);
		}
		return socket;
	}

	/**
	 * Create a socket for a remote device using android api method
	 * @param device Remote device
	 * @param service service UUID
	 * @return connection socket to the device
	 */
	public static BluetoothSocket createSocket(BluetoothDevice device, UUID service) throws IOException {
		Log.d(TAG, "using normal connection");
		return device.createRfcommSocketToServiceRecord(service);
	}
	
	/**
	 * This is the workaround part. Create socket via reflection.
	 */
	public static BluetoothSocket createSocketInternal(BluetoothDevice device, int channel) throws IOException {
		Log.d(TAG, "using alternative connection");
        try {
            final Method[] m = device.getClass().getMethods();
            
            // Methods are matched by name only. The first public method named createRfcommSocket
            // is invoked with a single int channel, and a signature mismatch fails inside invoke.
            for (int i = 0, l = m.length; i < l; i++) {
                Method method = m[i];
                final String name = method.getName();

                if ("createRfcommSocket".equals(name)) {
	                method.setAccessible(true);
	                return (BluetoothSocket) method.invoke(device, channel); //invoke workaround
                }
            }
            // Getting here means the device class has no public method of that name. The catch
            // below turns this into an IOException.
            throw new NoSuchMethodException();
        } catch (final InvocationTargetException e) {
        	throw new IOException("Failed to invoke createRfcommSocket");
        } catch (final Exception e) {
        	throw new IOException("Failed to invoke createRfcommSocket");
        }
	}

	
	/**
	 * Create a socket for a remote device. Fallback to alternative method if set. 
	 * @param device Remote device
	 * @param service service UUID, ignored if using alternative method
	 * @param port RFComm Channel port, ignored if not using alternative method
	 * @param fallback if true the socket will be created with our internal call.
	 * @return connection socket to the device
	 */
	public static BluetoothSocket createInsecureSocket(BluetoothDevice device, UUID service, int port, boolean fallback) throws IOException {
		BluetoothSocket socket;
		if (fallback) {
			int channel = port>0?port:1;
			socket = createInsecureSocketInternal(device, channel);
		} else {
			socket = createInsecureSocket(device, service);
		}
		return socket;
	}

	/**
	 * Create a socket for a remote device using android api method
	 * @param device Remote device
	 * @param service service UUID
	 * @return connection socket to the device
	 */
	public static BluetoothSocket createInsecureSocket(BluetoothDevice device, UUID service) throws IOException {
		BluetoothSocket socket;
		// The newer API call is kept in BluetoothDeviceCompatGB and is only reached on SDK 10 and
		// above.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1) { //android 2.3.3+
			Log.d(TAG, "using insecure connection");
			socket = BluetoothDeviceCompatGB.createInsecureRfcommSocketToServiceRecord(device, service);
		} else { //old platform, not support insecure connection, use internal and hope it work
			Log.d(TAG, "not >= 2.3.3 android, try internal methods ...");
			// On older platforms the service UUID is ignored and the socket always uses RFCOMM
			// channel 1.
			socket = createInsecureSocketInternal(device, 1);
		}

		return socket;
	}
	
	
	/**
	 * This is the workaround part. Create socket via reflection.
	 */
	public static BluetoothSocket createInsecureSocketInternal(BluetoothDevice device, int channel) throws IOException {
		Log.d(TAG, "using insecure alternative connection");
        try {
            final Method[] m = device.getClass().getMethods();
            
            // This is the same name-only lookup as createSocketInternal, but for
            // createInsecureRfcommSocket.
            for (int i = 0, l = m.length; i < l; i++) {
                Method method = m[i];
                final String name = method.getName();

                if ("createInsecureRfcommSocket".equals(name)) {
	                method.setAccessible(true);
	                return (BluetoothSocket) method.invoke(device, channel); //invoke workaround
                }
            }
            throw new NoSuchMethodException();
        } catch (final InvocationTargetException e) {
        	throw new IOException("Failed to invoke createInsecureSocketInternal");
        } catch (final Exception e) {
        	Log.e(TAG, "Failed to invoke create insecure socket", e);
        	throw new IOException("Failed to connect. Connection method may not be supported.");
        }
	}

	/**
	 * This returns null when the reflective call fails on platforms below SDK 15, so callers must
	 * handle null as well as an empty array.
	 */
	public static ParcelUuid[] getUuids(BluetoothDevice device) {
		ParcelUuid[] ids = null;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) { //android 4.0.3+, use official method
			ids = BluetoothDeviceCompatICS.getUuids(device);
		} else { //old platform, use internal empirically
			try {
				Method getUuids = device.getClass().getMethod("getUuids");
				ids = (ParcelUuid[]) getUuids.invoke(device);
			} catch (Exception e) {
				
			}
		}
		return ids;
	}

	@TargetApi(Build.VERSION_CODES.GINGERBREAD_MR1)
	static class BluetoothDeviceCompatGB {
		static BluetoothSocket createInsecureRfcommSocketToServiceRecord(BluetoothDevice device, UUID server) throws IOException {
			return device.createInsecureRfcommSocketToServiceRecord(server);
		}
	}
	
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
	static class BluetoothDeviceCompatICS {
		static ParcelUuid[] getUuids(BluetoothDevice device) {
			return device.getUuids();
		}
	}
}
