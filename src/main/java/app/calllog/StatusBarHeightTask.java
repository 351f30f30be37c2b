/*
 * Measures the status bar height in pixels and stores it as the statusbarheight setting.
 */
package app.calllog;

import android.app.Activity;
import android.graphics.Rect;

public class StatusBarHeightTask implements Runnable {

    public final AppCore core;
    public final Activity activity;

    public StatusBarHeightTask(AppCore core, Activity activity) {
        this.core = core;
        this.activity = activity;
    }

    public void run() {
        int result = 0;
        try {
            Rect rectangle = new Rect();
            activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(rectangle);
            int top = rectangle.top;
            // When the visible frame starts at the screen top, the platform status_bar_height
            // dimension is used if it exists; for example, top 0 and a 63-pixel dimension store
            // "63".
            if (top<1) {
                int resourceId = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
                if (resourceId > 0) {
                    top = activity.getResources().getDimensionPixelSize(resourceId);
                }
            }
            if (top>=0) result=top;
        } catch (Throwable e) {
            core.logException(2, "commongui GetStatusBarHeight inner",e);
        }
        // Runs even after an exception and stores "0" in that case, as it does for a negative top.
        core.setSetting("statusbarheight", Integer.toString(result));
    }
}
