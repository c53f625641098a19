/*
 * Connects to a Bluetooth GPS receiver over an RFCOMM socket and hands its text lines to the
 * reader loop in GpsDeviceBase. The base class calls initConnection once per attempt, then
 * readData on its worker thread until the stream ends, then close. The socket, the raw input
 * stream, the reader and the writer are fields shared by those calls and by send. Three config
 * flags choose a secure or insecure socket, the reflective channel-based creation, and whether
 * input is wrapped in ZeroAvailableInputStream.
 */
package melrolin.android.btgps.device;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import melrolin.android.btgps.Constants;
import melrolin.android.btgps.util.Configs;
import melrolin.android.btgps.util.ZeroAvailableInputStream;
import melrolin.android.common.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

public class BtGpsDevice extends GpsDeviceBase {
	private static final Logger log = new Logger("BtGpsDevice");
	
	private Configs configs;
	private BluetoothAdapter btAdapter;
	private BluetoothSocket socket = null;
	private BufferedReader in = null;
	private PrintWriter out = null;
	private InputStream btis = null;
	
	public BtGpsDevice(Context ctx) {
		super(ctx);
		this.configs = Configs.getInstance(ctx);
		btAdapter = BluetoothAdapter.getDefaultAdapter();
	}

	@Override
	public synchronized void start(String address) {
		// The fields are cleared only when no task is running, so a live connection's streams are
		// never dropped by a repeated start.
		if (!isRunning()) {
			socket = null;
			in = null;
			out = null;
			super.start(address);
		}
	}

	@Override
	public void send(String s) {
		// Writes are dropped silently before a connection exists, after close, or once the writer
		// has hit an error; each command gets a CR LF terminator.
		if (out!=null && !out.checkError()) {
			out.print(s + "\r\n");
			out.flush();
		}
	}

	@Override
	protected void initConnection(String address) throws Exception {
		log.d("Connecting to BT GPS with address: " + address);
		socket = null;
		final BluetoothDevice btDev = btAdapter.getRemoteDevice(address);
		final boolean insecure = configs.isInsecure();
		final boolean fallback = configs.isUseInternal();
		final boolean workaround = configs.isWorkaround();
		// The channel is used only when fallback is set, and the helper turns any value of 0 or
		// below into channel 1.
		final int port = configs.getRfcommChannel();
		if (insecure) {
			socket = BTSocketConnectHelper.createInsecureSocket(btDev, Constants.SPP_UUID, port, fallback);
		} else {
			socket = BTSocketConnectHelper.createSocket(btDev, Constants.SPP_UUID, port, fallback);
		}
		
		log.d("isDiscovering:" + btAdapter.isDiscovering());
		// Discovery is cancelled before connecting because a running discovery slows down a
		// Bluetooth connection attempt.
		if (btAdapter.isDiscovering()) btAdapter.cancelDiscovery();
		// Blocks until the link is up or throws; any exception propagates to the base connect,
		// which wraps it and ends this attempt.
		socket.connect();
		btis = socket.getInputStream();
		InputStream is;
		if (workaround) {
			is = new ZeroAvailableInputStream(btis);
		} else {
			is = btis;
		}
		in = new BufferedReader(new InputStreamReader(is));
		out = new PrintWriter(new OutputStreamWriter(socket.getOutputStream()));
		log.d("Connecting to BT GPS: " + address + " OK");
	}

	@Override
	protected String readData() throws Exception {
    	// Returns null at end of stream, which the base loop takes as a normal end of data.
    	return in.readLine();
	}

	@Override
	protected void close() {
		log.d("Closing BT resources");
		// Each resource is closed with its IOException ignored and then nulled, so a second call
		// is a no-op. This matters because stop may force a close and then mainLoop's finally
		// closes again. Closing the socket also aborts a readLine blocked on it.
		if (btis != null) {
			try {
				btis.close();
			} catch (IOException e) {
			}
			btis = null;
		}
		if (in!=null) {
			try {
				in.close();
			} catch (IOException e) {
			}
			in = null;
		}
		if (out!=null) {
			out.close();
			out = null;
		}
		if (socket != null) {
			try {
				socket.close();
			} catch (IOException e) {}
			socket = null;
		}
		// Lets the base class clear its connected flag.
		super.close();
	}
}
