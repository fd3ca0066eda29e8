/*
 * Stand-in for tess-two's leptonica Pix (tess-two's native libraries are built for Android only):
 * an image as the file it was read from.
 */
package com.googlecode.leptonica.android;

import java.io.File;

public class Pix {

    public final File file;

    public Pix(File file) {
        this.file = file;
    }
}
