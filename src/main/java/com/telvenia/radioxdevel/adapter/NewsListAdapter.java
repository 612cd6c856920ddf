/*
 * Shows news items, one row each, with a thumbnail, a dark layer over it, a title and a
 * publication date; the title block and the date are hidden when the item has none. The adapter
 * keeps its own list: the constructor fills it and setItems refills the same object. A tap reads
 * the link at the tapped position and passes it to the host's openUrl after a 250 ms delay, posted
 * on a Handler of the thread that handled the tap.
 */
package com.telvenia.radioxdevel.adapter;

import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import com.telvenia.radiomusicacademy.R;
import com.telvenia.radioxdevel.MainActivity;
import com.telvenia.radioxdevel.PlaybackController;
import com.telvenia.radioxdevel.model.NewsItem;
import com.telvenia.radioxdevel.utils.AppUtils;

import java.util.ArrayList;

/**
 * Lists the items of one news category; tapping one hands its link to the host, which opens it.
 */
public class NewsListAdapter extends RecyclerView.Adapter<NewsListAdapter.NewsItemViewHolder> {

    /**
     * The adapter's own copy: the caller passes the same list to the constructor and to setItems.
     */
    private final ArrayList<NewsItem> items = new ArrayList<>();
    /**
     * May be null; taps are then ignored.
     */
    private final PlaybackController host;

    public class NewsItemViewHolder extends RecyclerView.ViewHolder {

        final View rootView;
        final AppCompatImageView thumbnailView;
        final AppCompatImageView playIconView;
        final AppCompatTextView darkLayerView;
        final LinearLayout titleLayout;
        final AppCompatTextView titleView;
        final AppCompatTextView pubDateView;
        /**
         * The last item bound to this holder; only toString reads it.
         */
        NewsItem newsItem;

        NewsItemViewHolder(View itemview) {

            super(itemview);

            rootView = itemview;
            thumbnailView = (AppCompatImageView) rootView.findViewById(R.id.news_img_imageview);
            playIconView = (AppCompatImageView) rootView.findViewById(R.id.news_item_play_imageview);
            darkLayerView = (AppCompatTextView) rootView.findViewById(R.id.news_dark_layer);
            titleLayout = (LinearLayout) rootView.findViewById(R.id.news_item_title_layout);
            titleView = (AppCompatTextView) rootView.findViewById(R.id.news_title_textview);
            pubDateView = (AppCompatTextView) rootView.findViewById(R.id.news_pub_date_textview);

            // Both colours are set once per holder, when it is created, not on each bind.
            titleView.setTextColor(MainActivity.dividerColor);
            pubDateView.setTextColor(MainActivity.dividerColor);

        }

        /**
         * Every bind sets each view's state again: the play icon is hidden, the dark layer is
         * shown, and the title and date visibility are recomputed. A recycled holder would
         * otherwise keep the previous item's state.
         */
        void bind(NewsItem newsItem) {

            this.newsItem = newsItem;
            String imageUrl = newsItem.imageUrl;

            // dummy path used when there is no image URL
            if (TextUtils.isEmpty(imageUrl)) { imageUrl = "asd"; }

            RequestCreator creator = Picasso.with(rootView.getContext()).load(imageUrl);
            creator.transform(AppUtils.getImageTransformation());
            creator.placeholder(R.drawable.grey_background);
            creator.error(R.mipmap.ic_launcher);
            creator.into(thumbnailView);

            playIconView.setVisibility(View.GONE);
            darkLayerView.setVisibility(View.VISIBLE);

            // Hides the whole title layout, not just the text, when the title is null or empty;
            // TextUtils.isEmpty treats both cases alike.
            titleLayout.setVisibility(TextUtils.isEmpty(newsItem.title) ? View.GONE : View.VISIBLE);
            titleView.setText(newsItem.title);

            // The date follows the same rule: a null or empty pubDate hides the view.
            pubDateView.setVisibility(TextUtils.isEmpty(newsItem.pubDate) ? View.GONE : View.VISIBLE);
            pubDateView.setText(newsItem.pubDate);

        }

        @Override
        public String toString() {
            return super.toString() + " '" + newsItem.title + "'";
        }
    }

    /**
     * Copies the caller's items, so changes made later to the caller's list show only after
     * setItems.
     */
    public NewsListAdapter(ArrayList<NewsItem> newsItems, PlaybackController host) {
        items.addAll(newsItems);
        this.host = host;
    }

    /**
     * Clearing and refilling keeps the same list object. notifyDataSetChanged then rebinds every
     * row.
     */
    public void setItems(ArrayList<NewsItem> newItems) {

        items.clear();
        items.addAll(newItems);
        notifyDataSetChanged();

    }

    @Override
    public NewsItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View newsItemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_news_item, parent, false);

        return new NewsItemViewHolder(newsItemView);

    }

    @Override
    public void onBindViewHolder(NewsItemViewHolder holder, final int position) {

        holder.bind(items.get(position));

        holder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (host != null) {

                    // Read when the row is tapped, at the position it was bound with, and kept in
                    // a final local so the delayed runnable can use it.
                    final String link = items.get(position).link;

                    // The link reaches the host 250 ms later, as the sibling adapters do.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Runs 250 ms after the tap. host is a final field that was checked
                            // before posting, so the same non-null object receives the link.
                            host.openUrl(link);
                        }
                    }, 250L);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
