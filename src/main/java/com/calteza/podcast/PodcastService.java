/*
 * Plays one podcast episode at a time with a single MediaPlayer, from the cached file when
 * FileCache has it and otherwise from the network. Bound clients call setCurrentStationURL before
 * play(), then pause, seekTo, stop, and read position and duration. Each change of state is stored
 * in status and broadcast as an Intent whose action is the status text. isPrepared and isPaused
 * track the player's state, so calls that MediaPlayer rejects outside a prepared state are skipped
 * or return 0.
 */
package com.calteza.podcast;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.IBinder;

public class PodcastService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener {
	private final IBinder binder = new PodBinder();
	private MediaPlayer mediaPlayer;
	private boolean isPrepared = false;
	private boolean isPaused = false;
	private String status = "";
	private String currentStationURL = "";
	private String currentPodcastName;
	private String playingTime = "";

	/**
	 * Lets clients in the same process get the service object and call it directly.
	 */
	public class PodBinder extends Binder {
		public PodcastService getService() {
			return PodcastService.this;
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setOnPreparedListener(this);
		mediaPlayer.setOnCompletionListener(this);
		mediaPlayer.setOnErrorListener(this);
		mediaPlayer.setOnInfoListener(this);
		sendStatus("CREATED");
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onDestroy() {
		mediaPlayer.release();
		sendStatus("DESTROYED");
		super.onDestroy();
	}

	/**
	 * Recording the status before broadcasting lets a client that binds later read the latest
	 * state through getStatus.
	 */
	private void sendStatus(String action) {
		status = action;
		sendBroadcast(new Intent(action));
	}

	public void play() {
		// A paused player is still prepared, so it resumes in place instead of loading the episode
		// again.
		if (isPaused) {
			mediaPlayer.start();
			isPaused = false;
			sendStatus("PLAYING");
			return;
		}
		FileCache fileCache = new FileCache(this);
		// A cached episode plays offline; only a remote one needs a network.
		if (!fileCache.isLocal(currentStationURL) && !hasConnectivity()) {
			sendStatus("NO CONNECTION");
			return;
		}
		try {
			isPrepared = false;
			// reset returns the player to its idle state, the only state in which setDataSource is
			// accepted, whatever the previous episode left behind.
			mediaPlayer.reset();
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mediaPlayer.setDataSource(fileCache.getPath(currentStationURL));
			sendStatus("BUFFERING");
			mediaPlayer.prepareAsync();
		} catch (Exception e) {
			e.printStackTrace();
			sendStatus("ERROR");
		}
	}

	public void pause() {
		if (isPlaying()) {
			mediaPlayer.pause();
			isPaused = true;
			sendStatus("PAUSED");
		}
	}

	public void stop() {
		// stop() is only valid on a prepared player, while reset works from any state.
		if (isPrepared) {
			mediaPlayer.stop();
		}
		mediaPlayer.reset();
		isPrepared = false;
		isPaused = false;
		sendStatus("STOPPED");
	}

	public void seekTo(int position) {
		if (isPrepared) {
			mediaPlayer.seekTo(position);
		}
	}

	public boolean isPlaying() {
		return isPrepared && mediaPlayer.isPlaying();
	}

	public int getCurrentPosition() {
		return isPrepared ? mediaPlayer.getCurrentPosition() : 0;
	}

	public int getDuration() {
		return isPrepared ? mediaPlayer.getDuration() : 0;
	}

	public String getPlayingTime() {
		return playingTime;
	}

	public void setPlayingTime(String playingTime) {
		this.playingTime = playingTime;
	}

	/** The duration, formatted as PlayBar formats the position. */
	public String getMaxPlayingTime() {
		int d = getDuration();
		// For 3,725,000 ms: seconds 3725 % 60 = 5, minutes 62 % 60 = 2, hours 1, giving 1:02:05.
		// For 125,000 ms, hours is 0 and the result is 02:05. Hours wrap at 24.
		int seconds = (d / 1000) % 60;
		int minutes = (d / (60 * 1000)) % 60;
		int hours = (d / (3600 * 1000)) % 24;
		if (hours > 0)
			return String.format("%d:%02d:%02d", hours, minutes, seconds);
		return String.format("%02d:%02d", minutes, seconds);
	}

	public String getStatus() {
		return status;
	}

	public String getCurrentPodcastName() {
		return currentPodcastName;
	}

	public void setCurrentPodcastName(String currentPodcastName) {
		this.currentPodcastName = currentPodcastName;
	}

	public String getCurrentStationURL() {
		return currentStationURL;
	}

	public void setCurrentStationURL(String currentStationURL) {
		this.currentStationURL = currentStationURL;
	}

	private boolean hasConnectivity() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		return netInfo != null && netInfo.isConnectedOrConnecting();
	}

	public void onPrepared(MediaPlayer mp) {
		isPrepared = true;
		sendStatus("PREPARED");
		mp.start();
		sendStatus("PLAYING");
	}

	public void onCompletion(MediaPlayer mp) {
		// isPrepared stays true, so duration and seeking still work; clearing isPaused makes the
		// next play() prepare the episode again from the start.
		isPaused = false;
		sendStatus("COMPLETED");
	}

	public boolean onError(MediaPlayer mp, int what, int extra) {
		isPrepared = false;
		isPaused = false;
		mp.reset();
		sendStatus("ERROR");
		// Returning true marks the error as handled, so MediaPlayer does not also call
		// onCompletion.
		return true;
	}

	public boolean onInfo(MediaPlayer mp, int what, int extra) {
		if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
			sendStatus("BUFFERING");
		} else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
			sendStatus("BUFFERING_END");
		}
		return false;
	}
}
