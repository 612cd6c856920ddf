/*
 * Lists podcasts in a RecyclerView, each row with a thumbnail, a title and an optional
 * description. A click picks one of three outcomes from the podcast's fields: a playlist id opens
 * a details fragment, a non-empty video list opens a video list fragment, and otherwise a usable
 * audio URL is passed to the host after a short delay. Both fragments replace the content of the
 * menu tab's container, go on the back stack, and receive the whole list plus the clicked index.
 */
package com.telvenia.radioxdevel.adapter;

import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import com.telvenia.radiomusicacademy.R;
import com.telvenia.radioxdevel.MainActivity;
import com.telvenia.radioxdevel.PlaybackController;
import com.telvenia.radioxdevel.fragments.MenuWrapperFragment;
import com.telvenia.radioxdevel.fragments.PodcastDetailsFragment;
import com.telvenia.radioxdevel.fragments.PodcastVideoListFragment;
import com.telvenia.radioxdevel.model.Podcast;
import com.telvenia.radioxdevel.utils.AppUtils;

import java.util.ArrayList;

public class PodcastAdapter extends RecyclerView.Adapter<PodcastAdapter.PodcastViewHolder> {

    /**
     * Held by reference; binding, click handling and getItemCount all read this list.
     */
    private final ArrayList<Podcast> podcasts;
    private final PlaybackController host;

    /**
     * A separate copy made in the constructor; setItems replaces its contents and notifies, while
     * rows are still read from podcasts.
     */
    private ArrayList<Podcast> items = new ArrayList<>();

    public class PodcastViewHolder extends RecyclerView.ViewHolder {

        final View rootView;
        final AppCompatImageView thumbnailView;
        final AppCompatTextView titleView;
        final AppCompatTextView contentView;
        Podcast podcast;

        PodcastViewHolder(View itemview) {

            super(itemview);

            rootView = itemview;
            thumbnailView = (AppCompatImageView) rootView.findViewById(R.id.podcast_thumbnail_imageview);
            titleView = (AppCompatTextView)rootView.findViewById(R.id.podcast_title_textview);
            contentView = (AppCompatTextView)rootView.findViewById(R.id.podcast_content_textview);

            titleView.setTextColor(MainActivity.dividerColor);
            contentView.setTextColor(MainActivity.dividerColor);

        }

        void bind (Podcast podcast) {

            this.podcast = podcast;
            // imageUrl must not be null, because equals is called on it; an empty string gives the
            // dummy path, so the error image appears.
            String imageUrl = podcast.imageUrl;
            // dummy path used when there is no image URL
            if (imageUrl.equals("")) { imageUrl = "asd";  }

            RequestCreator creator = Picasso.with(rootView.getContext()).load(imageUrl);
            creator.transform(AppUtils.getImageTransformation());
            creator.placeholder(R.drawable.grey_background);
            // Failed loads here show the launcher icon, not a station logo.
            creator.error(R.mipmap.ic_launcher);
            creator.into(thumbnailView);

            titleView.setText(podcast.title);

            // Both branches set visibility because holders are recycled: a row without a
            // description must not leave the view hidden for a later row that has one.
            if (TextUtils.isEmpty(podcast.description)) {

                contentView.setVisibility(View.GONE);

            } else {

                contentView.setVisibility(View.VISIBLE);
                contentView.setText(podcast.description);

            }

        }

        @Override
        public String toString() {
            return super.toString() + " '" + podcast.title + "'";
        }
    }

    public PodcastAdapter(ArrayList<Podcast> podcasts, PlaybackController host) {
        this.podcasts = podcasts;
        this.host = host;
        items.addAll(podcasts);
    }

    public void setItems(ArrayList<Podcast> newItems) {

        items.clear();
        items.addAll(newItems);
        notifyDataSetChanged();

    }

    @Override
    public PodcastViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View podcastView = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_podcast_item,parent,false);

        return new PodcastViewHolder(podcastView);

    }

    @Override
    public void onBindViewHolder(PodcastViewHolder holder, final int position) {

        holder.bind(podcasts.get(position));

        holder.rootView.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        if (host != null) {

                            FragmentTransaction fm;

                            // A playlist id comes first, so such a podcast opens details even if
                            // it also has videos or an audio URL.
                            if (!TextUtils.isEmpty(podcasts.get(position).playlistId)) {
                                fm = ((MenuWrapperFragment)host.getFragment(MainActivity.menuTabIndex)).getChildFragmentManager().beginTransaction();
                                fm.replace(R.id.menu_wrapper_anchor, PodcastDetailsFragment.newInstance(podcasts,position), PodcastDetailsFragment.TAG);
                                fm.addToBackStack(PodcastDetailsFragment.TAG);
                                fm.commit();
                            } else {

                                // getVideos() must not return null here; the return after commit
                                // keeps the audio path from also running.
                                if (!podcasts.get(position).getVideos().isEmpty()) {

                                    fm = ((MenuWrapperFragment)host.getFragment(MainActivity.menuTabIndex)).getChildFragmentManager().beginTransaction();
                                    fm.replace(R.id.menu_wrapper_anchor, PodcastVideoListFragment.newInstance(podcasts,position), PodcastVideoListFragment.TAG);
                                    fm.addToBackStack(PodcastVideoListFragment.TAG);
                                    fm.commit();
                                    return;
                                }

                                if (!TextUtils.isEmpty(podcasts.get(position).playlistId)) { return; }
                                if (TextUtils.isEmpty(podcasts.get(position).audioUrl)) { return; }
                                final Podcast podcast = podcasts.get(position);
                                // Example: playlistId "", no videos and audioUrl "null" returns
                                // here without opening anything, just as a null or empty audioUrl
                                // returns one line above.
                                if (podcast.audioUrl.equals("") || podcast.audioUrl.equals("null")) { return; }

                                // The audio URL is opened 250 ms later through a Handler on the
                                // main thread, not inside the click itself.
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        host.openUrl(podcast.audioUrl);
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

                // Long clicks are left unconsumed, as in the news list.
                return false;
            }
        });

    }

    @Override
    public int getItemCount() {
        return podcasts.size();
    }
}
