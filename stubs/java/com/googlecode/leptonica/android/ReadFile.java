/*
 * Stand-in for tess-two's leptonica ReadFile (tess-two's native libraries are built for Android
 * only): the image is left in its file, which the tesseract program reads.
 */
package com.googlecode.leptonica.android;

import java.io.File;

public class ReadFile {

    /** Returns null when the file can't be read. */
    public static Pix readFile(File file) {
        return file.canRead() ? new Pix(file) : null;
    }
}
