/*
 * Reads error-answer rows from the error_exams table joined to users, and splits them into two
 * groups by whether error_content equals the exam_error_content_E95 string resource. Callers
 * construct the DAO with a Context, call open() to get the writable database, then use the find
 * methods for one created_date or the list methods for the distinct dates that have rows.
 * readError turns each row from the find methods into an ErrorExam and decrypts the member code
 * with the same Context.
 */
package app.db.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.exam.db.ExamDbHelper;
import app.exam.db.model.ErrorExam;
import app.camera.util.AesCryptoHelper;

import java.util.ArrayList;
import java.util.List;

import jp.ne.norvivel.chui.dortalio.camera.R;

public class ErrorExamDao {
public ExamDbHelper helper;

/**
 * Stays null until open() assigns it, so open() must run before any query method.
 */
public SQLiteDatabase db;

public Context context;

public ErrorExamDao(Context context) {
	this.helper = new ExamDbHelper(context);
	this.context = context;
}

public void open() {
	db = helper.getWritableDatabase();
}

/**
 * エラー解答情報一覧取得(作成日毎、E95以外)
 * @param createdDate 作成日
 * @param userId ユーザー ID
 * @return エラー解答情報一覧
 */
public List<ErrorExam> findOtherErrors(String createdDate, long userId) {
	List<ErrorExam> exams = new ArrayList<ErrorExam>();

	String query;
	// Columns are selected in the fixed order that readError reads by index, so changing this
	// SELECT list means changing readError too. An empty result leaves the cursor after the last
	// row, so the list comes back empty.
	query = "SELECT f1._id, f1.kadai, f1.subject_code, f1.created_date, f2.nick_name, f1.error_content, f1.member_code, f1.status, f1.user_id"
	+ " FROM error_exams f1 JOIN users f2 ON  f1.user_id = f2._id"
	+ " WHERE f1.user_id = '" + userId + "'"
	+ " AND f1.created_date = ?"
	+ " AND f1.error_content NOT IN('" + this.context.getString(R.string.exam_error_content_E95) + "')"
	+ " ORDER  BY kadai DESC";

	Cursor cursor = db.rawQuery(query, new String[] { String.valueOf(createdDate) });
	cursor.moveToFirst();
	while (!cursor.isAfterLast()) {
		ErrorExam exam = readError(cursor);
		exams.add(exam);
		cursor.moveToNext();
	}
	cursor.close();

	return exams;
}

/**
 * エラー解答情報一覧取得(作成日毎、E95のみ)
 * @param createdDate 作成日
 * @param userId ユーザー ID
 * @return エラー解答情報一覧
 */
public List<ErrorExam> findE95Errors(String createdDate, long userId) {
	List<ErrorExam> exams = new ArrayList<ErrorExam>();

	String query;
	// Same query as findOtherErrors but with IN instead of NOT IN, so for one user and date the
	// two methods never return the same row.
	query = "SELECT f1._id, f1.kadai, f1.subject_code, f1.created_date, f2.nick_name, f1.error_content, f1.member_code, f1.status, f1.user_id"
	+ " FROM error_exams f1 JOIN users f2 ON  f1.user_id = f2._id"
	+ " WHERE f1.user_id = '" + userId + "'"
	+ " AND f1.created_date = ?"
	+ " AND f1.error_content IN('" + this.context.getString(R.string.exam_error_content_E95) + "')"
	+ " ORDER  BY kadai DESC";

	Cursor cursor = db.rawQuery(query, new String[] { String.valueOf(createdDate) });
	cursor.moveToFirst();
	while (!cursor.isAfterLast()) {
		ErrorExam exam = readError(cursor);
		exams.add(exam);
		cursor.moveToNext();
	}
	cursor.close();

	return exams;
}

public List<String> listOtherErrorDates(long userId) {
	List<String> list = new ArrayList<String>();;

	String query;
	// DISTINCT yields each date once even when many rows share it, and the dates are sorted
	// descending as text.
	query = "SELECT DISTINCT created_date FROM error_exams"
	+ " WHERE user_id = '" + userId + "'"
	+ " AND error_content NOT IN('" + this.context.getString(R.string.exam_error_content_E95) + "')"
	+ " ORDER  BY created_date DESC";

	Cursor cursor = db.rawQuery(query, null);
	cursor.moveToFirst();
	cursor.getCount();
	while (!cursor.isAfterLast()) {
		String created = cursor.getString(0);
		list.add(created);
		cursor.moveToNext();
	}
	cursor.close();

	return list;
}

public List<String> listE95ErrorDates(long userId) {
	List<String> list = new ArrayList<String>();;

	String query;
	// Mirrors listOtherErrorDates for rows whose error_content matches the resource string, so
	// each date listed here selects rows for findE95Errors.
	query = "SELECT DISTINCT created_date FROM error_exams"
	+ " WHERE user_id = '" + userId + "'"
	+ " AND error_content IN('" + this.context.getString(R.string.exam_error_content_E95) + "')"
	+ " ORDER  BY created_date DESC";

	Cursor cursor = db.rawQuery(query, null);
	cursor.moveToFirst();
	cursor.getCount();
	while (!cursor.isAfterLast()) {
		String created = cursor.getString(0);
		list.add(created);
		cursor.moveToNext();
	}
	cursor.close();

	return list;
}

/**
 * エラー解答情報変換
 * @param c 情報カーソル
 * @return エラー解答情報
 */
public final ErrorExam readError(Cursor c) {
	ErrorExam error = new ErrorExam();
	c.getLong(0);
	// Indices follow the SELECT list of the find queries: 1 kadai, 2 subject_code, 3 created_date,
	// 4 nick_name from users, 5 error_content, 6 member_code, 8 user_id.
	error.kadai = c.getString(1);
	error.subjectCode = c.getString(2);
	error.createdDate = c.getString(3);
	error.nickName = c.getString(4);
	error.errorContent = c.getString(5);
	error.memberCode = AesCryptoHelper.decrypt(this.context, c.getString(6)); // カラムを復号
	c.getInt(7);
	error.userId = c.getLong(8);
	return error;
}


}
