/*
 * Holds one assignment as plain public fields, with a copy constructor for making a separate
 * instance. AssignmentAdapter reads name, status, pageRange, pageNo and errorState to build each
 * list row.
 */
package app.exam.db.model;

public class Assignment {

    // ID
    public long id;
    public String path;
    // 課題名
    public String name;
    public String code;
    public String label;
    public String subject;
    public int kind;
    public long updated;
    public String note;
    // 返却ステータス
    public String status;
    public String extra;
    /**
     * AssignmentAdapter parses its first character as a digit; an odd digit selects front-side
     * text and an even one back-side text.
     */
    public String pageRange;
    public String pageNo;
    // エラー情報
    public int errorState;

    /**
     * デフォルトコンストラクタ
     */
    public Assignment() {
    }

    /**
     * Copies every field one by one; the String fields share the same immutable objects, so either
     * instance can be reassigned without affecting the other.
     */
    public Assignment(Assignment original) {
        this.id = original.id;
        this.path = original.path;
        this.name = original.name;
        this.code = original.code;
        this.label = original.label;
        this.subject = original.subject;
        this.kind = original.kind;
        this.updated = original.updated;
        this.note = original.note;
        this.status = original.status;
        this.extra = original.extra;
        this.pageRange = original.pageRange;
        this.pageNo = original.pageNo;
        this.errorState = original.errorState;
    }
}
