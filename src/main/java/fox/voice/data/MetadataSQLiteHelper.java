/*
 * Opens the metadata database as the file ".metadata.db" inside Constants.STORAGE_FOLDER_FILE and
 * defines its three tables: file_metadata, tags and file_tags, which links the two. createDefault
 * builds a helper whose basePath always ends in "/"; MetadataDAO uses that path to store file
 * names relative to the folder. The schema is at version 3, and onUpgrade adds the newer columns
 * with ALTER TABLE. openReadableDatabase opens the same file directly, without the helper.
 */
package fox.voice.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import fox.voice.utils.Constants;
import fox.voice.utils.TrackerUtils;

import java.io.File;

public class MetadataSQLiteHelper extends SQLiteOpenHelper {
	/**
	 * Package-private so that MetadataDAO can use the same table and column names in its queries
	 * and ContentValues.
	 */
	static final String TABLE_NAME_FILE = "file_metadata";
	static final String TABLE_NAME_FILE_TAGS = "file_tags";
	static final String TABLE_NAME_TAGS = "tags";
	
	static final String KEY_ID = "id";
	static final String KEY_FILENAME = "file_name";
	static final String KEY_POSITION = "position";
	static final String KEY_AUDIOSETTING = "audio_setting";
	static final String KEY_LENGTH = "length";
	static final String KEY_TAG = "tag";
	static final String KEY_LOCALE = "locale";
	static final String KEY_URL = "url";
	static final String KEY_TYPE = "type";
	static final String KEY_FILE_ID = "file_id";
	static final String KEY_TAG_ID = "tag_id";
	
	static final String KEY_POS_LONG = "pos_long";
	static final String KEY_POS_LAT = "pos_lat";
	static final String KEY_DATETIME = "created_date";
	
	//version 3
	static final String KEY_AUTHOR = "author";
	static final String KEY_ALBUM = "album";
	static final String KEY_FBUSERID = "fb_userid";
	static final String KEY_USERTINY = "space_user_tiny";
	static final String KEY_FILETINY = "space_file_tiny";
	
	private static final String TRACKER_INFO_FILE_NOT_WRITABLE = "fileNotWritable";
	private static final String TRACKER_INFO_PREPARE_DATABASE = "prepareDatabase";

	/**
	 * Column positions in this statement are the indexes read by MetadataDAO.cursorToFile.
	 */
	private static
	final String CREATE_FILE_TABLE = "create table " + TABLE_NAME_FILE + " ( " + 
		KEY_ID + " integer primary key autoincrement, " +
		KEY_FILENAME + " text not null, " + 
		KEY_POSITION + " text, " + 
		KEY_POS_LONG + " real, " + 
		KEY_POS_LAT + " real, " + 
		KEY_AUDIOSETTING + " text, " + 
		KEY_LENGTH + " real, " + 
		KEY_DATETIME + " real, " +
		
		KEY_AUTHOR + " text, " +
		KEY_ALBUM + " text, " +
		KEY_FBUSERID + " text, " +
		KEY_USERTINY + " text, " +
		KEY_FILETINY + " text" +
		
		");";

	/**
	 * ALTER TABLE ADD COLUMN in SQLite appends the column to the end of the existing table.
	 */
	private static final String UPGRADE_VER1_VER2_FILE = "ALTER TABLE " + TABLE_NAME_FILE + " ADD COLUMN " + 
		KEY_DATETIME + " real;";
	
	private static final String UPGRADE_VER1_VER2_TAG = "ALTER TABLE " + TABLE_NAME_TAGS + " ADD COLUMN " + 
			KEY_LOCALE + " text;";
	
	private static final String UPGRADE_VER2_VER3_FILE1 = "ALTER TABLE " + TABLE_NAME_FILE + " ADD COLUMN " + 
		KEY_AUTHOR + " text;";
	
	private static final String UPGRADE_VER2_VER3_FILE2 = "ALTER TABLE " + TABLE_NAME_FILE + " ADD COLUMN " + 
			KEY_ALBUM + " text;";
	
	private static final String UPGRADE_VER2_VER3_FILE3 = "ALTER TABLE " + TABLE_NAME_FILE + " ADD COLUMN " + 
			KEY_FBUSERID + " text;";
	
	private static final String UPGRADE_VER2_VER3_FILE4 = "ALTER TABLE " + TABLE_NAME_FILE + " ADD COLUMN " + 
			KEY_USERTINY + " text;";
	
	private static final String UPGRADE_VER2_VER3_FILE5 = "ALTER TABLE " + TABLE_NAME_FILE + " ADD COLUMN " + 
			KEY_FILETINY + " text;";
	
	private static final String CREATE_TAG_TABLE = "create table " + TABLE_NAME_TAGS + " ( " +
		KEY_ID + " integer primary key autoincrement, " + 
		KEY_TAG + " text not null, " + 
		KEY_URL + " text, " + 
		KEY_TYPE + " text, " + 
		KEY_LOCALE + " text" + 
		");";

	/**
	 * The composite primary key allows each file and tag pair to be linked only once.
	 */
	private static final String CREATE_FILE_TAGS_TABLE = "create table " + TABLE_NAME_FILE_TAGS + " ( " + 
		KEY_FILE_ID + " integer not null, " + 
		KEY_TAG_ID + " integer not null, " +
		"PRIMARY KEY (" + KEY_FILE_ID + ", " + KEY_TAG_ID + ")" +
		");";

	/**
	 * A change to this number must be matched by a branch in onUpgrade, because version pairs that
	 * are not listed there change nothing.
	 */
	private static final int DATABASE_VERSION = 3;
	
	/**
	 * Returns null when no storage folder is set. The trailing slash is normalized, so a folder
	 * "/x" gives the database "/x/.metadata.db" and the base path "/x/". When the file does not
	 * exist yet, it is opened once so the helper can create it, and errors from that step are
	 * ignored.
	 */
	public static MetadataSQLiteHelper createDefault(Context context) {
		if (Constants.STORAGE_FOLDER_FILE == null) {
			return null;
		}
			
		
		File fDir = Constants.STORAGE_FOLDER_FILE;
		try {
			fDir.mkdirs();
		} catch (Exception e) {
		}

		String strRoot = fDir.getAbsolutePath();
		
		MetadataSQLiteHelper sqlHelper;
		if (strRoot.endsWith("/")) {
			sqlHelper = new MetadataSQLiteHelper(context, strRoot + ".metadata.db", strRoot);
		} else {
			sqlHelper = new MetadataSQLiteHelper(context, strRoot + "/.metadata.db", strRoot + "/");
		}
		
		if (!sqlHelper.isExisted()) {
			try {
				sqlHelper.getReadableDatabase().close();
			} catch (Exception e) {
			}
			try {
				sqlHelper.prepareDatabase();
			} catch (Exception e) {
			}
		}
		
		sqlHelper.checkDatabase();
		
		return sqlHelper;
	}
	
	/**
	 * Opens the file with the plain SQLiteDatabase API, so neither onCreate nor onUpgrade runs. A
	 * missing file is created empty, and its tables exist only if a helper has already created
	 * them.
	 */
	public static SQLiteDatabase openReadableDatabase() {
		if (Constants.STORAGE_FOLDER_FILE == null) {
			return null;
		}
		
		File fDir = Constants.STORAGE_FOLDER_FILE;
		try {
			fDir.mkdirs();
		} catch (Exception e) {
		}
		
		String strRoot = fDir.getAbsolutePath();
		SQLiteDatabase database;

		if (strRoot.endsWith("/")) {
			database = SQLiteDatabase.openDatabase(strRoot + ".metadata.db", null, SQLiteDatabase.CREATE_IF_NECESSARY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
		} else {
			database = SQLiteDatabase.openDatabase(strRoot + "/.metadata.db", null, SQLiteDatabase.CREATE_IF_NECESSARY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
		}
		
		return database;
	}
	
	private String basePath;
	private String dbName;
	/**
	 * name is the full database path. isExisted and checkDatabase check it as a file on disk.
	 */
	public MetadataSQLiteHelper(Context context, String name, String basePath) {
		super(context, name, null, DATABASE_VERSION);  

		this.basePath = basePath;
		dbName = name;
	}
	
	public boolean isExisted() {
		File fDB = new File(dbName);
		
		return fDB.exists();
	}
	
	/**
	 * canWrite also returns false for a file that does not exist, so a missing database is
	 * reported too.
	 */
	public void checkDatabase() {
		File fDB = new File(dbName);
		if (!fDB.canWrite()) {
			TrackerUtils.trackEvent("Database", TRACKER_INFO_FILE_NOT_WRITABLE, dbName);
		}
	}
	
	public void prepareDatabase() {
		TrackerUtils.trackEvent("Database", TRACKER_INFO_PREPARE_DATABASE, dbName);
		
		// runs the schema statements against a temporary in-memory database, closed afterwards
		SQLiteDatabase db = SQLiteDatabase.create(null);
		try {
			this.onCreate(db);
		} finally {
			db.close();
		}
	}
	
	public String getBasePath() {
		return basePath;
	}
	public void setBasePath(String basePath) {
		this.basePath = basePath;
	}
	
	/**
	 * Run by SQLiteOpenHelper the first time the database file is opened.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(CREATE_FILE_TABLE);  
		db.execSQL(CREATE_TAG_TABLE);
		db.execSQL(CREATE_FILE_TAGS_TABLE);
	}
	
	/**
	 * SQLiteOpenHelper calls this when the stored version is lower than DATABASE_VERSION, which is
	 * 3. Going from 1 to 3 applies the version 2 changes before the version 3 columns; any other
	 * pair does nothing.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		if (1 == oldVersion && 2 == newVersion) {
			db.execSQL(UPGRADE_VER1_VER2_FILE);
			db.execSQL(UPGRADE_VER1_VER2_TAG);
			
		} else if (1 == oldVersion && 3 == newVersion) {
			db.execSQL(UPGRADE_VER1_VER2_FILE);
			db.execSQL(UPGRADE_VER1_VER2_TAG);
			
			db.execSQL(UPGRADE_VER2_VER3_FILE1);
			db.execSQL(UPGRADE_VER2_VER3_FILE2);
			db.execSQL(UPGRADE_VER2_VER3_FILE3);
			db.execSQL(UPGRADE_VER2_VER3_FILE4);
			db.execSQL(UPGRADE_VER2_VER3_FILE5);
			
		} else if (2 == oldVersion && 3 == newVersion) {
			db.execSQL(UPGRADE_VER2_VER3_FILE1);
			db.execSQL(UPGRADE_VER2_VER3_FILE2);
			db.execSQL(UPGRADE_VER2_VER3_FILE3);
			db.execSQL(UPGRADE_VER2_VER3_FILE4);
			db.execSQL(UPGRADE_VER2_VER3_FILE5);
		}
		
	}

}
