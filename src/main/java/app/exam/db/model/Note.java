/*
 * Holds a title, body and page as plain text fields.
 */
package app.exam.db.model;

public class Note {

    public String title;
    public String body;
    public String page;

}
