/*
 * Creates and versions the on-device SQLite file that ChatDatabase reads and writes. The platform
 * calls onCreate() the first time the file is opened. When the version passed to the constructor
 * rises above the stored version, it calls onUpgrade() instead.
 */
package com.symerix.chat.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

class ChatDbHelper extends SQLiteOpenHelper
{

    	ChatDbHelper(Context context) 
    	{
        // The version is fixed at 1, so onUpgrade() runs only once this number is raised.
        super(context, "nutritiendachat.db", null, 1);
    	}

	@Override
	public void onCreate(SQLiteDatabase db) 
	{
		// Every column except _id accepts NULL. received holds the text "true" or "false", and
		// thumbImage holds PNG bytes.
		String sql = "CREATE TABLE Chat ("+
			     "_id INTEGER primary key autoincrement, " +
			     "idMessage TEXT, " +
			     "userName TEXT, " +
			     "status INTEGER, " +
			     "agent_display_name TEXT, " +
			     "id_agent TEXT, "+
			     "message TEXT, "+
			     "origin TEXT, "+
			     "received TEXT, "+
			     "timestamp TEXT, "+
			     "sent_time TEXT, "+
			     "received_time TEXT, "+
			     "mime_type TEXT, "+
			     "mediaPath TEXT, "+
			     "mediaURL TEXT, "+
			     "mediaSize INTEGER, "+
			     "mediaStatus INTEGER, "+
			     "mediaType INTEGER, "+
			     "thumbImage BLOB, "+
			     "thumbURL TEXT "+
			     ")";
		db.execSQL(sql);
		
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase _db, int oldVersion, int newVersion) 
	{
        Log.w("DBChatAdapter", "Upgrading database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");
        // Dropping the table and then recreating it discards every stored message, as the log
        // warning says.
        _db.execSQL("DROP TABLE IF EXISTS Chat");
        onCreate(_db);
	}

}
