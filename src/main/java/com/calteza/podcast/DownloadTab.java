/*
 * Starts loader id 1... no, id 2 for this tab, with its options menu turned off.
 */
package com.calteza.podcast;

public class DownloadTab extends AllTab.AppListFragment {
  public void load() {
    setHasOptionsMenu(false);
    getLoaderManager().initLoader(2, null, this);
  }
}
