/*
 * Hosts an activity inside a fragment through a LocalActivityManager. onCreate creates the
 * manager, and onCreateView starts the activity from the "intent" argument and returns its decor
 * view. The remaining callbacks forward resume, pause, stop and destroy to the manager.
 */
package melrolin.android.common.fragment;

import android.app.LocalActivityManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Shows the activity named by the "intent" argument inside this fragment, so that it lives in a
 * pager page like any other fragment.
 */
public class IntentFragment extends Fragment {
	private LocalActivityManager activityManager;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Single mode: only one of the manager's activities is resumed at a time.
		activityManager = new LocalActivityManager(getActivity(), true);
		activityManager.dispatchCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final Intent intent = getArguments().getParcelable("intent");
		final View view = activityManager.startActivity("intent", intent)
				.getDecorView();
		// A decor view from an earlier start may still be attached, and a view that has a parent
		// cannot be added to the new container.
		if (view.getParent() != null) {
			((ViewGroup) view.getParent()).removeView(view);
		}
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		activityManager.dispatchResume();
	}

	@Override
	public void onPause() {
		// isFinishing tells the manager whether its activities finish along with the host.
		activityManager.dispatchPause(getActivity().isFinishing());
		super.onPause();
	}

	@Override
	public void onStop() {
		activityManager.dispatchStop();
		super.onStop();
	}

	@Override
	public void onDestroy() {
		activityManager.dispatchDestroy(getActivity().isFinishing());
		super.onDestroy();
	}
}
