/*
 * Small view helpers: tr loads a string resource from the shared application and formats it with
 * the given arguments, and setAssetAlpha sets a view's opacity on old and new API levels alike.
 */
package ata.crayfish.casino.utility;

import android.annotation.SuppressLint;
import android.os.Build;
import android.view.View;
import android.view.animation.AlphaAnimation;

import ata.core.util.Formatting;
import ata.crayfish.casino.CasinoApplication;

public class ActivityUtils {
    // CharSequence tr: Create Casino String in the current locale.
    public static CharSequence tr(int resId, Object... formatArgs) {
        return Formatting.richFormattedString(CasinoApplication.sharedApplication.getString(resId), formatArgs);
    }

    // Workaround until View.setAlpha is available in API level 11
    @SuppressLint("NewApi")
    public static void setAssetAlpha(View view, float alpha) {
        // Before API 11 the alpha is applied through a zero-length animation from and to the same
        // value; fillAfter keeps that alpha in place after the animation ends.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            AlphaAnimation animation = new AlphaAnimation(alpha, alpha);
            animation.setDuration(0);
            animation.setFillAfter(true);
            view.startAnimation(animation);
        }
        else
            view.setAlpha(alpha);
    }
}
