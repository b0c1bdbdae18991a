/*
 * Creates and migrates the on-device SQLite file holding users, chat messages, capabilities,
 * alarms, calls, buildings and chat drafts. Callers get a helper from getDefault, which caches one
 * instance at CURRENT_DB_VERSION, or from createInstanceWithVersion, which builds an uncached one
 * at any version. Android's SQLiteOpenHelper opens the file lazily, compares the stored version
 * with the requested one, and then calls onCreate, onUpgrade or onDowngrade. onCreate and
 * onDowngrade both rebuild through createDatabase, which picks the full layout for one version,
 * while onUpgrade goes through handleUpdate. onCreate reads the helper's own currentVersion; the
 * other two callbacks use the versions the framework passes in.
 */
package com.sytetix.service.newpersistence;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.sytetix.library.logging.Logger;

/**
 * Opens the SytetixService SQLite file and builds one of five schema versions. Each createVersionN
 * is the full layout of that version, not a step from the one before.
 */
public class SytetixUsersSQLiteOpenHelper extends SQLiteOpenHelper {

	/**
	 * File name handed to the framework; every helper, default or versioned, opens this same file,
	 * so all of them share one stored schema version.
	 */
	protected final static String DB_NAME = "SytetixService";
	/**
	 * Kept in one constant so each create statement and dropTables name the same capabilities
	 * table.
	 */
	private final static String TABLE_NAME_CAPABILITIES = "sytetix_users_capabilities";

	/**
	 * Version requested by the cached default helper; raising it makes the framework run onUpgrade
	 * on existing files, and handleUpdate only acts when the target is 5.
	 */
	protected static final int CURRENT_DB_VERSION = 5;


	/**
	 * Log tag passed to every Logger call in this class.
	 */
	private static final String SOURCE = SytetixUsersSQLiteOpenHelper.class.getSimpleName();

	/**
	 * Filled lazily by getDefault and then kept for the life of the process;
	 * createInstanceWithVersion never writes it, because its local variable of the same name
	 * shadows this field.
	 */
	private static SytetixUsersSQLiteOpenHelper helper;

	/**
	 * Version this helper asks the framework for; onCreate reads it so a brand-new file gets the
	 * layout of that version rather than always the newest one.
	 */
	private int currentVersion;

	/**
	 * Private, so helpers come only from the two factories. SQLiteOpenHelper rejects a version
	 * below 1 with IllegalArgumentException, so currentVersion is at least 1 whenever onCreate
	 * runs.
	 */
	private SytetixUsersSQLiteOpenHelper(Context context, int currentVersion) {
		super(context, DB_NAME, null, currentVersion);
		this.currentVersion = currentVersion;
	}

	/**
	 * Always builds a fresh helper that getDefault never caches. It opens the same SytetixService
	 * file, so a version here that differs from the stored one upgrades or downgrades the file the
	 * default helper also uses.
	 */
	public static SytetixUsersSQLiteOpenHelper createInstanceWithVersion(Context context, int currentVersion) {
		Logger.debug(SOURCE, "creating new sqlite helper with context: " + context + " and currentVersion: " + currentVersion );
		SytetixUsersSQLiteOpenHelper helper = new SytetixUsersSQLiteOpenHelper(context, currentVersion);
		helper.currentVersion = currentVersion;
		return helper;
	}

	/**
	 * Synchronized so two threads arriving together cannot each build a helper. Only the context
	 * from the first call is used; contexts passed on later calls are ignored.
	 */
	public synchronized static SytetixUsersSQLiteOpenHelper getDefault(Context context) {
		if(helper == null) {
			helper = new SytetixUsersSQLiteOpenHelper(context, CURRENT_DB_VERSION);
		}
		return helper;
	}

	/**
	 * Runs only when the file has no stored version yet, on the first getReadableDatabase or
	 * getWritableDatabase call; the framework wraps it in a transaction and stamps currentVersion
	 * into the file afterwards.
	 */
	@Override
	public void onCreate(final SQLiteDatabase sqLiteDatabase) {
		Logger.trace(SOURCE, "onCreate()");
		createDatabase(sqLiteDatabase, currentVersion);
	}

	/**
	 * Called when the stored version is below the requested one, e.g. a file at 4 opened by the
	 * default helper at 5 gives handleUpdate(db, 4, 5), which only adds the draft table.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Logger.trace(SOURCE, "onUpgrade()");
		Logger.debug(SOURCE, "upgrading database from version [" + oldVersion + "] to version [" + newVersion + "]");
		handleUpdate(db, oldVersion, newVersion);
	}

	/**
	 * Called when the stored version is above the requested one; overriding it replaces
	 * SQLiteOpenHelper's default, which throws. Example: a file at 5 opened through
	 * createInstanceWithVersion(context, 3) has its tables dropped and then gets the version 3
	 * layout from createVersion3, losing the rows of the dropped tables.
	 */
	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Logger.error(SOURCE, "downgrading database from version [" + oldVersion + "] to version [" + newVersion + "]");
		// Dropping first is needed because every create statement uses IF NOT EXISTS, which would
		// otherwise keep the newer tables with their newer columns.
		dropTables(db);
		createDatabase(db, newVersion);
	}

	/**
	 * Upgrading from version 4 to 5 only adds the draft table; any other upgrade to version 5
	 * drops the tables and recreates them. Other target versions are left unchanged.
	 */
	private void handleUpdate(SQLiteDatabase db, int oldVersion, int newVersion){
		// Example: oldVersion 1, newVersion 5 takes the else branch, drops the six tables and lets
		// createVersion5 build all seven tables afresh.
		switch (newVersion){
		case 5:
			// The version 4 and version 5 layouts match except for the draft table, so only that
			// table is added and the existing rows survive.
			if(oldVersion == 4){
				createDraftTable(db);
			}else{
				dropTables(db);
				createDatabase(db, newVersion);
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * The default branch takes 5 and every value outside 1 to 4, so a helper built at 6 would get
	 * the version 5 layout.
	 */
	private void createDatabase(final SQLiteDatabase db, int version){
		Logger.debug(SOURCE, "createDatabase() with version: " + version);
		switch (version) {
		case 1:
			createVersion1(db);
			break;
		case 2:
			createVersion2(db);
			break;
		case 3:
			createVersion3(db);
			break;
		case 4:
			createVersion4(db);
			break;
		default:
			createVersion5(db);
			break;
		}
	}

	/**
	 * Same six tables as createVersion4 plus the draft table, through the same createDraftTable
	 * that the 4 to 5 upgrade calls, so both paths produce one draft layout.
	 */
	private void createVersion5(SQLiteDatabase db) {
		Logger.trace(SOURCE, "createVersion5()");
		// Inserting a second row with the same jabberId fails on the UNIQUE constraint unless the
		// insert names a conflict policy; SQLite still lets several rows hold NULL there.
		// AUTOINCREMENT keeps the highest id used in sqlite_sequence, so ids are not reused after
		// deletes.
		db.execSQL("CREATE TABLE IF NOT EXISTS sytetix_users " +
				"(" +
				"_id INTEGER PRIMARY KEY AUTOINCREMENT," +
				"jabberId TEXT UNIQUE," + 
				"firstName TEXT," +
				"lastName TEXT," +
				"nickname TEXT," +
				"displayName TEXT," + 
				"title TEXT," +
				"unit TEXT," +
				"volateGroup TEXT," +
				"telephoneNumber TEXT," +
				"imageName TEXT," +
				"xmppAvailable INTEGER," +
				"presence INTEGER," +
				"lowBattery INTEGER," +
				"pendingMessages INTEGER," +
				"capabilitiesHash TEXT," +
				"isFavorite INTEGER," +
				"isQuickContact INTEGER," +
				"building TEXT," +
				"subscribed INTEGER," +
				"isSearchResult INTEGER," + 
				"status TEXT," + 
				"onCall TEXT" +
				");");

		// LONG is not a SQLite type name; by SQLite's affinity rules it gets NUMERIC affinity, so
		// integer timestamps written here are still stored as integers.
		db.execSQL("CREATE TABLE IF NOT EXISTS sytetix_users_messages " +
				"(" +
				"_id INTEGER PRIMARY KEY AUTOINCREMENT," +
				"uuid TEXT," +
				"chatThreadId TEXT," + 
				"outbound INTEGER," +
				"priority INTEGER," +
				"delayed INTEGER," +
				"read INTEGER," +
				"receiptClient INTEGER," +
				"receiptRequest INTEGER," +
				"receiptServer INTEGER," +
				"cipherText TEXT," +
				"communicator TEXT," +
				"timestamp LONG," +
				"sender TEXT," +
				"readtimestamp LONG," +
				"encryptionState INTEGER," +
				"buttonLabel TEXT," +
				"callbackUrl TEXT" +
				");");

		db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_NAME_CAPABILITIES + 
				" (" + 
				"_id INTEGER PRIMARY KEY AUTOINCREMENT," +
				"capabilities TEXT," +
				"capsHash TEXT," +
				"capsStr TEXT," + 
				"client TEXT," +
				"voip TEXT," +
				"supportReceipts TEXT," +
				"supportChatStates TEXT" +
				");");
		
		// timeStamp is TEXT while responseTimeStamp and actualTimestamp are LONG. titleKey is
		// declared STRING, which SQLite also gives NUMERIC affinity, so a text value such as "12"
		// is stored as the integer 12.
		db.execSQL("CREATE TABLE IF NOT EXISTS sytetix_alarms " +
				"(" +
				"_id INTEGER PRIMARY KEY AUTOINCREMENT," +
				"iqFrom TEXT," +
				"iqIdentity TEXT," +
				"cipherText TEXT," + 
				"ringTone TEXT," + 
				"priorityText TEXT," +
				"priorityLevel TEXT," +
				"type TEXT," +
				"timeStamp TEXT," +
				"responseTimeStamp LONG," +
				"readReceiptRequired INTEGER," +
				"deliveryReceiptRequired INTEGER," +
				"read INTEGER," +
				"responded INTEGER," +
				"highPriority INTEGER," +
				"priorityValue INTEGER," +
				"escalation INTEGER," +
				"expirationSeconds INTEGER," +
				"sequenceNumber INTEGER," +
				"muteIfBusy INTEGER," +
				"callbackNumber TEXT," +
				"url TEXT," +
				"choices TEXT," +
				"actualTimestamp LONG," +
				"responseText TEXT," +
				"encryptionState INTEGER," +
				"titleKey STRING," +
				"alertId TEXT," +
				"metadataType TEXT, " +
				"metadataEncoding TEXT" +
				");");	

		db.execSQL("CREATE TABLE IF NOT EXISTS sytetix_calls " +
				"(" +
				"_id INTEGER PRIMARY KEY AUTOINCREMENT," +
				"duration LONG," +
				"incoming INTEGER," +
				"answered INTEGER," +
				"seen INTEGER," +
				"rating INTEGER," +
				"sipUuid TEXT," +
				"reveivedTelephoneNumber TEXT," +
				"timeStamp LONG," +
				"callerIdName TEXT," +
				"callerId INTEGER," +
				"callerJabberId TEXT" +
				");");

		db.execSQL("CREATE TABLE IF NOT EXISTS sytetix_buildings " + 
				"(" + 
				"_id INTEGER PRIMARY KEY AUTOINCREMENT," +
				"buildingName TEXT," +
				"unitName TEXT," +
				"type INTEGER," +
				"uri TEXT," +
				"etag TEXT" +
				");");
		createDraftTable(db);
	}

	/**
	 * IF NOT EXISTS lets this run on a file that already has the table. chatThreadId carries no
	 * UNIQUE constraint, so the schema alone does not limit a thread to one draft.
	 */
	private void createDraftTable(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE IF NOT EXISTS sytetix_draft_messages( " +
				"_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
				"chatThreadId TEXT, " +
				"draftContent TEXT )");
	}
	
	/**
	 * Differs from version 3 only in the messages table, which gains buttonLabel and callbackUrl
	 * after encryptionState.
	 */
	private void createVersion4(SQLiteDatabase db) {
		Logger.trace(SOURCE, "createVersion4()");
		db.execSQL("CREATE TABLE IF NOT EXISTS sytetix_users " +
				"(" +
				"_id INTEGER PRIMARY KEY AUTOINCREMENT," +
				"jabberId TEXT UNIQUE," + 
				"firstName TEXT," +
				"lastName TEXT," +
				"nickname TEXT," +
				"displayName TEXT," + 
				"title TEXT," +
				"unit TEXT," +
				"volateGroup TEXT," +
				"telephoneNumber TEXT," +
				"imageName TEXT," +
				"xmppAvailable INTEGER," +
				"presence INTEGER," +
				"lowBattery INTEGER," +
				"pendingMessages INTEGER," +
				"capabilitiesHash TEXT," +
				"isFavorite INTEGER," +
				"isQuickContact INTEGER," +
				"building TEXT," +
				"subscribed INTEGER," +
				"isSearchResult INTEGER," + 
				"status TEXT," + 
				"onCall TEXT" +
				");");

		// Version 4 is the first layout whose messages table has buttonLabel and callbackUrl.
		db.execSQL("CREATE TABLE IF NOT EXISTS sytetix_users_messages " +
				"(" +
				"_id INTEGER PRIMARY KEY AUTOINCREMENT," +
				"uuid TEXT," +
				"chatThreadId TEXT," + 
				"outbound INTEGER," +
				"priority INTEGER," +
				"delayed INTEGER," +
				"read INTEGER," +
				"receiptClient INTEGER," +
				"receiptRequest INTEGER," +
				"receiptServer INTEGER," +
				"cipherText TEXT," +
				"communicator TEXT," +
				"timestamp LONG," +
				"sender TEXT," +
				"readtimestamp LONG," +
				"encryptionState INTEGER," +
				"buttonLabel TEXT," +
				"callbackUrl TEXT" +
				");");

		db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_NAME_CAPABILITIES + 
				" (" + 
				"_id INTEGER PRIMARY KEY AUTOINCREMENT," +
				"capabilities TEXT," +
				"capsHash TEXT," +
				"capsStr TEXT," + 
				"client TEXT," +
				"voip TEXT," +
				"supportReceipts TEXT," +
				"supportChatStates TEXT" +
				");");
		
		db.execSQL("CREATE TABLE IF NOT EXISTS sytetix_alarms " +
				"(" +
				"_id INTEGER PRIMARY KEY AUTOINCREMENT," +
				"iqFrom TEXT," +
				"iqIdentity TEXT," +
				"cipherText TEXT," + 
				"ringTone TEXT," + 
				"priorityText TEXT," +
				"priorityLevel TEXT," +
				"type TEXT," +
				"timeStamp TEXT," +
				"responseTimeStamp LONG," +
				"readReceiptRequired INTEGER," +
				"deliveryReceiptRequired INTEGER," +
				"read INTEGER," +
				"responded INTEGER," +
				"highPriority INTEGER," +
				"priorityValue INTEGER," +
				"escalation INTEGER," +
				"expirationSeconds INTEGER," +
				"sequenceNumber INTEGER," +
				"muteIfBusy INTEGER," +
				"callbackNumber TEXT," +
				"url TEXT," +
				"choices TEXT," +
				"actualTimestamp LONG," +
				"responseText TEXT," +
				"encryptionState INTEGER," +
				"titleKey STRING," +
				"alertId TEXT," +
				"metadataType TEXT, " +
				"metadataEncoding TEXT" +
				");");	

		db.execSQL("CREATE TABLE IF NOT EXISTS sytetix_calls " +
				"(" +
				"_id INTEGER PRIMARY KEY AUTOINCREMENT," +
				"duration LONG," +
				"incoming INTEGER," +
				"answered INTEGER," +
				"seen INTEGER," +
				"rating INTEGER," +
				"sipUuid TEXT," +
				"reveivedTelephoneNumber TEXT," +
				"timeStamp LONG," +
				"callerIdName TEXT," +
				"callerId INTEGER," +
				"callerJabberId TEXT" +
				");");

		db.execSQL("CREATE TABLE IF NOT EXISTS sytetix_buildings " + 
				"(" + 
				"_id INTEGER PRIMARY KEY AUTOINCREMENT," +
				"buildingName TEXT," +
				"unitName TEXT," +
				"type INTEGER," +
				"uri TEXT," +
				"etag TEXT" +
				");");
	}


	/**
	 * Compared with version 2, the messages table drops content, contentData and metadataEncrypted
	 * and gains cipherText; the alarms table drops location, content, title and metadata and gains
	 * cipherText.
	 */
	private void createVersion3(SQLiteDatabase sqLiteDatabase) {
		Logger.trace(SOURCE, "createVersion3()");
		sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS sytetix_users " +
				"(" +
				"_id INTEGER PRIMARY KEY AUTOINCREMENT," +
				"jabberId TEXT UNIQUE," + 
				"firstName TEXT," +
				"lastName TEXT," +
				"nickname TEXT," +
				"displayName TEXT," + 
				"title TEXT," +
				"unit TEXT," +
				"volateGroup TEXT," +
				"telephoneNumber TEXT," +
				"imageName TEXT," +
				"xmppAvailable INTEGER," +
				"presence INTEGER," +
				"lowBattery INTEGER," +
				"pendingMessages INTEGER," +
				"capabilitiesHash TEXT," +
				"isFavorite INTEGER," +
				"isQuickContact INTEGER," +
				"building TEXT," +
				"subscribed INTEGER," +
				"isSearchResult INTEGER," + 
				"status TEXT," + 
				"onCall TEXT" +
				");");

		// Version 3 messages store text only in cipherText; there is no plain content column any
		// more.
		sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS sytetix_users_messages " +
				"(" +
				"_id INTEGER PRIMARY KEY AUTOINCREMENT," +
				"uuid TEXT," +
				"chatThreadId TEXT," + 
				"outbound INTEGER," +
				"priority INTEGER," +
				"delayed INTEGER," +
				"read INTEGER," +
				"receiptClient INTEGER," +
				"receiptRequest INTEGER," +
				"receiptServer INTEGER," +
				"cipherText TEXT," +
				"communicator TEXT," +
				"timestamp LONG," +
				"sender TEXT," +
				"readtimestamp LONG," +
				"encryptionState INTEGER" +
				");");

		sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_NAME_CAPABILITIES + 
				" (" + 
				"_id INTEGER PRIMARY KEY AUTOINCREMENT," +
				"capabilities TEXT," +
				"capsHash TEXT," +
				"capsStr TEXT," + 
				"client TEXT," +
				"voip TEXT," +
				"supportReceipts TEXT," +
				"supportChatStates TEXT" +
				");");
		
		// Version 3 alarms likewise keep cipherText in place of content and title, and have no
		// location or metadata column.
		sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS sytetix_alarms " +
				"(" +
				"_id INTEGER PRIMARY KEY AUTOINCREMENT," +
				"iqFrom TEXT," +
				"iqIdentity TEXT," +
				"cipherText TEXT," + 
				"ringTone TEXT," + 
				"priorityText TEXT," +
				"priorityLevel TEXT," +
				"type TEXT," +
				"timeStamp TEXT," +
				"responseTimeStamp LONG," +
				"readReceiptRequired INTEGER," +
				"deliveryReceiptRequired INTEGER," +
				"read INTEGER," +
				"responded INTEGER," +
				"highPriority INTEGER," +
				"priorityValue INTEGER," +
				"escalation INTEGER," +
				"expirationSeconds INTEGER," +
				"sequenceNumber INTEGER," +
				"muteIfBusy INTEGER," +
				"callbackNumber TEXT," +
				"url TEXT," +
				"choices TEXT," +
				"actualTimestamp LONG," +
				"responseText TEXT," +
				"encryptionState INTEGER," +
				"titleKey STRING," +
				"alertId TEXT," +
				"metadataType TEXT, " +
				"metadataEncoding TEXT" +
				");");	

		sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS sytetix_calls " +
				"(" +
				"_id INTEGER PRIMARY KEY AUTOINCREMENT," +
				"duration LONG," +
				"incoming INTEGER," +
				"answered INTEGER," +
				"seen INTEGER," +
				"rating INTEGER," +
				"sipUuid TEXT," +
				"reveivedTelephoneNumber TEXT," +
				"timeStamp LONG," +
				"callerIdName TEXT," +
				"callerId INTEGER," +
				"callerJabberId TEXT" +
				");");

		sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS sytetix_buildings " + 
				"(" + 
				"_id INTEGER PRIMARY KEY AUTOINCREMENT," +
				"buildingName TEXT," +
				"unitName TEXT," +
				"type INTEGER," +
				"uri TEXT," +
				"etag TEXT" +
				");");
	}


	/**
	 * Compared with version 1, the messages table gains metadataEncrypted and the alarms table
	 * gains titleKey, alertId, metadata, metadataType and metadataEncoding.
	 */
	private void createVersion2(SQLiteDatabase sqLiteDatabase){
		Logger.trace(SOURCE, "createVersion2()");
		sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS sytetix_users " +
				"(" +
				"_id INTEGER PRIMARY KEY AUTOINCREMENT," +
				"jabberId TEXT UNIQUE," + 
				"firstName TEXT," +
				"lastName TEXT," +
				"nickname TEXT," +
				"displayName TEXT," + 
				"title TEXT," +
				"unit TEXT," +
				"volateGroup TEXT," +
				"telephoneNumber TEXT," +
				"imageName TEXT," +
				"xmppAvailable INTEGER," +
				"presence INTEGER," +
				"lowBattery INTEGER," +
				"pendingMessages INTEGER," +
				"capabilitiesHash TEXT," +
				"isFavorite INTEGER," +
				"isQuickContact INTEGER," +
				"building TEXT," +
				"subscribed INTEGER," +
				"isSearchResult INTEGER," + 
				"status TEXT," + 
				"onCall TEXT" +
				");");

		// Version 2 messages hold both the plain content and contentData columns and the added
		// metadataEncrypted column.
		sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS sytetix_users_messages " +
				"(" +
				"_id INTEGER PRIMARY KEY AUTOINCREMENT," +
				"uuid TEXT," +
				"chatThreadId TEXT," + 
				"outbound INTEGER," +
				"priority INTEGER," +
				"delayed INTEGER," +
				"read INTEGER," +
				"receiptClient INTEGER," +
				"receiptRequest INTEGER," +
				"receiptServer INTEGER," +
				"content TEXT," +
				"contentData TEXT," +
				"communicator TEXT," +
				"timestamp LONG," +
				"sender TEXT," +
				"readtimestamp LONG," +
				"metadataEncrypted TEXT," +
				"encryptionState INTEGER" +
				");");

		sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_NAME_CAPABILITIES + 
				" (" + 
				"_id INTEGER PRIMARY KEY AUTOINCREMENT," +
				"capabilities TEXT," +
				"capsHash TEXT," +
				"capsStr TEXT," + 
				"client TEXT," +
				"voip TEXT," +
				"supportReceipts TEXT," +
				"supportChatStates TEXT" +
				");");
		
		// Version 2 alarms keep location, content and title from version 1 and add the metadata
		// columns at the end.
		sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS sytetix_alarms " +
				"(" +
				"_id INTEGER PRIMARY KEY AUTOINCREMENT," +
				"iqFrom TEXT," +
				"location TEXT," +
				"iqIdentity TEXT," +
				"content TEXT," + 
				"title TEXT," +
				"ringTone TEXT," + 
				"priorityText TEXT," +
				"priorityLevel TEXT," +
				"type TEXT," +
				"timeStamp TEXT," +
				"responseTimeStamp LONG," +
				"readReceiptRequired INTEGER," +
				"deliveryReceiptRequired INTEGER," +
				"read INTEGER," +
				"responded INTEGER," +
				"highPriority INTEGER," +
				"priorityValue INTEGER," +
				"escalation INTEGER," +
				"expirationSeconds INTEGER," +
				"sequenceNumber INTEGER," +
				"muteIfBusy INTEGER," +
				"callbackNumber TEXT," +
				"url TEXT," +
				"choices TEXT," +
				"actualTimestamp LONG," +
				"responseText TEXT," +
				"encryptionState INTEGER," +
				"titleKey STRING," +
				"alertId TEXT," +
				"metadata TEXT," + 
				"metadataType TEXT, " +
				"metadataEncoding TEXT" +
				");");
		
		sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS sytetix_calls " +
				"(" +
				"_id INTEGER PRIMARY KEY AUTOINCREMENT," +
				"duration LONG," +
				"incoming INTEGER," +
				"answered INTEGER," +
				"seen INTEGER," +
				"rating INTEGER," +
				"sipUuid TEXT," +
				"reveivedTelephoneNumber TEXT," +
				"timeStamp LONG," +
				"callerIdName TEXT," +
				"callerId INTEGER," +
				"callerJabberId TEXT" +
				");");

		sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS sytetix_buildings " + 
				"(" + 
				"_id INTEGER PRIMARY KEY AUTOINCREMENT," +
				"buildingName TEXT," +
				"unitName TEXT," +
				"type INTEGER," +
				"uri TEXT," +
				"etag TEXT" +
				");");
	}

	/**
	 * Oldest layout. The users, capabilities, calls and buildings tables are identical in all five
	 * versions; only messages and alarms change, plus the draft table in version 5.
	 */
	private void createVersion1(SQLiteDatabase sqLiteDatabase){
		Logger.trace(SOURCE, "createVersion1()");
		sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS sytetix_users " +
				"(" +
				"_id INTEGER PRIMARY KEY AUTOINCREMENT," +
				"jabberId TEXT UNIQUE," + 
				"firstName TEXT," +
				"lastName TEXT," +
				"nickname TEXT," +
				"displayName TEXT," + 
				"title TEXT," +
				"unit TEXT," +
				"volateGroup TEXT," +
				"telephoneNumber TEXT," +
				"imageName TEXT," +
				"xmppAvailable INTEGER," +
				"presence INTEGER," +
				"lowBattery INTEGER," +
				"pendingMessages INTEGER," +
				"capabilitiesHash TEXT," +
				"isFavorite INTEGER," +
				"isQuickContact INTEGER," +
				"building TEXT," +
				"subscribed INTEGER," +
				"isSearchResult INTEGER," + 
				"status TEXT," + 
				"onCall TEXT" +
				");");

		sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS sytetix_users_messages " +
				"(" +
				"_id INTEGER PRIMARY KEY AUTOINCREMENT," +
				"uuid TEXT," +
				"chatThreadId TEXT," + 
				"outbound INTEGER," +
				"priority INTEGER," +
				"delayed INTEGER," +
				"read INTEGER," +
				"receiptClient INTEGER," +
				"receiptRequest INTEGER," +
				"receiptServer INTEGER," +
				"content TEXT," +
				"contentData TEXT," +
				"communicator TEXT," +
				"timestamp LONG," +
				"sender TEXT," +
				"readtimestamp LONG," +
				"encryptionState INTEGER" +
				");");

		sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_NAME_CAPABILITIES + 
				" (" + 
				"_id INTEGER PRIMARY KEY AUTOINCREMENT," +
				"capabilities TEXT," +
				"capsHash TEXT," +
				"capsStr TEXT," + 
				"client TEXT," +
				"voip TEXT," +
				"supportReceipts TEXT," +
				"supportChatStates TEXT" +
				");");
		
		// The version 1 alarms table ends at encryptionState, with none of the titleKey, alertId
		// or metadata columns.
		sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS sytetix_alarms " +
				"(" +
				"_id INTEGER PRIMARY KEY AUTOINCREMENT," +
				"iqFrom TEXT," +
				"location TEXT," +
				"iqIdentity TEXT," +
				"content TEXT," + 
				"title TEXT," +
				"ringTone TEXT," + 
				"priorityText TEXT," +
				"priorityLevel TEXT," +
				"type TEXT," +
				"timeStamp TEXT," +
				"responseTimeStamp LONG," +
				"readReceiptRequired INTEGER," +
				"deliveryReceiptRequired INTEGER," +
				"read INTEGER," +
				"responded INTEGER," +
				"highPriority INTEGER," +
				"priorityValue INTEGER," +
				"escalation INTEGER," +
				"expirationSeconds INTEGER," +
				"sequenceNumber INTEGER," +
				"muteIfBusy INTEGER," +
				"callbackNumber TEXT," +
				"url TEXT," +
				"choices TEXT," +
				"actualTimestamp LONG," +
				"responseText TEXT," +
				"encryptionState INTEGER" +
				");");
		
		sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS sytetix_calls " +
				"(" +
				"_id INTEGER PRIMARY KEY AUTOINCREMENT," +
				"duration LONG," +
				"incoming INTEGER," +
				"answered INTEGER," +
				"seen INTEGER," +
				"rating INTEGER," +
				"sipUuid TEXT," +
				"reveivedTelephoneNumber TEXT," +
				"timeStamp LONG," +
				"callerIdName TEXT," +
				"callerId INTEGER," +
				"callerJabberId TEXT" +
				");");

		sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS sytetix_buildings " + 
				"(" + 
				"_id INTEGER PRIMARY KEY AUTOINCREMENT," +
				"buildingName TEXT," +
				"unitName TEXT," +
				"type INTEGER," +
				"uri TEXT," +
				"etag TEXT" +
				");");
	}

	/**
	 * Drops the six tables that every createVersionN makes; IF EXISTS keeps each statement from
	 * failing when the stored layout lacks that table.
	 */
	private void dropTables(SQLiteDatabase database) {
		Logger.trace(SOURCE, "dropTables()");
		database.execSQL("DROP TABLE IF EXISTS sytetix_users");
		database.execSQL("DROP TABLE IF EXISTS sytetix_users_messages");
		database.execSQL("DROP TABLE IF EXISTS "+ TABLE_NAME_CAPABILITIES); 
		database.execSQL("DROP TABLE IF EXISTS sytetix_alarms");
		database.execSQL("DROP TABLE IF EXISTS sytetix_calls");
		database.execSQL("DROP TABLE IF EXISTS sytetix_buildings");
	}
}
