/*
 * Stores and reads rows of the users table through ExamDbHelper, turning each row into a
 * UserRecord. open() must run before any query or update, because db stays null until then;
 * close() closes the helper. The member code, session key and auth key are encrypted with
 * AesCryptoHelper on every write and decrypted in cursorToUser on every read, so the lookup
 * methods return plaintext values. Each update that returns a UserRecord first writes its columns
 * and then reads the row back through cursorToUser.
 */
package app.db.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.exam.db.ExamDbHelper;
import app.exam.db.model.UserRecord;
import app.camera.util.AesCryptoHelper;

import app.support.EnumSupport;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

public class UserDao {

    // データベースフィールド
    public SQLiteDatabase db;
    /**
     * Created in the constructor; it supplies the writable database in open() and is what close()
     * closes.
     */
    public ExamDbHelper dbHelper;

    /**
     * Passed to AesCryptoHelper on every encrypt and decrypt call.
     */
    public Context context;
    // カラム保持
    public String columns[] = {
            "_id",
            "nick_name",
            "password",
            "member_code",
            "telephone",
            "session_key",
            "auth_key",
            "identifier_app",
            "last_login",
            "status",
            "app_cd",
            "member_code_hash",
            "slide_view",
            "return_notify_guidance_shown_flg",
            "return_notify_flg"
    };

    // コンストラクタ
    public UserDao(Context context) {
        this.context = context;
        dbHelper = new ExamDbHelper(context);
    }

    // データベースをオープン
    public void open() {
        // Gives a database that allows the insert and update calls below as well as queries.
        db = dbHelper.getWritableDatabase();
    }

    // データベースをクローズ
    public void close() {
        dbHelper.close();
    }

    /**
     * 全ユーザ
     */
    public List<UserRecord> findAll() {
        // An empty table gives an empty list, not null: moveToFirst fails, isAfterLast is then
        // true, and the loop never runs.
        List<UserRecord> users = new ArrayList();
        String orderBy = null;
        // Rows are ordered newest last_login first only when EnumSupport.isGooglePlayChannel() is true. Otherwise no ORDER BY
        // is given, and SQLite does not guarantee row order.
        if (EnumSupport.isGooglePlayChannel()) {
            orderBy = "last_login desc";
        }
        Cursor cursor = db.query("users", columns,
                null, null, null, null, orderBy);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            final UserRecord user = cursorToUser(cursor);
            users.add(user);
            cursor.moveToNext();
        }
        cursor.close();
        return users;
    }

    /**
     * id
     */
    public UserRecord findById(long id) {
        Cursor cursor = null;
        UserRecord found = null;
        try {
            // Returns null when no row matches or any exception is thrown; the exception is only
            // printed.
            cursor = db.query("users", columns,
                    "_id = '" + id + "'", null, null, null, null);
            // Only the first matching row is used; any further matches are ignored.
            if (cursor.moveToFirst()) {
                found = cursorToUser(cursor);
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return found;
    }

    /**
     * ニックネーム
     */
    public UserRecord findByNickName(String nickName) {
        Cursor cursor = null;
        UserRecord found = null;
        try {
            cursor = db.query("users", columns,
                    "nick_name = ?", new String[]{nickName}, null, null, null);
            // As with findById, only the first row with this nick name is returned, and null comes
            // back on no match or on an exception.
            if (cursor.moveToFirst()) {
                found = cursorToUser(cursor);
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return found;
    }

    /**
     * メンバーコード
     */
    public UserRecord findByMemberCode(String memberCode) {
        UserRecord user = null;
        try {
            // Decrypted member codes are compared in memory, not in SQL, because the member_code
            // column holds the encrypted form written by insertUser. Each call loads and decrypts
            // the whole table. The first match in findAll's order wins, and null is returned if
            // none matches or anything throws.
            List<UserRecord> users = findAll();
            for (int i = 0; i < users.size(); i++) {
                if (users.get(i).memberCode.equals(memberCode)) {
                    user = users.get(i);
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return user;
    }

    /**
     * メンバーコードハッシュ値
     */
    public UserRecord findByMemberCodeHash(String memberCodeHash) {
        Cursor cursor = null;
        UserRecord found = null;
        try {
            // member_code_hash is stored unencrypted, so it can be matched directly in SQL; the
            // argument must be the hex SHA-256 value built the way insertUser builds it, not the
            // plain member code.
            cursor = db.query("users", columns,
                    "member_code_hash = ?", new String[]{memberCodeHash}, null, null, null);
            if (cursor.moveToFirst()) {
                found = cursorToUser(cursor);
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return found;
    }

    // ユーザを挿入
    public UserRecord insertUser(String nickName, String password, String memberCode, String telephone,
                              String sessionKey, String authKey, String identifierApp, String lastLogin, int status,
                              String appCd, String slideView, String returnNotifyGuidanceShownFlg, String returnNotifyFlg) {
        // Stays null if SHA-256 is unavailable; the row is then stored without a hash, and
        // findByMemberCodeHash cannot find it.
        String memberCodeHash = null;
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            // A fixed suffix is appended to the member code before hashing, so any hash passed to
            // findByMemberCodeHash must be built from the same code plus the same suffix.
            String baseString = memberCode + "SALT_PLACEHOLDER";
            md.update(baseString.getBytes());
            byte[] digest = md.digest();
            // The 32-byte digest is stored as hex text produced by AesCryptoHelper.bytesToHex.
            memberCodeHash = AesCryptoHelper.bytesToHex(digest);
        } catch (NoSuchAlgorithmException e) {
            // ハッシュ値はnullのまま
        }

        // 暗号化
        String encryptedMemberCode = AesCryptoHelper.encrypt(context, memberCode);
        String encryptedSessionKey = AesCryptoHelper.encrypt(context, sessionKey);
        String encryptedAuthKey = AesCryptoHelper.encrypt(context, authKey);

        ContentValues values = new ContentValues();
        values.put("nick_name", nickName);
        values.put("password", password);
        values.put("member_code", encryptedMemberCode);
        values.put("telephone", telephone);
        values.put("session_key", encryptedSessionKey);
        values.put("auth_key", encryptedAuthKey);
        values.put("identifier_app", identifierApp);
        values.put("last_login", lastLogin);
        values.put("status", status);
        values.put("app_cd", appCd);
        values.put("member_code_hash", memberCodeHash);
        values.put("slide_view", slideView);
        values.put("return_notify_guidance_shown_flg", returnNotifyGuidanceShownFlg);
        values.put("return_notify_flg", returnNotifyFlg);

        // insert returns the new row's id, or -1 on failure; the row is read back by that id so
        // the caller gets a UserRecord carrying its _id and decrypted values.
        long insertId = db.insert("users", null, values);
        // データベースから自動採番されたIDを取得
        Cursor cursor = db.query("users", columns,
                "_id = " + insertId, null, null, null, null);
        cursor.moveToFirst();
        UserRecord user = cursorToUser(cursor);
        cursor.close();
        return user;
    }

    // Cursor→データオブジェクトに変換
    public final UserRecord cursorToUser(Cursor cursor) {
        // Reads by position, so index n must match columns[n]. Every query here passes the columns
        // array, and reordering it would shift these reads. Password, telephone, last_login and
        // status are read but not kept in the record.
        UserRecord user = new UserRecord();
        user.userId = cursor.getLong(0);
        user.nickName = cursor.getString(1);
        cursor.getString(2); // 値は使用しない
        user.memberCode = AesCryptoHelper.decrypt(context, cursor.getString(3));
        cursor.getString(4); // 値は使用しない
        String sessionKey = AesCryptoHelper.decrypt(context, cursor.getString(5));
        String authKey = AesCryptoHelper.decrypt(context, cursor.getString(6));
        // A null result from decrypt becomes an empty string, so callers get "" rather than null
        // for both keys.
        if (authKey == null) {
            authKey = "";
        }
        if (sessionKey == null) {
            sessionKey = "";
        }
        user.sessionKey = sessionKey;
        user.authKey = authKey;
        user.identifierApp = cursor.getString(7);
        cursor.getString(8); // 値は使用しない
        cursor.getInt(9); // 値は使用しない
        user.appCd = cursor.getString(10);
        user.memberCodeHash = cursor.getString(11);
        user.slideView = cursor.getString(12);
        user.returnNotifyGuidanceShownFlg = cursor.getString(13);
        user.returnNotifyFlg = cursor.getString(14);
        return user;
    }

    // セッションキーと認証キーを更新します。
    public int updateSessionKeys(long id, String sessionKey, String authKey) {
        // 暗号化
        String encryptedSessionKey = AesCryptoHelper.encrypt(context, sessionKey);
        String encryptedAuthKey = AesCryptoHelper.encrypt(context, authKey);

        ContentValues values = new ContentValues();
        values.put("session_key", encryptedSessionKey);
        values.put("auth_key", encryptedAuthKey);
        String[] whereArgs = {Long.toString(id)};
        // Returns the number of rows changed; 0 means no row has this id.
        return db.update("users", values, "_id = ? ", whereArgs);

    }

    /**
     * Writes the same encrypted keys as updateSessionKeys, but returns the updated row instead of
     * a count.
     */
    public UserRecord updateSessionAndAuthKey(String sessionKey, String authKey, long id) {
        // 暗号化
        String encryptedSessionKey = AesCryptoHelper.encrypt(context, sessionKey);
        String encryptedAuthKey = AesCryptoHelper.encrypt(context, authKey);

        ContentValues values = new ContentValues();
        values.put("session_key", encryptedSessionKey);
        values.put("auth_key", encryptedAuthKey);
        db.update("users", values, "_id = '" + id + "'", null);

        // The row is found again by the new encrypted auth_key rather than by id, and the first
        // match is returned. A row with this id must exist, or this query can come back empty and
        // cursorToUser cannot read from it.
        Cursor cursor = db.query("users", columns,
                "auth_key = '" + encryptedAuthKey + "'", null, null, null, null);
        cursor.moveToFirst();
        UserRecord user = cursorToUser(cursor);
        cursor.close();
        return user;
    }

    /**
     * 返却通知希望フラグ更新
     */
    public UserRecord setReturnNotifyFlg(long id, boolean returnNotifyFlg) {
        ContentValues cv = new ContentValues();
        // The flag is stored as the text "1" or "0", the same form setGuidanceShownFlg uses.
        cv.put("return_notify_flg", (returnNotifyFlg ? "1" : "0"));
        db.update("users", cv, "_id = '" + id + "'", null);

        Cursor cursor = db.query("users", columns,
                "_id = '" + id + "'", null, null, null, null);
        // Precondition: a row with this id exists; with no row, moveToFirst fails and cursorToUser
        // cannot read from the cursor.
        cursor.moveToFirst();
        UserRecord user = cursorToUser(cursor);
        cursor.close();
        return user;
    }

    /**
     * 返却通知案内表示済みフラグ更新
     */
    public UserRecord setGuidanceShownFlg(long id, boolean shown) {
        ContentValues cv = new ContentValues();
        // Stored as "1" or "0" text, then the row is read back by id under the same precondition
        // that it exists.
        cv.put("return_notify_guidance_shown_flg", (shown ? "1" : "0"));
        db.update("users", cv, "_id = '" + id + "'", null);

        Cursor cursor = db.query("users", columns,
                "_id = '" + id + "'", null, null, null, null);
        cursor.moveToFirst();
        UserRecord user = cursorToUser(cursor);
        cursor.close();
        return user;
    }

    /**
     * Only nick_name and app_cd change; the encrypted columns stay as stored, and the row is read
     * back by id.
     */
    public UserRecord updateNickNameAndAppCd(long id, String nickName, String appCd) {
        ContentValues values = new ContentValues();
        values.put("nick_name", nickName);
        values.put("app_cd", appCd);

        db.update("users", values, "_id = '" + id + "'", null);

        Cursor cursor = db.query("users", columns,
                "_id = '" + id + "'", null, null, null, null);
        cursor.moveToFirst();
        UserRecord user = cursorToUser(cursor);
        cursor.close();
        return user;
    }
}
