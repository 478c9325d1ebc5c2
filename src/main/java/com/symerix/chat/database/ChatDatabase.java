/*
 * Stores chat messages in a single SQLite table named Chat and reads them back, using ChatDbHelper
 * to create and open the database file. Callers must call open() before any query or update,
 * because every method uses the db field that open() sets. insertMessage() also inserts a
 * "control" row before the first welcome message of each calendar day; it finds that day by
 * looking up the last stored welcome row. Updates locate rows by the message's idMessage text, not
 * by the _id key. getLastMessages() hands its cursor to the caller, and the other queries close
 * their own cursors.
 */
package com.symerix.chat.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;

import com.symerix.chat.AttachedFile;
import com.symerix.chat.MessageChat;

import java.io.ByteArrayOutputStream;
import java.util.Calendar;
import java.util.Date;

public class ChatDatabase 
{
	/**
	 * Stays null until open() runs; the query and update methods dereference it.
	 */
	private SQLiteDatabase db;
	private final ChatDbHelper dbHelper;
	public ChatDatabase(Context context)
	{
		dbHelper = new ChatDbHelper(context);		
	}
	/**
	 * Returns this so construction and opening can be chained.
	 */
	public ChatDatabase open() 
	{
        db = dbHelper.getWritableDatabase();
        return this;
    }
	public void close() 
	{
        dbHelper.close();
    }
	/**
	 * Returns the new row's _id, or -1 if SQLite rejects the insert.
	 */
	public long insertMessage(MessageChat aMessageChat)
	{
		//if the message is a welcome message
		if (aMessageChat.getId_agent().equalsIgnoreCase("welcome"))
		{
			//it is the first welcome message in the day
			if (! isSameDay(aMessageChat.getTimestamp()))
			{
				//insert a control message
				MessageChat controlMessage = new MessageChat("", "","","control","false",
						String.valueOf(System.currentTimeMillis()), "" , "",  2);
				// None of the control message's constructor arguments is "welcome", so this
				// recursive call skips the welcome branch and cannot loop.
				insertMessage(controlMessage);
			}
		}
        ContentValues values = new ContentValues();
        values.put("idMessage", aMessageChat.getIdMessage());
        values.put("userName", aMessageChat.getUserName());
        values.put("status", aMessageChat.getStatus());
        values.put("agent_display_name", aMessageChat.getAgent_display_name());
        values.put("id_agent", aMessageChat.getId_agent());
        values.put("message", aMessageChat.getMessage());
        values.put("origin",aMessageChat.getOrigin());
        values.put("received", String.valueOf(aMessageChat.isReceived()));
        values.put("timestamp", aMessageChat.getTimestamp());
        values.put("sent_time", aMessageChat.getSent_time());
        values.put("received_time", aMessageChat.getReceived_time());
        values.put("mime_type", aMessageChat.getMime_type());
        
        // Without media info the media columns are not set and stay NULL.
        AttachedFile mediaInfo = aMessageChat.getMedia_info();
        //Media info additional data
        if(mediaInfo != null)
        {
        	values.put("mediaPath", mediaInfo.getMediaPath());
            values.put("mediaURL", mediaInfo.getMedia_url());
            values.put("mediaSize", mediaInfo.getMedia_size());
            values.put("mediaStatus", mediaInfo.getMediaStatus());
            values.put("mediaType", mediaInfo.getMediaType());
            //validate image before insert
            Bitmap thumimage = mediaInfo.getThumbImage();
            byte[] imageByteArray = null;
            if (thumimage != null)
            {
            	ByteArrayOutputStream stream = new ByteArrayOutputStream();
            	// PNG is lossless, so the quality value 100 has no effect on the output.
            	thumimage.compress(Bitmap.CompressFormat.PNG, 100, stream);
            	imageByteArray = stream.toByteArray();		
            }
            // A missing thumbnail stores NULL in the BLOB column.
            values.put("thumbImage", imageByteArray);
            values.put("thumbURL", mediaInfo.getMedia_thumb());
        }
        return db.insert("Chat", null, values);
    }
	
	/**
	 * Validate if the message timestamp and the last system welcome time belongs to the same day
	 * @param message_timestamp timestamp of the new message in milliseconds
	 * @return true if both belong to the same day or a timestamp could not be parsed
	 */
	private boolean isSameDay(String message_timestamp) 
	{
		boolean result = true;
		try
		{
			Calendar cal_new_message = Calendar.getInstance();
			Calendar cal_last_welcome = Calendar.getInstance();
			cal_new_message.setTime(new Date(Long.parseLong(message_timestamp)));
			
			String welcome_timestamp = getWelcomeTimestamp();
	        cal_last_welcome.setTime(new Date(Long.parseLong(welcome_timestamp)));
	        
	        result = cal_new_message.get(Calendar.YEAR) == cal_last_welcome.get(Calendar.YEAR) &&
	            cal_new_message.get(Calendar.DAY_OF_YEAR) == cal_last_welcome.get(Calendar.DAY_OF_YEAR);

			
		}
		catch(Exception ex){}
        return result;
		
	}
	
	String getWelcomeTimestamp() 
	{
		// With no welcome row the value stays "0", which is the epoch. A new welcome message then
		// never counts as the same day, so the first welcome ever stored also gets a control row.
		String welcome_timestamp = "0";
		String sql = "select timestamp from Chat where id_agent =?";
		Cursor crm = db.rawQuery(sql, new String[]{"welcome"});
		if (crm != null)
		{
			// The query has no ORDER BY, so this takes the last row in whatever order SQLite
			// returns the matches.
			if (crm.moveToLast()) 
			{
				welcome_timestamp = crm.getString(crm.getColumnIndex("timestamp"));
            }
		}
		crm.close();
		return welcome_timestamp;
	}
	/**
	 * The inner query picks the highest _id rows and the outer query re-sorts them in ascending
	 * order. For example, with 50 rows and a count of 20, it returns _id 31 to 50, oldest first.
	 * The caller must close the returned cursor.
	 */
	public Cursor getLastMessages(int cantidad_mensajes)
	{
		String sql = "SELECT * " +
                "FROM (SELECT * FROM Chat ORDER BY _id DESC LIMIT " + String.valueOf(cantidad_mensajes) +
                ")ORDER BY _id ASC";
		Cursor crm = db.rawQuery(sql, null);
	    return crm;
	}
	public int getMessageCount() 
	{
		// The row count comes from loading every _id into a cursor.
		String sql = "Select _id from Chat;";
		Cursor crm = db.rawQuery(sql, null);		
	    int count = crm.getCount();
	    crm.close();
	    return count;
	}
	public long updateStatus(String idMessage, int newStatus)
	{
	       ContentValues cv = new ContentValues();
	       cv.put("status", newStatus);
	       // Status 3 also marks the row as received, stored as "true" text like insertMessage does.
	       if (newStatus == 3)
	       {
	    	   cv.put("received", String.valueOf(true));
	       }
	       // Returns the number of rows changed. It is 0 when no row has that idMessage, and it
	       // can be more than 1 if the same idMessage is stored twice.
	       return db.update("Chat", cv, "idMessage=?", new String[]{idMessage});
	}
	public long updateMediaStatus(String idMessage, int newMediaStatus)
	{
	       ContentValues cv = new ContentValues();
	       cv.put("mediaStatus", newMediaStatus);
	       return db.update("Chat", cv, "idMessage=?", new String[]{idMessage});
	}
	public long updateMediaUrl(String idMessage,  String newmediaurl)
	{
	       ContentValues cv = new ContentValues();
	       cv.put("mediaURL", newmediaurl);
	       return db.update("Chat", cv, "idMessage=?", new String[]{idMessage});
	}
	public long updateThumbUrl(String idMessage, String newthumbailurl)
	{
	       ContentValues cv = new ContentValues();
	       cv.put("thumbURL", newthumbailurl);
	       return db.update("Chat", cv, "idMessage=?", new String[]{idMessage});
	}
	public long updateMediaPath(String idMessage, String newmedia_path)
	{
	       ContentValues cv = new ContentValues();
	       cv.put("mediaPath", newmedia_path);
	       return db.update("Chat", cv, "idMessage=?", new String[]{idMessage});
	}
	
	public boolean hasMessage(String id_message)
	{
		String sql = "select * from Chat where idMessage=?";
		Cursor crm = db.rawQuery(sql, new String[]{id_message});
	    boolean residual = crm.getCount() > 0;
	    crm.close();
        return residual;
	}
    public void deleteAll()
    {
        // A null where-clause removes every row, including control and welcome rows.
        db.delete("Chat", null, null);
    }
}
