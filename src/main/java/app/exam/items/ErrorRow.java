package app.exam.items;

/**
 * One returned error in the notice list: whose answer, which task, and what was wrong.
 */
public class ErrorRow implements ListRow {

    public String nickName;
    public String kadaiName;
    public String content;

    public ErrorRow(String nickName, String kadaiName, String content) {
        this.nickName = nickName;
        this.kadaiName = kadaiName;
        this.content = content;
    }

    @Override
    public boolean isSection() {
        return false;
    }
}
