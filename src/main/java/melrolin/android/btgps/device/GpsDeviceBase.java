/*
 * Runs the connect, read and reconnect cycle shared by GPS devices on an AsyncTask and reports
 * each stage to a GpsDeviceListener. start builds the task, and its doInBackground repeats
 * mainLoop. mainLoop connects through the subclass's initConnection, pulls lines from readData
 * until null or a stop, and always closes afterwards. Between attempts the worker sleeps for the
 * configured reconnect interval. stop sets a flag, waits, force-closes, and finally cancels. The
 * status, stop flag and task fields are volatile because the worker thread and the thread calling
 * start and stop both use them.
 */
package melrolin.android.btgps.device;

import android.content.Context;
import android.os.AsyncTask;

import melrolin.android.btgps.exception.BTGPSException;
import melrolin.android.btgps.util.Configs;
import melrolin.android.common.Logger;
import melrolin.android.common.Utils;

import java.util.concurrent.TimeUnit;

public abstract class GpsDeviceBase implements GpsDevice {
	private static final Logger log = new Logger("GpsDevice");
	
	private Configs configs;
	/**
	 * Null before the first start and after stop. isRunning and stop rely on this field, and
	 * mainLoop keeps its own copy.
	 */
	protected volatile AsyncTask<String, Status, String> readerTask = null;
	protected GpsDeviceListener listener = null;
	protected volatile boolean stop = false;
	private boolean connected = false;
	/**
	 * Counts successful connections within one run of the task. Any value of 1 or more permits
	 * reconnect attempts.
	 */
	private int connectCount = 0;
	
	private volatile Status status;
	
	public GpsDeviceBase(Context context) {
		readerTask = null;
		this.configs = Configs.getInstance(context);
		status = Status.IDLE;
	}
	
	@Override
	public void setGpsDeviceListener(GpsDeviceListener l) {
		this.listener = l;
	}
	
	@Override
	public synchronized void start(String address) {
		if (!isRunning()) {
			readerTask = new AsyncTask<String, Status, String>() {
				@Override
				protected String doInBackground(String... params) {
					String address = params[0];
					
					connectCount = 0;
					stop = false;
					String errMsg = null;
					do {
						errMsg = mainLoop(address);
						log.d("MainLoop error: " + errMsg);
						int delay =0;
						// connectCount only rises after a successful connect, so 0 here means the
						// very first attempt failed. In that case there is no retry. After one
						// success, failed reconnects keep count at 1 or more and keep retrying.
						if (connectCount==0) {
							//failed at very beginning, do not reconnect
							break;
						}
						// A null errMsg means the stream ended cleanly or a stop was requested, so
						// neither case reconnects.
						if (stop || errMsg == null || connectCount <= 0) {
							// user stopped, no failure, never connected, do not reconnect
							break;
						}
						// Delay is in seconds and is 0 when reconnect is disabled. An interval of
						// 5 sleeps 5000 ms.
						delay = getReconnectInterval();
						if (delay<=0) break; //no delay ? no retry
						
						if (isCancelled()) break;
						
						try {
							log.d("Waiting for " + delay + " seconds and retrying connections");
							Thread.sleep(delay * 1000);
						} catch (InterruptedException e) {
						}
						
						// The flags are checked again after the sleep so a stop issued during the
						// wait ends the loop without a new attempt.
						if (stop) break;
						if (isCancelled()) break;
					} while (true);
					// Set here on the worker, not only in onPostExecute, so that stop's status
					// checks see IDLE as soon as the loop ends. onPostExecute cannot run while the
					// main thread is blocked inside stop.
					status = GpsDevice.Status.IDLE;
					log.d("doInBackground returning " + errMsg);
					return errMsg;
				}
				
    			@Override
    			protected void onPostExecute(String result) {
    				status = GpsDevice.Status.IDLE;
    				log.d("onPostExecute=" + result);
    				// A null result means a clean end or a user stop; otherwise it carries the
    				// failure message.
    				if (listener != null) listener.onGpsFinish(result);
    			}
    			
    			@Override
    			protected void onCancelled() {
    				status = GpsDevice.Status.IDLE;
    				log.d("asynctask onCancelled");
    				if (listener!=null) listener.onGpsFinish(null);
    			}
    		};
			// The address becomes the single task parameter read back as params[0].
			Utils.executeParallel(readerTask, address);
		}
	}
	
	@Override
	public synchronized void stop() {
		if (!isRunning()) return;
		log.d("Stopping BTGPS thread");
		String res = "";
		status = Status.STOPPING;
		stop = true;
		try {
			// Waits up to 2 s. A read blocked on IO may not notice the flag, and a timeout or any
			// other exception is ignored so that status decides the next step.
			res = readerTask.get(2000, TimeUnit.MILLISECONDS); // it's a blocking io, may take a while for success stop
			log.d("GPS stopped gracefully.");
		} catch (Exception e) {
		}
		if (status != Status.IDLE) {
			log.d("Failed to stop gps gracefully, trying to force stop it ...");
			// Closing from this thread makes the blocked read fail. Because stop is already true,
			// mainLoop turns that failure into a null result and the worker gets another second to
			// finish.
			close();
			try {
				res = readerTask.get(1000, TimeUnit.MILLISECONDS);
			} catch (Exception e) {
			}
		}
		if (status!=Status.IDLE) {
			log.d("Trying to cancel task");
			// Interrupts the worker as a last resort; onCancelled then reports a null finish.
			readerTask.cancel(true);
		}
		// Cleared even if the worker is still unwinding, so a new start may create a new task.
		readerTask = null;
		log.d("Stopping BTGPS thread OK - " + res);
	}
	
	protected abstract void initConnection(String address) throws Exception;
	
	private void connect(String address) throws BTGPSException {
		try {
			connected = false;
			status = Status.CONNECTING;
			initConnection(address);
			connected = true;
			if (listener!=null) listener.onGpsConnected();
		} catch (Exception e) {
			connected = false;
			// Any failure, including a null from a subclass, is wrapped so mainLoop sees one
			// exception type carrying the cause.
			throw new BTGPSException("Connection Failed - " + e.getMessage(), e);
		}
	}

	private String mainLoop(String address) {
		// A local copy is kept because stop nulls readerTask while this loop may still be checking
		// isCancelled.
		final AsyncTask<String, Status, String> myTask = readerTask;
        String errMsg = null;
        try{
        	connect(address);
        	connectCount++;
        	status = Status.RUNNING;
        	if (listener!=null) listener.onGpsRunning();
            while (!stop && !myTask.isCancelled()) {
            	String line = readData();
            	if (line==null) break;
            	if (listener!=null) listener.onGpsData(line);
            }
            log.d("mainloop DONE");
            if (listener!=null) listener.onGpsStopped();
        }catch(Throwable t){
        	String msg = t.getMessage();
        	log.e("mainloop : Exception : " + msg, t);
        	if (msg==null) msg = "Unknown error";
        	// An exception raised after a stop request, such as the read failing from stop's
        	// forced close, returns null so no error is reported. onGpsFailed still receives the
        	// message.
        	if (stop) {
        		errMsg = null; //user stop, do not give error message
        	} else {
        		errMsg = msg;
        	}
        	if (listener!=null) listener.onGpsFailed(msg, t);
        }finally{
            // Runs after every attempt, so subclass resources are released before any reconnect.
            close();
        }
        log.d("mainLoop Returning " + errMsg);
        return errMsg;
	}
	
	
	protected abstract String readData() throws Exception;

	@Override
	public boolean isRunning() {
		// A task that is PENDING or FINISHED counts as not running. Not synchronized: the reader
		// asks this while stop() holds the lock and waits for the reader to end.
		final AsyncTask<String, Status, String> task = readerTask;
		return task!=null && task.getStatus() == AsyncTask.Status.RUNNING;
	}
	
	@Override
	public boolean isConnected() {
		return connected;
	}
	
	protected void close() {
		// Subclasses override this to release their resources and must call super to clear the
		// connected flag.
		connected = false;
	}
	

	@Override
	public Status getStatus() {
		return status;
	}

	/**
	 * Returns 0 when reconnect is disabled, which the loop treats as no retry.
	 */
	private int getReconnectInterval() {
		boolean allow = configs.isReconnect();
		int interval = configs.getReconnectInterval();
		if (!allow) interval = 0;
		return interval;
	}
}
