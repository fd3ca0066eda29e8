/*
 * Tells MixedListAdapter whether a row is a section header; true rows are cast to TextItem and
 * false rows to ErrorRow.
 */
package app.exam.items;

public interface ListRow {
    boolean isSection();
}
