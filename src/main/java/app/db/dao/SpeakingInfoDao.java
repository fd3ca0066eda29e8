/*
 * Reads and deletes audio-information rows in the speaking_info table, each identified by
 * kadai_number, daimon_number and shoumon_number and carrying a path. Call open() before any other
 * method, because db is null until then. The queries request the columns array, whose order
 * readSpeaking depends on, and turn rows into Note objects.
 */
package app.db.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.exam.db.ExamDbHelper;
import app.exam.db.model.Note;

import java.util.ArrayList;
import java.util.List;

public class SpeakingInfoDao {
public ExamDbHelper helper;

public SQLiteDatabase db;

public String[] columns = { "kadai_number", "daimon_number",
								"shoumon_number", "path"
								};

public SpeakingInfoDao(Context context) {
	this.helper = new ExamDbHelper(context);
}

public void open() {
	db = helper.getWritableDatabase();
}

/**
 * 音声情報一覧取得(課題毎)
 * @param kadai 課題番号
 * @return 音声情報一覧
 */
public List<Note> findSpeakingByKadai(String kadai) {
	List<Note> speakings = new ArrayList<Note>();

	Cursor cursor = db.query("speaking_info",
			                     this.columns,
			                     "kadai_number = ?",
			                     new String[] { String.valueOf(kadai) },
			                     null,
			                     null,
			                     "daimon_number ASC , shoumon_number ASC"
	);
	cursor.moveToFirst();
	while (!cursor.isAfterLast()) {
		Note speaking = readSpeaking(cursor);
		speakings.add(speaking);
		cursor.moveToNext();

	}
	cursor.close();

	return speakings;
}

/**
 * 音声情報削除
 * @param kadaiNo 課題番号
 * @param daimonNo 大問番号
 * @param shoumonNo 小問番号
 */
public int deleteSpeaking(String kadaiNo, String daimonNo, String shoumonNo) {
	// Removes only rows that match all three numbers and returns how many were deleted, 0 if none
	// match.
	return db.delete("speaking_info",
	"kadai_number = ? AND daimon_number = ? AND shoumon_number = ?",
	new String[] { String.valueOf(kadaiNo), String.valueOf(daimonNo), String.valueOf(shoumonNo) });
}


/**
 * 音声情報取得(1件)
 * @return 音声情報
 */
public Note findSpeaking(String kadaiNo, String daimonNo, String shoumonNo) {
	Note speaking = null;

    // If several rows share the three numbers, the sort decides which one is returned; with no
    // match the method returns null.
    Cursor cursor = db.query("speaking_info",
    		                     this.columns,
                                 "kadai_number = ? AND daimon_number = ? AND shoumon_number = ?",
                                 new String[] { String.valueOf(kadaiNo), String.valueOf(daimonNo), String.valueOf(shoumonNo) },
                                 null,
                                 null,
                                 "daimon_number ASC , shoumon_number ASC"
    );
    cursor.moveToFirst();
    if (!cursor.isAfterLast()) {
        speaking = readSpeaking(cursor);
    }
    cursor.close();

    return speaking;
}

/**
 * 音声情報数取得
 * @param kadaiNo 課題番号
 * @return 音声情報数
 */
public int countSpeaking(String kadaiNo) {
    Cursor cursor = null;
    cursor = db.query("speaking_info",
    		              this.columns,
                          "kadai_number = ?",
                          new String[] { String.valueOf(kadaiNo) },
                          null,
                          null,
                          "daimon_number ASC , shoumon_number ASC"

    		);

    int count = 0;
    cursor.moveToFirst();
    // Counts by stepping through the rows, so the result is the number of rows for kadaiNo, and
    // zero when there are none.
    while(!cursor.isAfterLast()) {
        count ++ ;
        cursor.moveToNext();
    }
    cursor.close();

    return count;

}


/**
 * 音声情報削除(All)
 */
public void deleteAll() {
	// A null where clause makes delete remove every row of speaking_info.
	db.delete("speaking_info", null, null);
}

/**
 * 音声情報変換
 * @param c 情報カーソル
 * @return 音声情報
 */
public final Note readSpeaking(Cursor c) {
	Note speaking = new Note();
	// Column 0 is kadai_number; the Note keeps daimon_number as title, shoumon_number as body and
	// path as page.
	c.getString(0);
	speaking.title = c.getString(1);
	speaking.body  = c.getString(2);
	speaking.page  = c.getString(3);
	return speaking;
}


}
