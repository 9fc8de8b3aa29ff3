/*
 * Presses PodcastDetail's play and pause buttons against Robolectric's ShadowMediaPlayer and reads
 * back the status text and which button is visible. Each test registers how a media source behaves
 * before opening the screen or pressing play. Time on the main looper moves only when idle
 * advances it, so the player's preparation delay and playback length elapse exactly when a test
 * lets them.
 */
package com.calteza.podcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.dalreria.bibliaproverbios.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
	@Rule
	public Device device = new Device();
	private final Context context = RuntimeEnvironment.getApplication();
	private PodcastDetail detail;

	/** The device's part: what the media at that address holds, 60 s long, ready after 100 ms. */
	private static void media(String source) {
		// The lookup uses this DataSource, so the string must equal the address or path the player
		// is given; here it is 60000 ms long and prepares in 100 ms.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source), new ShadowMediaPlayer.MediaInfo(60000, 100));
	}

	private void open() {
		detail = Device.openDetail(Device.EPISODE);
		// idleFor(0) runs tasks already due, such as the service connection, without advancing the
		// clock.
		idle(0);
	}

	private void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	private void tap(int id) {
		detail.findViewById(id).performClick();
		// 200 ms passes the 100 ms preparation delay, so after tapping play the status has moved
		// past buffering.
		idle(200);
	}

	private String status() {
		return ((TextView) detail.findViewById(R.id.status)).getText().toString();
	}

	private boolean shown(int id) {
		return detail.findViewById(id).getVisibility() == View.VISIBLE;
	}

	@Test
	public void playPauseResumeAndComplete() {
		media(Device.EPISODE);
		open();
		tap(R.id.play);
		assertEquals("PLAYING", status());
		assertEquals("Proverbios 3", ((TextView) detail.findViewById(R.id.title)).getText().toString());
		assertTrue(shown(R.id.pause) && !shown(R.id.play));

		tap(R.id.pause);
		assertEquals("PAUSED", status());
		assertTrue(shown(R.id.play) && !shown(R.id.pause));
		tap(R.id.play);
		assertEquals("PLAYING", status());

		// 61000 ms is beyond the 60000 ms length, so playback reaches its end.
		idle(61000);
		assertEquals("COMPLETED", status());
		assertTrue(shown(R.id.play));
	}

	@Test
	public void pauseWhileBufferingStops() {
		media(Device.EPISODE);
		open();
		detail.findViewById(R.id.play).performClick();
		// No time passes here, so preparation, which needs 100 ms, has not finished.
		idle(0);
		assertEquals("BUFFERING", status());
		tap(R.id.pause);
		// Pausing before preparation ends stops playback rather than pausing it.
		assertEquals("STOPPED", status());
		assertTrue(shown(R.id.play));
	}

	@Test
	public void downloadedEpisodePlaysFromItsFileWithoutNetwork() throws Exception {
		// A null active network reads as no connection.
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		open();
		tap(R.id.play);
		// Nothing is downloaded yet, so with no network the episode cannot play.
		assertEquals("NO CONNECTION", status());

		// The file named after the episode address's last segment, in the app's cache folder,
		// makes the episode count as downloaded and played from disk.
		File file = new File(new FileCache(context).getDir(), "proverbios3.mp3");
		assertTrue(file.createNewFile());
		media(file.getPath());
		tap(R.id.play);
		assertEquals("PLAYING", status());
	}

	@Test
	public void failingSourceEndsInError() {
		// Setting this source throws, so playback ends in ERROR and the play button is shown
		// again.
		ShadowMediaPlayer.addException(DataSource.toDataSource(Device.EPISODE), new IOException("unreadable"));
		open();
		tap(R.id.play);
		assertEquals("ERROR", status());
		assertTrue(shown(R.id.play));
	}
}
