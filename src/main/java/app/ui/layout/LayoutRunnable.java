/*
 * Runs a deferred ruby layout for a RubyTextView: when the view is not updating, it detaches the
 * global layout listener from the layout's tree observer and then lays out the ruby text.
 */
package app.ui.layout;

import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;

import java.lang.ref.WeakReference;

import jp.ne.norvivel.chui.dortalio.camera.customUI.view.RubyTextView;

public class LayoutRunnable implements Runnable {
    public final RubyTextView textView;
    /**
     * Weak references do not keep the layout or the listener from being collected, so either get()
     * may return null.
     */
    public final WeakReference layoutRef;
    public final WeakReference listenerRef;

    @Override
    public void run() {
        // 更新中でなければ、レイアウトリスナーを外してからルビを配置する
        if (!this.textView.updating) {
            RelativeLayout layout = (RubyTextView) this.layoutRef.get();
            RubyTextView.GlobalLayoutListener listener = (RubyTextView.GlobalLayoutListener) this.listenerRef.get();
            ViewTreeObserver observer = layout.getViewTreeObserver();
            if (!(observer == null || listener == null)) {
                observer.removeOnGlobalLayoutListener(listener);
            }
            this.textView.layoutRuby();
        }
    }

    public LayoutRunnable(RubyTextView textView, WeakReference layoutRef, WeakReference listenerRef) {
        this.textView = textView;
        this.layoutRef = layoutRef;
        this.listenerRef = listenerRef;
    }
}
