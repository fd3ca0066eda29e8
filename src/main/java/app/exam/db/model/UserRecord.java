package app.exam.db.model;

/**
 * Row holder for one pupil account of the "users" table; UserDao.cursorToUser fills it. The
 * member, session and auth keys are held decrypted.
 */
public class UserRecord {

    // ID
    public long userId;
    public String nickName;
    public String memberCode;
    public String sessionKey;
    public String authKey;
    public String identifierApp;
    // コース ("0" 中ゼミ, "1" 高ゼミ, "2" 小ゼミ, "3" 中模試)
    public String appCd;
    public String memberCodeHash;
    public String slideView;
    public String returnNotifyGuidanceShownFlg;
    public String returnNotifyFlg;

    /**
     * True once the return-notice guidance (A014) has been shown to this user.
     */
    public boolean isNotifyGuidanceDone() {
        return "1".equals(returnNotifyGuidanceShownFlg);
    }
}
