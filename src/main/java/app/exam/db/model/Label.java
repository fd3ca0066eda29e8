/*
 * Holds a single piece of text with no behaviour.
 */
package app.exam.db.model;

public class Label {

    public String text;

}
