package app.dortalio.ui;

import jp.ne.norvivel.chui.dortalio.camera.R;

/**
 * The styleable attribute sets of the app's custom views.
 */
public final class StyleableAttrs {

    /**
     * textSize, textStyle, textColor and text, at indices 0 to 3.
     */
    public static final int[] RUBY_TEXT_VIEW = R.styleable.RubyTextView;

    private StyleableAttrs() {
    }
}
