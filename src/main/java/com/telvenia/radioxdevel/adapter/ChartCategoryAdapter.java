package com.telvenia.radioxdevel.adapter;

import android.text.TextUtils;
import android.util.Log;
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
import com.telvenia.radioxdevel.fragments.ChartWrapperFragment;
import com.telvenia.radioxdevel.fragments.PodcastListFragment;
import com.telvenia.radioxdevel.model.Song;
import com.telvenia.radioxdevel.utils.AppUtils;

import java.util.ArrayList;
import java.util.TreeMap;

/**
 * ChartCategoryview items.
 *
 */
public class ChartCategoryAdapter extends RecyclerView.Adapter<ChartCategoryAdapter.CategoryViewHolder> {

    private TreeMap<String, ArrayList<Song>> chartsByCategory;
    private ArrayList<String> categories = new ArrayList<>();
    private ArrayList<String> allCategories = new ArrayList<>();
    private final PlaybackController callbacks;
    private static final String TAG = "a";

    public ChartCategoryAdapter(TreeMap<String, ArrayList<Song>> charts, PlaybackController callbacks) {
        this.chartsByCategory = charts;
        this.categories.addAll(this.chartsByCategory.keySet());
        this.callbacks = callbacks;
        this.allCategories.addAll(categories);
    }

    // "Create new views (invoked by the layout manager)"

    @Override
    public CategoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // inflate a new item view
        View v = LayoutInflater.from(parent.getContext())
                                  .inflate(R.layout.fragment_podcast_category_item, parent, false);
        return new CategoryViewHolder(v);
    }

    // "Replace the contents of a view (invoked by the layout manager)"

    @Override
    public void onBindViewHolder(final CategoryViewHolder holder, final int position) {
        // "- get element from your dataset at this position"
        // "- replace the contents of the view with that element"
        try {
            holder.bind(categories.get(position));
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (callbacks != null)
                    {
                        ChartWrapperFragment viewPagerFragment = (ChartWrapperFragment)callbacks.getFragment(MainActivity.chartTabIndex);

                        FragmentTransaction trans = viewPagerFragment.getChildFragmentManager().beginTransaction();
                        trans.replace(R.id.chart_wrapper_anchor,PodcastListFragment.newInstance(chartsByCategory, position),PodcastListFragment.TAG);
                        trans.addToBackStack(PodcastListFragment.TAG);
                        trans.commit();
                    }
                }
            });

        } catch (IndexOutOfBoundsException e) {
            Log.e(TAG, e.toString());
        }
    }

    // "Return the size of your dataset (invoked by the layout manager)"


    @Override
    public int getItemCount() {
        return categories.size();
    }

    public void updateCharts(TreeMap<String, ArrayList<Song>> charts) {
        this.chartsByCategory = charts;
        this.categories  = new ArrayList<>(charts.keySet());
        notifyDataSetChanged();
    }


    // "Provide a reference to the views for each data item"
    // "Complex data items may need more than one view per item, and"
    // "you provide access to all the views for a data item in a view holder"

    public class CategoryViewHolder extends RecyclerView.ViewHolder {
        final View itemView;
        final AppCompatImageView thumbnailView;
        final AppCompatTextView titleView;
        String category;

        CategoryViewHolder(View view) {
            super(view);
            itemView = view;
            thumbnailView = (AppCompatImageView) view.findViewById(R.id.podcast_category_thumbnail_imageview);
            titleView = (AppCompatTextView) itemView.findViewById(R.id.podcast_category_title_textview);

            titleView.setTextColor(MainActivity.dividerColor);
        }

        void bind(String category) {
            this.category = category;
            // the first song's image stands for the category; a dummy non-empty path is used when it has none
            String url = chartsByCategory.get(category).get(0).image;
            if (TextUtils.isEmpty(url)) {
                url = "asd";
            }
            RequestCreator rc = Picasso.with(itemView.getContext()).load(url);
            rc.transform(AppUtils.createResizeTransformation());
            rc.placeholder(R.drawable.grey_background);
            rc.error(R.mipmap.ic_launcher);
            rc.into(thumbnailView);
            this.titleView.setText(category);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + this.category + '\'';
        }
    }
}
