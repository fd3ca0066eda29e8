/*
 * Reads the version value from the exams_db_version table, either as a one-item list holding the
 * first stored row or as the Label for a given version.
 */
package app.db.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.exam.db.ExamDbHelper;
import app.exam.db.model.Label;

import java.util.ArrayList;
import java.util.List;

public class VersionDao {
public ExamDbHelper dbHelper;

public SQLiteDatabase db;

public String[] columns = {
	"version"
};

public VersionDao(Context context) {
    this.dbHelper = new ExamDbHelper(context);
}

public List<Label> listVersions() {
	List<Label> labels = new ArrayList<Label>();

    // No filter or order is given, so the database decides which row comes first.
    Cursor cursor = db.query(
    	"exams_db_version",
    	this.columns,
    	null,
    	null,
    	null,
    	null,
    	null);

    cursor.moveToFirst();
    // 先頭の1件のみ読み込む
    if (!cursor.isAfterLast()) {
    	Label label = new Label();
    	label.text = cursor.getString(0);
    	labels.add(label);
    	cursor.moveToNext();
    }
    cursor.close();

    return labels;
}

public Label findVersion(String v) {
    // Stays null when no row matches or when the query throws, because any exception is caught and
    // printed here.
    Label ret = null;

    try {
		Cursor cursor = db.query("exams_db_version",
									this.columns,
									"version = ?",
									new String[] { String.valueOf(v) },
									null,
									null,
									null
		);


		if (cursor.moveToFirst()) {
			ret = new Label();
			ret.text = cursor.getString(0);
		}

		cursor.close();
    } catch (Exception e) {
    	e.printStackTrace();
    }

    return ret;
}


}
