package app.exam.db.model;

/**
 * One question and answer of the FAQ database, for one course (zemiKbn).
 */
public class Faq {

    public int zemiKbn;
    public int faqNo;
    public String title;
    public String answer;

    public Faq(int zemiKbn, int faqNo, String title, String answer) {
        this.zemiKbn = zemiKbn;
        this.faqNo = faqNo;
        this.title = title;
        this.answer = answer;
    }
}
