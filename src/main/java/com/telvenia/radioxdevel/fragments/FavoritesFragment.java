/*
 * Keeps its own copy of the saved favorite songs, read from RadioTelveniaApplication by
 * refreshFavorites. That method runs when the view is created, when MainActivity calls it, and
 * after a remove button is tapped. The inner adapter binds rows from this list and reads editMode
 * on every bind, so switching modes needs only a full redraw. The host is set in onAttach and
 * cleared in onDetach; a row tap opens the song's detail through it.
 */
package com.telvenia.radioxdevel.fragments;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;
import com.telvenia.radiomusicacademy.R;
import com.telvenia.radioxdevel.MainActivity;
import com.telvenia.radioxdevel.PlaybackController;
import com.telvenia.radioxdevel.RadioTelveniaApplication;
import com.telvenia.radioxdevel.model.Song;

import java.util.ArrayList;

/**
 * The favorites page: the songs saved with the heart. A long tap on a song turns on the edit mode
 * (through MainActivity), where each song has a button that removes it. MainActivity finds this
 * fragment by TAG to refresh it when the favorites change.
 */
public class FavoritesFragment extends Fragment {

    public static final String TAG = FavoritesFragment.class.getSimpleName();

    /**
     * Null before attach and after detach; taps outside edit mode check it first.
     */
    private PlaybackController host;
    private final ArrayList<Song> songs = new ArrayList<>();
    /**
     * Each bind reads it to show or hide the remove buttons. While it is true, a row tap only
     * turns edit mode off and does not open the song.
     */
    private Boolean editMode = false;
    View rootView;
    RecyclerView recyclerView;
    AppCompatTextView emptyView;
    FavoritesAdapter adapter;

    public FavoritesFragment() {
    }

    public static FavoritesFragment newInstance() {
        return new FavoritesFragment();
    }

    /**
     * Before the view exists, adapter is null and only the flag changes; the first bind will read
     * it.
     */
    public void setEditMode(Boolean editMode) {
        this.editMode = editMode;
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Reads the saved favorites again; called by MainActivity when the heart changes them.
     */
    public void refreshFavorites() {
        songs.clear();
        songs.addAll(RadioTelveniaApplication.getFavoriteSongs());
        // Before onCreateView, adapter and emptyView are null, so only the list is refilled.
        // onCreateView calls this method again after creating both.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
            emptyView.setVisibility(songs.isEmpty() ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_favorites, container, false);
        recyclerView = rootView.findViewById(R.id.favorites_recycler_view);
        emptyView = rootView.findViewById(R.id.favorites_empty_textview);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // The adapter is created before the refreshFavorites call below, so that call also updates
        // the empty text's visibility.
        adapter = new FavoritesAdapter();
        recyclerView.setAdapter(adapter);
        refreshFavorites();
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().findViewById(R.id.back_imagebutton).setVisibility(View.VISIBLE);
        ((AppCompatTextView) getActivity().findViewById(R.id.main_textview_title)).setText(R.string.favorites_title);
    }

    @Override
    public void onPause() {
        super.onPause();
        getActivity().findViewById(R.id.back_imagebutton).setVisibility(View.GONE);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The activity must implement PlaybackController, or attaching fails right away with a
        // RuntimeException.
        if (context instanceof PlaybackController) {
            host = (PlaybackController) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement RadioTelveniaInterface");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        host = null;
    }

    class FavoritesAdapter extends RecyclerView.Adapter<FavoritesAdapter.SongViewHolder> {

        @Override
        public SongViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new SongViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.fragment_favorite_item, parent, false));
        }

        @Override
        public void onBindViewHolder(final SongViewHolder holder, int position) {
            final Song song = songs.get(position);
            // The cover URL is used first, then the song's image, and the dummy path when both are
            // empty.
            String url = !TextUtils.isEmpty(song.coverUrl) ? song.coverUrl : song.image;
            if (TextUtils.isEmpty(url)) url = "asd";
            Picasso.with(holder.itemView.getContext()).load(url)
                    .placeholder(R.drawable.grey_background).error(R.mipmap.ic_launcher).into(holder.coverView);
            holder.titleView.setText(song.title);
            holder.artistView.setText(song.artist);
            // A null album, or the literal text "null", shows as blank. For example, album "null"
            // gives an empty label.
            holder.labelView.setText(song.album != null && !song.album.equals("null") ? song.album : "");
            holder.removeButton.setVisibility(editMode ? View.VISIBLE : View.GONE);
            holder.removeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Removes the song through its own method, using the view's context, then
                    // reads the saved list again. The row disappears, and the empty text appears
                    // if it was the last song.
                    song.removeFromFavoriteList(v.getContext());
                    refreshFavorites();
                }
            });
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // In edit mode a tap leaves edit mode. Otherwise it opens the song's detail if
                    // the host is attached.
                    if (editMode) {
                        setEditMode(false);
                    } else if (host != null) {
                        host.showSongDetail(song, true);
                    }
                }
            });
            // A long tap goes to MainActivity's onFavoriteRecordLongClick through the host cast.
            // Returning true marks it as handled, so no click follows it.
            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    ((MainActivity) host).onFavoriteRecordLongClick(v);
                    return true;
                }
            });
        }

        @Override
        public int getItemCount() {
            return songs.size();
        }

        class SongViewHolder extends RecyclerView.ViewHolder {
            final AppCompatImageView coverView;
            final AppCompatTextView titleView;
            final AppCompatTextView artistView;
            final AppCompatTextView labelView;
            final AppCompatImageButton removeButton;

            SongViewHolder(View view) {
                super(view);
                coverView = view.findViewById(R.id.song_cover);
                titleView = view.findViewById(R.id.song_title);
                artistView = view.findViewById(R.id.artist_name);
                labelView = view.findViewById(R.id.label_name);
                removeButton = view.findViewById(R.id.optional_img);
                // The title takes the secondary colour; the artist and label take the divider
                // colour.
                titleView.setTextColor(MainActivity.secondaryColor);
                artistView.setTextColor(MainActivity.dividerColor);
                labelView.setTextColor(MainActivity.dividerColor);
            }
        }
    }
}
