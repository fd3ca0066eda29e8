/*
 * Plain holder for one recognised text with its confidence and candidate flag, all three printed
 * by toString.
 */
package app.camera.util;

public class RecognitionResult {
    public String text;
    public int confidence;
    public boolean candidate;

    @Override
    public String toString() {
        return "{ text=" + text + ", confidence=" + confidence + ", isCandidate=" + candidate + " }";
    }
}
