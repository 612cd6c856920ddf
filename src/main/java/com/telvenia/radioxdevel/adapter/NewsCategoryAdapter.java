/*
 * Shows one row per news category and opens that category's items in the menu tab when a row is
 * tapped. The constructor and setCategories copy the map's keys into categoryNames, so a row
 * position and the map's sorted key order always agree. Each row shows the category name and the
 * picture of the category's first item, loaded through Picasso. A tap works only when a host is
 * set: it takes the menu tab's wrapper fragment from the host and swaps NewsListFragment in,
 * passing the whole map and the row position.
 */
package com.telvenia.radioxdevel.adapter;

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
import com.telvenia.radioxdevel.fragments.NewsListFragment;
import com.telvenia.radioxdevel.model.NewsItem;
import com.telvenia.radioxdevel.utils.AppUtils;

import java.util.ArrayList;
import java.util.TreeMap;

/**
 * Lists news categories by name, one row per key of the map, in the map's sorted key order; a tap
 * opens that category's items in the menu tab.
 */
public class NewsCategoryAdapter extends RecyclerView.Adapter<NewsCategoryAdapter.CategoryViewHolder> {

    /**
     * May be null; the list still shows, but taps do nothing.
     */
    private final PlaybackController host;
    /**
     * Maps a row to its category name in the TreeMap's key order. For example, keys "Sport" and
     * "Culture" give the list ["Culture", "Sport"], so row 0 is "Culture".
     */
    private ArrayList<String> categoryNames = new ArrayList<>();
    /**
     * Held by reference, not copied. bindCategory looks up each category's items here, so the map
     * must hold every name that is in categoryNames.
     */
    private TreeMap<String, ArrayList<NewsItem>> categories;

    public class CategoryViewHolder extends RecyclerView.ViewHolder {

        final View rootView;
        final AppCompatImageView thumbnailView;
        final AppCompatTextView titleView;
        String currentCategory;

        CategoryViewHolder(View itemview) {

            super(itemview);

            rootView = itemview;
            thumbnailView = (AppCompatImageView) rootView.findViewById(R.id.news_category_thumbnail_imageview);
            titleView = (AppCompatTextView) rootView.findViewById(R.id.news_category_title_textview);

            // The colour is set once per holder, when it is created, from MainActivity's static
            // divider colour; binding does not set it again.
            titleView.setTextColor(MainActivity.dividerColor);

        }

        /**
         * Stores the category for toString, then fills the picture and the title. A category with
         * no items gives a null URL, which then takes the dummy path below.
         */
        void bindCategory(String category) {

            currentCategory = category;

            // The first item of a category supplies the thumbnail
            String imageUrl = !categories.get(category).isEmpty() ? categories.get(category).get(0).imageUrl : null;

            // dummy path used when there is no image URL
            if (TextUtils.isEmpty(imageUrl)) { imageUrl = "asd"; }

            // Uses the app's shared image transformation. The grey placeholder shows while the
            // picture loads, and the launcher icon shows if loading fails.
            RequestCreator creator = Picasso.with(rootView.getContext()).load(imageUrl);
            creator.transform(AppUtils.getImageTransformation());
            creator.placeholder(R.drawable.grey_background);
            creator.error(R.mipmap.ic_launcher);
            creator.into(thumbnailView);

            titleView.setText(category);

        }

        @Override
        public String toString() {
            return super.toString() + " '" + currentCategory + "'";
        }
    }

    /**
     * The keys are copied once, here. Later changes to the map reach the rows only through
     * setCategories.
     */
    public NewsCategoryAdapter(TreeMap<String, ArrayList<NewsItem>> categories, PlaybackController host) {
        this.categories = categories;
        categoryNames.addAll(categories.keySet());
        this.host = host;
    }

    /**
     * Replaces the map and builds a new name list from it, so both follow the same key order.
     * notifyDataSetChanged then rebinds every row.
     */
    public void setCategories(TreeMap<String, ArrayList<NewsItem>> categories) {

        this.categories = categories;
        categoryNames = new ArrayList<>(categories.keySet());
        this.notifyDataSetChanged();
    }

    @Override
    public CategoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View categoryView = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_news_category_item, parent, false);

        return new CategoryViewHolder(categoryView);

    }

    @Override
    public void onBindViewHolder(CategoryViewHolder holder, final int position) {

        // The name is taken by position; bindCategory then reads that category's items from the
        // map.
        holder.bindCategory(categoryNames.get(position));

        holder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (host != null) {

                    // The transaction runs in the menu wrapper's child fragment manager, so the
                    // news list replaces content only inside the menu tab's anchor.
                    FragmentTransaction transaction = ((MenuWrapperFragment) host.getFragment(MainActivity.menuTabIndex)).getChildFragmentManager().beginTransaction();
                    // The position indexes the same sorted key order as categoryNames.
                    transaction.replace(R.id.menu_wrapper_anchor, NewsListFragment.newInstance(categories, position), NewsListFragment.TAG);
                    // Added to the back stack so Back returns to the category list.
                    transaction.addToBackStack(NewsListFragment.TAG);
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
