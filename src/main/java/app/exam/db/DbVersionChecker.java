/*
 * Reads the version string kept in the exams_db_version table and compares it with a required
 * version. For databases below 2.0 it clears the users and exams tables and records "2.0".
 * isVersionBelow opens the version DAO's database and reads the first listed version, adding "0.0"
 * when no row exists yet. resetForVersion2 calls it first and then overwrites that stored row.
 */
package app.exam.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import app.db.dao.VersionDao;
import app.exam.db.model.Label;

import java.util.List;

public class DbVersionChecker {

	public Context context;

	public DbVersionChecker(Context context) {
		this.context = context;
	}

	/**
	 * Splits both versions on dots and compares the parts as integers, position by position. For
	 * example, stored "1.5" against "2.0" gives 1 < 2 at index 0, so the result is true.
	 */
	public boolean isVersionBelow(String baseStringVersion) {
		List<Label> labels = null;
		VersionDao versionDao = new VersionDao(context);
		versionDao.db = versionDao.dbHelper.getWritableDatabase();
		boolean isVersionBelow = false;
		try {
			labels = versionDao.listVersions();
			String dbStringVersion = labels.get(0).text;
			versionDao.dbHelper.close();
			String[] versionArray = dbStringVersion.split("\\.");
			String[] baseVersionArray = baseStringVersion.split("\\.");
			for (int i = 0; i < versionArray.length; i++) {
				if (Integer.parseInt(versionArray[i]) < Integer
						.parseInt(baseVersionArray[i]))
					isVersionBelow = true;
			}
		} catch (IndexOutOfBoundsException ggf) {
			// No version row yet: register "0.0"
			ContentValues values = new ContentValues();
			// An empty version table makes labels.get(0) throw, which lands here. Inserting "0.0"
			// means the next call finds a row, and the missing version is reported as below.
			values.put("version", "0.0");
			versionDao.db.insert("exams_db_version", null, values);
			versionDao.findVersion("0.0");

			isVersionBelow = true;
		} finally {
			versionDao.dbHelper.close();
		}
		return isVersionBelow;
	}

	/**
	 * Does nothing unless the stored version is below "2.0". Otherwise it empties users and exams
	 * in one transaction, then replaces the stored version with "2.0".
	 */
	public void resetForVersion2() {
		if (isVersionBelow("2.0")) {
			ExamDbHelper examDbHelper = new ExamDbHelper(context);
			SQLiteDatabase writableDatabase = examDbHelper
					.getWritableDatabase();

			try {
				writableDatabase.beginTransaction();
				writableDatabase.execSQL("DELETE FROM users");

				writableDatabase.execSQL("DELETE FROM exams");

				writableDatabase.setTransactionSuccessful();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				writableDatabase.endTransaction();
				// VACUUM cannot run inside a transaction in SQLite, so it has to come after
				// endTransaction.
				writableDatabase.execSQL("VACUUM");
				writableDatabase.close();
			}

			VersionDao versionDao = new VersionDao(context);
			versionDao.db = versionDao.dbHelper.getWritableDatabase();
			List<Label> labels = versionDao.listVersions();
			String dbVersion = labels.get(0).text;

			ContentValues values = new ContentValues();
			values.put("version", "2.0");

			// Updates the existing row, matched by its old value, instead of inserting a new one.
			// This keeps a single version row, so labels.get(0) in isVersionBelow reads the
			// current value.
			versionDao.db.update("exams_db_version", values,
					"version = ?", new String[] { String.valueOf(dbVersion) });
			versionDao.findVersion("2.0");
			versionDao.dbHelper.close();
		}
	}

}
