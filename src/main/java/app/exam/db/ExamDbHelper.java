/*
 * SQLiteOpenHelper for the app's main database. onCreate builds the full current schema for a
 * fresh install. onUpgrade walks a switch with no breaks, so every step from the installed version
 * up to the last case runs in order. The version-5 step reads every exam row with cursorToExam and
 * decides per row whether to keep it. Kept rows have their TIFF converted to PNG by
 * convertTiffToPng; the rest are removed, along with their files, by deleteExam.
 */
package app.exam.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.camera.util.AesCryptoHelper;
import app.camera.util.FileUtils;
import app.exam.db.model.Assignment;
import app.media.util.AppUtils;

import java.io.File;
import java.util.ArrayList;

import jp.ne.norvivel.chui.dortalio.camera.CustomApplication;
import jp.ne.norvivel.chui.dortalio.camera.business.CameraFinder;

public class ExamDbHelper extends SQLiteOpenHelper {

	public static final String TAG = ExamDbHelper.class.getSimpleName();

	private static final String DB_NAME = "NorvivelProduction.db";
	/**
	 * Raising this number makes SQLiteOpenHelper call onUpgrade on existing installs with the old
	 * number. Each new step needs a case at the end of the switch.
	 */
	private static final int DB_VERSION = 8;
	public final Context context;

	public ExamDbHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);

		this.context = context;
	}

	/**
	 * Fresh installs get the final schema here and never run onUpgrade. Any column or table added
	 * by an upgrade step must therefore also appear in these statements.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		String sqlCreateTableUser = "create table users("
				+ "_id integer primary key autoincrement, "
				+ "nick_name text not null, "
				+ "password text not null, "
				+ "member_code text not null, "
				+ "telephone text not null, "
				+ "session_key text not null, "
				+ "auth_key text not null, "
				+ "identifier_app text not null, "
				+ "last_login datetime not null, "
				+ "status text not null, "
				+ "app_cd text not null, "
				+ "member_code_hash text not null, "
				+ "slide_view text, "
				+ "return_notify_guidance_shown_flg text, "
				+ "return_notify_flg text"
				+ ");";

		String sqlCreateTableExam = "create table exams("
				+ "_id integer primary key autoincrement, "
				+ "kadai text not null, "
				+ "subject_code text not null, "
				+ "path_zip text not null, "
				+ "timestamp text not null, "
				+ "member_code text not null, "
				+ "status integer not null, "
				+ "user_id integer not null, "
				+ "device_cd text not null, "
				+ "koza_code text not null, "
				+ "sheet_id text not null, "
				+ "page_no text not null, "
				+ "total_page text not null,"
				+ "error_info integer not null"
				+ ");";

		String sqlCreateTableErrorExam = "create table error_exams("
				+ "_id integer primary key autoincrement, "
				+ "kadai text not null, "
				+ "subject_code text not null, "
				+ "created_date text not null, "
				+ "error_content text not null, "
				+ "member_code text not null, "
				+ "status integer not null, "
				+ "user_id inetger not null"
				+ ");";


		// Holds the single version string that DbVersionChecker reads and rewrites.
		String sqlCreateTableDbVersion = "create table exams_db_version("
				+ "version text primary key"
				+ ");";

		String sqlCreateTableSpeakingInfo = "create table speaking_info("
				+ "kadai_number text not null, "
				+ "daimon_number text not null, "
				+ "shoumon_number text not null, "
				+ "path text, "
				+ "primary key(kadai_number, daimon_number, shoumon_number) "
				+ ");";
		db.execSQL(sqlCreateTableUser);
		db.execSQL(sqlCreateTableExam);
		db.execSQL(sqlCreateTableErrorExam);
		db.execSQL(sqlCreateTableDbVersion);
		db.execSQL(sqlCreateTableSpeakingInfo);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		if (oldVersion < newVersion) {

			// No case ends in break, so each case falls through to the next. Upgrading from 3, for
			// example, adds error_info, then creates speaking_info and the user flags, then runs
			// the TIFF step and the copies for cases 6 and 7.
			switch (oldVersion) {
			case 1:
				String sqlCreateTableDbVersion = "create table exams_db_version("
						+ "version text primary key"
						+ ");";

				db.execSQL(sqlCreateTableDbVersion);

				// SQLite only allows a NOT NULL column to be added with a default, which existing
				// rows receive. Here that default is 0.
				String sqlAlterTableExamAddUserColumn = "alter table exams add user_id integer not null default 0";

				db.execSQL(sqlAlterTableExamAddUserColumn);

				String sqlAlterTableErrorExamAddUserColumn = "alter table error_exams add user_id integer not null default 0";

				db.execSQL(sqlAlterTableErrorExamAddUserColumn);

			case 2:
				// Expand users table

				String sqlAppCdUserColumn = "alter table users add app_cd text not null default 'unknown'";
				db.execSQL(sqlAppCdUserColumn);

				String sqlMemberCodeHashColumn = "alter table users add member_code_hash text not null default 'unknown'";
				db.execSQL(sqlMemberCodeHashColumn);

				String sqlSlideViewUserColumn = "alter table users add slide_view text";
				db.execSQL(sqlSlideViewUserColumn);

				// Expand exams table

				String sqlDeviceCodeColumn = "alter table exams add device_cd text not null default 'unknown'";
				db.execSQL(sqlDeviceCodeColumn);

				String sqlSheetIdColumn = "alter table exams add sheet_id text not null default 'unknown'";
				db.execSQL(sqlSheetIdColumn);

				String sqlKozaCodeColumn = "alter table exams add koza_code text not null default 'unknown'";
				db.execSQL(sqlKozaCodeColumn);

				String sqlPageNoColumn = "alter table exams add page_no text not null default 'unknown'";
				db.execSQL(sqlPageNoColumn);

				String sqlTotalPageColumn = "alter table exams add total_page text not null default 'unknown'";
				db.execSQL(sqlTotalPageColumn);
			case 3:
				// Expand exams table : add error_info
				String sqlPageNoColumn4 = "alter table exams add error_info integer not null default 0";
				db.execSQL(sqlPageNoColumn4);

			case 4:
				// Add speaking info table contaning speaking file metadata
				String sqlCreateTableSpeakingInfo = "create table speaking_info("
						+ "kadai_number text not null, "
						+ "daimon_number text not null, "
						+ "shoumon_number text not null, "
						+ "path text, "
						+ "primary key(kadai_number, daimon_number, shoumon_number) "
						+ ");";
				db.execSQL(sqlCreateTableSpeakingInfo);

				// Expand users table : add RETURN_NOTIFY_GUIDANCE_SHOWN_FLG
				String sqlUserReturnNotifyGuidanceShownFlg = "alter table users add return_notify_guidance_shown_flg text";
				db.execSQL(sqlUserReturnNotifyGuidanceShownFlg);

				// Expand users table : add RETURN_NOTIFY_FLG
				String sqlUserReturnNotifyFlg = "alter table users add return_notify_flg text";
				db.execSQL(sqlUserReturnNotifyFlg);

			case 5:


				try {
					// Loads every exam row before changing anything, so the deletes below do not
					// disturb a cursor that is still open.
					ArrayList<Assignment> exams = new ArrayList<Assignment>();
					String[] columns = {
							"_id"
							,"kadai"
							,"subject_code"
							,"path_zip"
							,"timestamp"
							,"member_code"
							,"status"
							,"user_id"
							,"device_cd"
							,"koza_code"
							,"sheet_id"
							,"page_no"
							,"total_page"
							,"error_info"
					};
					String sortOrder = "kadai ASC , page_no ASC";
					Cursor cursor = db.query("exams", columns, null,
							null, null, null, sortOrder);

					for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor
							.moveToNext())
						exams.add(cursorToExam(cursor, CustomApplication.appContext));
					cursor.close();
					// Keep exams whose TIFF could be converted to PNG, delete the others
					for (Assignment exam : exams) {
						// In cursorToExam, status holds the koza_code column. Rows whose koza_code
						// is "2" are left as they are, with no conversion and no delete.
						if("2".equals(exam.status)){
							continue;
						}
						// The TIFF path comes from the path_zip column, held in exam.code. For
						// example, ".../a.zip" becomes ".../a.tiff".
						File file=new File(exam.code.replace(".zip", ".tiff"));
						try {
							if (file.exists()) {
								// For koza_code "3", the speaking flag is read from the store that
								// AppUtils.openDatabase returns for "3". A flag of "1" means the
								// TIFF is converted, and the row is kept only if a PNG results.
								// Any other flag keeps the row unconverted. If that store's file
								// is missing, the code falls through to deleteExam.
								if ("3".equals(exam.status)) {
									ExamStore dbChumoshiStore = AppUtils.openDatabase(context,
											"3");
									if(dbChumoshiStore.isFileAvailable()){
										dbChumoshiStore.open();
										SQLiteDatabase database = dbChumoshiStore.getDatabase();
										

										String speakingFlag;
										try {
											speakingFlag=dbChumoshiStore.getSpeakingFlag(exam.path, database);
										} finally {
											database.close();
										}
										if("1".equals(speakingFlag)){
											if(convertTiffToPng(file)){
												continue;
										 	}
										}else{
											continue;
										}
									}
								} else {
									if(convertTiffToPng(file)){
									 	continue;
									} 
								}
							}
							// Reached when the TIFF is missing, when conversion produced no PNG,
							// or when the koza_code "3" store is unavailable.
							deleteExam(file, exam, db);
						} catch (Exception e) {
							// Any failure while checking or converting a row also removes that
							// exam.
							deleteExam(file, exam, db);
						}
					}
				} catch (Exception ex) {
				}

			case 6:
				// From version 6 this runs, then case 7 runs as well, so "2" is passed to
				// openCopiedDatabase twice.
				AppUtils.openCopiedDatabase(context,"2");
			case 7:
				AppUtils.openCopiedDatabase(context,"2");
				AppUtils.openCopiedDatabase(context,"3");
			}
		}
	}

	/**
	 * Writes a PNG beside the TIFF with the same base name, then deletes the TIFF whatever the
	 * outcome. It returns true only if the PNG file exists afterwards.
	 */
	public final boolean convertTiffToPng(File file) {
		CameraFinder.tiffToPng(file.getPath(),file.getPath().replace(".tiff",".png"));
		File imageFile = new File(file.getPath().replace(".tiff",".png"));
		FileUtils.deleteFile(file.getPath());
		return imageFile.exists();
	}
	/**
	 * Reads columns by position, so it depends on the column order of the query in onUpgrade. id
	 * comes from _id, path from kadai, name from subject_code, code from path_zip, and label from
	 * timestamp. subject is the decrypted member_code, kind is status, and updated is user_id.
	 * note is device_cd, status is koza_code, extra is sheet_id, pageRange is page_no, pageNo is
	 * total_page and errorState is error_info.
	 */
	public final Assignment cursorToExam(Cursor cursor, Context context) {
		Assignment exam = new Assignment();
		exam.id =   cursor.getLong(0);
		exam.path = cursor.getString(1);
		exam.name = cursor.getString(2);
		exam.code = cursor.getString(3);
		exam.label = cursor.getString(4);
		exam.subject = AesCryptoHelper.decrypt(context,cursor.getString(5));
		exam.kind = cursor.getInt(6);
		exam.updated = cursor.getLong(7);
		exam.note = cursor.getString(8);
		exam.status = cursor.getString(9);
		exam.extra = cursor.getString(10);
		exam.pageRange = cursor.getString(11);
		exam.pageNo = cursor.getString(12);
		exam.errorState = cursor.getInt(13);
		return exam;
	}
	/**
	 * Deletes the exam's file and the exams rows that match its user_id, kadai and page_no. On
	 * every call it also deletes the whole audio result directory and clears all of speaking_info,
	 * not only this exam's entries.
	 */
	public final void deleteExam(File file, Assignment exam,SQLiteDatabase db){
		FileUtils.deleteFile(file.getPath());
		db.delete("exams", "user_id = ? AND kadai = ? AND page_no = ?",
				new String[] { String.valueOf(exam.updated), String.valueOf(exam.path),
						String.valueOf(exam.pageRange) });
		FileUtils.deleteRecursive(new File(AppUtils.getAudioResultDir(context)));
		db.delete("speaking_info", null, null);
	}
}
