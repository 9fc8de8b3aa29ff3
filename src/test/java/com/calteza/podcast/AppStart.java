package com.calteza.podcast;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.dalreria.bibliaproverbios.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

/**
 * Starts the app as its host does (not a test): hands PodcastService's binder to bindService,
 * builds the launcher activity, runs the main looper until the list has loaded and prints the screen.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	/** What Android does for a bound service: creates it and hands its binder to bindService. */
	public static PodcastService bindPodcastService() {
		// setupService runs the service's onCreate before its binder is taken.
		PodcastService service = Robolectric.setupService(PodcastService.class);
		Application app = RuntimeEnvironment.getApplication();
		// Without this registration the activity's bindService would not get the PodBinder it
		// casts. Call it before an activity's onResume binds.
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, PodcastService.class), service.onBind(null));
		return service;
	}

	/** Runs the main looper, as the device does, until done holds (10 seconds at most). */
	public static void runUntil(Callable<Boolean> done) throws Exception {
		// 100 rounds of 100 ms gives the 10 seconds. It returns without failing when done never
		// holds, so callers must check again.
		for (int i = 0; i < 100 && !done.call(); i++) {
			// The sleep lets background loader threads make progress between looper runs.
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void start() throws Exception {
		// setup() runs onResume, which binds, so the binder must be registered first.
		bindPodcastService();
		PodcastPlayer player = Robolectric.buildActivity(PodcastPlayer.class).setup().get();
		final ListView list = (ListView) player.findViewById(android.R.id.list);
		runUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
		ActionBar bar = player.getSupportActionBar();
		for (int i = 0; i < bar.getTabCount(); i++) {
			System.out.println((bar.getSelectedNavigationIndex() == i ? "[" : " ") + bar.getTabAt(i).getText()
					+ (bar.getSelectedNavigationIndex() == i ? "]" : " "));
		}
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			System.out.println("  " + ((TextView) row.findViewById(R.id.title)).getText() + " | "
					+ ((TextView) row.findViewById(R.id.date)).getText());
		}
		View playBar = player.findViewById(R.id.playBar);
		System.out.println("play bar: " + ((TextView) playBar.findViewById(R.id.title)).getText() + " "
				+ ((TextView) playBar.findViewById(R.id.status)).getText() + " play button "
				+ (playBar.findViewById(R.id.play).getVisibility() == View.VISIBLE ? "shown" : "hidden"));
	}
}
