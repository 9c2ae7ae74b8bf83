/*
 * A ViewPager whose height follows its width, so banners keep the ratio of the banner_actual_width
 * and banner_actual_height dimensions.
 */
package ata.core.crosspromo;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import ata.core.R;

public class BannersViewPager extends ViewPager {
    private static final String TAG = BannersViewPager.class.getSimpleName();

    public BannersViewPager(Context context) {
        super(context);
    }

    public BannersViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY) {
            float actualWidth = getResources().getDimension(R.dimen.banner_actual_width);
            float actualHeight = getResources().getDimension(R.dimen.banner_actual_height);
            // Height is width / actualWidth * actualHeight, truncated to int; with dimensions 320
            // and 100 and an exact width of 640, the height becomes 200. Without an exact width,
            // the incoming height spec is used unchanged.
            int height = (int) (MeasureSpec.getSize(widthMeasureSpec) / actualWidth * actualHeight);

            heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        } else
            Log.w(TAG, "Width spec mode should be EXACTLY, check layout params");

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
