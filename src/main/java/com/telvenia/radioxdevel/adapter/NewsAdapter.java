/*
 * Lists video news items in a RecyclerView, each row showing an image, a title and a play icon.
 * Rows are read by position from the list given to the constructor, which also builds the station
 * logo, or its default bitmap, once as the image shown when a load fails. A click on an item whose
 * URL is a YouTube embed link stops playback in the play tab and then asks the host to open that
 * URL after a short delay; clicks on other items do nothing.
 */
package com.telvenia.radioxdevel.adapter;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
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
import com.telvenia.radioxdevel.PlayVideoActivity;
import com.telvenia.radioxdevel.PlaybackController;
import com.telvenia.radioxdevel.RadioTelveniaApplication;
import com.telvenia.radioxdevel.fragments.PlayFragment;
import com.telvenia.radioxdevel.model.VideoPodcast;
import com.telvenia.radioxdevel.utils.AppUtils;

import java.util.ArrayList;

public class NewsAdapter extends RecyclerView.Adapter<NewsAdapter.NewsViewHolder> {

    /**
     * Held by reference; binding, click handling and getItemCount all read this list.
     */
    private final ArrayList<VideoPodcast> newsItems;
    private final PlaybackController host;

    private ArrayList<VideoPodcast> items = new ArrayList<>();

    /**
     * Picasso's error image for every row.
     */
    private Drawable placeholder;

    public class NewsViewHolder extends RecyclerView.ViewHolder {

        final View rootView;
        final AppCompatImageView thumbnailView;
        final AppCompatTextView titleView;
        final AppCompatTextView pubDateView;
        final AppCompatTextView darkLayerView;
        final AppCompatImageView playIconView;
        final LinearLayout titleLayout;

        VideoPodcast newsItem;

        NewsViewHolder(View itemview) {

            super(itemview);

            rootView = itemview;
            thumbnailView = (AppCompatImageView) rootView.findViewById(R.id.news_img_imageview);
            playIconView = (AppCompatImageView)rootView.findViewById(R.id.news_item_play_imageview);
            darkLayerView = (AppCompatTextView)rootView.findViewById(R.id.news_dark_layer);
            titleLayout = (LinearLayout)rootView.findViewById(R.id.news_item_title_layout);
            pubDateView = (AppCompatTextView)rootView.findViewById(R.id.news_pub_date_textview);
            titleView = (AppCompatTextView)rootView.findViewById(R.id.news_title_textview);

            titleView.setTextColor(MainActivity.dividerColor);

        }

        void bind (VideoPodcast newsItem, int position) {

            this.newsItem = newsItem;
            // A null or empty image URL is replaced by the dummy path, so the row falls through to
            // the error image.
            String imageUrl = newsItem.image;

            // dummy path used when there is no image URL
            if (TextUtils.isEmpty(imageUrl)) { imageUrl = "asd";  }

            RequestCreator creator = Picasso.with(rootView.getContext()).load(imageUrl);
            creator.transform(AppUtils.getImageTransformation());
            creator.placeholder(R.drawable.grey_background);
            creator.error(placeholder);
            creator.into(thumbnailView);

            // The play icon shows whenever the item has any URL, even one the click handler will
            // not act on.
            playIconView.setVisibility(TextUtils.isEmpty(newsItem.url) ? View.GONE : View.VISIBLE);
            // Each bind hides the publication date and shows the dark layer, so recycled holders
            // always end up in the same state.
            pubDateView.setVisibility(View.GONE);
            darkLayerView.setVisibility(View.VISIBLE);


            String title = newsItem.title;

            if (!TextUtils.isEmpty(title)) {

                titleView.setText(title);
                titleLayout.setVisibility(View.VISIBLE);

            } else {

                // Hidden for an item without a title; shown again above, as holders are recycled.
                titleLayout.setVisibility(View.GONE );

            }

        }

        @Override
        public String toString() {
            return super.toString() + " '" + newsItem.title + "'";
        }
    }

    public NewsAdapter(ArrayList<VideoPodcast> newsItems, PlaybackController host) {

        this.newsItems = newsItems;
        this.host = host;
        items.addAll(newsItems);

        Bitmap logoBitmap = RadioTelveniaApplication.getRadioResult().getLogo();

        if (logoBitmap == null) {

            logoBitmap = RadioTelveniaApplication.getRadioResult().getDefaultBitmap();

        }

        // host must be a MainActivity, as its resources are read through a cast.
        placeholder = new BitmapDrawable(((MainActivity)host).getResources(), logoBitmap);

    }

    @Override
    public NewsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View newsItemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_news_item,parent,false);

        return new NewsViewHolder(newsItemView);

    }

    @Override
    public void onBindViewHolder(NewsViewHolder holder, final int position) {

        holder.bind(newsItems.get(position), position);

        holder.rootView.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        if (host != null) {

                            // Read again at click time from newsItems, using the position captured
                            // when the row was bound.
                            String url = newsItems.get(position).url;


                            if (!TextUtils.isEmpty(url) &&  url.toLowerCase().contains("youtube.com/embed/") ) {

                                // If the play tab has no fragment, the stop steps are skipped and
                                // the URL is still opened.
                                PlayFragment playFragment = (PlayFragment) host.getFragment(MainActivity.playTabIndex);

                                if (playFragment != null) {
                                    // Audio and video are both stopped, and the saved playing flag
                                    // is cleared, before anything is opened.
                                    playFragment.stopPlayback();
                                    playFragment.stopVideo();

                                    PlayVideoActivity.setSavedPlaying(false);
                                }

                                // The Handler uses the looper of the thread running onClick, the
                                // main thread, so openUrl runs there 250 ms after the stop calls.
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        host.openUrl(url);
                                    }
                                }, 250L);
                            }
                        }
                    }
                }
        );

        holder.rootView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {

                // Returning false leaves the long click unconsumed.
                return false;
            }
        });

    }


    @Override
    public int getItemCount() {
        return newsItems.size();
    }


}
