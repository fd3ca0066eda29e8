/*
 * A fixed table of progress-log texts for the photo-taking and image-processing steps, looked up
 * by array position rather than by text; each entry begins with a comma, which stays part of any
 * line built from it.
 */
package app.camera.util;

public class ProcessLogMessages {

    /**
     * Position is the key: texts repeat (6 and 20 both read "Start to detect corner stone", 13 and
     * 21 both "Finish…"), so only the index tells the stages apart, and inserting an entry shifts
     * every later index; final fixes only the array reference, not its elements.
     */
    public static final String[] logMessages = {
            ",Take photo screen was displayed", // 0
            ",Auto focus (at screen displayed) was started", // 1
            ",Auto focus (at screen displayed) was finished", // 2

            ",Explanation picture was closed by user", // 3
            ",Auto focus (At picture closed) was started", // 4
            ",Auto focus (At picture closed) was finished", // 5

            ",Start to detect corner stone", // 6

            ",Left top corner stone was detected", // 7
            ",Right top corner stone was detected", // 8
            ",Left bottom corner stone was detected", // 9

            ",3 corner stone was detected at same time", // 10
            ",Auto focus (during detection) was started", // 11
            ",Auto focus (during detection) was finished", // 12

            ",Finish to detect corner stone", // 13

            ",Auto focus (before taking) was started", // 14
            ",Auto focus (before taking) was finished", // 15

            ",Start to take photo", // 16
            ",Finish to take photo", // 17

            ",Start to save image", // 18
            ",Finish to save image", // 19

            ",Start to detect corner stone", // 20
            ",Finish to detect corner stone", // 21

            ",Start to do perspective", // 22
            ",Finish to do perspective", // 23

            ",Start to get kadai code image", // 24
            ",Finish to get kadai code image", // 25

            ",Start to do Grayscale", // 26
            ",Start to do Filtering", // 27
            ",Start to do Binalization", // 28
            ",Start to do Denoise", // 29

            ",Start to convert to tiff", // 30

            ",Start to do OCR (Android)", // 31
            ",Finish to do OCR (Android)", // 32

            ",Start to save image as Tiff file", // 33
            ",Finish to save image as Tiff file", // 34

    };

}
