/*
 * Shows raw log lines, delivered as local broadcasts, in a list that scrolls to the newest entry,
 * with buttons to pause or resume and to clear. The receiver is registered in onStart and removed
 * in onStop, so lines sent while the fragment is stopped never arrive. While paused, which is the
 * starting state, incoming lines are dropped rather than buffered. updateViewStates keeps the
 * pause button label in step with the paused flag and with whether the list is empty.
 */
package melrolin.android.btgps.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import melrolin.android.btgps.Constants;
import melrolin.android.btgps.R;

public class LogFragment extends Fragment {
	private Button btnPause;
	private Button btnClearLog;
	private ListView logView;

	private ArrayAdapter<String> logAdapter;

	private LocalBroadcastManager lbm;

	/**
	 * Starts true, so nothing is collected until the user presses the button first labelled "View
	 * Log".
	 */
	private boolean logPaused = true;

	private BroadcastReceiver logReceiver = new BroadcastReceiver() {
		public void onReceive(Context ctx, android.content.Intent intent) {
			// Dropped, not queued: resuming shows only lines that arrive afterwards.
			if (logPaused)
				return;

			String action = intent.getAction();

			if (Constants.ACTION_RAW_LOG.equals(action)) {
				// Expects the broadcast to carry extras containing the log text.
				String log = intent.getExtras().getString(Constants.KEY_LOG);
				addLog(log);
			}
		};
	};

	public static LogFragment newInstance() {
		return new LogFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A retained instance keeps lbm and logPaused across activity recreation, while
		// onActivityCreated still builds a fresh adapter each time.
		setRetainInstance(true);
		lbm = LocalBroadcastManager.getInstance(getActivity());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.logview, null);

		btnPause = (Button) view.findViewById(R.id.btnPauseLog);
		btnClearLog = (Button) view.findViewById(R.id.btnClearLog);
		logView = (ListView) view.findViewById(R.id.logview);

		hookupListeners();
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		logAdapter = new ArrayAdapter<String>(getActivity(), R.layout.logmsg);
		logView.setAdapter(logAdapter);
		// ALWAYS_SCROLL moves the list to each newly added line.
		logView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
		updateViewStates();
	}

	@Override
	public void onStart() {
		super.onStart();
		IntentFilter filter = new IntentFilter(Constants.ACTION_RAW_LOG);
		lbm.registerReceiver(logReceiver, filter);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onStop() {
		// Unregistered before super.onStop(), which pairs with the registration in onStart.
		lbm.unregisterReceiver(logReceiver);
		super.onStop();
	}

	private void hookupListeners() {
		btnClearLog.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				clearLog();
				updateViewStates();
			}
		});

		btnPause.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onPauseLog();
				updateViewStates();
			}
		});
	}

	private void clearLog() {
		logAdapter.clear();
	}

	private void addLog(String log) {
		logAdapter.add(log);
	}

	private void onPauseLog() {
		logPaused = !logPaused;
	}

	private void updateViewStates() {
		// For example: an empty, paused log shows "View Log"; a paused log holding lines shows
		// "Resume"; a running log shows "Pause".
		if (logAdapter.isEmpty() && logPaused) {
			btnPause.setText("View Log");
		} else {
			btnPause.setText(logPaused ? "Resume" : "Pause");
		}
	}

}
