package app.exam.db.model;

/**
 * Row holder for one answer the server returned with an error (table error_exams); the nickname
 * comes from the owning user.
 */
public class ErrorExam {

    public String kadai;
    // 単元名
    public String subjectCode;
    public String createdDate;
    public String receiptDate;
    public String nickName;
    public String errorContent;
    public String memberCode;
    public long userId;
}
