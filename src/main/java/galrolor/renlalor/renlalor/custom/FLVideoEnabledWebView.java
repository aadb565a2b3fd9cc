package galrolor.renlalor.renlalor.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * Web view for embedded videos (YouTube, Dailymotion, Vimeo iframes). Its fullscreen playback is
 * handled by the FLVideoEnabledWebChromeClient set on it.
 */
public class FLVideoEnabledWebView extends WebView {

    /**
     * Only the XML constructor is defined, so the view can be inflated from a layout but not built
     * from a Context alone.
     */
    public FLVideoEnabledWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
