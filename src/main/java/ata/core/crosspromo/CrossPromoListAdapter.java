/*
 * Backs the vertical promo list: one row per promo, plus one footer row at the end. A promo row
 * shows logo, title and description, and then either an install-state icon or, for the row whose
 * link is loading, a spinner. Tapping a row or its icon reports the promo to the listener with
 * clicked view 1. The fragment drives the spinner through setLoadingPosition with a promo id and
 * through stopLoading.
 */
package ata.core.crosspromo;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import ata.core.R;
import ata.core.clients.Client;
import ata.core.util.ImageLoadingUtils;
import ata.core.util.Utility;

import java.util.List;

class CrossPromoListAdapter extends RecyclerView.Adapter<CrossPromoListAdapter.ViewHolder> {
    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        final ImageView icon;
        final TextView title;
        final TextView description;
        final ImageView stateIcon;
        final View loadingIndicator;

        ViewHolder(View view) {
            super(view);
            this.icon = (ImageView) view.findViewById(R.id.icon);
            this.title = (TextView) view.findViewById(R.id.title);
            this.description = (TextView) view.findViewById(R.id.description);
            this.stateIcon = (ImageView) view.findViewById(R.id.state_icon);

            // Only the promo layout has a state icon; footer rows find null and so get no click
            // handling.
            if (this.stateIcon != null) {
                this.stateIcon.setOnClickListener(this);
                view.setOnClickListener(this);
            }

            this.loadingIndicator = view.findViewById(R.id.loading_indicator);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition gives the holder's current position, so the promo matches the row
            // even after the list changes.
            CrossPromo promo = promos.get(getAdapterPosition());
            listener.onGamePromoClick(promo, 1);
        }
    }

    private static final int NONE = -1;

    /**
     * View types are layout resource ids, which onCreateViewHolder inflates directly.
     */
    private static final int TYPE_PROMO = R.layout.list_item_game;
    private static final int TYPE_FOOTER = R.layout.list_item_ata_logo;

    private final List<CrossPromo> promos;
    private final Client remoteClient;
    private final long cacheId;
    private final CrossPromoClickListener listener;

    /**
     * An index into promos, unlike the promo id that setLoadingPosition receives.
     */
    private int loadingPosition = NONE;

    public CrossPromoListAdapter(List<CrossPromo> promos, Client remoteClient, long cacheId, CrossPromoClickListener listener) {
        this.promos = promos;
        this.remoteClient = remoteClient;
        this.cacheId = cacheId;
        this.listener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(viewType, parent, false);
        ViewHolder vh = new ViewHolder(view);
        return vh;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // The last position is the footer, which needs no binding.
        boolean isFooter = position >= getItemCount() - 1;
        if (!isFooter) {
            CrossPromo promo = promos.get(position);
            // The generic logo is set first, so a recycled row does not show the previous game's
            // logo while the new one loads.
            holder.icon.setImageResource(R.drawable.ic_generic_game_logo);
            ImageLoadingUtils.loadImage(holder.icon, promo.logo, remoteClient, cacheId);
            holder.title.setText(promo.title);
            holder.description.setText(promo.description);

            if (position == loadingPosition) {
                holder.stateIcon.setVisibility(View.GONE);
                holder.loadingIndicator.setVisibility(View.VISIBLE);
            } else {
                holder.stateIcon.setVisibility(View.VISIBLE);
                holder.loadingIndicator.setVisibility(View.GONE);

                boolean isAppInstalled = Utility.isAppInstalled(holder.itemView.getContext(), promo.packageName);

                // An installed game gets the downloaded image and a disabled icon; any other game
                // gets the download button.
                holder.stateIcon.setEnabled(!isAppInstalled);

                int stateIconDrawable = isAppInstalled ? R.drawable.ic_downloaded : R.drawable.btn_download;
                holder.stateIcon.setImageResource(stateIconDrawable);
            }
        }
    }

    @Override
    public int getItemCount() {
        int count = promos == null ? 0 : promos.size();
        // The footer is counted even when promos is null or empty, so the count is at least 1.
        count++;    // at the end of list, it's a footer
        return count;
    }

    @Override
    public int getItemViewType(int position) {
        boolean isFooter = position == getItemCount() - 1;
        if (isFooter)
            return TYPE_FOOTER;
        else
            return TYPE_PROMO;
    }

    void setLoadingPosition(int promoId) {
        // The previous loading row is cleared and rebound first, so at most one row shows a
        // spinner.
        if (this.loadingPosition != NONE)
            stopLoading();

        // Turns the promo id into a position: with ids 7, 12 and 30 and a promoId of 12, the
        // position becomes 1. When no id matches, the position stays NONE and no row shows a
        // spinner.
        for (int i = 0; i < promos.size(); i++) {
            if (promos.get(i).id == promoId) {
                this.loadingPosition = i;
                break;
            }
        }

        if (this.loadingPosition != NONE)
            notifyItemChanged(this.loadingPosition);
    }

    void stopLoading() {
        if (this.loadingPosition == NONE)
            return;

        // The position is kept before the reset, so the rebind sees NONE and draws the normal
        // state icon.
        int position = this.loadingPosition;
        this.loadingPosition = NONE;
        notifyItemChanged(position);
    }
}
