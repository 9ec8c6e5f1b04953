/*
 * Stores quiz levels in the SQLite table "levels" and fills it from an XML level resource. A
 * caller opens the database with open or openRO, runs queries or loads, then calls close; every
 * other method needs an open database, and loadFile and deleteAllLevels need the writable one.
 * loadFile parses level and ad tags and builds a letter pool for each answer. It then inserts the
 * levels not yet stored and writes the ad columns, all in one transaction. getXMLVersion is static
 * and only reads the version attribute, so a caller can compare versions before loading.
 */
package de.bridarix.ddrbilderquiz;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class LevelsDataSource
{	
	private SQLiteDatabase database;
	private MySQLiteHelper dbHelper;
	/**
	 * The order of these columns fixes the cursor indices read in cursorToLevel, so the two must
	 * change together.
	 */
	private String[] allColumns = {"devid","id","category","answer","hint","letters","image1","image2","image3","image4","hasAdd","addLink","addLogo","addText"};
	private Context mContext;
	
	public LevelsDataSource(Context context) {
		dbHelper = new MySQLiteHelper(context);
		mContext=context;
	}

	public void open() throws SQLException {
		database = dbHelper.getWritableDatabase();
	}

	public void openRO() throws SQLException {
		database = dbHelper.getReadableDatabase();
	}

	public void close() {
		dbHelper.close();
		// With the reference dropped, any later query throws until open or openRO runs again.
		database=null;
	}

	//warning this will only work if the database is open in write mode
	public void deleteAllLevels() {
		database.beginTransaction();
		database.delete("levels","1",null);
		// Removing the levels row from sqlite_sequence restarts the table's AUTOINCREMENT
		// numbering, so reinserted rows are numbered from 1 again.
		database.execSQL("delete from sqlite_sequence where name='levels';");
		database.setTransactionSuccessful();
		database.endTransaction();
	}
	
	/**
	 * Looks a level up by its quiz id and returns null when no row matches; only the first
	 * matching row is used.
	 */
	private Level getLevel(int ID){
		Cursor cursor = database.query("levels",allColumns, "id = "+ID, null,null, null, null);

		cursor.moveToFirst();
		Level level=null;
		if (!cursor.isAfterLast())
			level = cursorToLevel(cursor);
		// make sure to close the cursor
		cursor.close();
		return level;
	}

	public Level getDevLevel(int devID) {
		Cursor cursor = database.query("levels",allColumns, "devid = "+devID, null,null, null, null);

		cursor.moveToFirst();
		Level level=null;
		if (!cursor.isAfterLast())
			level = cursorToLevel(cursor);
		// make sure to close the cursor
		cursor.close();
		return level;
	}
	
	public long getLevelsCount() {
		return DatabaseUtils.queryNumEntries(database, "levels");
	}

	private void putLevel(Level level) {
		// A level is inserted only when its id is absent, so reloading the XML keeps the rows
		// already stored and adds only new ids.
		Level current=getLevel(level.getId());
		if (current==null)
		{
			storeLevel(level);
		}
	}

	private void storeLevel(Level level) {
		ContentValues values = new ContentValues();
		values.put("id", level.getId());
		values.put("category", level.getCategory());
		values.put("answer", level.getAnswer());
		values.put("hint", level.getHint());
		values.put("letters", level.getLetters());
		// The level must carry at least four image names; a shorter array throws here.
		values.put("image1", level.getImages()[0]);
		values.put("image2", level.getImages()[1]);
		values.put("image3", level.getImages()[2]);
		values.put("image4", level.getImages()[3]);
		// hasAdd and the ad columns are not written here; updateLevelAdd sets them afterwards.
		database.insert("levels", null, values);
	}	

	private void updateLevelAdd(Level level) {
		// An empty link clears the ad columns and sets hasAdd to 0; any other link stores link,
		// logo and text with hasAdd 1. If no row has that id, the update changes nothing.
		if (level.getAddLink().length()==0)
		{
			ContentValues values = new ContentValues();
			values.put("hasAdd", 0);
			values.put("addLink", "");
			values.put("addLogo", "");
			values.put("addText", "");
			String whereClause = "id=?";
            String[] whereArgs = new String[] { String.valueOf(level.getId()) };
			database.update("levels", values, whereClause, whereArgs );
		}else{
			ContentValues values = new ContentValues();
			values.put("hasAdd", 1);
			values.put("addLink", level.getAddLink());
			values.put("addLogo", level.getAddLogo());
			values.put("addText", level.getAddText());
			String whereClause = "id=?";
            String[] whereArgs = new String[] { String.valueOf(level.getId()) };
			database.update("levels", values, whereClause, whereArgs );
		}
	}
	
	private Level cursorToLevel(Cursor cursor) {
		// Index 0 (devid) is skipped. hasAdd reads as true only for the stored value 1; any other
		// number reads as false.
		return new Level(cursor.getInt(1), cursor.getString(2), 
				cursor.getString(3), cursor.getString(4), cursor.getString(5),
				cursor.getString(6), cursor.getString(7), cursor.getString(8), 	
				cursor.getString(9),cursor.getInt(10)==1,cursor.getString(11),
				cursor.getString(12), cursor.getString(13));
	}

	public void loadFile(XmlResourceParser parser) {
		try {
			// Levels and ads are collected first, and ads are applied only after every level is
			// stored, so their updates find the rows.
			List<Level> list=new ArrayList<Level>(10);
			List<Level> adds=new ArrayList<Level>(5);
			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
			    if(eventType == XmlPullParser.START_TAG) {
			    if("level".equals(parser.getName())){
			    	    list.add(new Level(Integer.parseInt(parser.getAttributeValue(null, "id")), 
			    	    		parser.getAttributeValue(null, "category"), parser.getAttributeValue(null, "answer"), 
			    	    		parser.getAttributeValue(null, "hint"), "", parser.getAttributeValue(null, "image1"), 
			    	    		parser.getAttributeValue(null, "image2"), parser.getAttributeValue(null, "image3"), 
			    	    		parser.getAttributeValue(null, "image4")));
			    	    } else {
			    	    	if("add".equals(parser.getName()))
			    	    	{
			    	    		adds.add(new Level(Integer.parseInt(parser.getAttributeValue(null, "levelID")), 
			    	    				parser.getAttributeValue(null, "link"), parser.getAttributeValue(null, "logo"),
			    	    				parser.getAttributeValue(null, "text")));
			    	    	}
			    		}
			    	}
			      eventType = parser.next();
			    }
			// Parsing ends before the transaction begins, so a caught parse error only prints its
			// trace and writes nothing.
			parser.close();
			// The shuffle sets the order in which new levels are inserted.
			Collections.shuffle(list);
			database.beginTransaction();
			String chars=mContext.getString(R.string.DEFAULT_LETTERS);
    		int max=mContext.getResources().getInteger(R.integer.MAX_NUM_BUTTON);
			Random r= new Random();
			for (Level level:list)
			{	
				// The pool is the answer without spaces, padded with random characters from
				// DEFAULT_LETTERS up to MAX_NUM_BUTTON. For example, "AB C" with a maximum of 5
				// becomes "ABC" plus two random characters; an answer already that long gets
				// nothing added and is not cut.
				StringBuilder letters=new StringBuilder(level.getAnswer().replaceAll(" ", ""));
    			while (letters.length()<max)
    			{
    				letters.append(chars.charAt(r.nextInt(chars.length())));
    			}
    			level.setLetters(letters.toString());
    			putLevel(level);
			}
			for (Level level:adds)
			{
				updateLevelAdd(level);
			}
			database.setTransactionSuccessful();
			database.endTransaction();
		}catch (XmlPullParserException e) {
			e.printStackTrace();
			
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}

	/**
	 * Returns the version attribute of the first levels start tag, or 0 when there is none or
	 * parsing fails. The parser is closed here, so loading needs a fresh one.
	 */
	static int getXMLVersion(XmlResourceParser parser) {
		
		boolean finished=false;
		int value=0;
		try {
			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT && !finished) {
			    if(eventType == XmlPullParser.START_TAG) {
			    	if("levels".equals(parser.getName())){
			    		value = Integer.parseInt(parser.getAttributeValue(null, "version"));
			    		finished=true;
			    	}
			    }
			    eventType = parser.next();
			}
	    	parser.close();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return value;
	}
}
