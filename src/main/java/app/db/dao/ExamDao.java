/*
 * Stores and reads assignment pages in the exams table, one row per page selected by user_id,
 * kadai and page_no. insertExam encrypts the member code before writing, and readExam decrypts it;
 * both rely on the order of the columns array. Callers call open() first. The finders return pages
 * sorted by kadai, then page_no, and countDistinctKadai depends on that order.
 */
package app.db.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.exam.db.ExamDbHelper;
import app.exam.db.model.Assignment;
import app.camera.util.AesCryptoHelper;

import java.util.ArrayList;
import java.util.List;

public class ExamDao {
public ExamDbHelper helper;

public SQLiteDatabase db;

public Context context;

/**
 * readExam reads these positions by index, so reordering or inserting names shifts every field it
 * fills.
 */
public String[] columns = { "_id", "kadai",
								"subject_code", "path_zip",
								"timestamp", "member_code",
								"status", "user_id",
								"device_cd","koza_code",
								"sheet_id", "page_no",
								"total_page", "error_info"
								};

public ExamDao(Context context) {
	this.context = context;
	this.helper = new ExamDbHelper(this.context);
}

public void open() {
	db = helper.getWritableDatabase();
}

public List<Assignment> findByUserAndKadai(long userId, String code) {
	List<Assignment> exams = new ArrayList<Assignment>();

	Cursor cursor = db.query("exams", this.columns, "user_id = '" + userId + "' and kadai = ?", new String[] { String.valueOf(code) }, null, null, "kadai ASC , page_no ASC");
	cursor.moveToFirst();
	while (!cursor.isAfterLast()) {
		Assignment exam = readExam(cursor);
		exams.add(exam);
		cursor.moveToNext();
	}
	cursor.close();

	return exams;
}

public List<Assignment> findByUser(long userId) {
	List<Assignment> exams = new ArrayList<Assignment>();

	Cursor cursor = db.query("exams", this.columns, "user_id = '" + userId + "'", null, null, null, "kadai ASC , page_no ASC");
	cursor.moveToFirst();
	while (!cursor.isAfterLast()) {
		Assignment exam = readExam(cursor);
		exams.add(exam);
		cursor.moveToNext();
	}
	cursor.close();

	return exams;
}

public Assignment insertExam(String kadai, String subjectCode, String pathZip, String timestamp, final String memberCode,
		int status, long userId, String deviceCd, String koza_code,
		String sheet_id, String page_no,
		String total_page,int error_info){
	String member_code = AesCryptoHelper.encrypt(this.context, memberCode);

	ContentValues values = new ContentValues();

	values.put("kadai", kadai);
	values.put("subject_code", subjectCode);
	values.put("path_zip", pathZip);
	values.put("timestamp", timestamp);
	values.put("member_code", member_code);
	values.put("status", status);
	values.put("user_id", userId);
	values.put("device_cd", deviceCd);
	values.put("koza_code", koza_code);
	values.put("sheet_id", sheet_id);
	values.put("page_no", page_no);
	values.put("total_page", total_page);
	values.put("error_info", error_info);
	// The new row is read back by its row id, so the caller gets the Assignment as readExam builds
	// it, with member_code decrypted again.
	long rowId = db.insert("exams", null, values);

	Cursor cursor = db.query("exams", this.columns, "_id = "+ rowId, null, null, null, null);

	cursor.moveToFirst();

	Assignment exam = readExam(cursor);
	cursor.close();

	return exam;
}

public void removeExamPage(Assignment exam) {
	// readExam puts kadai in path, page_no in pageRange and user_id in updated, so these three
	// fields select the page's own row.
	deleteExamPage(exam.path, exam.pageRange, exam.updated);
}

public int deleteExamPage(String kadai, String pageNo, long userId) {
	return db.delete("exams", "user_id = '" + userId + "' AND kadai = ? AND page_no = ?", new String[] { String.valueOf(kadai), String.valueOf(pageNo) });
}

public int countDistinctKadai(long userId) {
	Cursor cursor;
	cursor = db.query(
			"exams",
			columns,
			"user_id = '" + userId + "'",
			null,
			null,
			null,
			"kadai ASC , page_no ASC"
	);

	// Rows arrive sorted by kadai, so equal values sit together and each change of kadai counts
	// one new value; for kadai A, A, B the count is 2.
	int count = 0;
	String before_kadai = "";
	cursor.moveToFirst();
	while (!cursor.isAfterLast()) {
		Assignment exam = readExam(cursor);
		if ( !before_kadai.equals(exam.path) ) {
			before_kadai = exam.path;
			count++;
		}
		cursor.moveToNext();
	}
	cursor.close();

	return count;
}

public void deleteByUser(long userId) {
	db.delete("exams", "user_id = '" + userId + "'", null);
}

public void reassignUser(final Long fromUserId, long toUserId) {
	ContentValues values = new ContentValues();
	values.put("user_id", toUserId);

	// A null fromUserId leaves where and args null, so update moves every row in exams to
	// toUserId.
	String where = null;
	String[] args = null;

	if (fromUserId != null) {
		where = "user_id = ?";
		args = new String[] { String.valueOf(fromUserId) };
	}

	db.update("exams", values, where, args);
}

public final Assignment readExam(Cursor c) {
	Assignment exam = new Assignment();
	// Field names do not match the columns: subject_code goes to name, path_zip to code, timestamp
	// to label, status to kind, device_cd to note, koza_code to status, sheet_id to extra,
	// total_page to pageNo and error_info to errorState.
	exam.id = c.getLong(0);
	exam.path = c.getString(1);
	exam.name = c.getString(2);
	exam.code = c.getString(3);
	exam.label = c.getString(4);
	exam.subject = AesCryptoHelper.decrypt(this.context, c.getString(5)); // カラムを復号
	exam.kind = c.getInt(6);
	exam.updated = c.getLong(7);
	exam.note = c.getString(8);
	exam.status = c.getString(9);
	exam.extra = c.getString(10);
	exam.pageRange = c.getString(11);
	exam.pageNo = c.getString(12);
	exam.errorState = c.getInt(13);
	return exam;
}

}
