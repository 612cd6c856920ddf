/*
 * Fetches the last-songs JSON from the URL in the config through
 * RadioTelveniaApplication.requestJson, once when the view is created and again on each pull to
 * refresh. On success the response is parsed into songs, which replace the contents of the shared
 * list in place before the adapter redraws; the adapter holds that same list object. The success
 * handler and the error handler both stop the refresh spinner.
 */
package com.telvenia.radioxdevel.fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.telvenia.radiomusicacademy.R;
import com.telvenia.radioxdevel.MainActivity;
import com.telvenia.radioxdevel.RadioTelveniaApplication;
import com.telvenia.radioxdevel.adapter.DividerDecoration;
import com.telvenia.radioxdevel.model.AppConfig2;
import com.telvenia.radioxdevel.model.Song;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The songs played last, read from the config's last-songs feed; one row per song.
 */
public class LastSongsFragment extends Fragment {

    public static final String LOG_TAG = LastSongsFragment.class.getSimpleName();

    View rootView;
    /**
     * SongAdapter shares this list by reference, so it is only ever cleared and refilled in place,
     * never reassigned.
     */
    private final ArrayList<Song> songs = new ArrayList<>();
    private SongAdapter adapter;
    private SwipeRefreshLayout swipeRefreshLayout;

    public LastSongsFragment() {
    }

    public static LastSongsFragment newInstance() {
        return new LastSongsFragment();
    }

    /**
     * Created with the fragment and reused for every request. It uses adapter and
     * swipeRefreshLayout, which onCreateView sets before the first request is sent.
     */
    private Response.Listener<JSONObject> songsResponseListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
            try {
                // The response is parsed before the list is cleared, so a parse failure leaves the
                // old rows on screen.
                ArrayList<Song> parsed = Song.parseSongsFromTitles(response);
                songs.clear();
                songs.addAll(parsed);
                adapter.notifyDataSetChanged();
            } catch (JSONException | IllegalStateException e) {
                Log.e(LOG_TAG, e.toString());
            } finally {
                // Runs whether parsing succeeds or throws, so the spinner stops in both cases.
                swipeRefreshLayout.setRefreshing(false);
            }
        }
    };

    private Response.ErrorListener songsErrorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            Log.d(LOG_TAG, "Last songs " + error.toString());
            // On a network or server error the list is left unchanged; only the spinner stops.
            swipeRefreshLayout.setRefreshing(false);
        }
    };

    private void loadSongs() {
        AppConfig2 lastSongs = RadioTelveniaApplication.getRadioResult().getLastSongsTab();
        // No request is sent when the config has no last-songs entry or its URL is null or empty.
        if (lastSongs != null && lastSongs.url != null && !lastSongs.url.equals("")) {
            RadioTelveniaApplication.requestJson(lastSongs.url, songsResponseListener, songsErrorListener);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        ((AppCompatImageButton) getActivity().findViewById(R.id.back_imagebutton)).setVisibility(View.GONE);
    }

    @Override
    public void onResume() {
        super.onResume();
        ((AppCompatImageButton) getActivity().findViewById(R.id.back_imagebutton)).setVisibility(View.VISIBLE);
        ((AppCompatTextView) getActivity().findViewById(R.id.main_textview_title)).setText(R.string.menu_last_songs);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_last_songs, container, false);

        RecyclerView recyclerView = rootView.findViewById(R.id.last_songs_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(rootView.getContext()));
        recyclerView.addItemDecoration(new DividerDecoration());
        // The adapter is created before the first loadSongs call, so the response handler can
        // notify it.
        adapter = new SongAdapter(songs);
        recyclerView.setAdapter(adapter);

        swipeRefreshLayout = rootView.findViewById(R.id.last_songs_swipe_refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadSongs();
            }
        });

        // The first load starts at view creation, without a pull from the user.
        loadSongs();
        return rootView;
    }

    /**
     * A static class holding only the list it is given, with no reference to the fragment.
     */
    static class SongAdapter extends RecyclerView.Adapter<SongAdapter.SongViewHolder> {

        private final ArrayList<Song> songs;

        static class SongViewHolder extends RecyclerView.ViewHolder {
            final AppCompatTextView titleView;
            final AppCompatTextView artistView;

            SongViewHolder(View itemView) {
                super(itemView);
                titleView = itemView.findViewById(R.id.last_songs_title_textview);
                artistView = itemView.findViewById(R.id.last_songs_artist_textview);
                // The colours are set once, when the holder is created.
                titleView.setTextColor(MainActivity.dividerColor);
                artistView.setTextColor(MainActivity.dividerColor);
            }
        }

        SongAdapter(ArrayList<Song> songs) {
            this.songs = songs;
        }

        @Override
        public SongViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_last_songs_item, parent, false);
            return new SongViewHolder(view);
        }

        @Override
        public void onBindViewHolder(SongViewHolder holder, int position) {
            Song song = songs.get(position);
            holder.titleView.setText(song.title);
            holder.artistView.setText(song.artist);
        }

        @Override
        public int getItemCount() {
            return songs.size();
        }
    }
}
