/*
 * Shows one podcast episode, looked up by the "url" extra in the local podcast database, and lets
 * the user play it, mark it as a favourite, and download or delete a local copy. onCreate fills
 * the text views and builds a PlayBar. onResume binds to PodcastService and registers a receiver
 * for DownloadManager broadcasts, and onPause undoes both. Once the service connects, the PlayBar
 * gets the service and initializePlayer points the service at this episode. Menu actions run the
 * favourite toggle on a worker thread and queue downloads with the system DownloadManager.
 */
package com.calteza.podcast;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.ironsource.mobilcore.MobileCore;
import com.dalreria.bibliaproverbios.R;
import com.calteza.rssparser.Message;

public class PodcastDetail extends SherlockActivity {
	private DownloadManager dm;
	/**
	 * Id returned by the latest DownloadManager.enqueue call from this screen; the download
	 * receiver reports status only for this id.
	 */
	private long enqueue;
	private BroadcastReceiver receiver;
	/**
	 * Ids taken from a clicked download notification; the cancel dialog removes all of them at
	 * once.
	 */
	private long[] downloadId;
	private String url;
	private String title;
	private String description;
	private String filesize;
	private String filetype;
	private String date;
	private PodcastDB db;
	/**
	 * Static, so every instance of this activity shares the service reference set when the binding
	 * connects; it is cleared again on disconnect.
	 */
	private static PodcastService podService;
	private Intent bindIntent;
	private PlayBar playBar;
	private Handler handler;
	private AdView adView;
	private boolean displayAd;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.podcast_detail);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		 url = getIntent().getStringExtra("url");
		// The ad SDK is initialised with the offer-wall and slider units, and the offer wall is
		// requested at once on each creation.
		MobileCore.init(this, "YOUR_MOBILECORE_DEV_HASH", MobileCore.LOG_TYPE.DEBUG,
				MobileCore.AD_UNITS.OFFERWALL, MobileCore.AD_UNITS.SLIDER );
		MobileCore.showOfferWall(this,null);
	
		// Any failure while reading the episode is only logged, which leaves the fields null;
		// setDisplay then catches its own errors, so the screen still opens.
		try{
		db = PodcastDB.getInstance(this);
		Message msg = db.readMessage(url) ;
		 title = msg.getTitle();
		 description = msg.getAbout();
		 filesize = msg.getFileSize();
		 filetype = msg.getType();
		 date = msg.getDate();
		}catch(Exception e){
			e.printStackTrace();
		}
		// The text views are filled before the PlayBar is built, and the PlayBar is built before
		// onResume can register it.
		setDisplay();
		setUpPlayBar();
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// The flag comes from a string resource; parseBoolean gives true only for "true" in any
		// letter case, and anything else hides the ad area.
		displayAd = Boolean.parseBoolean(getResources().getString(R.string.is_display_ad));
		displayAd();

	}
	public void displayAd() {
		if (displayAd) {
			try {
				// An earlier banner is destroyed before a new one is made, so calling this again
				// does not leave two live ad views.
				if (adView != null) {
					adView.destroy();
				}
				adView = new AdView(this, AdSize.BANNER,
						getString(R.string.admob_publisher_id));
				LinearLayout layout = (LinearLayout) findViewById(R.id.adLayout);
				layout.addView(adView);
				AdRequest adRequest = new AdRequest();

				adView.loadAd(adRequest);
			} catch (OutOfMemoryError e) {

				e.printStackTrace();
			} catch (Exception e) {

				e.printStackTrace();
			}
		} else {
			// With ads off, the ad container is shrunk to 0 by 0 and made invisible, so it takes
			// no room in the layout.
			LinearLayout layout = (LinearLayout) findViewById(R.id.adLayout);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0,
					0);
			layout.setLayoutParams(params);
			layout.setVisibility(View.INVISIBLE);
		}
	}

	private void checkIfNotEmpty(){
		if (title == null) {
			try{
			db = PodcastDB.getInstance(this);
			Message msg = db.readMessage(podService.getCurrentStationURL()) ;
			 title = msg.getTitle();
			 description = msg.getAbout();
			 url = msg.getUrl();
			 filesize = msg.getFileSize();
			 filetype = msg.getType();
			 date = msg.getDate();
			}catch(Exception e){
				e.printStackTrace();
			}
			
		}
	}

	public void setUpPlayBar() {
		Button play = (Button) findViewById(R.id.play);
		Button pause = (Button) findViewById(R.id.pause);
		SeekBar seek = (SeekBar) findViewById(R.id.seek);
		TextView end = (TextView) findViewById(R.id.endTime);
		TextView start = (TextView) findViewById(R.id.startTime);
		TextView title = (TextView) findViewById(R.id.title);
		TextView status  = (TextView) findViewById(R.id.status);
		playBar = new PlayBar(this, play, pause, seek, end, start, status,
				title);
	}
	
	/**
	 * Runs after the service connects. If the service already holds a different, non-empty episode
	 * URL, that playback is stopped. For example, if it holds "a.mp3" and this screen shows
	 * "b.mp3", then "a.mp3" stops and the service switches to "b.mp3". If the URL is the same,
	 * playback carries on and the bar only refreshes.
	 */
	public void initializePlayer() {
		try{
		if (!podService.getCurrentStationURL().equals("")
				&& !podService.getCurrentStationURL().equals(url)) {
			podService.stop();
		}
		podService.setCurrentStationURL(url);
		podService.setCurrentPodcastName(title);
		playBar.refreshBar();
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	private final ServiceConnection podConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The binder is unwrapped to reach the service instance; the PlayBar must have it
			// before initializePlayer refreshes the bar.
			podService = ((PodcastService.PodBinder) service).getService();
			playBar.setService(podService);
			initializePlayer();

		}

		public void onServiceDisconnected(ComponentName className) {
			podService = null;
		}
	};
	public void setDisplay(){
		try{
		setTitle(title);

		TextView descriptionView = (TextView) findViewById(R.id.description);
		TextView dateView = (TextView) findViewById(R.id.date);
		TextView filesizeView = (TextView) findViewById(R.id.filesize);
		
		descriptionView.setText(description);
		dateView.setText(date);
		// The stored size is a byte count kept as a string; a value that is not a number throws
		// here and is only logged, leaving the size view unset.
		filesizeView.setText(humanReadableByteCount(Long.parseLong(filesize),false));
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	/**
	 * Picks the largest power of the unit that fits in the value. With si=false and 1536 bytes,
	 * the unit is 1024 and exp = (int)(log 1536 / log 1024) = 1, so the prefix is "K" and the
	 * result is "1.5 KB". With si=true, the same value gives "1.5 kB". Values below the unit, such
	 * as 500, come back as "500 B". The decimal separator follows the default locale.
	 */
	public static String humanReadableByteCount(long bytes, boolean si) {
	    int unit = si ? 1000 : 1024;
	    if (bytes < unit) return bytes + " B";
	    int exp = (int) (Math.log(bytes) / Math.log(unit));
	    String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp-1) + "";
	    return String.format("%.1f %sB", bytes / Math.pow(unit, exp), pre);
	}
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		db = PodcastDB.getInstance(this);
		// The handler is created here on the UI thread, so the worker thread below can post toasts
		// and menu changes back to it.
		handler = new Handler();
	
		switch (item.getItemId()) {
		case android.R.id.home:
		   finishActivity();
			break;
		case R.id.favorite:
		            new Thread(new Runnable(){
					public void run(){
						try{
							
							// isFavorite holds the state before the toggle, so true means the
							// favourite has just been removed, and the UI branch below reads it
							// that way.
							final boolean isFavorite = db.isFavorite(url);

							if(isFavorite){
								db.removeFavorite(url);
							
							}
							else{
								db.saveFavorite(url);
								
							}
							handler.post(new Runnable(){
							public void run(){
								if(isFavorite)
								{
									Toast.makeText(getApplicationContext(),
											getResources().getString(R.string.message_favorite_removed), Toast.LENGTH_SHORT)
											.show();
									item.setIcon(R.drawable.rating_not_important);
									item.setTitle(getResources().getString(R.string.menu_add_favorite));
								}else{
									Toast.makeText(getApplicationContext(),
											getResources().getString(R.string.message_favorite_added), Toast.LENGTH_SHORT)
											.show();
									item.setIcon(R.drawable.rating_important);
									item.setTitle(getResources().getString(R.string.menu_remove_favorite));
								}
							}
							});
						}catch(Exception e){
							// Any database failure is reported with an error toast, and the menu
							// item is left as it was.
							handler.post(new Runnable(){
								public void run(){
									Toast.makeText(getApplicationContext(),
											getResources().getString(R.string.message_favorite_error), Toast.LENGTH_SHORT)
											.show();
								}
							});
							}
					}
					
					}).start();
			break;
			
		case R.id.download:
			final FileCache file = new FileCache(this);
			// A local copy turns this action into a delete, after confirmation; otherwise a
			// download is queued, and the icon changes to discard only if queuing succeeded.
			boolean isDownloaded = file.isLocal(url);
			if (isDownloaded) {
				alertYes(item);
			} else {
				if(downloadFile()){
					Toast.makeText(getApplicationContext(),
							getResources().getString(R.string.message_download_added), Toast.LENGTH_SHORT)
							.show();
					item.setIcon(R.drawable.content_discard);
					item.setTitle(getResources().getString(R.string.menu_remove_download));
				}
			}
			break;
		}
		// Handled items also fall through to the superclass.
		return super.onOptionsItemSelected(item);
	}

	
	private void alertYes( final MenuItem item){
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

		alertDialog.setTitle("Confirm Delete...");
		alertDialog.setMessage("Are you sure you want delete this?");
		alertDialog.setIcon(R.drawable.content_discard);
		alertDialog.setPositiveButton("YES", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// The delete happens only on YES; the menu item switches back to "download" only
				// if FileCache reports the delete worked.
				final FileCache file = new FileCache(PodcastDetail.this);
				if (file.delete(url)) {
					Toast.makeText(getApplicationContext(),
							getResources().getString(R.string.message_download_removed), Toast.LENGTH_SHORT).show();
					item.setIcon(R.drawable.av_download);
					item.setTitle(getResources().getString(R.string.menu_add_download));
				} else {
					Toast.makeText(getApplicationContext(),
							getResources().getString(R.string.message_download_error), Toast.LENGTH_SHORT).show();
				}
			}
		});
		alertDialog.setNegativeButton("NO", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			   dialog.cancel();
			}
		});
		alertDialog.show();
	}
	public boolean downloadFile() {
		boolean isSuccess = true;
		final FileCache file = new FileCache(this);
		dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
		
		try {
			DownloadManager.Request dRequest = new DownloadManager.Request(Uri.parse(url));
			// Both Wi-Fi and mobile data are allowed, but not roaming. The file goes to the public
			// Podcasts directory, under a folder named after the app.
			dRequest.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
			dRequest.setAllowedOverRoaming(false);
			dRequest.setTitle(file.getAppName());
			dRequest.setDescription(title);
			dRequest.setDestinationInExternalPublicDir(Environment.DIRECTORY_PODCASTS, file.getAppName() + "/" + file.getFileName(url));
		
			// The returned id is kept so the completion receiver can query this download later; a
			// later enqueue replaces it.
			enqueue = dm.enqueue(dRequest);
			
			}catch(Exception e){
			Toast.makeText(getApplicationContext(),getResources().getString(R.string.message_file_unavailable), Toast.LENGTH_SHORT).show();
			isSuccess = false;
		}

		return isSuccess;
	}
	 @Override
	    public boolean onCreateOptionsMenu(Menu menu) {
	       getSupportMenuInflater().inflate(R.menu.pod_detail, menu);
	       // The favourite and download items start out showing the current state, and the toggles
	       // above keep them in step afterwards.
	       db = PodcastDB.getInstance(this);
	       MenuItem favoriteMenuItem = menu.findItem(R.id.favorite);
	        final boolean isFavorite = db.isFavorite(url);
			
			if(isFavorite)
			{
				favoriteMenuItem.setIcon(R.drawable.rating_important);
				favoriteMenuItem.setTitle(getResources().getString(R.string.menu_remove_favorite));
				
			}else{
				favoriteMenuItem.setIcon(R.drawable.rating_not_important);
				favoriteMenuItem.setTitle(getResources().getString(R.string.menu_add_favorite));
			}
			
			MenuItem downloadMenuItem = menu.findItem(R.id.download);
			final FileCache file = new FileCache(this);
			boolean isDownloaded = file.isLocal(url);
			if (isDownloaded) {
				downloadMenuItem.setIcon(R.drawable.content_discard);
				downloadMenuItem.setTitle(getResources().getString(R.string.menu_remove_download));
			} else {
				downloadMenuItem.setIcon(R.drawable.av_download);
				downloadMenuItem.setTitle(getResources().getString(R.string.menu_add_download));
			}
	        return true;
	    }
	

	@Override
	protected void onPause() {
		super.onPause();
		try{
		// Undoes what onResume set up; a failure is only logged.
		playBar.unregister();
		unregisterReceiver(receiver);
		unbindService(podConnection);
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		try {
			bindIntent = new Intent(this, PodcastService.class);
			// BIND_AUTO_CREATE starts the service if needed; the real setup waits for
			// podConnection.onServiceConnected.
			bindService(bindIntent, podConnection, Context.BIND_AUTO_CREATE);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		try{
		// The receiver is created again on each resume, so the one unregistered in onPause is
		// always the latest one.
		playBar.register();
		registerDownloadingPod();
		}catch(Exception e){
			e.printStackTrace();
		}
		
	}
	@Override
	protected void onDestroy(){
		try{
			super.onDestroy();
		}catch(Exception e){
			e.printStackTrace();
		}
		
	}
	private void registerDownloadingPod() {
		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
			try{
				String action = intent.getAction();
				if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
					DownloadManager.Query query = new DownloadManager.Query();
					// The query filters by the stored id, so completions of other downloads give
					// an empty cursor and no toast. Statuses other than successful or failed show
					// nothing.
					query.setFilterById(enqueue);
					Cursor c = dm.query(query);
					if (c.moveToFirst()) {
							c.getString(c.getColumnIndex(DownloadManager.COLUMN_URI));
							int columnIndex = c
									.getColumnIndex(DownloadManager.COLUMN_STATUS);
							if (DownloadManager.STATUS_SUCCESSFUL == c
									.getInt(columnIndex)) {
								Toast.makeText(getApplicationContext(),
										"Download Complete", Toast.LENGTH_SHORT).show();
							} else if (DownloadManager.STATUS_FAILED == c
									.getInt(columnIndex)) {
								Toast.makeText(getApplicationContext(),
										"Download Failed", Toast.LENGTH_SHORT).show();
							}

						
					}
				} else if (DownloadManager.ACTION_NOTIFICATION_CLICKED
						.equals(action)) {
					// The download service is fetched here if no download was started from this
					// screen, so the cancel dialog has a DownloadManager to call.
					downloadId = intent
						.getLongArrayExtra(DownloadManager.EXTRA_NOTIFICATION_CLICK_DOWNLOAD_IDS);
					if(downloadId != null)
					{
						if (dm == null) {
							dm = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
						}
						
								confirmCancel();
					}	
					
				}
				}catch(Exception e){
					e.printStackTrace();
				}
			}
			private void confirmCancel(){
				AlertDialog.Builder alertDialog = new AlertDialog.Builder(PodcastDetail.this);

				alertDialog.setTitle("Confirm Cancel...");
				alertDialog.setMessage("Are you sure you want to cancel download?");
				alertDialog.setIcon(R.drawable.content_remove);
				alertDialog.setPositiveButton("YES", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// DownloadManager.remove cancels the listed downloads and deletes any
						// files they have already written.
						dm.remove(downloadId);
					}
				});
				alertDialog.setNegativeButton("NO", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					   dialog.cancel();
					}
				});
				alertDialog.show();
			}
		};
		IntentFilter filter = new IntentFilter();
		filter.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
		filter.addAction(DownloadManager.ACTION_NOTIFICATION_CLICKED);
		registerReceiver(receiver, filter);
			
	}
	/**
	 * Goes back by starting PodcastPlayer rather than calling finish(). If a PodcastPlayer is
	 * already in the task, CLEAR_TOP brings it forward and clears the activities above it, and the
	 * fade replaces the default transition.
	 */
	private void finishActivity(){
	    Intent intent = new Intent(PodcastDetail.this, PodcastPlayer.class);
	    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
		overridePendingTransition(android.R.anim.fade_in,
				android.R.anim.fade_out);
	}
}
