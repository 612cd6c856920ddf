/*
 * Shows one row per podcast category in a RecyclerView, using the keys of a TreeMap from category
 * name to its podcasts, so rows follow the map's sorted key order. The constructor and
 * onCreateViewHolder both compare the category count with gridThreshold, to pick the error image
 * and the row layout. Each holder loads its category's first podcast image with Picasso. A row
 * click puts a PodcastListFragment2, built from the map and that row's index, into the menu tab's
 * container on the back stack.
 */
package com.telvenia.radioxdevel.adapter;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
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
import com.telvenia.radioxdevel.RadioTelveniaApplication;
import com.telvenia.radioxdevel.fragments.MenuWrapperFragment;
import com.telvenia.radioxdevel.fragments.PodcastListFragment2;
import com.telvenia.radioxdevel.model.Podcast;
import com.telvenia.radioxdevel.utils.AppUtils;

import java.util.ArrayList;
import java.util.TreeMap;

public class CategoryAdapter extends RecyclerView.Adapter<CategoryAdapter.CategoryViewHolder> {

    private final PlaybackController host;
    /**
     * With four or more categories the first row layout and the launcher icon are used; with
     * fewer, the second layout and the station logo.
     */
    public static final Integer gridThreshold = 4;
    /**
     * Sets row order and count; it is filled from the map's keys, so index n here is the n-th key
     * of categoryMap.
     */
    private ArrayList<String> categoryNames = new ArrayList<>();
    private ArrayList<String> categoryNamesCopy = new ArrayList<>();
    private TreeMap<String,ArrayList<Podcast>> categoryMap;
    /**
     * Chosen once in the constructor; setCategoryMap does not choose it again, even if the new
     * count crosses gridThreshold.
     */
    private Drawable placeholder;

    public class CategoryViewHolder extends RecyclerView.ViewHolder {

        final View rootView;
        final AppCompatImageView thumbnailView;
        final AppCompatTextView titleView;
        String currentCategory;

        CategoryViewHolder(View itemview) {

            super(itemview);

            rootView = itemview;
            thumbnailView = (AppCompatImageView) rootView.findViewById(R.id.podcast_category_thumbnail_imageview);
            titleView = (AppCompatTextView)rootView.findViewById(R.id.podcast_category_title_textview);

            titleView.setTextColor(MainActivity.dividerColor);

        }

        void bindCategory (String category) {

            currentCategory = category;

            // The first podcast in the category supplies the picture, and an empty list gives
            // null. Example: a first podcast with thumbnailUrl "" uses its imageUrl instead, while
            // a null thumbnailUrl skips that fallback and the dummy path below is loaded.
            String imageUrl = !categoryMap.get(category).isEmpty() ? categoryMap.get(category).get(0).thumbnailUrl : null;

            if (imageUrl != null && imageUrl.equals("")) {
                imageUrl = categoryMap.get(category).get(0).imageUrl;
            }

            // dummy path used when there is no image URL
            if (TextUtils.isEmpty(imageUrl)) { imageUrl = "asd"; }

            // Picasso shows the grey background while loading and the placeholder field if the
            // load fails, which is what categories with no usable image end up showing.
            RequestCreator creator = Picasso.with(rootView.getContext()).load(imageUrl);
            creator.transform(AppUtils.getImageTransformation());
            creator.placeholder(R.drawable.grey_background);
            creator.error(placeholder);
            creator.into(thumbnailView);

            titleView.setText(category);

        }

        @Override
        public String toString() {
            return super.toString() + " '" + currentCategory + "'";
        }
    }

    public CategoryAdapter(TreeMap<String,ArrayList<Podcast>> categoryMap , PlaybackController host) {
        this.categoryMap = categoryMap;
        categoryNames.addAll(categoryMap.keySet());
        this.host = host;

        categoryNamesCopy.addAll(categoryNames);

        // host must be a MainActivity, because both branches read its resources through a cast.
        if (categoryNames.size() >= gridThreshold) {

            placeholder = ((MainActivity) host).getResources().getDrawable(R.mipmap.ic_launcher);

        } else {

            Bitmap logoBitmap = RadioTelveniaApplication.getRadioResult().getLogo();

            // A station without a logo falls back to the default bitmap.
            if (logoBitmap == null) {

                logoBitmap = RadioTelveniaApplication.getRadioResult().getDefaultBitmap();

            }

            placeholder = new BitmapDrawable(((MainActivity)host).getResources(), logoBitmap);

        }

    }

    public void setCategoryMap(TreeMap<String,ArrayList<Podcast>> categoryMap) {

        this.categoryMap = categoryMap;
        // Rebuilt from the new keys before every row is rebound; holders created earlier keep the
        // layout chosen for them at creation.
        categoryNames = new ArrayList<>(categoryMap.keySet());
        this.notifyDataSetChanged();
    }

    @Override
    public CategoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Evaluated for each new holder, so all rows share one layout while the category count
        // stays the same.
        Integer resource = categoryNames.size() >= gridThreshold ? R.layout.fragment_podcast_category_item : R.layout.fragment_podcast_category_item_2;

        View categoryView = LayoutInflater.from(parent.getContext()).inflate(resource,parent,false);

        return new CategoryViewHolder(categoryView);

    }

    @Override
    public void onBindViewHolder(CategoryViewHolder holder, final int position) {

        // position is the index into the sorted keys; the click listener below captures it and
        // passes it with the whole map.
        holder.bindCategory(categoryNames.get(position));

        holder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (host != null) {

                    // Replaces the contents of menu_wrapper_anchor inside the menu tab's
                    // MenuWrapperFragment, and the back stack entry lets Back return to the
                    // category list.
                    FragmentTransaction transaction = ((MenuWrapperFragment)host.getFragment(MainActivity.menuTabIndex)).getChildFragmentManager().beginTransaction();
                    transaction.replace(R.id.menu_wrapper_anchor, PodcastListFragment2.newInstanceFromMap(categoryMap,position), PodcastListFragment2.TAG);
                    transaction.addToBackStack(PodcastListFragment2.TAG);
                    transaction.commit();
                }
            }
        });
    }

    @Override
    public int getItemCount() {

        return categoryNames.size();

    }
}
