/*
 * Ties the application's polling to the lifetime of a bound service: polling starts when the
 * service is created and pauses when it is destroyed.
 */
package ata.crayfish.utility;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import ata.crayfish.CrayfishApplication;

/**
 * Runs the application's polls while any activity is bound to it. BaseActivity binds it while an
 * activity is started, so the service is created when the first activity shows and destroyed once
 * the last one stops, which resumes and pauses the polling.
 */
public class PollingService extends Service {
	
	/**
	 * A plain Binder with no methods; clients bind only to keep the service alive, not to call
	 * into it.
	 */
	private final IBinder binder = new Binder();
	
	@Override
	public void onCreate() {
		super.onCreate();
		CrayfishApplication.sharedApplication.startPolling();
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}
	
	@Override
	public void onDestroy() {
		CrayfishApplication.sharedApplication.pausePolling();
		super.onDestroy();
	}
}
