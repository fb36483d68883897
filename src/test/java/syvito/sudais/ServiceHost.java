/*
 * Test base that starts AudioCacheService under Robolectric before each test and destroys it after
 * it, and lets subclasses feed it intents, drain the services it starts and query the broadcasts
 * it sent. startHost registers the recorder before the service is created, so broadcasts sent
 * during the very first start command also land in the shared broadcasts list. send and
 * runNextStarted end by idling the main looper, because AsyncTask results and local broadcast
 * deliveries wait on it.
 */
package syvito.sudais;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Does the host's part for the tests: builds the service from an intent, runs each service it
 * started in Android's place, idles the main looper and records what the service broadcasts.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServiceHost
{
	Application app;
	ServiceController<AudioCacheService> controller;
	AudioCacheService service;
	/**
	 * Filled only by the recorder and never cleared here; JUnit builds a fresh instance for each
	 * test, so each test starts with an empty list.
	 */
	final List<Intent> broadcasts = new ArrayList<Intent>();
	private final BroadcastReceiver recorder = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			broadcasts.add(intent);
		}
	};
	
	@Before
	public void startHost() {
		app = RuntimeEnvironment.getApplication();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// AsyncTasks run where they are executed; their results still wait for the main looper.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		
		IntentFilter filter = new IntentFilter();
		// Each action the tests want to see needs an entry here; an action left out is rejected by
		// the filter and never reaches received.
		for (String action : new String[] {"STATUS_CHANGE", "DOWNLOADED", "DOWNLOADING",
			"ALREADY_IN_CACHE", "DELETED", "SAVED", "LOADED", "CANCELLED", "ERROR"}) {
			filter.addAction("syvito.sudais.AudioCache.broadcast." + action);
		}
		// Intents that carry the default category still match; intents with no categories match
		// regardless.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
		
		// The first start uses start id 1; every later command through send passes id 2.
		controller = Robolectric.buildService(AudioCacheService.class,
			new Intent(AudioCacheService.ACTION_START)).create().startCommand(0, 1);
		service = controller.get();
	}
	
	/**
	 * LocalBroadcastManager outlives a test: what a test registered must go with it.
	 */
	@After
	public void stopHost() {
		controller.destroy();
		LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
	}
	
	void send(Intent intent) {
		controller.withIntent(intent).startCommand(0, 2);
		idle();
	}
	
	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
	
	/**
	 * Runs, in the order started, each service started so far and those that they start.
	 */
	void runStarted() throws Exception {
		while (runNextStarted()) {
		}
	}
	
	boolean runNextStarted() throws Exception {
		// Takes the oldest pending start off Robolectric's queue, so each start runs once; null
		// means none remain and ends the loop in runStarted.
		Intent intent = shadowOf(app).getNextStartedService();
		if (intent != null) {
			Class<? extends IntentService> type = Class.forName(intent.getComponent().getClassName())
				.asSubclass(IntentService.class);
			IntentService started = Robolectric.buildIntentService(type, intent).create().get();
			// onHandleIntent is protected, so it is invoked by reflection, which runs the work on
			// the test thread instead of the service's worker thread.
			Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
			handle.setAccessible(true);
			handle.invoke(started, intent);
			idle();
		}
		return intent != null;
	}
	
	List<Intent> received(String action) {
		List<Intent> found = new ArrayList<Intent>();
		for (Intent intent : broadcasts) {
			// Callers pass only the suffix, so received("SAVED") finds intents whose action is
			// syvito.sudais.AudioCache.broadcast.SAVED.
			if (intent.getAction().equals("syvito.sudais.AudioCache.broadcast." + action)) {
				found.add(intent);
			}
		}
		return found;
	}
}
