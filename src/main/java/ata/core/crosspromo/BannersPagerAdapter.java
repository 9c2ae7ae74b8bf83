/*
 * Supplies a ViewPager with one page per CrossPromo, each page showing that promo's banner image.
 * instantiateItem inflates a page, starts the banner load through the shared image cache and tags
 * the page with its promo. Once the image arrives, the page's spinner is hidden and the page
 * starts taking clicks, and onClick hands the tagged promo to the listener with clicked view 2.
 */
package ata.core.crosspromo;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;

import ata.core.R;
import ata.core.clients.Client;
import ata.core.util.ImageLoadingUtils;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Dataset of banners, extended to support pagers showing one banner each
 */
class BannersPagerAdapter extends PagerAdapter implements View.OnClickListener {
    private final List<CrossPromo> promos;
    private final Client remoteClient;
    private final long cacheId;
    private final CrossPromoClickListener listener;

    public BannersPagerAdapter(List<CrossPromo> promos, Client remoteClient, long cacheId, CrossPromoClickListener listener) {
        this.promos = promos;
        this.remoteClient = remoteClient;
        this.cacheId = cacheId;
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return promos.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        CrossPromo item = promos.get(position);
        View view = LayoutInflater.from(container.getContext()).inflate(R.layout.page_banner, container, false);

        ImageView banner = (ImageView) view.findViewById(R.id.bannerView);

        // The load callback holds the page only weakly, so a page destroyed before its image
        // arrives can still be collected, and the callback then does nothing.
        final WeakReference<View> viewRef = new WeakReference<View>(view);

        ImageLoadingUtils.loadImage(banner, item.banner, remoteClient, cacheId,
                new ImageLoadingUtils.OnLoadedListener() {
                    @Override
                    public void onLoaded() {
                        View view = viewRef.get();
                        if (view != null) {
                            view.findViewById(R.id.loadingIndicator).setVisibility(View.GONE);
                            // A page reacts to taps only after its banner has loaded.
                            view.setOnClickListener(BannersPagerAdapter.this);
                        }
                    }
                });

        // The tag carries the promo to onClick, which has only the view to work from.
        view.setTag(item);

        container.addView(view);

        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public void onClick(View v) {
        CrossPromo tag = (CrossPromo) v.getTag();
        listener.onGamePromoClick(tag, 2);
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        // instantiateItem returns the page view itself as the page key, so comparing identities is
        // enough.
        return view == o;
    }
}
