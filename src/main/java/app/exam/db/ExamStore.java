/*
 * Wraps an SQLite file at a path the caller gives, opened lazily. It offers lookups and inserts
 * keyed by KADAI_CODE on the chumoshi_norvivel, norvivel and sho_norvivel tables. The constructor
 * only checks that external storage is mounted and records the file. getVersion and the insert
 * methods use the database field, so open() or getDatabase() must come first. The lookup methods
 * instead take a database opened elsewhere. close() releases the field so that a later
 * getDatabase() reopens it.
 */
package app.exam.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.util.AndroidRuntimeException;

import java.io.File;

public class ExamStore {
	
	public SQLiteDatabase database;
	public File dbFile;
	/**
	 * Column list used by getVersion when it reads the version table.
	 */
	public String[] columns = new String[] { "Version" };

	/**
	 * Passed to the constructor; every caller passes null.
	 */
	public interface ExamStoreListener {
	}

	/**
	 * Throws AndroidRuntimeException when external storage is not mounted. It neither opens nor
	 * creates the file.
	 */
	public ExamStore(String pSqliteFilePath, ExamStoreListener listener) {
		if (!Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			throw new AndroidRuntimeException(
					"External storage (SD-Card) not mounted");
		}		
		dbFile = new File(pSqliteFilePath);		
	}
	
	/**
	 * Opens the database on first use and returns the same handle until close() clears it.
	 */
	public SQLiteDatabase getDatabase() {
		if(database == null) {
			open();
		}
		return database;
	}
	
	/**
	 * Checks sqlite_master for the table's CREATE statement containing pColumn as a substring. If
	 * none matches, it adds the column as VARCHAR. Errors, such as a table that does not exist,
	 * are printed and not rethrown.
	 */
	public final void addColumnIfMissing(SQLiteDatabase pTarget, String pTable,  String pColumn) {
		try {
			Cursor cursor =pTarget.rawQuery("SELECT * from sqlite_master  where type='table' and name = ? and sql like ?",
					new String[] { String.valueOf(pTable), "%" + pColumn + "%" });
			  if(cursor != null) {
				  if (cursor.getCount() == 0) {
					//alter table add column 追加
					 String sql = "alter table " + pTable + " add " + pColumn + " VARCHAR";
					 pTarget.execSQL(sql);
				  }
				  cursor.close(); 
			  }
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Clearing the field after closing is what makes getDatabase() reopen instead of returning a
	 * closed handle.
	 */
	public void close() {
		if(database != null) {
			database.close();			
			database = null;
		}
	}
	
	/**
	 * Callers check this before open(), because openOrCreateDatabase would otherwise create an
	 * empty file.
	 */
	public boolean isFileAvailable() {
		return (dbFile.exists());
	}
	
	/**
	 * 指定した問題の音声採点要否を取得
	 * @param kadaiCode 問題コード
	 * @param database 他で開いた SQLiteDatabaseオブジェクト
	 */
	public String getSpeakingFlag(String kadaiCode , SQLiteDatabase database){
		// Returns the SPEAKING_FLG of the first matching row, or an empty string when no row
		// matches.
		String speakingFlag = "";
		String sqlStatement = "SELECT "
					+ " SPEAKING_FLG"
					+ " FROM chumoshi_norvivel "
					+ "WHERE KADAI_CODE = ?";		
		Cursor cursor = database.rawQuery(sqlStatement, new String[] { String.valueOf(kadaiCode) });		
		if (cursor != null) {
			cursor.moveToFirst();
			if (cursor.moveToFirst()) {
				speakingFlag = cursor.getString(0);
			}
			cursor.close();
		}
		return speakingFlag;
	}
	
	/**
	 * 指定した問題の単元名を取得
	 * @param kadaiCode 問題コード
	 * @param database 他で開いた SQLiteDatabaseオブジェクト
	 */
	public String getTangenName(String kadaiCode , SQLiteDatabase database){
		// Loops over every matching row, so when several rows share the KADAI_CODE, the last row's
		// TANGEN_NAME is returned. With no match it returns "".
		String speakingFlag = "";
		String sqlStatement = "SELECT "
					+ " TANGEN_NAME"
					+ " FROM chumoshi_norvivel "
					+ "WHERE KADAI_CODE = ?";		
		Cursor cursor = database.rawQuery(sqlStatement, new String[] { String.valueOf(kadaiCode) });		
		if (cursor != null) {
			cursor.moveToFirst();
			if (cursor.moveToFirst()) {
				do {
					speakingFlag = cursor.getString(0);
				} while (cursor.moveToNext());
			}
			cursor.close();
		}
		return speakingFlag;
	}
	
	/**
	 * Same last-row-wins rule as getTangenName, reading TOTAL_PAGE from chumoshi_norvivel.
	 */
	public String getTotalPage(String kadaiCode , SQLiteDatabase database){
		String result = "";
		String sqlStatement = "SELECT "
					+ " TOTAL_PAGE"
					+ " FROM chumoshi_norvivel"
					+ " WHERE KADAI_CODE = ?";		
		Cursor cursor = database.rawQuery(sqlStatement, new String[] { String.valueOf(kadaiCode) });	
		if (cursor != null) {
			cursor.moveToFirst();
				if (cursor.moveToFirst()) {
					do {					
						result = cursor.getString(0);					
					} while (cursor.moveToNext());
				}
			cursor.close();
		}
		return result;
		
	}

	/**
	 * 指定した条件の単元名を取得
	 * @param kadaiCode 問題コード
	 * @param sheetId シートID
	 * @param database 他で開いた SQLiteDatabaseオブジェクト
	 */
	public String getTangenNameBySheet(String kadaiCode, String sheetId, SQLiteDatabase database){
		// A null sheetId filters by KADAI_CODE alone. Otherwise a SHEET_ID condition is added, and
		// the argument array is rebuilt to match its two placeholders.
		String tangenName = "";
		String sqlStatement = "SELECT "
				+ " TANGEN_NAME"
				+ " FROM sho_norvivel "
				+ "WHERE KADAI_CODE = ?";
		String[] selectionArgs = new String[] { String.valueOf(kadaiCode) };

		if(sheetId != null){
			sqlStatement += " AND SHEET_ID = ?";
			selectionArgs = new String[] { String.valueOf(kadaiCode), sheetId };
		}
		Cursor cursor = database.rawQuery(sqlStatement, selectionArgs);
		if (cursor != null) {
			cursor.moveToFirst();
			if (cursor.moveToFirst()) {
				do {
					tangenName = cursor.getString(0);
				} while (cursor.moveToNext());
			}
			cursor.close();
		}
		return tangenName;
	}

	
	/**
	 * TOTAL_PAGE from sho_norvivel, with the last matching row winning. It ignores SHEET_ID.
	 */
	public String getShoTotalPage(String kadaiCode , SQLiteDatabase database){
		String result = "";
		String sqlStatement = "SELECT "
					+ " TOTAL_PAGE"
					+ " FROM sho_norvivel"
					+ " WHERE KADAI_CODE = ?";
		Cursor cursor = database.rawQuery(sqlStatement, new String[] { String.valueOf(kadaiCode) });
		if (cursor != null) {
			cursor.moveToFirst();
				if (cursor.moveToFirst()) {
					do {
						result = cursor.getString(0);
					} while (cursor.moveToNext());
				}
			cursor.close();
		}
		return result;

	}
	/**
	 * Same as getSpeakingFlag but reads the norvivel table.
	 */
	public String getNorvivelSpeakingFlag(String kadaiCode , SQLiteDatabase database){
		String speakingFlag = "";
		String sqlStatement = "SELECT "
					+ " SPEAKING_FLG"
					+ " FROM norvivel "
					+ "WHERE KADAI_CODE = ?";
		Cursor cursor = database.rawQuery(sqlStatement, new String[] { String.valueOf(kadaiCode) });
		if (cursor != null) {
			cursor.moveToFirst();
			if (cursor.moveToFirst()) {
				speakingFlag = cursor.getString(0);
			}
			cursor.close();
		}
		return speakingFlag;
	}

	/**
	 * 指定した問題の単元名を取得
	 * @param kadaiCode 問題コード
	 * @param database 他で開いた SQLiteDatabaseオブジェクト
	 */
	public String getNorvivelTangenName(String kadaiCode , SQLiteDatabase database){
		// Last-row-wins TANGEN_NAME from the norvivel table, or "" when nothing matches.
		String speakingFlag = "";
		String sqlStatement = "SELECT "
					+ " TANGEN_NAME"
					+ " FROM norvivel "
					+ "WHERE KADAI_CODE = ?";
		Cursor cursor = database.rawQuery(sqlStatement, new String[] { String.valueOf(kadaiCode) });
		if (cursor != null) {
			cursor.moveToFirst();
			if (cursor.moveToFirst()) {
				do {
					speakingFlag = cursor.getString(0);
				} while (cursor.moveToNext());
			}
			cursor.close();
		}
		return speakingFlag;
	}

	/**
	 * Last-row-wins TOTAL_PAGE from the norvivel table, or "" when nothing matches.
	 */
	public String getNorvivelTotalPage(String kadaiCode , SQLiteDatabase database){
		String result = "";
		String sqlStatement = "SELECT "
					+ " TOTAL_PAGE"
					+ " FROM norvivel"
					+ " WHERE KADAI_CODE = ?";
		Cursor cursor = database.rawQuery(sqlStatement, new String[] { String.valueOf(kadaiCode) });
		if (cursor != null) {
			cursor.moveToFirst();
				if (cursor.moveToFirst()) {
					do {
						result = cursor.getString(0);
					} while (cursor.moveToNext());
				}
			cursor.close();
		}
		return result;

	}
	
	/**
	 * Returns the first row's Version, or null when the table is empty. Any exception, including a
	 * database that is not yet open, is printed and also yields null.
	 */
	public String getVersion() {
		String dbVersion = null;
		try {
			Cursor cursor = database.query("version", columns, null, null,
					null, null, null);
			if (cursor.moveToFirst()) {
				dbVersion = cursor.getString(0);
			}
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return dbVersion;
	}

	/**
	 * Writes through the database field, so open() must have run. SQLiteDatabase.insert reports
	 * failure as -1, which is ignored here.
	 */
	public void insertChumoshi(String kadai_code, String tangen_name, String total_page, String speaking_flg){

		ContentValues values = new ContentValues();
		values.put(
				"KADAI_CODE",
				kadai_code);
		values.put(
				"TANGEN_NAME",
				tangen_name);
		values.put(
				"TOTAL_PAGE",
				total_page);
		values.put(
				"SPEAKING_FLG",
				speaking_flg);
		database.insert("chumoshi_norvivel", null, values);

	}

	public void insertNorvivel(String kadai_code, String tangen_name, String total_page){

		ContentValues values = new ContentValues();
		values.put(
				"KADAI_CODE",
				kadai_code);
		values.put(
				"TANGEN_NAME",
				tangen_name);
		values.put(
				"TOTAL_PAGE",
				total_page);
		database.insert("norvivel", null, values);

	}

	public void insertSho(String kadai_code, String tangen_name, String total_page, String sheet_id){

		ContentValues values = new ContentValues();
		values.put(
				"KADAI_CODE",
				kadai_code);
		values.put(
				"TANGEN_NAME",
				tangen_name);
		values.put(
				"TOTAL_PAGE",
				total_page);
		values.put(
				"SHEET_ID",
				sheet_id);
		database.insert("sho_norvivel", null, values);

	}

	/**
	 * Writes to the same norvivel table as insertNorvivel but sets SPEAKING_FLG in place of
	 * TOTAL_PAGE, so each row fills only one of the two.
	 */
	public void insertNorvivelSpeaking(String kadai_code, String tangen_name, String speaking_flg){

		ContentValues values = new ContentValues();
		values.put(
				"KADAI_CODE",
				kadai_code);
		values.put(
				"TANGEN_NAME",
				tangen_name);
		values.put(
				"SPEAKING_FLG",
				speaking_flg);
		database.insert("norvivel", null, values);

	}

	/**
	 * openOrCreateDatabase creates the file if it is absent.
	 */
	public void open() {
		database = SQLiteDatabase.openOrCreateDatabase(dbFile,null);
	}
}
