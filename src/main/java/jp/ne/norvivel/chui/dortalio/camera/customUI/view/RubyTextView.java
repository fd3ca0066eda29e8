/*
 * Lays out text with ruby, which is small annotation text set above its base characters, as a
 * RelativeLayout of positioned TextViews. layoutRuby wraps the text in a <p> element and parses it
 * as XML, so font color attributes become spans, and it reads inline "｜base《ruby》" groups as ruby
 * segments. It wraps characters into lines by measured width, moves characters between lines to
 * respect line-start and line-end rules, then adds one TextView per base line and per ruby
 * segment, placed by margins. The wrap width maxWidth comes from onMeasure or from the first
 * global layout pass. A GlobalLayoutListener runs layoutRuby once after layout and is
 * re-registered on visibility changes and on attach; setText and setTextColor lay out again at
 * once unless a layout is already running.
 */
package jp.ne.norvivel.chui.dortalio.camera.customUI.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.util.Xml;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.dortalio.ui.StyleableAttrs;

import app.ui.layout.LayoutRunnable;

import java.io.StringReader;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

public class RubyTextView extends RelativeLayout {
    /**
     * layoutRuby compares this against single characters, so an explicit line break is seen only
     * when the separator is one character long.
     */
    public static final String lineSeparator = System.getProperty("line.separator");

    /**
     * Wrapping width in pixels, where 0 means not known yet. onMeasure sets it, or the first
     * global layout sets it from the measured width. While it minus the padding is 0 or less,
     * layoutRuby shows nothing.
     */
    public int maxWidth = 0;

    public Typeface typeface;
    /**
     * attrs and styleRes are passed to every TextView made by newTextView, so child views take the
     * same XML attributes as this view; styleRes stays 0.
     */
    public AttributeSet attrs;
    public int styleRes;

    public CharSequence text;
    public int textColor = Color.BLACK;
    public float textSize;
    public int textStyle;
    /**
     * True while layoutRuby runs; setText and setTextColor skip their re-layout while it is set.
     */
    public boolean updating = false;
    /**
     * The listener registered and not yet fired; it is cleared when it fires, replaced by
     * setVisibility, re-registered on attach and removed on detach.
     */
    private GlobalLayoutListener pendingListener;

    /**
     * Holds the view weakly but, being an inner class, reads and writes maxWidth and
     * pendingListener of the enclosing instance.
     */
    public class GlobalLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        public final WeakReference<RubyTextView> viewRef;

        public GlobalLayoutListener(RubyTextView view) {
            this.viewRef = new WeakReference<>(view);
        }

        @Override
        public void onGlobalLayout() {
            RubyTextView view = this.viewRef.get();
            if (view != null) {
                // The measured width is used only when no width has been set yet, so a width from
                // onMeasure wins.
                maxWidth = (maxWidth == 0) ? view.getMeasuredWidth() : maxWidth;
                // Returning here leaves the listener registered, so it tries again on a later
                // layout pass once neither this view nor its parent is GONE.
                if (((View) RubyTextView.this.getParent()).getVisibility() == View.GONE || view.getVisibility() == View.GONE) {
                    return;
                }
                ViewTreeObserver obs = view.getViewTreeObserver();
                if (obs != null) {
                    // Removing itself before layoutRuby makes it fire once, even though
                    // layoutRuby's removeAllViews and addView cause another layout pass.
                    obs.removeOnGlobalLayoutListener(this);
                }
                if (pendingListener == this) {
                    pendingListener = null;
                }
                layoutRuby();
            }
        }
    }

    public RubyTextView(final Context context, final AttributeSet attrs) {
        super(context, attrs, 0);

        this.attrs = attrs;
        styleRes = 0;

        // get attributes
        TypedArray customTa = context.obtainStyledAttributes(attrs, StyleableAttrs.RUBY_TEXT_VIEW, 0, 0);
        TypedArray ta = null;
        try {
            // Indexes 3, 2, 0 and 1 are positions in StyleableAttrs.RUBY_TEXT_VIEW for text,
            // color, size and style; each falls back to the theme's textAppearance value.
            text = customTa.getString(3);

            try {
                TypedValue tv = new TypedValue();
                // tv.data holds the theme's textAppearance style resource, which supplies the
                // fallback value read from ta.
                context.getTheme().resolveAttribute(android.R.attr.textAppearance, tv, true);
                int[] resources = {android.R.attr.textColor};
                ta = context.obtainStyledAttributes(tv.data, resources);
                textColor = customTa.getColor(2, ta.getColor(0, Color.BLACK));
            } finally {
                recycleArray(ta);
            }

            try {
                TypedValue tv = new TypedValue();
                this.getContext().getTheme().resolveAttribute(android.R.attr.textAppearance, tv, true);
                int[] resources = {android.R.attr.textSize};
                ta = context.obtainStyledAttributes(tv.data, resources);
                // If neither the view attributes nor the theme give a size, the fallback is -1.
                textSize = customTa.getDimensionPixelSize(0, ta.getDimensionPixelSize(0, -1));
            } finally {
                recycleArray(ta);
            }

            try {
                TypedValue tv = new TypedValue();
                this.getContext().getTheme().resolveAttribute(android.R.attr.textAppearance, tv, true);
                int[] resources = {android.R.attr.textStyle};
                ta = context.obtainStyledAttributes(tv.data, resources);
                textStyle = customTa.getInt(1, ta.getInt(0, Typeface.NORMAL));
            } finally {
                recycleArray(ta);
            }

            // A throwaway TextView built with the same attributes gives the typeface that every
            // child view later uses.
            typeface = newTextView().getTypeface();
        } finally {
            recycleArray(customTa);
        }

        // The first layoutRuby waits for a global layout pass, when a measured width exists.
        final GlobalLayoutListener listener = new GlobalLayoutListener(this);
        this.getViewTreeObserver().addOnGlobalLayoutListener(listener);
        pendingListener = listener;

        final WeakReference<GlobalLayoutListener> listenerRef = new WeakReference<GlobalLayoutListener>(listener);
        final WeakReference<RubyTextView> viewRef = new WeakReference<RubyTextView>(this);
        // LayoutRunnable gets only weak references to the view and the listener.
        post(new LayoutRunnable(this, viewRef, listenerRef));
    }

    public final TextView newTextView() {
        TextView textView;
        try {
            // If the three-argument constructor throws, a plain TextView with default styling is
            // returned.
            textView = new TextView(getContext(), attrs, styleRes);
        } catch (Exception ex) {
            textView = new TextView(getContext());
        }
        return textView;
    }

    /**
     * A RuntimeException from recycle is printed, not thrown. This matters in the constructor,
     * where ta still points at an already recycled array if a later obtainStyledAttributes call
     * throws.
     */
    public final void recycleArray(TypedArray ta) {
        if (ta != null) {
            try {
                ta.recycle();
            } catch (RuntimeException ex) {
                ex.printStackTrace();
            }
        }
    }

    @Override
    public void setVisibility(int visibility) {
        // INVISIBLE also triggers a re-layout; layoutRuby then uses a transparent color, so the
        // lines keep their space.
        super.setVisibility(visibility);
        if(visibility != GONE){
            // Every change to a non-GONE visibility registers a fresh listener in place of any
            // pending one, which lays out again on the next pass and then removes itself.
            if (pendingListener != null) {
                this.getViewTreeObserver().removeOnGlobalLayoutListener(pendingListener);
            }
            GlobalLayoutListener listener = new GlobalLayoutListener(this);
            this.getViewTreeObserver().addOnGlobalLayoutListener(listener);
            pendingListener = listener;
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (pendingListener != null) {
            // Removing before adding keeps the listener registered only once on the observer of
            // the new window.
            this.getViewTreeObserver().removeOnGlobalLayoutListener(pendingListener);
            this.getViewTreeObserver().addOnGlobalLayoutListener(pendingListener);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // The field is kept, so onAttachedToWindow can register the same listener again.
        if (pendingListener != null) {
            this.getViewTreeObserver().removeOnGlobalLayoutListener(pendingListener);
        }
        super.onDetachedFromWindow();
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size = MeasureSpec.getSize(widthMeasureSpec);
        int mode = MeasureSpec.getMode(widthMeasureSpec);

        switch (mode) {
            case MeasureSpec.EXACTLY : {
                // EXACTLY always replaces the width, so it can grow or shrink.
                maxWidth = size;
                break;
            } case MeasureSpec.AT_MOST : {
                // Under AT_MOST the width can only shrink. For example, with maxWidth 600, AT_MOST
                // 400 gives 400, and a later AT_MOST 800 keeps 400.
                maxWidth = (size < maxWidth || maxWidth == 0) ? size : maxWidth;
                break;
            } case MeasureSpec.UNSPECIFIED: {
                break;
            }
        }

        // The parent is always measured with maxWidth and the original mode; under UNSPECIFIED the
        // size is ignored.
        super.onMeasure(MeasureSpec.makeMeasureSpec(maxWidth, mode), heightMeasureSpec);
    }

    public final TextView addTextView(SpannableStringBuilder text, float textSize, int textColor, int x, int y, int width) {
        TextView textView = newTextView();
        (textView).setPadding(0, 0, 0, 0);
        (textView).setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        (textView).setTextColor(textColor);
        (textView).setText(text);

        // 0, WRAP_CONTENT and MATCH_PARENT all become WRAP_CONTENT; any other value is a fixed
        // pixel width, as ruby segments use to span their base text.
        width = ((width == 0) || (width == LayoutParams.WRAP_CONTENT) || (width == LayoutParams.MATCH_PARENT)) ? LayoutParams.WRAP_CONTENT : width;

        (textView).setTypeface(typeface);

        // In a RelativeLayout with zero padding, the left and top margins put the text at exactly
        // (x, y) inside this view.
        LayoutParams lp = new LayoutParams(width, LayoutParams.WRAP_CONTENT);
        lp.leftMargin = x;
        lp.topMargin = y;

        addView(textView, lp);
        return textView;
    }

    /**
     * Clearing the children first means repeated calls replace the old layout instead of stacking
     * on it.
     */
    public final void layoutRuby() {
        // initialize
        removeAllViews();
        updating = true;

        final int viewWidth = maxWidth - getPaddingLeft() - getPaddingRight();
        if (viewWidth <= 0) {
            updating = false;
            return;
        }

        // analyze text
        TextView textView = newTextView();
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

        // The size is read back from the TextView, so the textSize field is overwritten with the
        // size the TextView stores.
        textSize = textView.getTextSize();

        TextPaint defaultPaint = textView.getPaint();
        defaultPaint.setTextSize(textSize);

        TextPaint rubyPaint = new TextPaint(defaultPaint);
        // Ruby is drawn at half the base size and 0.8 horizontal scale. For example, a base size
        // of 45px gives 22.5px ruby and a padding of 10px.
        rubyPaint.setTextSize(textSize / 2);
        rubyPaint.setTextScaleX(0.8f);

        final float padding = textSize / 4.5f;

        Paint.FontMetrics fontMetrics = defaultPaint.getFontMetrics();
        Paint.FontMetrics rubyFontMetrics = rubyPaint.getFontMetrics();
        // top is negative, so -top + bottom is the full font height; the padding is subtracted
        // from both heights to pack lines closer.
        final float lineHeight = -fontMetrics.top + fontMetrics.bottom - padding;
        final float rubyLineHeight = -rubyFontMetrics.top + rubyFontMetrics.bottom - padding;
        int mColor = (getVisibility() == View.INVISIBLE) ? Color.TRANSPARENT : textColor;

        // sentence : ﾙﾋﾞ
        CharSequence text = getText();
        List<Map<String, String>> list = new ArrayList<>();
        try {
            // The text must be valid XML content; any parse error leaves the list empty and
            // nothing is drawn. Each text node gives one map holding its text and the tag name and
            // attributes of the start tags since the previous text node. For example, "a<font
            // color='#f00'>b</font>c" gives {TAG p, SENTENCE a}, {TAG font, ATTR_color #f00,
            // SENTENCE b} and {SENTENCE c}.
            String s1 = "<p>" + (text == null ? "" : text) + "</p>";
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(new StringReader(s1));
            int event = parser.getEventType();
            Map<String, String> map = new HashMap<>();
            while (event != XmlPullParser.END_DOCUMENT) {
                switch (event) {
                    case XmlPullParser.START_DOCUMENT:
                        // do nothing
                        break;
                    case XmlPullParser.START_TAG:
                        map.put("TAG", parser.getName());
                        // sometime have more than 1 attribute
                        for (int i = 0; i < parser.getAttributeCount(); i++) {
                            map.put("ATTR_" + parser.getAttributeName(i), parser.getAttributeValue(i));
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        // do nothing
                        break;
                    case XmlPullParser.TEXT:
                        map.put("SENTENCE", parser.getText());
                        list.add(map);
                        map = new HashMap<>();
                        break;
                    default:
                        break;
                }
                event = parser.next();
            }
        } catch (Exception e) {
            e.printStackTrace();
            list = new ArrayList<>();
        }

        List<TextLine> lines = new ArrayList<>();
        if (viewWidth > 0) {
            StyleSpan extraSpan = null;
            // NORMAL and any unlisted style leave extraSpan null, and createSpans then skips it.
            switch (textStyle) {
            case Typeface.BOLD:
                extraSpan = new StyleSpan(Typeface.BOLD);
                break;
            case Typeface.ITALIC:
                extraSpan = new StyleSpan(Typeface.ITALIC);
                break;
            case Typeface.BOLD_ITALIC:
                extraSpan = new StyleSpan(Typeface.BOLD_ITALIC);
                break;
            }

            List<TextLine> textLines = new ArrayList<>();

            // ss is the current line's base text and line collects its ruby segments. nLine
            // collects a ruby segment that belongs to the next line, and lineIndex counts finished
            // lines. start and end bound the current font color span in ss.
            boolean rubyBegin = false;
            int start = 0;
            int end = 0;
            int lineIndex = 0;

            TextLine line = new TextLine();
            TextLine nLine = new TextLine();
            SpannableStringBuilder ss = new SpannableStringBuilder();

            SpannableStringBuilder s1;
            SpannableStringBuilder s2;
            CharacterStyle span;

            for (Map<String, String> map : list) {
                String tagName = map.get("TAG");
                String sentence = map.get("SENTENCE");
                String attrColor = map.get("ATTR_color");
                if ("font".equals(tagName) && !TextUtils.isEmpty(attrColor)) {
                    int fontColor = Color.parseColor(attrColor);
                    span = new ForegroundColorSpan(fontColor);
                    // The color span starts where this text node's characters will be appended.
                    start = ss.length();
                } else {
                    start = 0;
                    span = null;
                }
                end = 0;

                // Each character becomes its own string, so it can be measured and appended one at
                // a time.
                String sens[] = sentence.split("");
                for (int i = 0; i < sens.length; i++) {
                    boolean newLine = false;
                    // A "｜" begins a ruby group: characters up to "《" go to s1 as base text, and
                    // characters up to "》" go to s2 as ruby. If no closing "》" follows, i is not
                    // advanced, and the characters after "｜" are handled as plain text while the
                    // "｜" itself is dropped.
                    if ("｜".equals(sens[i])) {
                        rubyBegin = false;
                        s1 = new SpannableStringBuilder();
                        s2 = new SpannableStringBuilder();
                        int restart = (int) defaultPaint.measureText(ss.toString());
                        for (int j = i + 1; j < sens.length; j++) {
                            if ("《".equals(sens[j])) {
                                rubyBegin = true;
                            } else if (rubyBegin && "》".equals(sens[j])) {
                                rubyBegin = false;
                                i = j;

                                // If the base text does not fit after the current line, the whole
                                // base moves to the next line with its ruby, without being split.
                                newLine = viewWidth < defaultPaint.measureText(ss.toString() + s1.toString()) ? true : false;

                                TextPaint tp = new TextPaint(rubyPaint);
                                float w1 = defaultPaint.measureText(s1.toString());
                                float w2 = tp.measureText(s2.toString());
                                float textScale  = tp.getTextSize();
                                // shrink the ruby until it is no wider than its base text
                                while (w1 < w2) {
                                    textScale -= 0.1f;
                                    tp.setTextSize(textScale);
                                    w2 = tp.measureText(s2.toString());
                                }

                                int rubyLineIndex = newLine ? lineIndex + 1 : lineIndex;
                                restart = newLine ? 0 : restart;

                                float y = (rubyLineIndex * rubyLineHeight) + (rubyLineIndex * lineHeight);
                                Paint.FontMetrics p1 = rubyPaint.getFontMetrics();
                                float h1 = -p1.top + p1.bottom;
                                float h2 = -tp.getFontMetrics().top + tp.getFontMetrics().bottom;
                                // Centers the shrunk ruby in the height a full-size ruby line
                                // would take.
                                int rubyY = Math.round((h1 - h2) / 2 + y);

                                applySpans(s2, createSpans(0, s2.length(), span, extraSpan));
                                // ruby add color
                                TextSegment rt = new TextSegment(s2, restart, rubyY, (int) w1, tp.getTextSize(), mColor);
                                if (newLine) {
                                    nLine.segments.add(rt);
                                    lineIndex += 1;
                                    applySpans(ss, createSpans(start, ss.length(), span, extraSpan));
                                    // After the increment this is the base text's y, just below
                                    // its ruby band. For example, with lineIndex 1 and bands of 20
                                    // and 50, y is 20.
                                    line.set(ss, 0, (int) (lineIndex * rubyLineHeight + (lineIndex - 1) * lineHeight), mColor);
                                    textLines.add(line);
                                    // The base text starts the new line, and the saved ruby
                                    // segment moves with it through nLine.
                                    ss = s1;
                                    start = 0;
                                    end = 0;
                                    line = nLine;
                                    nLine = new TextLine();
                                } else {
                                    line.segments.add(rt);
                                    ss.append(s1.toString());
                                    end = ss.length();
                                }
                                break;
                            } else if (!rubyBegin) {
                                s1.append(sens[j]);
                            } else {
                                s2.append(sens[j]);
                            }
                        }
                    } else if (sens.length > i) {
                        boolean lineEnd = false;
                        if (lineSeparator.equals(sens[i])) {
                            lineEnd = true;
                        } else {
                            // line breaking
                            String c = sens[i];
                            boolean isControl = c.equals("｜") || c.equals("《") || c.equals("》");
                            // For a leftover control character, the character after it is measured
                            // instead.
                            c = isControl && sens.length > i + 1 ? sens[i + 1] : c;
                            // A line ends when appending this character would pass the wrap width.
                            lineEnd = (defaultPaint.measureText(ss.toString() + c) > viewWidth);
                        }

                        if (lineEnd) {
                            lineIndex += 1;

                            applySpans(ss, createSpans(start, end, span, extraSpan));
                            line.set(ss, 0, (int) (lineIndex * rubyLineHeight + (lineIndex - 1) * lineHeight), mColor);
                            textLines.add(line);

                            line = new TextLine();
                            ss = new SpannableStringBuilder();
                            start = 0;
                        }

                        if (!lineSeparator.equals(sens[i])) {
                            ss.append(sens[i]);
                        }
                        // end follows the appended length, so the color span covers every
                        // character this node added to the current line.
                        end = ss.length();
                    }
                }
                // Applies this text node's color span over the characters it left on the current
                // line.
                applySpans(ss, createSpans(start, end, span, extraSpan));
            }

            if (ss.length() > 0) {
                applySpans(ss, createSpans(0, 0, null, extraSpan));
                // Trailing text becomes the last line, using the same y formula as lines finished
                // above.
                line.set(ss, 0, (int) ((lineIndex + 1) * rubyLineHeight + lineIndex * lineHeight), mColor);
                textLines.add(line);
            }

            lines = textLines;
        }

        // Vertical distance between the tops of successive lines.
        float mLineSpacingAdd = lineHeight + rubyLineHeight;

        // line justify
        for (int index = 0; index < lines.size(); index++) {
            TextLine line = lines.get(index);
            SpannableStringBuilder ssb = line.text;
            if (ssb.length() == 0) {
                continue;
            }

            // line beginning: characters that must not start a line
            if (",)]\uff5d\u3001\u3015\u3009\u300b\u300d\u300f\u3011\u3019\u3017\u301f\u2019\u201d\uff60\u00bb\u309d\u309e\u30fc\u30a1\u30a3\u30a5\u30a7\u30a9\u30c3\u30e3\u30e5\u30e7\u30ee\u30f5\u30f6\u3041\u3043\u3045\u3047\u3049\u3063\u3083\u3085\u3087\u308e\u3095\u3096\u31f0\u31f1\u31f2\u31f3\u31f4\u31f5\u31f6\u31f7\u31f8\u31f9\u31f7\u309a\u31fa\u31fb\u31fc\u31fd\u31fe\u31ff\u3005\u303b?!\u203c\u2047\u2048\u2049\u30fb:;/\u3002.".contains(ssb.subSequence(0, 1)) && index - 1 >= 0 && lines.get(index - 1).text.length() > 0) {
                // A line that begins with a character from the set takes the previous line's last
                // character. Its own ruby segments shift right by that character's width.
                TextLine line2 = lines.get(index - 1);
                SpannableStringBuilder ssb2 = line2.text;
                SpannableStringBuilder ssb3 = new SpannableStringBuilder(ssb2.subSequence(ssb2.length() - 1, line2.text.length()));
                int x = (int) defaultPaint.measureText(ssb3.toString());

                for (TextSegment ts : line.segments) {
                    ts.x += x;
                }

                // moveLastCharacter runs before the delete, so it measures the previous line with
                // the moved character still at its end.
                ssb.insert(0, ssb3);
                moveLastCharacter(line2, line, defaultPaint, mLineSpacingAdd);
                ssb2.delete(ssb2.length() - 1, line2.text.length());
            }

            // line ending: characters that must not end a line, or an overflowing line
            float w1 = defaultPaint.measureText(ssb.toString());
            // The line hands its last character to the next line if that character is one that
            // must not end a line, or if the line is wider than the wrap width.
            boolean b1 = "([｛〔〈《「『【〘〖〝‘“｟«".contains(ssb.subSequence(ssb.length() - 1, ssb.length()));
            if (b1 || viewWidth < w1) {
                CharSequence seq = ssb.subSequence(ssb.length() - 1, ssb.length());
                TextLine line3 = (index + 1 < lines.size()) ? lines.get(index + 1) : null;
                // A new line is made only for overflow, one line spacing below, with the same x
                // and color.
                if (line3 == null && viewWidth < w1) {
                    line3 = new TextLine();
                    line3.set(new SpannableStringBuilder(), line.x, (int) (line.y + mLineSpacingAdd), line.color);
                    lines.add(line3);
                }
                if (line3 != null) {
                    int x = (int) defaultPaint.measureText(seq.toString());
                    for (TextSegment ts : line3.segments) {
                        ts.x += x;
                    }
                    line3.text.insert(0, seq);
                    moveLastCharacter(line, line3, defaultPaint, mLineSpacingAdd);
                    ssb.delete(ssb.length() - 1, line.text.length());
                }
            }
        }

        // generate lines
        for (TextLine line : lines) {
            for (TextSegment ts : line.segments) {
                // Ruby views get the ruby paint's 0.8 scale and are centered over their base
                // width.
                textView = addTextView(ts.text, ts.textSize, ts.color, ts.x, ts.y, ts.width);
                textView.setTextScaleX(0.8f);
                textView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
            }
            // Base lines are added last with the stored size and WRAP_CONTENT width.
            addTextView(line.text, textSize, line.color, line.x, line.y, LayoutParams.WRAP_CONTENT);
        }

        updating = false;
    }

    /**
     * set copies the builder, so later changes to ss do not reach a stored line; the justify loop
     * changes text in place.
     */
    public static class TextLine {
        public SpannableStringBuilder text;
        public List<TextSegment> segments;
        public int x;
        public int y;
        public int color;

        public TextLine() {
            segments = new ArrayList<>();
        }

        public void set(SpannableStringBuilder text, int x, int y, int color) {
            this.text = new SpannableStringBuilder(text);
            this.x = x;
            this.y = y;
            this.color = color;
        }
    }

    public static class TextSegment {
        public SpannableStringBuilder text; // ruby
        public int x; // ruby x
        public int y; // ruby y
        public int width; // ruby width
        public float textSize; // ruby text size
        public int color; // ruby color

        public TextSegment(SpannableStringBuilder text, int x, int y, int width, float textSize, int color) {
            // The text is copied, so changes to the builder passed in do not reach the segment.
            this.text = new SpannableStringBuilder(text);
            this.x = x;
            this.y = y;
            this.width = width;
            this.textSize = textSize;
            this.color = color;
        }
    }

    public class SpanRange {
        public CharacterStyle style; // CharacterStyle or ForegroundColorSpan
        public int start;
        public int end;
        public SpanRange(CharacterStyle span, int start, int end) {
            this.style = span;
            this.start = start;
            this.end = end;
        }
    }

    // set span for CharacterStyle
    public final List<SpanRange> createSpans(int spanStart, int spanEnd, CharacterStyle... styles) {
        List<SpanRange> spanStyles = new ArrayList<>();
        for (CharacterStyle style : styles) {
            if (style != null) {
                spanStyles.add(new SpanRange(style, spanStart , spanEnd));
            }
        }
        return spanStyles;
    }

    public final void applySpans(SpannableStringBuilder spannableString, List<SpanRange> spans) {
        if (spans.size() > 0) {
            for (SpanRange ss : spans) {
                // A span is set only when start is inside the text and end is at or past its
                // length. A range ending before the current length, like one with end 0, is
                // skipped. EXCLUSIVE_EXCLUSIVE keeps text appended later from extending it.
                if (ss != null && ss.style != null && spannableString.length() > ss.start && spannableString.length() <= ss.end) {
                    spannableString.setSpan(ss.style, ss.start, ss.end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
        }
    }

    // 行の行頭禁則処理の場合は左に移動して崩す
    // In case of line head prohibition processing of lines, move to the left, break
    public final void moveLastCharacter(TextLine headLine, TextLine currentLine, TextPaint textPaint, float mLineSpacingAdd) {
        // measure the whole head line
        int startX = headLine.text.length();
        // With startX equal to the length, this is the full width of the head line.
        int x = (int) textPaint.measureText(headLine.text.subSequence(0, startX).toString());

        // find the first ruby segment of the head line that reaches its end
        TextSegment runBegin = null;
        for (TextSegment run : headLine.segments) {
            // Only the first segment whose right edge reaches the head line's end moves, keeping
            // ruby with the base character that moved.
            if ((run.x + run.width) >= (headLine.x + x)) {
                runBegin = run;
                break;
            }
        }
        // remove text segments from head line & add begin of current line
        if (runBegin != null) {
            headLine.segments.remove(runBegin);
            // The segment goes to the left edge and one line spacing lower, first in the current
            // line's list.
            runBegin.x = headLine.x;
            runBegin.y += mLineSpacingAdd;
            currentLine.segments.add(0, runBegin);
        }
    }

    public void setText(CharSequence text) {
        this.text = text;
        if (!updating) {
            // Lays out at once with the current maxWidth; while that is still 0, nothing is shown
            // until the global layout listener fires.
            layoutRuby();
        }
    }

    public CharSequence getText() {
        return this.text;
    }

    public void setTextColor(int color) {
        this.textColor = color;
        if (!updating) {
            // A new color needs a full layoutRuby because each child view's color is set when it
            // is created.
            layoutRuby();
        }
    }

    public int getTextColor() {
        return this.textColor;
    }
}
