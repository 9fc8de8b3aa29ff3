/*
 * Starts loader id 1 for this tab, with its options menu turned off.
 */
package com.calteza.podcast;

public class FavoriteTab extends AllTab.AppListFragment {
	public void load(){
	  setHasOptionsMenu(false);
	  getLoaderManager().initLoader(1, null, this);
	}
}
