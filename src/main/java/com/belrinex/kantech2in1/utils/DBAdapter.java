/*
 * Keeps one SQLite database behind a single shared instance. getInstance builds the adapter, and
 * open sets db to a readable or writable handle. Every insert, query, update, delete and server
 * read then runs on that handle, so open must come first. DatabaseHelper creates eight tables on
 * first use; on a version change it drops and recreates them, losing their rows. upgradeMyDB adds
 * the two login columns to a Servers table that lacks them, and getAllServers turns each Servers
 * row into a KTServer.
 */
package com.belrinex.kantech2in1.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.belrinex.kantech2in1.objects.KTServer;

import java.util.ArrayList;
import java.util.List;

/*
 * In this class, all the SQL statement used in the database will be managed.
 */
public class DBAdapter {
	
	public static final String DATABASE_NAME = "KantechDB";
	public static final String DATABASE_TABLE_SERVER = "Servers";
	public static final String DATABASE_TABLE_DOOR = "Doors";
	public static final String DATABASE_TABLE_INPUT = "Inputs";
	public static final String DATABASE_TABLE_RELAY = "Relays";
	public static final String DATABASE_TABLE_ELEVATOR = "Elevators";
	public static final String DATABASE_TABLE_SITE = "SiteChoice";
	public static final String DATABASE_TABLE_ACCESSLEVEL = "AccessLevel"; 
	public static final String DATABASE_TABLE_SCHEDULE = "Schedule"; 
	
	/**
	 * Same order as the Servers create statement, which is also the column order that
	 * getAllServers reads by index.
	 */
	public static final String[] SERVER_KEYS = {"name", "url", "isDefault","userName", "passWord"};
	public static final String[] DOOR_KEYS = {"_id", "username", "name"};
	public static final String[] INPUT_KEYS = {"_id", "username", "name"};
	public static final String[] RELAY_KEYS = {"_id", "username", "name"};
	public static final String[] ELEVATOR_KEYS = {"_id", "username", "name"};
	public static final String[] SITE_KEYS = {"username", "type", "siteIndex"};
	public static final String[] ACCESSLEVEL_KEYS = {"_id", "username", "name"};
	public static final String[] SCHEDULE_KEYS = {"_id", "username", "name"};
	
	/**
	 * The composite key (url, userName) rejects a second row with the same URL and user name;
	 * insertEntry then returns -1.
	 */
	private static final String DATABASE_CREATE_SERVER = "create table Servers (name text , url text, isDefault integer,userName text, passWord text, primary key (url,userName));";
	private static final String DATABASE_CREATE_DOOR = "create table Doors (_id text, username text, name text);";
	private static final String DATABASE_CREATE_INPUT = "create table Inputs (_id text, username text, name text);";
	private static final String DATABASE_CREATE_RELAY = "create table Relays (_id text, username text, name text);";
	/**
	 * Elevators has a siteID column that ELEVATOR_KEYS does not list.
	 */
	private static final String DATABASE_CREATE_ELEVATOR = "create table Elevators (_id text, siteID text, username text, name text);";
	private static final String DATABASE_CREATE_SITE = "create table SiteChoice (username text, type text, siteIndex text);";
	private static final String DATABASE_CREATE_ACCESSLEVEL = "create table AccessLevel (_id text, username text, name text);";
	private static final String DATABASE_CREATE_SCHEDULE = "create table Schedule (_id text, username text, name text);";
 

	/**
	 * Passed to DatabaseHelper; raising it runs onUpgrade, which drops every table.
	 */
	public static final int DATABASE_VERSION = 1;
	
	private static final String CAT = "DBAdapter";
	/**
	 * Single shared instance. The Context from the first getInstance call is kept, and later
	 * contexts are ignored.
	 */
	private static DBAdapter adapter;
	private final Context context;
	private DatabaseHelper DBHelper;
	private SQLiteDatabase db;
	

	 private static final String TAG = "DBAdapter";

	public static DBAdapter getInstance(Context ctx) {
		if (adapter == null)
			adapter = new DBAdapter(ctx);
		return adapter;
	}

	private DBAdapter(Context ctx){
		this.context = ctx;
		this.DBHelper = new DatabaseHelper(this.context);
	}

	/*
	 * Open the database for reading or writing access
	 */
	public DBAdapter open(int type) throws SQLException{
		// 0 gives a readable handle and 1 a writable one; any other value leaves db as it was,
		// which is null if open was never called.
		if(type == 0)
		db = DBHelper.getReadableDatabase();
	    else if(type == 1){
	    	db = DBHelper.getWritableDatabase();
	    }
		return this;
	}
	/*
	 * Close the database db and its helper.
	 */
	public void close(){
		// Closing the helper closes the database it opened, but db keeps its reference, so open
		// has to be called again before further use.
		DBHelper.close();
	}
	/*
	 * Insert a new record to table tableName: String; cv: ContentValues(Wrapper for key-value pair)
	 */
	public synchronized long insertEntry(String tableName, ContentValues cv) {
		// SQLiteDatabase.insert also returns -1 on failure, so a swallowed constraint violation
		// and any other failed insert both yield -1.
		long l = -1;
		try {
			l =  db.insert(tableName, null, cv);
		} catch (SQLiteConstraintException e) {
		}
		return l;
	}
	/*
	 * Query for records in database.
	 */
	public Cursor searchEntry(boolean distinct, String tableName, String[] columsName, String selection, String[] selectionArgs, 
			 String groupBy, String having, String orderBy, String num) throws SQLException{
		// num is the LIMIT clause as text, for example "1".
		Cursor mCursor = db.query(
				distinct,
				tableName,
				columsName,
				selection,
				selectionArgs,
				groupBy,
				having, 
				orderBy, 
				num);
		// Moves to the first row so callers can read it at once. On an empty result moveToFirst
		// returns false and the cursor has no row to read, so callers must check.
		if(mCursor != null)
			mCursor.moveToFirst();
		return mCursor;
	}
	/*
	 * Update a record in the database with new informations
	 */
	
	public boolean updateEntry(String tableName, ContentValues cv, String whereClause  ){
		try{
		      // No arguments are bound, so values must be written into whereClause itself, as in
		      // "isDefault=1". The result is true only when at least one row changed, and any
		      // exception is logged and gives false.
		      int count  = db.update(tableName, cv, whereClause,   null);
		      if(count > 0 )
		      return true;
		      else return false;
		    }catch(Exception e)
		    {
		    	Log.d("DBAdapter", "update Error=" + e.getMessage());
		    	return false;
		    }
		  
	}
	/*
	 *Delete a record from the database
	 */
	public boolean deleteEntry(String tableName, String whereClause, String... whereArgs){
		// True when at least one row was deleted; unlike updateEntry, exceptions reach the caller.
		int i = db.delete(tableName,
				whereClause, 
				whereArgs);
		return i > 0;		
	}
	
	public void upgradeMyDB(String newUserName, String newPassword) {
		
		// SELECT QUERY
        String selectQuery = "SELECT  * FROM " + DATABASE_TABLE_SERVER;
        // Read only for its column count and row count in the logs.
        Cursor cs = db.rawQuery(selectQuery, null);
        Log.d("SELECT COUNT", "Number rows : "+cs.getCount()) ;
        
        // ALTER TABLE LOGIC 
        if(cs.getColumnCount() > 3)
        {
        	
        	// A Servers table made by onCreate has five columns and ends here; one with only name,
        	// url and isDefault has three and takes the other branch.
        	Log.d("UPDGRADE DB","DO NOT NEED TO BE UPGRADED, ALRDY HAVE "+cs.getColumnCount()+" COLUMNS");
        }else // upgrade db here
        {
		         // NOT NULL with a DEFAULT fills existing rows with the placeholder text, so the
		         // ALTER also works on a table that already has rows.
		         String  Query = "ALTER TABLE "+ DATABASE_TABLE_SERVER+" ADD COLUMN userName text not null DEFAULT 'write_username';";
		         db.execSQL(Query);
		         Query = "ALTER TABLE "+ DATABASE_TABLE_SERVER+" ADD COLUMN passWord text not null DEFAULT 'write_password';";
		         db.execSQL(Query);
		         
		        Log.d("UPDGRADE DB","ALTER TABLE with "+cs.getCount());
		        ContentValues args = new ContentValues();
				args.put("userName", newUserName);
				args.put("passWord", newPassword);
				// Only rows with isDefault=1 get the given login; other rows keep the placeholder
				// values.
				updateEntry(DATABASE_TABLE_SERVER, args,  "isDefault=1");
        }
        cs.close();
        
        // The returned list is dropped; the call only logs each row.
        getAllServers();
	}
	
 
	
	public List<KTServer> getAllServers() {
        List<KTServer> serverList = new ArrayList<KTServer>();
        // SELECT QUERY
        String selectQuery = "SELECT  * FROM " + DATABASE_TABLE_SERVER;
 
        // SELECT * returns columns in table order. Indexes 0 to 4 match name, url, isDefault,
        // userName and passWord, whether the last two came from onCreate or were appended by
        // upgradeMyDB.
        Cursor cursor = db.rawQuery(selectQuery, null);
 
        // looping through all rows and adding to list
        if (cursor.moveToFirst()) {
            do {
                KTServer serveur = new KTServer();
                serveur.setServerName(cursor.getString(0));
                serveur.setUrl( cursor.getString(1));
                serveur.setIsDefault( cursor.getInt(2));
                serveur.setUserName(cursor.getString(3));
                serveur.setPassWord( cursor.getString(4));
                // Adding server to list
                serverList.add(serveur);
                Log.d("SERVER read", "Server : "+ serveur.toString()) ;
            } while (cursor.moveToNext());
        }
        cursor.close();
 
        // return server list
        return serverList;
    }
	
	/*
	 * Handles database access and version management.
	 */
	private class DatabaseHelper extends SQLiteOpenHelper{

		DatabaseHelper(Context context){
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(DATABASE_CREATE_SERVER);
			db.execSQL(DATABASE_CREATE_DOOR);
			db.execSQL(DATABASE_CREATE_INPUT);
			db.execSQL(DATABASE_CREATE_RELAY);
			db.execSQL(DATABASE_CREATE_ELEVATOR);
			db.execSQL(DATABASE_CREATE_SITE);
			db.execSQL(DATABASE_CREATE_ACCESSLEVEL);
			db.execSQL(DATABASE_CREATE_SCHEDULE);
			
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			
			// Any version change drops every table before onCreate rebuilds it, so all stored
			// servers, items and site choices are lost.
			db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_SERVER);
			db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_DOOR);
			db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_INPUT);
			db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_RELAY);
			db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_ELEVATOR);
			db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_SITE);
			db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_ACCESSLEVEL);
			db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_SCHEDULE     );
			onCreate(db);
			
		}
		
	}
	
}
