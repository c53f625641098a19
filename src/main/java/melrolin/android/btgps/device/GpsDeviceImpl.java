/*
 * Connects to a Bluetooth serial GPS receiver and hands each text line it sends to a listener,
 * working on a background AsyncTask. start() launches the task, whose mainLoop connects, reads
 * lines until stop, end of stream or cancel, and then closes every resource. If the first
 * connection in a run succeeded and reconnecting is configured, the task sleeps the configured
 * seconds and tries again. stop() escalates in three steps: it sets the volatile stop flag, then
 * closes the streams to unblock a pending read, then cancels the task. The status field is written
 * from both the task thread and the caller thread, and returns to IDLE when the task ends.
 */
package melrolin.android.btgps.device;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.AsyncTask;

import melrolin.android.btgps.Constants;
import melrolin.android.btgps.exception.BTGPSException;
import melrolin.android.btgps.util.Configs;
import melrolin.android.btgps.util.ZeroAvailableInputStream;
import melrolin.android.common.Logger;
import melrolin.android.common.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.concurrent.TimeUnit;

@Deprecated
public class GpsDeviceImpl implements GpsDevice {
	private static final Logger log = new Logger("GpsDevice");

	private Configs configs;
	private BluetoothAdapter btAdapter;

	private BluetoothSocket socket = null;
	private BufferedReader in = null;
	private PrintWriter out = null;
	private InputStream btis = null;

	/**
	 * Volatile because isRunning() and stop() read it on the caller thread while the background
	 * task runs.
	 */
	private volatile AsyncTask<String, Status, String> readerTask = null;
	private volatile Status status;

	private GpsDeviceListener listener = null;
	private volatile boolean stop = false;
	private boolean connected = false;
	/**
	 * Counts successful connects within one run of the task; zero after the first attempt means
	 * the device was never reached, so no retry happens.
	 */
	private int connectCount = 0;

	public GpsDeviceImpl(Context ctx) {
		readerTask = null;
		configs = Configs.getInstance(ctx);
		btAdapter = BluetoothAdapter.getDefaultAdapter();
		status = Status.IDLE;
	}

	public void setGpsDeviceListener(GpsDeviceListener l) {
		this.listener = l;
	}

	public synchronized void start(String address) {
		if (!isRunning()) {
			socket = null;
			in = null;
			out = null;

			readerTask = new AsyncTask<String, Status, String>() {
				@Override
				protected String doInBackground(String... params) {

					// Reset on each start so that a new run does not inherit a stop request or a
					// connect count from the previous one.
					connectCount = 0;
					stop = false;
					boolean loop = false;
					String ret;

					do {
						ret = mainLoop(params[0]);
						log.d("MainLoop error: " + ret);

						// The first connection failed, so the task gives up at once and returns
						// that error instead of retrying.
						if (connectCount == 0)
							break;

						int interval = 0;
						// The interval is only read when the earlier terms hold; for example,
						// reconnect enabled with interval 5 and a non-null error sleeps 5000 ms
						// and loops. A null ret comes from end of stream or from a stop request,
						// and neither retries.
						loop = !stop && ret != null && connectCount > 0
								&& (interval = getReconnectInterval()) > 0 && !isCancelled();

						if (loop) {
							try {
								log.d("Waiting for " + interval + " seconds and retrying connections");
								Thread.sleep(interval * 1000);
							} catch (InterruptedException ignore) {
							}
						}
					} while (loop && !stop && !isCancelled());

					status = GpsDevice.Status.IDLE;
					log.d("doInBackground returning " + ret);
					return ret;
				}

				@Override
				protected void onPostExecute(String errormsg) {
					status = GpsDevice.Status.IDLE;
					log.d("onPostExecute=" + errormsg);
					if (listener != null)
						listener.onGpsFinish(errormsg);
				}

				@Override
				protected void onCancelled() {
					status = GpsDevice.Status.IDLE;
					log.d("asynctask onCancelled");
					if (listener != null)
						listener.onGpsFinish(null);
				}

			};
			// The address becomes params[0] in doInBackground.
			Utils.executeParallel(readerTask, address);
		}
	}

	public synchronized void stop() {
		log.d("Stopping BTGPS thread");

		if (isRunning()) {
			String err = "";
			status = Status.STOPPING;
			stop = true;
			try {
				// The reader checks the stop flag only between lines, so a readLine() blocked on a
				// silent device can use up this whole 3 second wait.
				err = readerTask.get(3000, TimeUnit.MILLISECONDS);
				log.d("GPS stopped gracefully.");
			} catch (Exception ignore) { }

			// Closing the streams and socket from this thread should make the blocked read fail or
			// return null. Because stop is already set, mainLoop then reports no error.
			if (status != Status.IDLE) {
				log.d("Failed to stop gps gracefully, trying to force stop it ...");
				close();
				try {
					err = readerTask.get(1000, TimeUnit.MILLISECONDS);
				} catch (Exception ignore) {
				}
			}

			if (status != Status.IDLE) {
				log.d("Trying to cancel task");
				// The last resort: cancel(true) interrupts the task, and onCancelled reports a
				// finish with a null message.
				readerTask.cancel(true);
			}

			// Cleared even if the task is still unwinding, so isRunning() turns false and a later
			// start() may build a new task.
			readerTask = null;
			log.d("Stopping BTGPS thread OK - " + err);
		}
	}

	private void connect(String address) throws BTGPSException {
		try {
			connected = false;
			status = Status.CONNECTING;
			doConnect(address);
			// Set only after doConnect returns, so a half-opened socket never reports as
			// connected.
			connected = true;

			if (listener != null) {
				listener.onGpsConnected();
			}
		} catch (Exception e) {
			connected = false;
			// Any failure, including a bad address rejected by getRemoteDevice, is wrapped with a
			// "Connection Failed" prefix so that mainLoop reports one message.
			throw new BTGPSException("Connection Failed - " + e.getMessage(), e);
		}
	}

	protected void doConnect(String address) throws Exception {
		log.d("Connecting to BT GPS: " + address);
		socket = null;
		BluetoothDevice device = btAdapter.getRemoteDevice(address);
		boolean useInsecure = configs.isInsecure();
		boolean useInternal = configs.isUseInternal();
		boolean connectionWorkaround = configs.isWorkaround();
		int channel = configs.getRfcommChannel();

		if (useInsecure) {
			socket = BTSocketConnectHelper.createInsecureSocket(device, Constants.SPP_UUID, channel, useInternal);
		} else {
			socket = BTSocketConnectHelper.createSocket(device, Constants.SPP_UUID, channel, useInternal);
		}

		log.d("isDiscovering:" + btAdapter.isDiscovering());
		// An active device discovery on the adapter is cancelled before connect(), since discovery
		// competes with the connection attempt.
		if (btAdapter.isDiscovering()) {
			btAdapter.cancelDiscovery();
		}

		socket.connect();
		// The raw stream is kept apart from the reader so close() can close it directly even when
		// it is wrapped below.
		btis = socket.getInputStream();
		InputStream stream = connectionWorkaround ? new ZeroAvailableInputStream(btis) : btis;

		in = new BufferedReader(new InputStreamReader(stream));
		out = new PrintWriter(new OutputStreamWriter(socket.getOutputStream()));

		log.d("Connecting to BT GPS: " + address + " OK");
	}

	private String mainLoop(String address) {
		// Captured once because stop() may set readerTask to null while this loop still runs; the
		// local keeps isCancelled() working.
		AsyncTask<String, Status, String> myTask = readerTask;
		String errormsg = null;

		try {
			connect(address);
			connectCount++;
			status = Status.RUNNING;
			if (listener != null)
				listener.onGpsRunning();

			while (!stop && !myTask.isCancelled()) {
				String data = readData();
				// A null line means the remote end closed the stream, so the loop ends normally
				// and errormsg stays null.
				if (data == null)
					break;
				if (listener != null) {
					listener.onGpsData(data);
				}
			}
			log.d("mainloop DONE");
			if (listener != null) {
				listener.onGpsStopped();
			}
		} catch (Throwable t) {
			String err = t.getMessage();
			log.e("mainloop : Exception : " + err, t);
			if (err == null)
				err = "Unknown error";
			// When stop was requested, errors caused by close() are not returned, so there is no
			// retry and onGpsFinish gets null; onGpsFailed still receives the real message.
			errormsg = stop ? null : err;

			if (listener != null) {
				listener.onGpsFailed(err, t);
			}
		} finally {
			// Runs after every attempt, so each reconnect starts from fresh streams and a fresh
			// socket.
			close();
		}

		log.d("mainLoop Returning " + errormsg);
		return errormsg;
	}

	protected String readData() throws Exception {
		// Blocks until a full line or end of stream arrives; subclasses may override it to supply
		// data another way.
		return in.readLine();
	}

	public boolean isRunning() {
		// A PENDING or FINISHED task does not count, so start() builds a new one. Not
		// synchronized: the reader asks this while stop() holds the lock and waits for it to end.
		final AsyncTask<String, Status, String> task = readerTask;
		return task != null && task.getStatus() == AsyncTask.Status.RUNNING;
	}

	public boolean isConnected() {
		return connected;
	}

	public void send(String cmd) {
		// Does nothing before a connection, after close(), or once the writer has seen an error.
		// Each command is sent with a CRLF ending and flushed right away.
		if (out != null && !out.checkError()) {
			out.print(cmd + "\r\n");
			out.flush();
		}
	}

	protected void close() {
		log.d("Closing BT resources");
		// Each resource is nulled after closing, so a second call (from stop() and from mainLoop's
		// finally) skips what is already closed.
		if (btis != null) {
			try {
				btis.close();
			} catch (IOException ignore) { }
			btis = null;
		}
		if (in != null) {
			try {
				in.close();
			} catch (IOException ignore) { }
			in = null;
		}
		if (out != null) {
			out.close();
			out = null;
		}
		if (socket != null) {
			try {
				socket.close();
			} catch (IOException ignore) { }
			socket = null;
		}
		connected = false;
	}

	public Status getStatus() {
		return status;
	}

	private int getReconnectInterval() {
		boolean reconnect = configs.isReconnect();
		int interval = configs.getReconnectInterval();
		// A disabled reconnect yields 0, which the retry condition treats as "do not retry".
		return reconnect ? interval : 0;
	}

}
