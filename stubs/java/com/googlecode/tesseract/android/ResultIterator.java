/*
 * Stand-in for tess-two's ResultIterator (tess-two's native libraries are built for Android
 * only): walks the symbols, with their confidences, of the hOCR page that tesseract printed.
 */
package com.googlecode.tesseract.android;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ResultIterator {

    private static final Pattern SYMBOL =
            Pattern.compile("<span class='ocrx_cinfo' title='[^']*x_conf ([0-9.]+)'>([^<]*)</span>");

    private final List<String> symbols = new ArrayList<>();
    private final List<Float> confidences = new ArrayList<>();
    private int index;

    ResultIterator(String hocr) {
        Matcher matcher = SYMBOL.matcher(hocr);
        while (matcher.find()) {
            confidences.add(Float.parseFloat(matcher.group(1)));
            symbols.add(matcher.group(2).replace("&lt;", "<").replace("&gt;", ">")
                    .replace("&quot;", "\"").replace("&#39;", "'").replace("&amp;", "&"));
        }
    }

    public void begin() {
        index = 0;
    }

    /** The symbol's text, or null when there is none. */
    public String getUTF8Text(int level) {
        return index < symbols.size() ? symbols.get(index) : null;
    }

    public float confidence(int level) {
        return index < confidences.size() ? confidences.get(index) : 0f;
    }

    public boolean next(int level) {
        return ++index < symbols.size();
    }

    public void delete() {
    }
}
