/*
 * A WebView that shows ads while it is attached to a window: attaching registers it as the
 * manager's ad view and posts the first request at once, and each run asks AIBeaconAPI for an ad
 * and schedules the next. Detaching removes the pending run and clears the manager's reference
 * only if it still points at this view, so a newer attached view keeps its place.
 */
package jp.co.bradavio.AIBeaconSDK;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.webkit.WebView;

import java.util.HashMap;

/*!
@brief 広告を表示するビュー。ウィンドウに付いている間、AIDefines.kBradavioRequestAdTimerInterval 秒ごとに広告を取得して表示する。
*/
public class AIAdView extends WebView {

    /**
     * The ordinal is sent to the ad server.
     */
    public enum AdSize {
        Banner
    }

    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Runnable requestAd = new Runnable() {
        @Override
        public void run() {
            AIBeaconAPI.requestApiGetAd(null, new AICallbackReturnObject() {
                @Override
                public void callback(Object object) {
                    HashMap<String, Object> map = AIUtils.objectToHashMap(object, new HashMap<String, Object>());
                    if (AIUtils.objectToBoolean(map.get("result"), false)) {
                        // A failed reply or a false result leaves the last loaded ad on screen.
                        loadDataWithBaseURL(null, AIUtils.objectToString(map.get("html"), ""), "text/html", "utf-8", null);
                    }
                }
            });
            // The next run is scheduled as soon as the request is sent, not when it answers, so a
            // slow reply does not stretch the cycle; if the interval were 30, a request would go
            // out every 30 seconds.
            handler.postDelayed(this, AIDefines.kBradavioRequestAdTimerInterval * 1000);
        }
    };

    public AIAdView(Context context) {
        super(context);
    }

    public AIAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AdSize getCurrentAdSize() {
        return AdSize.Banner;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        AIBeaconManager.sharedInstance().adView = this;
        handler.post(requestAd);
    }

    @Override
    protected void onDetachedFromWindow() {
        handler.removeCallbacks(requestAd);
        if (AIBeaconManager.sharedInstance().adView == this) {
            AIBeaconManager.sharedInstance().adView = null;
        }
        super.onDetachedFromWindow();
    }
}
