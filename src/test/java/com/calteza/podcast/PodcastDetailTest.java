/*
 * Opens PodcastDetail on the served episode through Device.openDetail and checks its texts, its ad
 * slot and each options-menu action. Menu taps go through Device.tapMenu, toasts are read with
 * ShadowToast, and the saved state is checked through the PodcastDB singleton. Downloads go to
 * Robolectric's ShadowDownloadManager, which records requests without fetching anything, and the
 * test sends the DownloadManager broadcasts itself, running the main looper after each so the
 * receivers run. A file created beforehand in the FileCache folder makes the episode count as
 * downloaded, which turns the download item into a confirmed removal.
 */
package com.calteza.podcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalreria.bibliaproverbios.R;
import com.google.ads.AdView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class PodcastDetailTest {
	@Rule
	public Device device = new Device();
	private final Context context = RuntimeEnvironment.getApplication();

	private String text(PodcastDetail detail, int id) {
		return ((TextView) detail.findViewById(id)).getText().toString();
	}

	private ShadowDownloadManager downloads() {
		return shadowOf((DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE));
	}

	@Test
	public void showsTheEpisodeAndTheAd() {
		PodcastDetail detail = Device.openDetail(Device.EPISODE);
		// The activity title is the episode title.
		assertEquals("Proverbios 3", detail.getTitle().toString());
		// The description view shows the episode's about text, not its description.
		assertEquals("Trust with all your heart.", text(detail, R.id.description));
		assertEquals("21 Oct 2013", text(detail, R.id.date));
		// The feed gives 3670016 bytes; 3670016 / 1048576 = 3.5, shown as "3.5 MB".
		assertEquals("3.5 MB", text(detail, R.id.filesize));
		LinearLayout ad = (LinearLayout) detail.findViewById(R.id.adLayout);
		// The banner is placed as the first child of adLayout.
		assertTrue(ad.getChildAt(0) instanceof AdView);
	}

	@Test
	public void favoriteTogglesTheEpisode() throws Exception {
		PodcastDetail detail = Device.openDetail(Device.EPISODE);
		final MenuItem on = Device.tapMenu(detail, R.id.favorite);
		// The favorite change may finish after the tap returns, so the test waits for the menu
		// title to flip before checking.
		AppStart.runUntil(() -> on.getTitle().equals(context.getString(R.string.menu_remove_favorite)));
		assertEquals(context.getString(R.string.menu_remove_favorite), on.getTitle());
		assertEquals(context.getString(R.string.message_favorite_added), ShadowToast.getTextOfLatestToast());
		// Checks the saved state, not just the menu and toast.
		assertTrue(PodcastDB.getInstance(context).isFavorite(Device.EPISODE));

		// Tapping the same item again reverses the change.
		final MenuItem off = Device.tapMenu(detail, R.id.favorite);
		AppStart.runUntil(() -> off.getTitle().equals(context.getString(R.string.menu_add_favorite)));
		assertEquals(context.getString(R.string.message_favorite_removed), ShadowToast.getTextOfLatestToast());
		assertFalse(PodcastDB.getInstance(context).isFavorite(Device.EPISODE));
		// Neither toggle may leave a cursor open.
		Device.assertNoCursorOpen();
	}

	@Test
	public void downloadQueuesTheFileIntoTheAppFolderAndReportsIt() {
		PodcastDetail detail = Device.openDetail(Device.EPISODE);
		// No file exists in the app folder, so the tap queues a download instead of asking to
		// remove one.
		MenuItem item = Device.tapMenu(detail, R.id.download);
		assertEquals(context.getString(R.string.message_download_added), ShadowToast.getTextOfLatestToast());
		assertEquals(context.getString(R.string.menu_remove_download), item.getTitle());
		assertEquals(1, downloads().getRequestCount());
		DownloadManager.Request request = downloads().getRequest(0);
		// The destination is the cache-folder file named after the address's last segment, the
		// same file the playback and downloads-tab tests create by hand.
		assertEquals(new File(new FileCache(context).getDir(), "proverbios3.mp3").getPath(),
				shadowOf(request).getDestination().getPath());

		// Marks the recorded request finished, then broadcasts completion; idle lets the receiver
		// run and post its toast.
		shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
		context.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
		shadowOf(detail.getMainLooper()).idle();
		assertEquals("Download Complete", ShadowToast.getTextOfLatestToast());

		// A notification click carrying the queued request's id, 0 here, brings up a dialog whose
		// positive button cancels that download.
		context.sendBroadcast(new Intent(DownloadManager.ACTION_NOTIFICATION_CLICKED)
				.putExtra(DownloadManager.EXTRA_NOTIFICATION_CLICK_DOWNLOAD_IDS, new long[] { 0 }));
		shadowOf(detail.getMainLooper()).idle();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(detail.getMainLooper()).idle();
		// Cancelling removes the request from the download manager.
		assertEquals("the download is cancelled", 0, downloads().getRequestCount());
	}

	@Test
	public void removeDeletesTheDownloadedFileOnceConfirmed() throws Exception {
		File file = new File(new FileCache(context).getDir(), "proverbios3.mp3");
		// The existing file makes the download item ask to remove it, through a confirmation
		// dialog.
		assertTrue(file.createNewFile());
		PodcastDetail detail = Device.openDetail(Device.EPISODE);
		MenuItem item = Device.tapMenu(detail, R.id.download);
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the removal work posted by the dialog's button before the file is checked.
		shadowOf(detail.getMainLooper()).idle();
		assertFalse(file.exists());
		assertEquals(context.getString(R.string.message_download_removed), ShadowToast.getTextOfLatestToast());
		// After removal the item offers a download again.
		assertEquals(context.getString(R.string.menu_add_download), item.getTitle());
	}

	@Test
	public void homeGoesBackToTheList() {
		PodcastDetail detail = Device.openDetail(Device.EPISODE);
		// tapMenu builds a bare item for home, since home is not in the inflated menu.
		Device.tapMenu(detail, android.R.id.home);
		assertEquals(PodcastPlayer.class.getName(),
				shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
	}
}
