/*
 * Shows three action-bar tabs, each backed by a fragment placed in the tabContent view, above a
 * play bar that drives the playback service. TabListener builds a tab's fragment on its first
 * selection and afterwards only attaches or detaches it. The service is bound in onResume and
 * unbound in onPause, with the play bar registering and unregistering alongside, so the bar gets a
 * fresh service each time the activity comes to the front.
 */
package com.calteza.podcast;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.dalreria.bibliaproverbios.R;

public class PodcastPlayer extends SherlockFragmentActivity {
	public static final int database_version = 1;
	private PlayBar playBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.podcast_player);
		ActionBar bar = getSupportActionBar();
		bar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		addTab(bar, R.string.tab_all, AllTab.AppListFragment.class);
		addTab(bar, R.string.tab_favorites, FavoriteTab.class);
		addTab(bar, R.string.tab_downloads, DownloadTab.class);
		// Built after setContentView so the bar's view can be found; onResume and podConnection
		// both use playBar, so it must be set before either runs.
		playBar = new PlayBar(findViewById(R.id.playBar), this);
	}

	private void addTab(ActionBar bar, int text, Class<? extends Fragment> tab) {
		// The fragment class name serves both as the tag the fragment is stored under and as the
		// class Fragment.instantiate builds.
		bar.addTab(bar.newTab().setText(text).setTabListener(new TabListener(tab.getName())));
	}

	private final ServiceConnection podConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The binder is cast to PodBinder; refreshBar follows setService so the bar shows the
			// state of the service it now holds.
			playBar.setService(((PodcastService.PodBinder) service).getService());
			playBar.refreshBar();
		}

		public void onServiceDisconnected(ComponentName className) {
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
		bindService(new Intent(this, PodcastService.class), podConnection, Context.BIND_AUTO_CREATE);
		playBar.register();
	}

	@Override
	protected void onPause() {
		super.onPause();
		playBar.unregister();
		unbindService(podConnection);
	}

	/** Shows a tab's fragment while the tab is selected. */
	private class TabListener implements ActionBar.TabListener {
		private final String className;
		private Fragment fragment;

		TabListener(String className) {
			this.className = className;
			// After a recreation the fragment manager restores every tab's fragment under its tag,
			// so each listener detaches its own at once, leaving only the selected tab's fragment
			// attached.
			fragment = getSupportFragmentManager().findFragmentByTag(className);
			if (fragment != null && !fragment.isDetached()) {
				getSupportFragmentManager().beginTransaction().detach(fragment).commit();
			}
		}

		public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
			if (fragment == null) {
				// First selection only: the fragment is added under className so the constructor
				// above can find it after a recreation.
				fragment = Fragment.instantiate(PodcastPlayer.this, className);
				ft.add(R.id.tabContent, fragment, className);
			} else {
				ft.attach(fragment);
			}
		}

		public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
			// Guards an unselect that comes before this tab was ever selected.
			if (fragment != null) {
				ft.detach(fragment);
			}
		}

		public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
		}
	}
}
