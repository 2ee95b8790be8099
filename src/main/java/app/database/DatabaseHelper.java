/*
 * Defines the SQLite schema and brings older stored databases up to schema version 10. A fresh
 * install runs onCreate, which builds every table with its current columns. An existing database
 * runs onUpgrade, whose cases fall through from the old version to the end, adding the tables and
 * columns that version lacked. ALTER steps are skipped where an earlier case in the same run has
 * just created that table with those columns.
 */
package app.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.user.AppSettings;

public class DatabaseHelper extends SQLiteOpenHelper {
	private static String DB_NAME = "LEDWiFiDB";
	private Context context;
	
	public DatabaseHelper(Context context) {
		// With version 10, onUpgrade is called for databases at versions 1 to 9, which are the
		// versions its cases cover.
		super(context, DB_NAME, null, 10);
		this.context = context;
	}
	
	/**
	 * Method is called during creation of the database
	 */
	@Override
	public void onCreate(SQLiteDatabase database){
		// The create methods already hold every column that onUpgrade adds with ALTER, so a new
		// database needs no upgrade step.
		createCoreTables(database);
		createSceneTables(database);
		createWaitUploadTable(database);
		createSymphonyTables(database);
		createSceneDetailTable(database);
		createWidgetTable(database);
		createTransactionTable(database);
	}
	
	/**
	 * The cases fall through, so every upgrade step from the old version onward runs.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
		// Example: oldVersion 7 runs cases 7, 8 and 9, which add connectType and firmwareVer to
		// DeviceInfo and create TransactionInfo; oldVersion 1 runs every case.
		switch(oldVersion){
		case 1:
			createSceneTables(database);
		case 2:
			createWaitUploadTable(database);
		case 3:
			createSymphonyTables(database);
		case 4:
			// When the upgrade starts at 4 or lower, the table made here is dropped a few steps
			// later in case 5 and rebuilt by createWidgetTable.
			createLegacyWidgetTable(database);
		case 5:
			database.execSQL("ALTER TABLE DeviceInfo ADD available INTEGER;");
			database.execSQL("ALTER TABLE GroupInfo ADD userUniId TEXT;");
			// Starting from version 1, case 1 has just created SceneItemInfo with these three
			// columns, and adding them again would fail on a duplicate column.
			if(oldVersion > 1) {
				database.execSQL("ALTER TABLE SceneItemInfo ADD userUniId TEXT;");
				database.execSQL("ALTER TABLE SceneItemInfo ADD fileMd5 TEXT;");
				database.execSQL("ALTER TABLE SceneItemInfo ADD fileFormat TEXT;");
			}
			
			createSceneDetailTable(database);
			// Drops any existing WidgetConfiguration, including one that case 4 just made, so the
			// CREATE in createWidgetTable does not clash on the table name.
			database.execSQL("DROP TABLE IF EXISTS WidgetConfiguration");			
			createWidgetTable(database);
			
			// Set only when the upgrade starts at version 5 or lower, because upgrades from later
			// versions enter the switch below this line.
			AppSettings.canSync = true;
		case 6:
			// Starting from versions 1 to 3, case 3 has just created both symphony tables with
			// these columns, so only versions 4 to 6 get the ALTER.
			if(oldVersion > 3) {
				database.execSQL("ALTER TABLE CustomSymphonyModeItem ADD isSection INTEGER;");
				database.execSQL("ALTER TABLE CustomSymphonyModeItem ADD direction INTEGER;");
				database.execSQL("ALTER TABLE CustomSymphonyModeItem ADD isNew INTEGER;");
				database.execSQL("ALTER TABLE CustomSymphonyMode ADD isNew INTEGER;");
			}
		case 7:
			database.execSQL("ALTER TABLE DeviceInfo ADD connectType INTEGER;");
		case 8:
			database.execSQL("ALTER TABLE DeviceInfo ADD firmwareVer TEXT ");
		case 9:
			  // Every upgrade reaches this step, because each case falls through to it.
			  createTransactionTable(database);
			  break;
		}
	}
	
	private void createCoreTables(SQLiteDatabase database) {
		database.execSQL("CREATE TABLE GroupInfo(uniID TEXT primary key,groupName TEXT,imageName TEXT,isExpanded INTEGER,createDate INTEGER,userUniId TEXT);");
		database.execSQL("CREATE TABLE DeviceInfo(uniID TEXT primary key,deviceType INTEGER,deviceName TEXT,ledVersionNum INTEGER,moduleID TEXT,available INTEGER,connectType INTEGER,firmwareVer TEXT);");
		database.execSQL("CREATE TABLE GroupDevice(uniID TEXT primary key,devUuid TEXT,groupUuid TEXT);");
		database.execSQL("CREATE TABLE NetworkModuleItem(uniID TEXT primary key,mac TEXT,ipAddress TEXT,moduleID TEXT,ssid TEXT);");
		database.execSQL("CREATE TABLE CustomMode(uniID TEXT primary key,itemName TEXT,recDate INTEGER,speed INTEGER, runModeType INTEGER);");
		database.execSQL("CREATE TABLE ModeColorItem(uniID TEXT primary key,colorInt INTEGER,masterUniID TEXT,itemNo INTEGER);");
	}
	
	private void createSceneTables(SQLiteDatabase database) {
		database.execSQL("CREATE TABLE SceneItemInfo(uniID TEXT primary key,sceneName TEXT,craeteDate INTEGER,defaultColor INTEGER,userUniId TEXT,fileMd5 TEXT,fileFormat TEXT);");
		database.execSQL("CREATE TABLE SceneDeviceDetailsInfo(uniID TEXT primary key,sceneUniId TEXT,deviceUniId TEXT,color INTEGER,warmBrightness INTEGER,coolBrightness INTEGER,colorType INTEGER,pointX REAL,pointY REAL,isEnable INTEGER);");
	}
	
	private void createWaitUploadTable(SQLiteDatabase database) {
		database.execSQL("CREATE TABLE WaitUploadDevName(macaddress TEXT primary key,deviceName TEXT);");
	}
	
	private void createSymphonyTables(SQLiteDatabase database) {
		database.execSQL("CREATE TABLE CustomSymphonyMode(uniID TEXT primary key,itemName TEXT,recDate INTEGER,isNew INTEGER);");
		database.execSQL("CREATE TABLE CustomSymphonyModeItem(uniID TEXT primary key,masterUniID TEXT,itemIndex INTEGER,itemName TEXT,recDate INTEGER,runModeType INTEGER,speed INTEGER,color INTEGER,colorBackground INTEGER,isSection INTEGER,direction INTEGER,isNew INTEGER);");
	}
	
	private void createSceneDetailTable(SQLiteDatabase database) {
		database.execSQL("CREATE TABLE SceneDetailItem(uniId TEXT primary key,masterUniID TEXT,targetUniId TEXT,targetType INTEGER,deviceType INTEGER,recDate INTEGER,lastUpdateDate INTEGER,modeType INTEGER,value1 INTEGER,value2 INTEGER,value3 INTEGER,value4 INTEGER,value5 TEXT);");
	}
	
	private void createWidgetTable(SQLiteDatabase database) {
		database.execSQL("CREATE TABLE WidgetConfiguration(uniId TEXT primary key,widgetId INTEGER,type INTEGER,childId TEXT,itemNo INTEGER,isOnline INTEGER,isOpen INTEGER,color INTEGER,childName TEXT,valueKeep TEXT);");
	}
	
	//transaction table to save the order ID
	private void createTransactionTable(SQLiteDatabase database) {
		database.execSQL("CREATE TABLE TransactionInfo(transactionId TEXT primary key,orderId TEXT);");
	}
	
	//older widget table layout, dropped and recreated later in the upgrade
	private void createLegacyWidgetTable(SQLiteDatabase database) {
		database.execSQL("CREATE TABLE WidgetConfiguration(uniID TEXT primary key,widgetID INTEGER,macAddress TEXT);");
	}
}
