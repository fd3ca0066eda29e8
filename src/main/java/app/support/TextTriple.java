/*
 * Groups three strings set once in the constructor; none is checked, so any may be null.
 */
package app.support;

public class TextTriple {
    public final String first;
    public final String second;
    public final String third;

    public TextTriple(String first, String second, String third) {
        this.first = first;
        this.second = second;
        this.third = third;
    }
}
