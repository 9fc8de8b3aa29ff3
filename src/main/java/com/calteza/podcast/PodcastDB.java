/*
 * Stores podcast episodes and the user's favorite episode URLs in a local SQLite database, and
 * rebuilds Message objects from the stored rows. One shared instance holds a single writable
 * database handle, and every read and write below goes through it. The read methods also look at
 * the files listed by FileCache, so each returned Message is marked as downloaded and as a
 * favorite by matching its URL against file names and favorite rows. Publication dates are kept as
 * whole seconds in the database and become milliseconds again when read.
 */
package com.calteza.podcast;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.calteza.rssparser.Message;

import java.util.ArrayList;
import java.util.List;

public class PodcastDB {

	/**
	 * The one shared instance; it is created lazily by getInstance and dropped only by
	 * removeInstance.
	 */
	private static PodcastDB podCastDB = null;

	private SQLiteDatabase sqLiteDatabase;
	private DatabaseHelper database;

	private static final String DATABASE_NAME = "database.db";

	/**
	 * Bumping this value makes onUpgrade drop and recreate both tables, so all stored episodes and
	 * favorites are lost.
	 */
	private final static int DATABASE_VERSION = PodcastPlayer.database_version;

	private static final String PODCAST = "podcast";
	private Context context;

	private static final String FAVORITE_POD = "favorites";

	private static final String ID = "_id";
	private static final String TITLE = "title";
	private static final String DESCRIPTION = "description";
	private static final String URL = "url";
	private static final String FILESIZE = "filesize";
	private static final String TYPE = "filetype";
	private static final String DATE = "pubDate";

	private static final String ABOUT = "about";

	/**
	 * If opening fails, the RuntimeException is only printed, so sqLiteDatabase can stay null and
	 * later calls fail inside their own catch blocks.
	 */
	private PodcastDB(Context context){

		try{

			this.database = new DatabaseHelper(context);
			this.context = context;
			this.sqLiteDatabase = database.getWritableDatabase();

		}catch(RuntimeException runException){
			runException.printStackTrace();
		}
	}

	/**
	 * Later calls return the existing instance and ignore the context they pass in.
	 */
	public static PodcastDB getInstance(Context context){
		if(podCastDB == null)podCastDB = new PodcastDB(context);
		return podCastDB;
	}
	/**
	 * This clears only the static reference and leaves the database open; calling closeDataBase
	 * first and then this lets the next getInstance open a fresh handle.
	 */
	public void removeInstance(){
		podCastDB = null;
	}
	public void closeDataBase(){
		if(sqLiteDatabase != null)	sqLiteDatabase.close();
		if(database != null)database.close();
	}


	/**
	 * The column name is joined into the SQL text, and only the value is bound as a parameter; any
	 * matching row gives true.
	 */
	public boolean isValueExists(String table, String condition, String value) {
		Cursor cursor = sqLiteDatabase.query(table, null, condition + "=?",
				new String[] { value }, null, null, null, null);
		if (cursor == null) {
			return false;
		} else if (cursor.getCount() == 0) {
			cursor.close();
			return false;
		} else {
			cursor.close();
			return true;
		}
	}

	/**
	 * savePodCast catches its own insert errors, but an exception from its duplicate check ends
	 * this loop, and the remaining messages are not saved.
	 */
	public void savePodCasts(List<Message> list){
		try{

			for(int i=0; i<list.size(); i++){
				savePodCast(list.get(i));
			}

		}catch(Exception exception){
			exception.printStackTrace();
		}
	}

	public void savePodCast(Message message){
		// The URL acts as the episode key, so a message whose URL is already stored is skipped,
		// not updated.
		if(!isValueExists(PODCAST, URL, message.getUrl())){
			ContentValues contentValues = new ContentValues();
			try{
				contentValues.put(TITLE, message.getTitle());
				contentValues.put(DESCRIPTION, message.getDescription());
				contentValues.put(URL, message.getUrl());
				contentValues.put(FILESIZE, message.getFileSize());
				contentValues.put(TYPE, message.getType());
				contentValues.put(URL, message.getUrl());
				// Milliseconds are cut to whole seconds, so 1500000000123 is stored as 1500000000
				// and read back as 1500000000000.
				contentValues.put(DATE, message.getDateMilli()/1000);
				contentValues.put(ABOUT, message.getAbout());

				sqLiteDatabase.insert(PODCAST,null, contentValues);

			}catch(NullPointerException nullPointException){
				sqLiteDatabase = database.getWritableDatabase();
				sqLiteDatabase.insert(PODCAST,null, contentValues);
			}catch(Exception exception){
				exception.printStackTrace();
			}
		}
	}

	public List<Message> readAllPodCast(){
		List<Message> list =new ArrayList<Message>();
		try{

			FileCache fileCache = new FileCache(context);
			String []files = fileCache.getListFile();
			String []favorites = getAllFavorites();
			// Rows come newest first, and the cursor indexes 1 to 7 below follow the order of this
			// column list.
			Cursor cursor = sqLiteDatabase.query(PODCAST, new String[] {ID, TITLE, DESCRIPTION,
					URL,FILESIZE,TYPE,DATE,ABOUT}, null,null, null, null, DATE+" DESC");

			if(cursor != null){
				if(cursor.moveToFirst()){
					do{
						Message message = new Message();
						message.setTitle(cursor.getString(1));
						message.setDescription(cursor.getString(2));
						message.setUrl(cursor.getString(3));
						message.setFileSize(cursor.getString(4));
						message.setType(cursor.getString(5));
						message.setDate(cursor.getLong(6)*1000);
						message.setAbout(cursor.getString(7));
						// Download and favorite flags are set by URL suffix matching through
						// isExist, not by exact equality.
						message.setDownload(isExist(files, cursor.getString(3)));
						message.setFavorite(isExist(favorites, cursor.getString(3)));
						list.add(message);

					}while(cursor.moveToNext());
				}
				if(!cursor.isClosed())  cursor.close();

			}

		}catch(Exception exception){
			exception.printStackTrace();
		}
		return list;
	}

	public void removeAllPodCast(){

		try{
			sqLiteDatabase.delete(PODCAST, null, null);
		}catch(Exception exception){
			exception.printStackTrace();
		}

	}

	/**
	 * Returns null if the query throws, and isExist treats that null as having no favorites.
	 */
	private String [] getAllFavorites(){
		String [] strings = null;
		Cursor cursor = null;
		try{
			cursor = sqLiteDatabase.rawQuery("select * from "+FAVORITE_POD,null);
			if(cursor != null ){
				strings = new String[cursor.getCount()];
				int pos = 0;
				if(cursor.moveToFirst()){
					do{
						// Index 1 is the url column, because the favorites table holds only _id
						// and url.
						strings[pos++]=cursor.getString(1);
					}
					while(cursor.moveToNext());
				}
				if(!cursor.isClosed())cursor.close();
			}
		}catch(Exception exception){
			exception.printStackTrace();
		}
		return strings;
	}

	private boolean isExist(String[] str, String url){
		if(str != null){
			for(int i=0; i<str.length;i++){
				if(url.endsWith(str[i])) return true;
			}
		}
		return false;
	}

	/**
	 * A true result only means no exception was thrown; a URL that is already a favorite is
	 * blocked by the UNIQUE column.
	 */
	public boolean saveFavorite(String url){
		boolean flag = false;
		try{
			ContentValues contentValues = new ContentValues();
			contentValues.put(URL, url);
			sqLiteDatabase.insert(FAVORITE_POD,null, contentValues);
			flag = true;
		}catch(Exception exception){
			exception.printStackTrace();
		}
		return flag;
	}
	public void removeFavorite(String url){
		try{
			sqLiteDatabase.delete(FAVORITE_POD,URL + "=?",new String[]{url});
		}catch(Exception exception){
			exception.printStackTrace();
		}
	}

	/**
	 * Unlike isExist, this needs an exact URL match, and any exception gives false.
	 */
	public boolean isFavorite(String pod){
		boolean favorite = false;
		try{
			Cursor mCount= sqLiteDatabase.rawQuery("select count(*) from "+FAVORITE_POD+" where url=?", new String[]{pod});
			mCount.moveToFirst();
			int count= mCount.getInt(0);
			mCount.close();
			if (count>0) {
				favorite = true;
			}
		}catch(Exception e){}
		return favorite;
	}

	/**
	 * Works in two passes: it first collects every favorite URL, then looks each one up in the
	 * podcast table, and every result is flagged as a favorite. Any exception gives an empty list.
	 */
	public List<Message> readAllFavorite(){
		List<Message> list;
		try{
			FileCache fileCache = new FileCache(context);
			String []files = fileCache.getListFile();
			ArrayList<String> urlList = new ArrayList<String>();
			Cursor cursor =  sqLiteDatabase.rawQuery("select * from "+FAVORITE_POD,null);
			if(cursor != null ){
				if(cursor.moveToFirst()){
					do{
						urlList.add(cursor.getString(1));
					}
					while(cursor.moveToNext());
				}
				if(!cursor.isClosed())cursor.close();
			}

			list = new ArrayList<Message>();
			for(int i=0; i<urlList.size(); i++){
				// A favorite URL that has no podcast row adds nothing to the list.
				cursor = sqLiteDatabase.query(PODCAST, new String[] {ID, TITLE, DESCRIPTION,
						URL,FILESIZE,TYPE,DATE,ABOUT}, URL+"=?",new String[]{urlList.get(i)}, null, null, DATE+" DESC");
				if(cursor != null){
					if(cursor.moveToFirst()){
						do{
							Message message = new Message(cursor.getString(1),
									cursor.getString(2),
									cursor.getString(3),
									cursor.getString(4),
									cursor.getString(5),
									cursor.getLong(6)*1000,
									cursor.getString(7),
									isExist(files, cursor.getString(3)),true);

							list.add(message);
						}while(cursor.moveToNext());
					}
					if(!cursor.isClosed())cursor.close();
				}
				cursor = null;
			}

		}catch(Exception exception){
			exception.printStackTrace();
			list = new ArrayList<Message>();
		}

		return list;
	}

	/**
	 * Builds the list from the files FileCache reports instead of from the table, so each episode
	 * here is flagged as downloaded. It gives an empty list when there are no files or when an
	 * exception occurs.
	 */
	public List<Message> readAllDownload(){
		List<Message> list;
		Cursor cursor = null;

		try{
			FileCache fileCache = new FileCache(context);
			String []files = fileCache.getListFile();
			String []favorites = getAllFavorites();
			list = new ArrayList<Message>();
			if(files !=null){
				for(int i=0; i<files.length; i++){
					// The leading % makes this match stored URLs that end with the file name, in
					// line with the suffix rule in isExist.
					cursor = sqLiteDatabase.query(PODCAST, new String[] {ID, TITLE, DESCRIPTION,
							URL,FILESIZE,TYPE,DATE,ABOUT}, URL+" Like ?",new String[]{"%"+ files[i]}, null, null, DATE+" DESC");
					if(cursor != null){
						if(cursor.moveToFirst()){
							do{
								Message message = new Message(cursor.getString(1),
										cursor.getString(2),
										cursor.getString(3),
										cursor.getString(4),
										cursor.getString(5),
										cursor.getLong(6)*1000,
										cursor.getString(7),
										true, isExist(favorites, cursor.getString(3)));

								list.add(message);
							}while(cursor.moveToNext());
						}
						if(!cursor.isClosed())cursor.close();
					}
					cursor = null;
				}
			}else{
				list = new ArrayList<Message>();
			}

		}catch(Exception exception){
			exception.printStackTrace();
			list = new ArrayList<Message>();
		}
		return list;
	}

	/**
	 * Never returns null: if no row matches or the query throws, an empty Message is returned.
	 */
	public Message readMessage(String url){
		Message message;
		Cursor cursor = null;

		try{
			message = new Message();

			cursor = sqLiteDatabase.query(PODCAST, new String[] {ID, TITLE, DESCRIPTION,
					URL,FILESIZE,TYPE,DATE,ABOUT}, URL+"=?",new String[]{url}, null, null, null, null);
			if(cursor != null){
				if(cursor.moveToFirst()){
					message = new Message(cursor.getString(1),
							cursor.getString(2),
							cursor.getString(3),
							cursor.getString(4),
							cursor.getString(5),
							cursor.getLong(6)*1000,
							cursor.getString(7));
				}
				if(!cursor.isClosed())cursor.close();
			}
		}catch(Exception exception){
			message = new Message();
		}
		return message;
	}


	/**
	 * An inner class, so it reads the table and column names of PodcastDB; SQLiteOpenHelper calls
	 * onCreate for a new database file and onUpgrade when the version number goes up.
	 */
	public class DatabaseHelper extends SQLiteOpenHelper{

		public DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Dates are INTEGER seconds, and this default applies to rows inserted without a date.
			String	sql = "CREATE TABLE "+PODCAST+"("
					+ " "+ID+"  INTEGER PRIMARY KEY,"
					+ " "+TITLE+" TEXT UNIQUET,"
					+ DESCRIPTION+"  TEXT,"
					+ URL+"  TEXT UNIQUET,"
					+ FILESIZE+"  TEXT,"
					+ TYPE+"  TEXT,"
					+ DATE+" INTEGER NOT NULL DEFAULT '"+(1297728000)+"',"
					+ ABOUT+" TEXT"
					+ " )";
			db.execSQL(sql);

			// The UNIQUE url column keeps at most one favorite row per URL.
			sql = "CREATE TABLE "+FAVORITE_POD+"("
					+ " "+ID+"  INTEGER PRIMARY KEY,"
					+ " "+URL+" TEXT UNIQUE"
					+ " )";
			db.execSQL(sql);

		}

		/**
		 * No data is migrated: both tables are dropped and recreated empty.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			db.execSQL("DROP TABLE IF EXISTS "+PODCAST);
			db.execSQL("DROP TABLE IF EXISTS "+FAVORITE_POD);
			onCreate(db);
		}
	}


}
