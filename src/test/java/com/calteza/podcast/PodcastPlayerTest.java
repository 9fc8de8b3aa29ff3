/*
 * Starts PodcastPlayer with the playback service already bound, selects a tab and waits for its
 * list to reach a row count. The episodes come from the Device rule's feed; the favorites and
 * downloads tests first save the feed with AppListLoader, then mark a favorite or create a file in
 * the app folder before starting. The checks cover opening an episode from a row, recreation with
 * a tab selected, the no-connection toast and refreshing from the menu.
 */
package com.calteza.podcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.calteza.rssparser.Message;
import com.dalreria.bibliaproverbios.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class PodcastPlayerTest {
	@Rule
	public Device device = new Device();
	private final Context context = RuntimeEnvironment.getApplication();
	private PodcastPlayer player;

	/**
	 * The service is bound before the activity is built because the activity binds to it as it
	 * resumes; the tab is selected after setup, when the tabs exist.
	 */
	private ListView start(int tab, int rows) throws Exception {
		AppStart.bindPodcastService();
		player = Robolectric.buildActivity(PodcastPlayer.class).setup().get();
		player.getSupportActionBar().setSelectedNavigationItem(tab);
		return waitForRows(rows);
	}

	private ListView waitForRows(final int rows) throws Exception {
		// runUntil gives up silently after about ten seconds, so the count is asserted afterwards
		// to fail with the real value.
		AppStart.runUntil(() -> list().getCount() == rows);
		assertEquals(rows, list().getCount());
		return list();
	}

	private ListView list() {
		// Looked up on each call, because the list shown belongs to whichever tab's fragment is
		// attached.
		return (ListView) player.findViewById(android.R.id.list);
	}

	private String title(ListView list, int row) {
		// Builds the row view straight from the adapter, so no layout pass is needed.
		return ((TextView) list.getAdapter().getView(row, null, list).findViewById(R.id.title)).getText().toString();
	}

	@Test
	public void allTabListsTheFeedAndTapOpensTheEpisode() throws Exception {
		ListView list = start(0, 3);
		assertEquals("Proverbios 3", title(list, 0));

		// Position 1 is the second-newest episode.
		list.performItemClick(list.getChildAt(1), 1, 1);
		Intent next = shadowOf(player).getNextStartedActivity();
		assertEquals(PodcastDetail.class.getName(), next.getComponent().getClassName());
		// The extra carries that row's episode address.
		assertEquals("http://localhost:8089/proverbios2.mp3", next.getStringExtra("url"));
	}

	@Test
	public void recreatedPlayerShowsOnlyTheSelectedTab() throws Exception {
		AppStart.bindPodcastService();
		ActivityController<PodcastPlayer> controller = Robolectric.buildActivity(PodcastPlayer.class).setup();
		controller.get().getSupportActionBar().setSelectedNavigationItem(1);
		// Recreation restores every tab fragment; only the selected one may end up in tabContent.
		player = controller.recreate().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, ((ViewGroup) player.findViewById(R.id.tabContent)).getChildCount());
	}

	@Test
	public void noConnectionShowsTheMessage() throws Exception {
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		// With no network and nothing saved, the list has no rows and the toast may arrive later.
		start(0, 0);
		AppStart.runUntil(() -> ShadowToast.getLatestToast() != null);
		assertEquals(context.getString(R.string.message_no_connection), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void refreshReadsTheFeedAgain() throws Exception {
		start(0, 3);
		// Renaming the newest item's title, file and date makes it read as a new episode, while
		// the saved one stays, giving four rows with the new one first.
		device.feed = device.feed.replace("Proverbios 3", "Proverbios 4").replace("proverbios3", "proverbios4")
				.replace("21 Oct", "28 Oct");
		Device.tapMenu(player, R.id.refresh);
		assertEquals("Proverbios 4", title(waitForRows(4), 0));
	}

	@Test
	public void favoritesTabListsFavorites() throws Exception {
		// Saves the feed first so the favorites and downloads tabs have episodes to show.
		new AppListLoader(context, Device.LINK, 0).loadInBackground();
		PodcastDB.getInstance(context).saveFavorite(Device.EPISODE);
		ListView list = start(1, 1);
		assertEquals("Proverbios 3", title(list, 0));
		// The row's episode carries the favorite flag.
		assertTrue(((Message) list.getItemAtPosition(0)).isFavorite());
	}

	@Test
	public void downloadsTabListsFilesInTheAppFolder() throws Exception {
		new AppListLoader(context, Device.LINK, 0).loadInBackground();
		// Only the second episode has a file in the app folder, so the downloads tab shows one
		// row.
		assertTrue(new File(new FileCache(context).getDir(), "proverbios2.mp3").createNewFile());
		ListView list = start(2, 1);
		assertEquals("Proverbios 2", title(list, 0));
		// The row's episode carries the downloaded flag.
		assertTrue(((Message) list.getItemAtPosition(0)).isDownload());
	}
}
