package com.calteza.podcast;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.support.v4.content.AsyncTaskLoader;
import android.widget.Toast;

import com.dalreria.bibliaproverbios.R;
import com.calteza.rssparser.Message;
import com.calteza.rssparser.MyCustomFeedParser;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads the message list for one tab. index 0 reads stored podcasts and fetches the feed only when
 * none are stored. 1 reads favorites, 2 reads downloads, and 10 always refetches the feed. Any
 * other index returns an empty list.
 */
public class AppListLoader extends AsyncTaskLoader<List<Message>> {
	private final String podCastLink;
	private final int index;
	private List<Message> mMessage;
	private final Handler handler;
	private final Context context;

	public AppListLoader(Context context, String podCastLink, int index) {
		super(context);
		this.context = context;
		this.podCastLink = podCastLink;
		this.index = index;
		// The Handler binds to the constructing thread's Looper. Toasts posted through it run
		// there rather than on the loader's background thread.
		this.handler = new Handler();
	}

	@Override
	public List<Message> loadInBackground() {
		List<Message> messages = new ArrayList<Message>();
		PodcastDB db = PodcastDB.getInstance(context);
		switch (index) {
		case 0:
			messages = db.readAllPodCast();
			// The network is touched only when the stored list is null or empty. Otherwise the
			// stored rows are returned as is.
			if (messages == null || messages.size() == 0) {
				if (hasConnectivity()) {
					MyCustomFeedParser mcfp = new MyCustomFeedParser(podCastLink);
					messages = mcfp.parse();
					db.savePodCasts(messages);
					// The list is read back after saving, so the caller always gets stored rows
					// rather than the freshly parsed objects.
					messages = db.readAllPodCast();
				} else {
					// Without a connection the stored list is still returned, even if it is null
					// or empty.
					handler.post(new Runnable() {
						public void run() {
							Toast.makeText(context, getContext().getResources()
									.getString(R.string.message_no_connection), Toast.LENGTH_SHORT).show();
						}
					});
				}
			}
			break;
		case 1:
			messages = db.readAllFavorite();
			break;
		case 2:
			messages = db.readAllDownload();
			break;
		case 10:
			if (hasConnectivity()) {
				MyCustomFeedParser mcfp = new MyCustomFeedParser(podCastLink);
				messages = mcfp.parse();
				db.savePodCasts(messages);
				messages = db.readAllPodCast();
			} else {
				handler.post(new Runnable() {
					public void run() {
						Toast.makeText(context, getContext().getResources()
								.getString(R.string.message_no_connection), Toast.LENGTH_SHORT).show();
					}
				});
			}
			break;
		}
		return messages;
	}

	public boolean hasConnectivity() {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		// A network that is still connecting already counts as available.
		if (netInfo != null && netInfo.isConnectedOrConnecting()) {
			return true;
		}
		return false;
	}

	/* Runs on the UI thread */
	@Override
	public void deliverResult(List<Message> messages) {
		mMessage = messages;

		if (isStarted()) {
			// If the Loader is in a started state, deliver the results to the
			// client. The superclass method does this for us.
			super.deliverResult(messages);
		}
	}

	@Override
	protected void onStartLoading() {
		// A cached result is shown at once, then replaced when the forced load below finishes.
		if (mMessage != null) {
			// If we currently have a result available, deliver it immediately.
			deliverResult(mMessage);
		}

		// Always start a fresh load.
		forceLoad();

	}

	@Override
	protected void onStopLoading() {
		// Attempt to cancel the current load task if possible.
		cancelLoad();
	}

	@Override
	public void onCanceled(List<Message> apps) {
		super.onCanceled(apps);
	}

	@Override
	protected void onReset() {
		super.onReset();

		// Ensure the loader is stopped.
		onStopLoading();
	}

	/** Hook for releasing resources associated with a loaded data set. */
	protected void onReleaseResources(List<Message> apps) {
		// For a simple List<> there is nothing to do. For something like a Cursor, we would close it here.
	}

}
