/*
 * Stores and reads metadata and tags for recorded files in the SQLite database that
 * MetadataSQLiteHelper opens. File names are stored relative to the helper's base path, and that
 * path is added back when rows are read. Each public method opens its own helper through
 * createDefault and closes the cursor, database and helper before it returns. Writes reach the
 * file_tags link table in a fixed order: the file row first, then its tags, which are inserted or
 * reused through putTag. Deletes run the other way, clearing the links before the file row goes.
 */
package fox.voice.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import fox.voice.utils.TrackerUtils;

import java.util.ArrayList;
import java.util.Locale;

public class MetadataDAO {
	
	/**
	 * Passed to MetadataSQLiteHelper.createDefault on every call, so changing it through
	 * setContext affects the next database operation.
	 */
	private Context context;
	
	
	public MetadataDAO(Context context) {
		this.context = context;
	}
	
	public Context getContext() {
		return context;
	}
	public void setContext(Context context) {
		this.context = context;
	}
	
	
	/**
	 * Reads the row the cursor is on by column index, not by name, so the indexes must follow the
	 * column order of the file_metadata create statement: 0 id, 1 file_name, 2 position, 5
	 * audio_setting, 6 length, 7 created_date, then 8 to 12 for the version 3 columns. Indexes 3
	 * and 4 are pos_long and pos_lat, which are skipped. The stored relative name is turned back
	 * into a full path by adding basePath in front.
	 */
	private FileMetaInfo cursorToFile(String basePath, Cursor cursor) {
		FileMetaInfo info = new FileMetaInfo();

		info.setId(cursor.getInt(0));
		info.setFileName(basePath + cursor.getString(1));
		info.setPosition(cursor.getString(2));
		info.setAudioSetting(AudioSetting.getSupportedAudioSetting(cursor.getString(5)));
		info.setLengthSec(cursor.getFloat(6));
		info.setCreatedAt(cursor.getLong(7));
		
		info.setAuthor(cursor.getString(8));
		info.setAlbum(cursor.getString(9));
		info.setFbUserID(cursor.getString(10));
		info.setUserTiny(cursor.getString(11));
		info.setFileTiny(cursor.getString(12));
		
		return info;    
	}
	
	/**
	 * Returns an empty array rather than null when the cursor has no rows, so callers can loop
	 * over the result without a check.
	 */
	private FileMetaInfo[] cursorToFiles(String basePath, Cursor cursor) {
		if (!cursor.moveToFirst()) {
			return new FileMetaInfo[] {};
		}
		ArrayList<FileMetaInfo> infos = new ArrayList<FileMetaInfo>(); 

		do {
			FileMetaInfo info = cursorToFile(basePath, cursor);
			
			infos.add(info);
		} while (cursor.moveToNext());
		
		return infos.toArray(new FileMetaInfo[] {}); 
	}
	
	/**
	 * Maps tag rows by index in the order id, tag, url, type, locale, as in the tags create
	 * statement.
	 */
	private TagData[] cursorToTags(Cursor cursor) {
		if (!cursor.moveToFirst()) {
			return new TagData[] {};
		}
		ArrayList<TagData> tags = new ArrayList<TagData>(); 

		do {
			TagData tag = new TagData();
			
			tag.setDbId(cursor.getInt(0));
			tag.setText(cursor.getString(1));
			tag.setUrl(cursor.getString(2));
			tag.setType(cursor.getString(3));
			tag.setLocale(cursor.getString(4));
			
			tags.add(tag);
		} while (cursor.moveToNext());
		
		return tags.toArray(new TagData[] {}); 
	}
	
	/**
	 * Because both joins are inner joins, only tags linked to at least one file that still has a
	 * metadata row are returned. A tag left in the tags table after its files were deleted does
	 * not show up. DISTINCT keeps a tag used by several files to a single entry, and the result is
	 * sorted by tag text.
	 */
	public TagData[] listTags() {
		MetadataSQLiteHelper sqlHelper = MetadataSQLiteHelper.createDefault(this.context);
		
		String query = "SELECT DISTINCT tags.* FROM (tags INNER JOIN file_tags ON tags.id = file_tags.tag_id) INNER JOIN file_metadata ON file_tags.file_id = file_metadata.id " +
				"ORDER BY tags.tag;";
		
        SQLiteDatabase db = sqlHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery(query, null);
        
        try {
        	return cursorToTags(cursor);
        } finally {
        	cursor.close();
        	db.close();
        	sqlHelper.close();
        }
		
	}
	
	/**
	 * The WHERE test on file_tags.file_id drops the unmatched rows of the LEFT JOIN, so only tags
	 * linked to fileId come back. The array is stored into meta, which must not be null, and is
	 * returned as well.
	 */
	public TagData[] fillTags(FileMetaInfo meta, int fileId) {
		MetadataSQLiteHelper sqlHelper = MetadataSQLiteHelper.createDefault(this.context);
		try {
			String query = "SELECT DISTINCT tags.* FROM tags LEFT JOIN file_tags ON tags.id = file_tags.tag_id WHERE file_tags.file_id=?;";
	        SQLiteDatabase db = sqlHelper.getReadableDatabase();
	        Cursor cursor = db.rawQuery(query, new String[] {"" + fileId});
	        meta.setTags(cursorToTags(cursor));
	        
	        cursor.close();
	        db.close();
		} finally {
        	sqlHelper.close();
        }
        
		return meta.getTags();
	}
	
	/**
	 * Returns the files linked to tagId, with full paths built from the helper's base path. An
	 * unknown tagId gives an empty array.
	 */
	public FileMetaInfo[] listFiles(int tagId) {
		MetadataSQLiteHelper sqlHelper = MetadataSQLiteHelper.createDefault(this.context);
		
		String query = "SELECT DISTINCT file_metadata.* FROM file_metadata LEFT JOIN file_tags ON file_metadata.id = file_tags.file_id WHERE file_tags.tag_id=?;";
		
        SQLiteDatabase db = sqlHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery(query, new String[] {"" + tagId});
        
        try {
        	return cursorToFiles(sqlHelper.getBasePath(), cursor);
        } finally {
        	cursor.close();
        	db.close();
        	sqlHelper.close();
        }
		
	}
	
	/**
	 * A null url or type adds no condition, so it matches a tag with any url or type. The returned
	 * object carries the caller's own arguments plus the database id of the first matching row;
	 * its locale is left unset. Returns null when no row matches. The cursor is closed here, but
	 * the database stays open because it belongs to the caller.
	 */
	private TagData findTag(String tag, String url, String type, SQLiteDatabase db) {
		TagData tagRet = null;
		
		String query = "SELECT * FROM tags WHERE tag = ?";
		ArrayList<String> alArgs = new ArrayList<String>();
		alArgs.add(tag);
		if (url != null) {
			query += " AND url = ?";
			alArgs.add(url);
		}
		if (type != null) {
			query += " AND type = ?";
			alArgs.add(type);
		}
		query += ";";
		
		Cursor cursor = db.rawQuery(query, alArgs.toArray(new String[] {}));
		
        if (cursor.moveToFirst()) {
        	tagRet = new TagData();
        	tagRet.setText(tag);
        	tagRet.setUrl(url);
        	tagRet.setType(type);
        	tagRet.setDbId(cursor.getInt(0));
        }
        cursor.close();
        
		return tagRet;
	}

	/**
	 * Returns null when the helper cannot be created, when fileName is null, or when fileName does
	 * not lie under the base path. Otherwise the base prefix is removed before the lookup: with
	 * base "/x/", the name "/x/a.wav" is looked up as "a.wav".
	 */
	public FileMetaInfo findMetaInfo(String fileName) {
		FileMetaInfo infoRet = null;
		
		MetadataSQLiteHelper sqlHelper = MetadataSQLiteHelper.createDefault(this.context);
		if (sqlHelper != null) {
			String strBase = sqlHelper.getBasePath();
			if (fileName == null || !fileName.startsWith(strBase)) {
				sqlHelper.close();
				
			} else {
				try {
					String strFileName = fileName.substring(strBase.length());
					String query = "SELECT * FROM file_metadata WHERE file_name = ?;";
					
					SQLiteDatabase db = sqlHelper.getReadableDatabase();
					Cursor cursor = db.rawQuery(query, new String[] {strFileName});
					
					if (cursor.moveToFirst()) {
						infoRet = cursorToFile(strBase, cursor);
					}
			        cursor.close();
			        db.close();
			        
				} finally {
					sqlHelper.close();
				}
			}
		}
		
		return infoRet;
	}
	
	/**
	 * Returns the row id, or -1 when the file lies outside the base path or has no row. Unlike
	 * findMetaInfo, fileName must not be null, because startsWith is called on it directly.
	 */
	public int findFileMetaId(String fileName) {
		int nRet = -1;
		MetadataSQLiteHelper sqlHelper = MetadataSQLiteHelper.createDefault(this.context);
		
		String strBase = sqlHelper.getBasePath();
		if (!fileName.startsWith(strBase)) {
			sqlHelper.close();
			
			return -1;
		}
		
		try {
			String strFileName = fileName.substring(strBase.length());
			String query = "SELECT id FROM file_metadata WHERE file_name = ?;";
			
			SQLiteDatabase db = sqlHelper.getReadableDatabase();
			Cursor cursor = db.rawQuery(query, new String[] {strFileName});
			
			if (cursor.moveToFirst()) {
				nRet = cursor.getInt(0);
	        }
	        cursor.close();
	        db.close();
	        
		} finally {
			sqlHelper.close();
		}
		
		return nRet;
	}
	
	/**
	 * Inserts or updates a tag. An existing row that matches text, url and type is updated and its
	 * id is kept; otherwise a new row is inserted. A null or empty locale is replaced with the
	 * device default, such as "en_US".
	 */
	private int putTag(SQLiteDatabase db, TagData tag) {
    	TagData tagFind = findTag(tag.getText(), tag.getUrl(), tag.getType(), db);
    	int nRet;
    	
	    ContentValues values = new ContentValues();
	    values.put(MetadataSQLiteHelper.KEY_TAG, tag.getText());
	    values.put(MetadataSQLiteHelper.KEY_URL, tag.getUrl());
	    values.put(MetadataSQLiteHelper.KEY_TYPE, tag.getType());
	    if (tag.getLocale() == null || "".equals(tag.getLocale())) {
	    	values.put(MetadataSQLiteHelper.KEY_LOCALE, Locale.getDefault().toString());
	    } else {
	    	values.put(MetadataSQLiteHelper.KEY_LOCALE, tag.getLocale());
	    }
	    
	    if (tagFind == null) {
	    	db.insert(MetadataSQLiteHelper.TABLE_NAME_TAGS, null, values);
	    	// last_insert_rowid() is read on the same connection straight after the insert, so it
	    	// yields the id of the row just added.
	    	Cursor cursor = db.rawQuery("SELECT last_insert_rowid();", null);
	    	cursor.moveToFirst();
	    	nRet = cursor.getInt(0);
	    	cursor.close();
	    } else {
	    	db.update(MetadataSQLiteHelper.TABLE_NAME_TAGS, values, MetadataSQLiteHelper.KEY_ID + " = ?", new String[] {
	    			String.valueOf(tagFind.getDbId())
	    	});
	    	nRet = tagFind.getDbId();
		}
	    
	    return nRet;
	}
	
	/**
	 * Replaces the file's tag links instead of merging them: all old links are deleted first, so
	 * passing null or an empty array leaves the file with no tags. The file_tags primary key
	 * (file_id, tag_id) rejects a second link to the same tag.
	 */
	private void syncTags(SQLiteDatabase db, int fileId, TagData[] tags) {
		
		removeFileTags(db, fileId);
		
		if (tags != null) {
			try {
				for (TagData tag : tags) {
					int tagId = putTag(db, tag);
					ContentValues values = new ContentValues();
					values.put(MetadataSQLiteHelper.KEY_FILE_ID, fileId);
					values.put(MetadataSQLiteHelper.KEY_TAG_ID, tagId);
					db.insert(MetadataSQLiteHelper.TABLE_NAME_FILE_TAGS, null, values);
				}
			} catch (Exception e) {
			}
		}
	}
	
	/**
	 * Saves every field of info. An id of -1 makes the overload below look the row up by file
	 * name.
	 */
	public int putFileMetaInfo(FileMetaInfo info) {
		return putFileMetaInfo(info.getId(), info.getFileName(), info.getTags(), 
				info.getPosition(), info.getAudioSetting(), info.getLengthSec(), 
				info.getCreatedAt(),
				info.getAuthor(),
				info.getAlbum(),
				info.getFbUserID(),
				info.getUserTiny(),
				info.getFileTiny());
	}
	
	/**
	 * Returns the row id that was written, or -1 when fileName is null or lies outside the base
	 * path. When id is -1, the file name is looked up first; if it is still -1, a new row is
	 * inserted, otherwise that row is updated. Null arguments are left out of the values, so an
	 * update keeps the stored column.
	 */
	public int putFileMetaInfo(int id, String fileName, TagData[] tags, 
			String position, AudioSetting as, float lengthSec, long createdAt,
			String author,
			String album,
			String fbID,
			String userTiny,
			String fileTiny) {
		
		int nRet;
		MetadataSQLiteHelper sqlHelper = MetadataSQLiteHelper.createDefault(this.context);
		
		String strBase = sqlHelper.getBasePath();
		if (fileName == null || !fileName.startsWith(strBase)) {
			sqlHelper.close();
			
			return -1;
		}
		String strFileName = fileName.substring(strBase.length());
		if (-1 == id) {
			id = findFileMetaId(fileName);
		}
		nRet = id;
		
		SQLiteDatabase db = sqlHelper.getWritableDatabase();
		try {
			ContentValues values = new ContentValues();
			values.put(MetadataSQLiteHelper.KEY_FILENAME, strFileName);
			if (position != null)
				values.put(MetadataSQLiteHelper.KEY_POSITION, position);
			if (as != null)
				values.put(MetadataSQLiteHelper.KEY_AUDIOSETTING, as.toString());
			if (lengthSec > 0)
				values.put(MetadataSQLiteHelper.KEY_LENGTH, lengthSec);
			if (lengthSec > 0)
				values.put(MetadataSQLiteHelper.KEY_DATETIME, createdAt);
			
			if (author != null) {
				values.put(MetadataSQLiteHelper.KEY_AUTHOR, author);
			}
			if (album != null) {
				values.put(MetadataSQLiteHelper.KEY_ALBUM, album);
			}
			if (fbID != null) {
				values.put(MetadataSQLiteHelper.KEY_FBUSERID, fbID);
			}
			if (userTiny != null) {
				values.put(MetadataSQLiteHelper.KEY_USERTINY, userTiny);
			}
			if (fileTiny != null) {
				values.put(MetadataSQLiteHelper.KEY_FILETINY, fileTiny);
			}
			
			
			if (-1 == id) {
				db.insert(MetadataSQLiteHelper.TABLE_NAME_FILE, null, values);
				Cursor cursor = db.rawQuery("SELECT last_insert_rowid();", null);
				cursor.moveToFirst();
				
				nRet = cursor.getInt(0);
				cursor.close();
			} else {
				db.update(MetadataSQLiteHelper.TABLE_NAME_FILE, values, MetadataSQLiteHelper.KEY_ID + " = ?", new String[] {
						String.valueOf(id)
				});
			}
			
			// Runs after the insert so that nRet holds the new file id when the tag links are
			// written.
			syncTags(db, nRet, tags);
			
		} catch(Exception ex) {
			ex.printStackTrace();
		} finally {
			sqlHelper.close();
			
			db.close();
		}
		
		return nRet;
	}
	
	/**
	 * Resolves the path to its row id through findMetaInfo. Nothing happens when no row matches.
	 */
	public void deleteFileMetaInfo(String fileName) {
		FileMetaInfo meta = findMetaInfo(fileName);
		if (meta != null) {
			deleteFileMetaInfo(meta.getId());
		}
	}
	
	public void deleteFileMetaInfo(int dbId) {
		MetadataSQLiteHelper sqlHelper = MetadataSQLiteHelper.createDefault(this.context);
		
		try {
			SQLiteDatabase db = sqlHelper.getWritableDatabase();
			deleteFileMetaInfo(dbId, db);
			
			db.close();
			
		} finally {
			sqlHelper.close();
			
		}
	}
	
	/**
	 * The links are removed before the file row. Rows in the tags table stay in place, and
	 * listTags hides the ones no file uses any more.
	 */
	private void deleteFileMetaInfo(int dbId, SQLiteDatabase db) {
		try {
			removeFileTags(db, dbId);
			db.delete(MetadataSQLiteHelper.TABLE_NAME_FILE, MetadataSQLiteHelper.KEY_ID + " = ?", 
					new String[] { String.valueOf(dbId) } );
			
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}
	
	private void removeFileTags(SQLiteDatabase db, int fileId) {
		try {
			db.delete(MetadataSQLiteHelper.TABLE_NAME_FILE_TAGS, MetadataSQLiteHelper.KEY_FILE_ID + " = ?", 
					new String[] { "" + fileId });
			
		} catch(Exception ex) {
			// Reports the external storage state together with the failure, since the database
			// file lives on that storage.
			TrackerUtils.trackError("removeFileTags", Environment.getExternalStorageState());
			
			ex.printStackTrace();
		}
	}
}
