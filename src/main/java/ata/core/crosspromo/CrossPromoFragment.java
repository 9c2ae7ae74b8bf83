/*
 * Shows a screen of cross-promoted games. Once the activity exists, a loader fetches the promo
 * list; on success, the same data and image cache feed an auto-advancing banner pager and a
 * vertical list. A tap in either calls onGamePromoClick, which starts a second loader for that
 * game's link while its list row shows a spinner. The result is opened with an ACTION_VIEW intent.
 * The pending promo id and the cache id are saved with the instance state, so a recreated fragment
 * can reconnect to them.
 */
package ata.core.crosspromo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import ata.core.ATAApplication;
import ata.core.R;
import ata.core.loaders.LoadingResult;
import ata.core.loaders.ModelListLoader;
import ata.core.loaders.ModelLoader;
import ata.core.util.ImageLoadingUtils;
import ata.core.view.ViewPagerIndicator;

import com.google.common.collect.ImmutableList;

import java.util.List;

public class CrossPromoFragment extends Fragment implements CrossPromoClickListener {
    private static final String TAG = CrossPromoFragment.class.getSimpleName();

    private static final String EXTRA_CACHE_ID = "ata.core.crosspromo.CACHE_ID";
    private static final String EXTRA_LOADING_PROMO_ID = "ata.core.crosspromo.LOADING_PROMO_ID";

    private static final int NONE = -1;
    /**
     * Milliseconds without a page change before the pager moves on by itself.
     */
    private static final long CHANGING_PAGE_DELAY = 5000l;

    private static final int PROMO_LIST_LOADER_ID = 0;
    private static final int GAME_LINK_LOADER_ID = 1;

    private View loadingIndicator;
    private View content;
    private ViewPager pager;
    private PagerAdapter pagerAdapter;
    private ViewPagerIndicator pageIndicator;
    private RecyclerView listView;
    private CrossPromoListAdapter listAdapter;

    /**
     * The id of the promo whose link is being fetched, not its list position, or NONE when no link
     * request is running.
     */
    private int loadingPromoId = NONE;

    /**
     * Null until the promo list has loaded, and set back to null in onPause; every scheduling site
     * checks it first.
     */
    private Handler handler;
    private long cacheId;

    public static CrossPromoFragment instance() {
        CrossPromoFragment frag = new CrossPromoFragment();
        return frag;
    }

    private Runnable moveToNextPage = new Runnable() {
        @Override
        public void run() {
            // Moves one page forward and wraps around: with 3 pages, page 2 goes to (2 + 1) % 3 =
            // 0. With 0 or 1 page, nothing happens.
            if (pagerAdapter.getCount() > 1) {
                int nextPage = (pager.getCurrentItem() + 1) % pagerAdapter.getCount();
                pager.setCurrentItem(nextPage);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A new cache is made only on first creation; a recreated fragment reuses the saved id, so
        // images already cached stay available.
        if (savedInstanceState == null)
            cacheId = ImageLoadingUtils.createCache(10 * 1024 * 1024);
        else
            cacheId = savedInstanceState.getLong(EXTRA_CACHE_ID);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_cross_promo, container, false);

        root.findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeSelf();
            }
        });

        loadingIndicator = root.findViewById(R.id.loading_indicator);

        content = root.findViewById(R.id.content);

        pager = (ViewPager) content.findViewById(R.id.banners_pager);
        pageIndicator = (ViewPagerIndicator) content.findViewById(R.id.page_indicator);
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                pageIndicator.setActivePage(position);

                // Every page selection restarts the countdown, so the pager moves on only after
                // 5000 ms with no page change.
                if (handler != null) {
                    handler.removeCallbacks(moveToNextPage);
                    handler.postDelayed(moveToNextPage, CHANGING_PAGE_DELAY);
                }
            }

            @Override
            public void onPageScrolled(int position, float offset, int offsetPixels) {
                // Scrolling also restarts the countdown, whether the user drags or moveToNextPage
                // triggers the scroll.
                if (handler != null) {
                    handler.removeCallbacks(moveToNextPage);
                    handler.postDelayed(moveToNextPage, CHANGING_PAGE_DELAY);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {}
        });

        listView = (RecyclerView) content.findViewById(R.id.recycler_view);
        LinearLayoutManager layout = new LinearLayoutManager(getActivity()) {
            @Override
            public void layoutDecorated(View child, int left, int top, int right, int bottom) {
                // Pins the footer to the bottom when the list is shorter than the view: the last
                // item keeps its height but is moved down. For example, with a height of 1000 and
                // a footer at 600–700, the footer moves to 900–1000.
                boolean isFooter = getPosition(child) == getItemCount() - 1;
                if (isFooter && bottom < getHeight()) {
                    int diff = bottom - top;
                    bottom = getHeight();
                    top = bottom - diff;
                }
                super.layoutDecorated(child, left, top, right, bottom);
            }
        };
        listView.setLayoutManager(layout);

        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        LoaderManager loaderManager = getLoaderManager();

        Bundle promoListParams = new Bundle();
        // The same channel_id is sent with the list request and with each click request.
        promoListParams.putInt("channel_id", 16);
        loaderManager.initLoader(PROMO_LIST_LOADER_ID, promoListParams, promoListLoadingCallback);

        if (savedInstanceState != null) {
            loadingPromoId = savedInstanceState.getInt(EXTRA_LOADING_PROMO_ID);

            // Reconnects to a link request that was running before recreation, so its result is
            // still delivered.
            // A request lost together with the process is not restarted.
            if (loadingPromoId != NONE) {
                // initLoader on an id that still has a loader reuses that loader without calling
                // onCreateLoader, so the null args are never read. If no such loader survived, the
                // pending id is cleared so no row shows a spinner.
                if (loaderManager.getLoader(GAME_LINK_LOADER_ID) != null)
                    loaderManager.initLoader(GAME_LINK_LOADER_ID, null, gameLinkLoadingCallback);
                else
                    loadingPromoId = NONE;
            }
        }
    }

    @Override
    public void onPause() {
        // Cancels the pending move; with handler null, page changes no longer reschedule it until
        // the list loads again.
        if (handler != null) {
            handler.removeCallbacks(moveToNextPage);
            handler = null;
        }

        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong(EXTRA_CACHE_ID, cacheId);
        outState.putInt(EXTRA_LOADING_PROMO_ID, loadingPromoId);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The cache survives a detach caused by recreation and is released only when the fragment
        // is being removed.
        if (isRemoving())
            ImageLoadingUtils.removeCache(cacheId);
    }

    private void closeSelf() {
        Log.d(TAG, "closeSelf");
        Activity activity = getActivity();
        // Closing is left to the activity's back handling.
        activity.onBackPressed();
    }

    @Override
    public void onGamePromoClick(CrossPromo promo, int clickedView) {
        Bundle params = new Bundle();
        params.putInt("cross_promo_id", promo.id);
        params.putInt("channel_id", 16);
        params.putInt("clicked_view", clickedView);

        LoaderManager manager = getLoaderManager();
        // initLoader builds a new loader only when none exists for this id. While a link request
        // is still running, that request is kept and this click's params are ignored.
        manager.initLoader(GAME_LINK_LOADER_ID, params, gameLinkLoadingCallback);
    }

    private LoaderManager.LoaderCallbacks<LoadingResult<ImmutableList<CrossPromo>>> promoListLoadingCallback = new LoaderManager.LoaderCallbacks<LoadingResult<ImmutableList<CrossPromo>>>() {
        @Override
        public Loader<LoadingResult<ImmutableList<CrossPromo>>> onCreateLoader(int id, Bundle args) {
            ModelListLoader<CrossPromo> loader = new ModelListLoader<CrossPromo>(
                    getActivity(),
                    ATAApplication.sharedApplication.remoteClient,
                    "game/cross_promo/get_cross_promos",
                    args,
                    CrossPromo.class);
            return loader;
        }

        @Override
        public void onLoadFinished(Loader<LoadingResult<ImmutableList<CrossPromo>>> loader, LoadingResult<ImmutableList<CrossPromo>> loadingResult) {
            // The spinner is hidden on both success and failure.
            loadingIndicator.setVisibility(View.GONE);

            if (loadingResult.isSuccessful) {
                content.setVisibility(View.VISIBLE);

                ImmutableList<CrossPromo> data = loadingResult.data;

                // Pager and list get the same data and cacheId, so an image loaded for one can be
                // served to the other from the cache.
                pagerAdapter = new BannersPagerAdapter(data, ATAApplication.sharedApplication.mediaRemoteClient, cacheId, CrossPromoFragment.this);
                pager.setAdapter(pagerAdapter);
                pageIndicator.setPageCount(data.size());

                // Automatic paging starts only once there are pages to move through.
                handler = new Handler();
                handler.postDelayed(moveToNextPage, CHANGING_PAGE_DELAY);

                listAdapter = new CrossPromoListAdapter(data, ATAApplication.sharedApplication.mediaRemoteClient, cacheId, CrossPromoFragment.this);
                listView.setAdapter(listAdapter);

                // A link request reconnected in onActivityCreated may have begun before the list
                // arrived, so its row is marked here once the adapter exists.
                if (loadingPromoId != NONE)
                    listAdapter.setLoadingPosition(loadingPromoId);
            } else
                Toast.makeText(getActivity(), "Error occurred", Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onLoaderReset(Loader<LoadingResult<ImmutableList<CrossPromo>>> loader) {}
    };

    private LoaderManager.LoaderCallbacks<LoadingResult<GameLink>> gameLinkLoadingCallback = new LoaderManager.LoaderCallbacks<LoadingResult<GameLink>>() {
        @Override
        public Loader<LoadingResult<GameLink>> onCreateLoader(int id, Bundle args) {
            int promoId = args.getInt("cross_promo_id");

            // Set here because onCreateLoader runs only when a new request starts; the value is
            // saved with the instance state for reconnection.
            loadingPromoId = promoId;
            listAdapter.setLoadingPosition(loadingPromoId);

            ModelLoader<GameLink> loader = new ModelLoader<GameLink>(
                    getActivity(),
                    ATAApplication.sharedApplication.sessionClient,
                    "game/cross_promo/on_click",
                    args,
                    GameLink.class
            );
            return loader;
        }

        @Override
        public void onLoadFinished(Loader<LoadingResult<GameLink>> loader, LoadingResult<GameLink> loadingResult) {
            if (loadingResult.isSuccessful) {
                GameLink link = loadingResult.data;

                Uri gameUri = Uri.parse(link.url);
                Intent gemIntent = new Intent(Intent.ACTION_VIEW, gameUri);
                // The intent is started from the application context, not from an activity, which
                // requires FLAG_ACTIVITY_NEW_TASK.
                gemIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                Context context = getActivity().getApplicationContext();
                // The intent is started only when some activity can handle the URL; otherwise
                // nothing opens and nothing is shown.
                if (gemIntent.resolveActivity(context.getPackageManager()) != null)
                    context.startActivity(gemIntent);

            } else {
                Toast.makeText(getActivity(), "Error occurred", Toast.LENGTH_SHORT).show();
            }

            // Cleared after both success and failure, so the row returns to its normal state
            // either way.
            loadingPromoId = NONE;
            listAdapter.stopLoading();

            // Destroying the finished loader lets the next click build a fresh request with its
            // own args instead of getting this result again.
            getLoaderManager().destroyLoader(loader.getId());
        }

        @Override
        public void onLoaderReset(Loader<LoadingResult<GameLink>> loader) {}
    };
}
