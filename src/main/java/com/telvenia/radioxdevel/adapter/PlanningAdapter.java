/*
 * Shows the programmes of one day, each row with a picture, a title and a start-to-end time built
 * from a string resource. The item list and the day key are held by reference and replaced
 * together through setItems. A tap creates PlanningItemFragment from the tapped item and the day
 * key and puts it in the menu tab's wrapper, only when a host is set.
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
import com.telvenia.radioxdevel.fragments.PlanningItemFragment;
import com.telvenia.radioxdevel.model.PlanningItem;
import com.telvenia.radioxdevel.utils.AppUtils;

import java.util.ArrayList;

/**
 * Lists the programmes of one day; a tap opens the programme's detail in the menu tab.
 */
public class PlanningAdapter extends RecyclerView.Adapter<PlanningAdapter.PlanningViewHolder> {

    private final PlaybackController host;
    private ArrayList<PlanningItem> items;
    /**
     * Passed with the tapped item to PlanningItemFragment; setItems changes it together with the
     * items.
     */
    private String dayKey;

    public class PlanningViewHolder extends RecyclerView.ViewHolder {

        final View rootView;
        final AppCompatImageView imageView;
        final AppCompatTextView titleView;
        final AppCompatTextView timeView;

        PlanningViewHolder(View itemview) {
            super(itemview);

            rootView = itemview;
            imageView = rootView.findViewById(R.id.planning_item_imageview);
            titleView = rootView.findViewById(R.id.planning_item_title_textview);
            timeView = rootView.findViewById(R.id.planning_item_time_textview);

            // The colours are set once, when the holder is created.
            titleView.setTextColor(MainActivity.dividerColor);
            timeView.setTextColor(MainActivity.dividerColor);
        }

        void bindItem(PlanningItem item) {
            // An empty image URL shows the placeholder instead of reaching the loader.
            RequestCreator creator = Picasso.with(rootView.getContext()).load(TextUtils.isEmpty(item.imageUrl) ? null : item.imageUrl);
            // Uses the same shared transformation as the news lists. Only a placeholder is set
            // here, with no error drawable.
            creator.transform(AppUtils.getImageTransformation());
            creator.placeholder(R.drawable.grey_background);
            creator.into(imageView);

            titleView.setText(item.title);
            // The format resource takes the start time first and the end time second. For example,
            // "20:00" and "22:00" fill its two slots in that order.
            timeView.setText(rootView.getContext().getString(R.string.dashboard_date_range, item.startTime, item.endTime));
        }
    }

    /**
     * The list is kept, not copied: PlanningFragment refills the same list and hands it back
     * through setItems.
     */
    public PlanningAdapter(ArrayList<PlanningItem> items, PlaybackController host, String dayKey) {
        // No copy is made, so the rows show the caller's list as it stands at each bind.
        this.items = items;
        this.host = host;
        this.dayKey = dayKey;
    }

    /**
     * Both fields change before the redraw, so the rows and any later taps use the new list and
     * the new day key together.
     */
    public void setItems(ArrayList<PlanningItem> items, String dayKey) {
        this.items = items;
        this.dayKey = dayKey;
        notifyDataSetChanged();
    }

    @Override
    public PlanningViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_planning_item, parent, false);
        return new PlanningViewHolder(view);
    }

    @Override
    public void onBindViewHolder(PlanningViewHolder holder, final int position) {
        holder.bindItem(items.get(position));

        holder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (host != null) {
                    // The item and the day key are read when the row is tapped, from the current
                    // fields, not at bind time.
                    PlanningItemFragment fragment = PlanningItemFragment.newInstance(items.get(position), dayKey);
                    FragmentTransaction ft = ((MenuWrapperFragment) host.getFragment(MainActivity.menuTabIndex)).getChildFragmentManager().beginTransaction();
                    // The class's simple name serves as both the fragment tag and the back stack
                    // entry name.
                    ft.replace(R.id.menu_wrapper_anchor, fragment, PlanningItemFragment.class.getSimpleName());
                    // Added to the back stack so Back returns to the day's list.
                    ft.addToBackStack(PlanningItemFragment.class.getSimpleName());
                    ft.commit();
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
