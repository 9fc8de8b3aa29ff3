/*
 * Maps episode URLs to files in a folder named after the app's name string, under the shared
 * public podcasts directory, creating that folder if needed. The local file name is always the
 * URL's last path segment, so getPath, delete and isLocal all go through getFileName. getPath
 * returns the local file path when one exists and otherwise falls back to the URL itself, so
 * callers can use either.
 */
package com.calteza.podcast;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.dalreria.bibliaproverbios.R;

import java.io.File;

public class FileCache {
  private final File cacheDir;
  private final String name;

  public FileCache(Context context) {
    name = context.getResources().getString(R.string.app_name);
    cacheDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PODCASTS), name);
    Log.d("PodCastPlayer", cacheDir.getPath());
    if (!cacheDir.exists()) {
      cacheDir.mkdirs();
    }
  }

  public String getPath(String url) {
    String filename = getFileName(url);
    File f = new File(cacheDir.getPath(), filename);
    if (f.isFile()) {
      return f.getPath();
    } else {
      return url;
    }
  }

  public boolean delete(String url) {
    boolean isDelete = false;
    try {
      String filename = getFileName(url);
      File f = new File(cacheDir.getPath(), filename);
      isDelete = f.delete();
    } catch (Exception e) {}
    return isDelete;
  }

  public String[] getListFile() {
    return cacheDir.list();
  }

  public boolean isLocal(String url) {
    boolean isLocal = false;
    try {
      String filename = getFileName(url);
      File f = new File(cacheDir.getPath(), filename);
      isLocal = f.isFile();
    } catch (Exception e) {}
    return isLocal;
  }

  public String getAppName() {
    return name;
  }

  public String getFileName(String url) {
    if (url != null) {
      return url.substring(url.lastIndexOf("/") + 1, url.length());
    } else {
      return null;
    }
  }

  public String getDir() {
    return cacheDir.getPath();
  }

}
