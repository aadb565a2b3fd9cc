package galrolor.renlalor.renlalor.custom;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;

/**
 * Chrome client that shows a web view's fullscreen video in a container of the activity: the
 * video's view goes into activityVideoView and activityNonVideoView is hidden until the video
 * leaves fullscreen.
 */
public class FLVideoEnabledWebChromeClient extends WebChromeClient {

    public interface ToggledFullscreenCallback {
        void toggledFullscreen(boolean fullscreen);
    }

    private View activityNonVideoView;
    private ViewGroup activityVideoView;
    private View loadingView;
    private View customView;
    private CustomViewCallback customViewCallback;
    private ToggledFullscreenCallback toggledFullscreenCallback;
    /**
     * True from onShowCustomView until onHideCustomView; it is what stops the nested
     * onHideCustomView call.
     */
    private boolean isVideoFullscreen = false;

    /**
     * The activity and the web view are taken as the caller has them; showing and hiding the video
     * only needs the two views.
     */
    public FLVideoEnabledWebChromeClient(Activity activity, View activityNonVideoView, ViewGroup activityVideoView, View loadingView, FLVideoEnabledWebView webView) {
        this.activityNonVideoView = activityNonVideoView;
        this.activityVideoView = activityVideoView;
        this.loadingView = loadingView;
    }

    public boolean isVideoFullscreen() {
        return isVideoFullscreen;
    }

    public void setOnToggledFullscreen(ToggledFullscreenCallback callback) {
        this.toggledFullscreenCallback = callback;
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        // A second request while a video is already shown is refused, as the web view expects.
        if (customView != null) {
            callback.onCustomViewHidden();
            return;
        }

        customView = view;
        customViewCallback = callback;
        isVideoFullscreen = true;

        // INVISIBLE rather than GONE keeps the page's layout, so nothing is measured again when it
        // comes back.
        activityNonVideoView.setVisibility(View.INVISIBLE);
        activityVideoView.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        activityVideoView.setVisibility(View.VISIBLE);

        if (toggledFullscreenCallback != null) {
            toggledFullscreenCallback.toggledFullscreen(true);
        }
    }

    /**
     * Called by the web view when the video leaves fullscreen, and by the back button; it tells
     * the web view through the callback, which makes the web view call it again, so the second
     * call finds nothing to hide.
     */
    @Override
    public void onHideCustomView() {
        if (!isVideoFullscreen) {
            return;
        }

        // Cleared before the callback runs, so the nested call made through it returns at once.
        isVideoFullscreen = false;

        activityVideoView.setVisibility(View.GONE);
        activityVideoView.removeView(customView);
        activityNonVideoView.setVisibility(View.VISIBLE);

        // The fields are cleared before calling back, so the nested call and any next
        // onShowCustomView find no video shown.
        CustomViewCallback callback = customViewCallback;
        customView = null;
        customViewCallback = null;
        if (callback != null) {
            callback.onCustomViewHidden();
        }

        if (toggledFullscreenCallback != null) {
            toggledFullscreenCallback.toggledFullscreen(false);
        }
    }

    @Override
    public View getVideoLoadingProgressView() {
        // Shown while the video buffers; without a loading view the web view draws its own.
        if (loadingView != null) {
            // Made visible each time the web view asks for it.
            loadingView.setVisibility(View.VISIBLE);
            return loadingView;
        }
        return super.getVideoLoadingProgressView();
    }
}
