/*
 * Stand-in for tess-two's TessBaseAPI (tess-two's native libraries are built for Android only):
 * the members the app calls, handing the recognition on to this machine's tesseract program
 * (Debian's tesseract-ocr).
 */
package com.googlecode.tesseract.android;

import com.googlecode.leptonica.android.Pix;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TessBaseAPI {

    public static final class PageIteratorLevel {
        public static final int RIL_SYMBOL = 4;
    }

    private final Map<String, String> variables = new LinkedHashMap<>();
    private String tessdataDir;
    private String language;
    private File image;

    public void setDebug(boolean enabled) {
    }

    /** Uses dataPath/tessdata when it holds the language, the machine's tessdata otherwise. */
    public boolean init(String dataPath, String language) {
        // This init always returns true. When dataPath has no tessdata/<language>.traineddata, it
        // uses the installed tesseract's own data. tess-two's init throws IllegalArgumentException
        // when dataPath, its tessdata folder or a data file is missing.
        File own = new File(dataPath, "tessdata/" + language + ".traineddata");
        this.tessdataDir = own.exists() ? own.getParent() : null;
        this.language = language;
        return true;
    }

    /**
     * Always returns true here. tess-two returns false for a variable that tesseract doesn't know.
     */
    public boolean setVariable(String name, String value) {
        variables.put(name, value);
        return true;
    }

    public void setImage(Pix pix) {
        image = pix == null ? null : pix.file;
    }

    public String getUTF8Text() {
        return recognize("txt").trim();
    }

    public ResultIterator getResultIterator() {
        return new ResultIterator(recognize("hocr"));
    }

    public void end() {
        image = null;
    }

    /** Runs tesseract on the image as one block of text and returns what it prints in the given format. */
    private String recognize(String format) {
        if (image == null) {
            return "";
        }
        List<String> command = new ArrayList<>();
        command.add("tesseract");
        command.add(image.getPath());
        command.add("stdout");
        command.add("-l");
        command.add(language);
        command.add("--psm");
        command.add("6");
        if (tessdataDir != null) {
            command.add("--tessdata-dir");
            command.add(tessdataDir);
        }
        for (Map.Entry<String, String> variable : variables.entrySet()) {
            command.add("-c");
            command.add(variable.getKey() + "=" + variable.getValue());
        }
        if ("hocr".equals(format)) {
            command.add("-c");
            command.add("hocr_char_boxes=1");
        }
        command.add(format);
        try {
            Process process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD).start();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = process.getInputStream()) {
                in.transferTo(out);
            }
            process.waitFor();
            return out.toString(StandardCharsets.UTF_8);
        } catch (IOException e) {
            return "";
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return "";
        }
    }
}
