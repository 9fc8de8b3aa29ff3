/*
 * Shows the podcast feed's episodes in a list. A loader built from the podcast_link string fetches
 * a List<Message>, and the loader callbacks hand each result to MessageAdapter, which draws one
 * row per episode. Tapping a row opens PodcastDetail with that episode's URL. The refresh menu
 * item restarts loading under a second loader id, and a reset loader empties the list.
 */
package com.calteza.podcast;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.calteza.rssparser.Message;
import com.dalreria.bibliaproverbios.R;

import java.util.List;

public class AllTab {

	public static class AppListFragment extends SherlockListFragment implements
			LoaderManager.LoaderCallbacks<List<Message>> {
		private MessageAdapter adapter;

		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
			setEmptyText(getString(R.string.message_empty));
			// Reusing an existing adapter keeps its rows when onActivityCreated runs again for the
			// same fragment instance.
			if (adapter == null) {
				adapter = new MessageAdapter(getActivity());
			}
			setListAdapter(adapter);
			load();
		}

		public void load() {
			setHasOptionsMenu(true);
			// initLoader reuses a running loader with id 0 and redelivers its last result, so
			// repeated calls do not fetch again.
			getLoaderManager().initLoader(0, null, this);
		}

		@Override
		public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
			inflater.inflate(R.menu.all_tab, menu);
		}

		@Override
		public boolean onOptionsItemSelected(MenuItem item) {
			if (item.getItemId() == R.id.refresh) {
				// Id 10 differs from the first load's 0 and reaches AppListLoader through
				// onCreateLoader; restartLoader drops any earlier loader under that id and starts
				// a new one.
				getLoaderManager().restartLoader(10, null, this);
				return true;
			}
			return super.onOptionsItemSelected(item);
		}

		public Loader<List<Message>> onCreateLoader(int id, Bundle args) {
			return new AppListLoader(getActivity(), getString(R.string.podcast_link), id);
		}

		public void onLoadFinished(Loader<List<Message>> loader, List<Message> messages) {
			adapter.setData(messages);
		}

		public void onLoaderReset(Loader<List<Message>> loader) {
			// Emptying the rows drops the adapter's hold on the reset loader's data.
			adapter.setData(null);
		}

		@Override
		public void onListItemClick(ListView l, View v, int position, long id) {
			Intent intent = new Intent(getActivity(), PodcastDetail.class);
			intent.putExtra("url", adapter.getItem(position).getUrl());
			startActivity(intent);
		}
	}

	/** A row an episode: its title and date, marked when favorite or downloaded. */
	static class MessageAdapter extends ArrayAdapter<Message> {
		private final LayoutInflater inflater;

		MessageAdapter(Context context) {
			super(context, R.layout.podcast_row);
			inflater = LayoutInflater.from(context);
		}

		void setData(List<Message> messages) {
			// A null list leaves the adapter empty, so the list shows the message_empty text.
			clear();
			if (messages != null) {
				addAll(messages);
			}
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView != null ? convertView : inflater.inflate(R.layout.podcast_row, parent, false);
			Message message = getItem(position);
			((TextView) view.findViewById(R.id.title)).setText(message.getTitle());
			((TextView) view.findViewById(R.id.date)).setText(message.getDate());
			// INVISIBLE rather than GONE keeps the icon's space, so titles line up across rows.
			view.findViewById(R.id.favorite).setVisibility(message.isFavorite() ? View.VISIBLE : View.INVISIBLE);
			view.findViewById(R.id.download).setVisibility(message.isDownload() ? View.VISIBLE : View.INVISIBLE);
			return view;
		}
	}
}
