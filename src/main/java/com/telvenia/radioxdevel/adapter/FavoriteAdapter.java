/*
 * Shows the favourite songs in a RecyclerView and turns a tap into either playback or a detail
 * view. onBindViewHolder fills a FavoriteViewHolder from the song list and attaches the click
 * listeners. A tap on a song with a media link converts it to a Podcast and hands it to playSong.
 * playSong stops the PlayFragment and, only if that fragment's position lock is held at that
 * moment, waits 1100 ms. It then makes the song the application's current station and reloads the
 * player. Songs without media open the controller's song detail screen instead, and with a null
 * controller taps do nothing.
 */
package com.telvenia.radioxdevel.adapter;

import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import com.telvenia.radiomusicacademy.R;
import com.telvenia.radioxdevel.MainActivity;
import com.telvenia.radioxdevel.PlaybackController;
import com.telvenia.radioxdevel.RadioTelveniaApplication;
import com.telvenia.radioxdevel.fragments.PlayFragment;
import com.telvenia.radioxdevel.model.Podcast;
import com.telvenia.radioxdevel.model.Song;
import com.telvenia.radioxdevel.utils.AppUtils;

import java.util.ArrayList;

/**
 * FavoriteViewFragment items.
 *
 */
public class FavoriteAdapter extends RecyclerView.Adapter<FavoriteAdapter.FavoriteViewHolder> {

    /**
     * Held by reference, not copied, so the rows and the count follow whatever the caller's list
     * holds when the adapter is next notified.
     */
    private final ArrayList<Song> songs;
    private ArrayList<Song> displayedSongs = new ArrayList<>();
    private final PlaybackController callbacks;

    /**
     * displayedSongs gets a snapshot of the songs at construction time; later changes to songs do
     * not reach it.
     */
    public FavoriteAdapter(ArrayList<Song> songs, PlaybackController callbacks) {
        this.songs = songs;
        this.callbacks = callbacks;
        this.displayedSongs.addAll(this.songs);
    }

    // "Create new views (invoked by the layout manager)"

    @Override
    public FavoriteViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // inflate a new item view
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_favorite_item, parent, false);
        return new FavoriteViewHolder(v);
    }

    /**
     * Only called with a non-null controller, as its one caller checks; the controller must return
     * a PlayFragment for playTabIndex or the cast throws ClassCastException.
     */
    private void playSong(final Podcast song) {
        final PlayFragment playFragment = (PlayFragment) callbacks.getFragment(MainActivity.playTabIndex);
        playFragment.stopPlayback();
        playFragment.resumeAfterPause = true;
        // wait for the player to release its lock before switching station
        long delay = 1100;
        // tryLock is only a probe: if the lock is free it is released at once and the switch runs
        // with no delay; if another thread holds it, the switch is pushed back 1100 ms instead of
        // blocking the click thread.
        if(playFragment.positionLock.tryLock()) {
            delay=0;
            playFragment.positionLock.unlock();
        }

        // A Handler built without a Looper binds to the calling thread's Looper, here the click's
        // main thread, so the station change, tab switch and reload run there in that order, and
        // even with zero delay only after the current click handling returns.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                RadioTelveniaApplication.currentStation = song;
                callbacks.selectTab(MainActivity.playTabIndex);
                callbacks.reloadPlayer();
            }
        }, delay);
    }

    // "Provide a reference to the views for each data item"
    // "Complex data items may need more than one view per item, and"
    // "you provide access to all the views for a data item in a view holder"

    public class FavoriteViewHolder extends RecyclerView.ViewHolder {
        final View itemView;
        final AppCompatImageView coverView;
        final AppCompatTextView titleView;
        final AppCompatTextView artistView;
        final AppCompatTextView labelView;
        final AppCompatTextView positionView;
        final LinearLayout positionLayout;
        Song song;


        FavoriteViewHolder(View view) {
            super(view);
            itemView = view;
            coverView = (AppCompatImageView) itemView.findViewById(R.id.song_cover);
            titleView = (AppCompatTextView) itemView.findViewById(R.id.song_title);
            artistView = (AppCompatTextView) itemView.findViewById(R.id.artist_name);
            labelView = (AppCompatTextView) itemView.findViewById(R.id.label_name);

            AppCompatImageButton optionalView = (AppCompatImageButton) itemView.findViewById(R.id.optional_img);
            positionLayout = (LinearLayout) itemView.findViewById(R.id.favorite_item_pos_layout);
            AppCompatImageView trendView = (AppCompatImageView) itemView.findViewById(R.id.favorite_item_trend_imageview);
            positionView = (AppCompatTextView) itemView.findViewById(R.id.favorite_item_pos_textview);

            // The position column is always shown in this list, and colours come from static
            // MainActivity values read once when the holder is created, so a holder keeps the
            // colours it was made with.
            positionLayout.setVisibility(View.VISIBLE);
            positionView.setTextColor(MainActivity.dividerColor);
            titleView.setTextColor(MainActivity.secondaryColor);
            artistView.setTextColor(MainActivity.dividerColor);
            labelView.setTextColor(MainActivity.dividerColor);
        }

        /**
         * Runs on every rebind of a recycled holder, so each view is set on every path, blanks
         * included, so no text from the previous song is left behind.
         */
        void bind(Song song) {
            this.song = song;
            String url = song.image;
            // TextUtils.isEmpty is true for both null and "", so either is swapped for a non-empty
            // dummy path and the request still goes through Picasso's placeholder and error
            // handling.
            if (TextUtils.isEmpty(url)) url = "asd";
            RequestCreator rc = Picasso.with(itemView.getContext()).load(url);
            // fit() waits until coverView has been measured and scales to its bounds; the shared
            // resize transformation from AppUtils then runs on the result.
            rc.fit();
            rc.transform(AppUtils.createResizeTransformation());
            rc.placeholder(R.drawable.grey_background);
            rc.error(R.mipmap.ic_launcher);
            rc.into(this.coverView);
            titleView.setText(song.title);
            artistView.setText(song.artist);
            // A literal "null" string counts as no album just like null and empty, e.g. album
            // "null" shows an empty label.
            if (song.album != null && !song.album.equals("") && !song.album.equals("null"))
                labelView.setText(song.album);
            else labelView.setText("");

            // An absent or empty position shows as a blank column.
            if (song.position != null && !song.position.equals(""))
                positionView.setText(song.position);
            else positionView.setText("");
        }

        /**
         * Reads the bound song's title, so it relies on bind having run first.
         */
        @Override
        public String toString() {
            return super.toString() + " '" + this.song.title + '\'';
        }
    }

    // "Replace the contents of a view (invoked by the layout manager)"

    @Override
    public void onBindViewHolder(final FavoriteViewHolder holder, final int position) {
        // "- get element from your dataset at this position"
        // "- replace the contents of the view with that element"

        holder.bind(songs.get(position));
        // The listener reads holder.song at tap time rather than capturing the bound song, so
        // after recycling it acts on whatever the holder shows then.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callbacks != null) {
                    // An empty media string marks a song without a playable link
                    // (SongBuilder.setMedia also maps "null" to ""); playable songs are rebuilt as
                    // a Podcast since playSong stores them as the current station.
                    if (!holder.song.media.equals("")) {
                        Podcast currentSong = Podcast.PodcastBuilder.fromSong(holder.song).build();
                        playSong(currentSong);
                    }
                    else
                        callbacks.showSongDetail(holder.song,true);
                }
            }
        });

        // Returning false leaves the long press unconsumed, so the view's default long-press
        // handling still runs.
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return false;
            }
        });

    }

    // "Return the size of your dataset (invoked by the layout manager)"

    @Override
    public int getItemCount() {
        // Counts the same list onBindViewHolder indexes, so every bound position exists in it.
        return songs.size();
    }


}
