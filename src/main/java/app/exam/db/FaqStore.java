/*
 * Reads FAQ entries from FAQ_Master.sqlite at the path FileUtils.getFilePath resolves. The
 * constructor throws if external storage is not mounted. open() leaves database null when the file
 * is missing. getFaqsByZemi queries the field directly, so open() or getDatabase() must come
 * before it.
 */
package app.exam.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.util.AndroidRuntimeException;

import app.camera.util.FileUtils;
import app.exam.db.model.Faq;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FaqStore {
	public SQLiteDatabase database;
	public File dbFile;
	public static final String[] COLUMNS = { "zemi_kbn", "no", "title", "answer" };

	public FaqStore(Context context) {
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			throw new AndroidRuntimeException("External storage (SD-Card) not mounted");
		}
		String filePath = FileUtils.getFilePath(context, "FAQ_Master.sqlite");
		dbFile = new File(filePath);
	}
	
	public void open() {
		if (dbFile.exists()) {
			database = SQLiteDatabase.openOrCreateDatabase(dbFile,null);
		}
	}
	
	public void close() {
		if(database != null) {
			database.close();
			database = null;
		}
	}

	/**
	 * Looks columns up by name, so the order of the query's columns does not matter.
	 */
	public final Faq readFaq(Cursor cursor) {
		int zemiKbn = cursor.getInt(cursor.getColumnIndex(COLUMNS[0]));
		int no = cursor.getInt(cursor.getColumnIndex(COLUMNS[1]));
		String title = cursor.getString(cursor.getColumnIndex(COLUMNS[2]));
		String answer = cursor.getString(cursor.getColumnIndex(COLUMNS[3]));
		return new Faq(zemiKbn, no, title, answer);
	}

	public SQLiteDatabase getDatabase() {
		if(database == null) {
			open();
		}
		return database;
	}
	
	/**
	 * Returns an empty list when no entry has that zemi_kbn. The cursor is closed even if reading
	 * a row throws.
	 */
	public List<Faq> getFaqsByZemi(int zemiKbn) {
		Cursor cursor = database.query("faq_master", COLUMNS, "zemi_kbn = ?",
				new String[]{String.valueOf(zemiKbn)}, null, null, null);
		List<Faq> result = new ArrayList<Faq>();
		try {
			while (cursor.moveToNext()) {
				result.add(readFaq(cursor));
			}
		} finally {
			cursor.close();
		}
		return result;
	}
}
