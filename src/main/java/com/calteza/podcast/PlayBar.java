/*
 * Drives a play/pause bar of two buttons, a seek bar and text views from a PodcastService. Button
 * clicks call the service, while a receiver for named broadcast actions and a once-a-second timer
 * copy status, title, times and position from the service back into the views. setService must
 * come before the controls or the timer can reach the service; register attaches the receiver, and
 * unregister removes it and cancels the timer. The service field is static, so every PlayBar uses
 * the one set last.
 */
package com.calteza.podcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dalreria.bibliaproverbios.R;

import java.util.Timer;
import java.util.TimerTask;

public class PlayBar implements View.OnClickListener {
  /**
   * Set by BUFFERING broadcasts and cleared by pause, stop, playing, PREPARED and BUFFERING_END;
   * while true, stoppingStatus keeps the pause button shown.
   */
  private boolean isBuffering = false;
  private final Context context;
  private final TextView title, status, start, end;
  private final Button play, pause;
  private final SeekBar seekBar;
  private static PodcastService podService;
  private RadioUpdateReceiver radioUpdateReceiver;
  private Timer playtimeTimer;
  private Handler handler;
  private String className;

  public PlayBar(Context context, Button play, Button pause, SeekBar seek, TextView end,
      TextView start, TextView status, TextView title) {
    super();
    this.context = context;
    this.play = play;
    this.pause = pause;
    this.seekBar = seek;
    this.play.setOnClickListener(this);
    this.pause.setOnClickListener(this);
    this.end = end;
    this.start = start;
    this.title = title;
    this.status = status;
    clearBar();
  }

  /**
   * Finds the same views by id inside v; if an id is missing from that layout, findViewById
   * returns null and the listener setup throws.
   */
  public PlayBar(View v, Context context) {
    super();
    this.context = context;
    this.play = (Button) v.findViewById(R.id.play);
    this.pause = (Button) v.findViewById(R.id.pause);
    this.seekBar = (SeekBar) v.findViewById(R.id.seek);
    this.play.setOnClickListener(this);
    this.pause.setOnClickListener(this);
    this.title = (TextView) v.findViewById(R.id.title);
    this.status = (TextView) v.findViewById(R.id.status);
    this.end = (TextView) v.findViewById(R.id.endTime);
    this.start = (TextView) v.findViewById(R.id.startTime);
    clearBar();
  }

  /**
   * Stores the service, starts the one-second timer and hooks seeking; it must run before play,
   * pause, stop or refreshBar can act on the service.
   */
  public void setService(PodcastService service) {
    podService = service;
    startPlayTimer();
    seekBar.setOnTouchListener(new View.OnTouchListener() {
      // This listener runs before the SeekBar's own touch handling, so it seeks to the progress
      // from before this event; returning false still lets the bar follow the finger.
      public boolean onTouch(View v, MotionEvent event) {
        if (podService.isPlaying()) {
          SeekBar sb = (SeekBar) v;
          podService.seekTo(sb.getProgress());
        }
        return false;
      }
    });
  }

  /**
   * Exceptions, such as a null service before setService, are printed rather than thrown, after
   * the buttons have already been swapped.
   */
  public void pause() {
    try {
      isBuffering = false;
      pause.setVisibility(View.INVISIBLE);
      play.setVisibility(View.VISIBLE);
      podService.pause();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public void play() {
    try {
      pause.setVisibility(View.VISIBLE);
      play.setVisibility(View.INVISIBLE);
      podService.play();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public void playingStatus() {
    isBuffering = false;
    pause.setVisibility(View.VISIBLE);
    play.setVisibility(View.INVISIBLE);
  }

  public void stoppingStatus() {
    // While buffering the service is not yet playing, so the pause button stays shown and onClick
    // turns a press on it into stop.
    if (isBuffering) {
      pause.setVisibility(View.VISIBLE);
      play.setVisibility(View.INVISIBLE);
    } else {
      pause.setVisibility(View.INVISIBLE);
      play.setVisibility(View.VISIBLE);
    }
  }

  public void stop() {
    try {
      isBuffering = false;
      seekBar.setProgress(0);
      pause.setVisibility(View.INVISIBLE);
      play.setVisibility(View.VISIBLE);
      podService.stop();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  @Override
  public void onClick(View v) {
    // Pause while playing pauses; pause while not playing, as during buffering, stops instead, and
    // any other view also stops.
    if (v.getId() == R.id.play) {
      play();
    } else if (v.getId() == R.id.pause) {
      try {
        if (podService.isPlaying()) {
          pause();
        } else {
          stop();
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    } else {
      stop();
    }
  }

  public void register() {
    // One receiver is created once and registered once per action; a single unregisterReceiver
    // call later removes all of these registrations.
    if (radioUpdateReceiver == null)
      radioUpdateReceiver = new RadioUpdateReceiver();
    context.registerReceiver(radioUpdateReceiver, new IntentFilter("CREATED"));
    context.registerReceiver(radioUpdateReceiver, new IntentFilter("DESTROYED"));
    context.registerReceiver(radioUpdateReceiver, new IntentFilter("STARTED"));
    context.registerReceiver(radioUpdateReceiver, new IntentFilter("BUFFERING"));
    context.registerReceiver(radioUpdateReceiver, new IntentFilter("PREPARED"));
    context.registerReceiver(radioUpdateReceiver, new IntentFilter("PLAYING"));
    context.registerReceiver(radioUpdateReceiver, new IntentFilter("PAUSED"));
    context.registerReceiver(radioUpdateReceiver, new IntentFilter("STOPPED"));
    context.registerReceiver(radioUpdateReceiver, new IntentFilter("COMPLETED"));
    context.registerReceiver(radioUpdateReceiver, new IntentFilter("ERROR"));
    context.registerReceiver(radioUpdateReceiver, new IntentFilter("BUFFERING"));
    context.registerReceiver(radioUpdateReceiver, new IntentFilter("BUFFERING_END"));
    context.registerReceiver(radioUpdateReceiver, new IntentFilter("METADATA_UPDATED"));
    context.registerReceiver(radioUpdateReceiver, new IntentFilter("NO CONNECTION"));
  }

  public void unregister() {
    // If setService was never called, playtimeTimer is null and the resulting exception is printed
    // after the receiver is already removed.
    try {
      if (radioUpdateReceiver != null)
        context.unregisterReceiver(radioUpdateReceiver);
      playtimeTimer.cancel();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private class RadioUpdateReceiver extends BroadcastReceiver {
    /**
     * Runs on the main thread, so it can change views directly. STARTED, STOPPED and COMPLETED end
     * with clearBar, so the times and seek position are blank even after refreshBar has filled
     * them.
     */
    public void onReceive(Context context, Intent intent) {
      if (intent.getAction().equals("CREATED")) {
        clearBar();
      } else if (intent.getAction().equals("DESTROYED")) {
        clearBar();
      } else if (intent.getAction().equals("STARTED")) {
        refreshBar();
        clearBar();
      } else if (intent.getAction().equals("BUFFERING")) {
        isBuffering = true;
        refreshBar();
      } else if (intent.getAction().equals("PREPARED")) {
        isBuffering = false;
        refreshBar();
      } else if (intent.getAction().equals("BUFFERING")) {
        isBuffering = true;
        refreshBar();
      } else if (intent.getAction().equals("BUFFERING_END")) {
        isBuffering = false;
        refreshBar();
      } else if (intent.getAction().equals("PLAYING")) {
        playingStatus();
        refreshBar();
      } else if (intent.getAction().equals("PAUSED")) {
        stoppingStatus();
        refreshBar();
      } else if (intent.getAction().equals("STOPPED")) {
        stoppingStatus();
        refreshBar();
        clearBar();
      } else if (intent.getAction().equals("COMPLETED")) {
        stoppingStatus();
        refreshBar();
        clearBar();
      } else if (intent.getAction().equals("ERROR")) {
        refreshBar();
      } else if (intent.getAction().equals("METADATA_UPDATED")) {

      } else if (intent.getAction().equals("NO CONNECTION")) {
        stoppingStatus();
        refreshBar();
      }
    }
  };

  /**
   * The timer thread formats the playing time, then posts view updates to a Handler bound to the
   * thread that called setService, as views may only be changed from the UI thread; it runs at
   * once and then every 1000 ms.
   */
  private void startPlayTimer() {
    handler = new Handler();
    playtimeTimer = new Timer();
    final TimerTask doAsynchronousTask = new TimerTask() {
      public void run() {
        updatePlayTimer();
        handler.post(new Runnable() {
          public void run() {
            if (podService.isPlaying()) {
              seekBar.setProgress(podService.getCurrentPosition());
              start.setText(podService.getPlayingTime());
              end.setText(podService.getMaxPlayingTime());
            }
          }
        });
      }
    };
    updatePlayTimer();
    playtimeTimer.schedule(doAsynchronousTask, 0, 1000);
  }

  /**
   * Turns the position in ms into text: 3,725,000 ms gives 5 s, 2 min and 1 h, so "1:02:05", while
   * 125,000 ms gives "02:05". Hours wrap at 24, and nothing changes when not playing.
   */
  private void updatePlayTimer() {
    if (podService.isPlaying()) {
      int p = podService.getCurrentPosition();
      int seconds = (p / 1000) % 60;
      int minutes = (p / (60 * 1000)) % 60;
      int hours = (p / (3600 * 1000)) % 24;
      if (hours > 0)
        podService.setPlayingTime(String.format("%d:%02d:%02d", hours, minutes, seconds));
      else
        podService.setPlayingTime(String.format("%02d:%02d", minutes, seconds));
      seekBar.setMax(podService.getDuration());
    }
  }

  /**
   * Does nothing without a service; otherwise it copies the status and a non-null title, then
   * either shows fresh times and position while playing or sets the stopped button state.
   */
  public void refreshBar() {
    try {
      if (podService != null) {
        status.setText(podService.getStatus());
        if (podService.getCurrentPodcastName() != null)
          title.setText(podService.getCurrentPodcastName());
        if (podService.isPlaying()) {
          playingStatus();
          updatePlayTimer();
          start.setText(podService.getPlayingTime());
          end.setText(podService.getMaxPlayingTime());
          seekBar.setProgress(podService.getCurrentPosition());
        } else
          stoppingStatus();
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Blanks only the times and seek position; title, status and button visibility stay as they are.
   */
  public void clearBar() {
    seekBar.setProgress(0);
    start.setText("");
    end.setText("");
  }

}
