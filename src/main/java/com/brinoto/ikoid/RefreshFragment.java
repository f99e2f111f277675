/*
 * Retained fragment that checks the login state on a background thread and reports the start and
 * the result to its target fragment, which must be a NavigationDrawerFragment. A check starts as
 * soon as the fragment is created. isRefreshing is true from onPreExecute until onPostExecute.
 */
package com.brinoto.ikoid;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;

public class RefreshFragment extends Fragment {
	boolean isRefreshing = false;
	private RefreshTask mTask;
	private Context appContext;
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The application context outlives the activity, so the task can use it after a rotation.
		appContext = activity.getApplicationContext();
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRetainInstance(true);
		execute();
	}

	/**
	 * Each call starts a new task and replaces the reference to the previous one.
	 */
	public void execute(){
		mTask = new RefreshTask();
		mTask.execute();
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
	}
	
	public class RefreshTask extends AsyncTask<String, Void, WorkerFragment.LOGIN>{
		@Override
		protected WorkerFragment.LOGIN doInBackground(String... params){
			// A cancelled task returns null, and AsyncTask then calls onCancelled instead of
			// onPostExecute.
			if (isCancelled())
            	return null;
			// The application context kept at attach, so a detached fragment (a rotation) still has one.
			RESTcall call = new RESTcall(appContext);
			return call.isLoggedIn();
		}
		
		@Override
		protected void onPostExecute(WorkerFragment.LOGIN loggedIn) {
			super.onPostExecute(loggedIn);
			// Cleared before the target is notified, so the target sees the refresh as finished.
			isRefreshing = false;
			((NavigationDrawerFragment)getTargetFragment()).onPostExecute(loggedIn);
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			isRefreshing = true;
			((NavigationDrawerFragment)getTargetFragment()).onPreExecute();
		}
	}

}
