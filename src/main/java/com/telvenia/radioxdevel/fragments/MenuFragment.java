/*
 * Shows the radio's sections (last songs, planning, news, podcasts and video podcasts) as cards,
 * each with the app gradient and the accent color. A card is visible only if the shared radio
 * result enables that section. A click swaps the chosen screen into the parent fragment's menu
 * anchor and adds a back stack entry. When exactly one section is enabled, onCreateView opens it
 * at once in place of the menu, with no entry. The host must implement PlaybackController, which
 * onResume uses to set the title only while the menu tab is current.
 */
package com.telvenia.radioxdevel.fragments;

import android.content.Context;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.telvenia.radiomusicacademy.R;
import com.telvenia.radioxdevel.MainActivity;
import com.telvenia.radioxdevel.PlaybackController;
import com.telvenia.radioxdevel.RadioTelveniaApplication;
import com.telvenia.radioxdevel.utils.AppUtils;

public class MenuFragment extends Fragment {

    public static final String TAG = MenuFragment.class.getSimpleName();
    View rootView;
    /**
     * Set in onAttach and cleared in onDetach, so it is non-null only between those calls;
     * onResume depends on it.
     */
    private PlaybackController activityCallback;

    /**
     * Replaces whatever sits in R.id.menu_wrapper_anchor of the parent fragment's child manager
     * and tags the new screen with its simple class name. With no parent fragment nothing happens.
     * An IllegalStateException from the transaction, such as a commit after state was saved, is
     * logged and the screen stays as it was.
     */
    private void showFragment(Fragment fragment, boolean onBackStack) {
        if (getParentFragment() != null) {
            try {
                FragmentTransaction tx = getParentFragment().getChildFragmentManager().beginTransaction();
                tx.replace(R.id.menu_wrapper_anchor, fragment, fragment.getClass().getSimpleName());
                // Card clicks pass true; the direct open of a single section passes false, so that
                // screen is not recorded as a step of its own.
                if (onBackStack) {
                    tx.addToBackStack(fragment.getClass().getSimpleName());
                }
                tx.commit();
            } catch (IllegalStateException e) {
                Log.e(TAG, e.toString());
            }
        }
    }

    /**
     * Used by every card, so popping the entry reverses the replace and puts the menu back in the
     * anchor.
     */
    private void showFragmentWithBackStack(Fragment fragment) {
        showFragment(fragment, true);
    }

    public MenuFragment() {
    }

    public static MenuFragment newInstance() {
        return new MenuFragment();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropped so the fragment holds no reference to an activity it has left.
        activityCallback = null;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The title view belongs to the activity's layout, not to this fragment's view.
        AppCompatTextView titleView = getActivity().findViewById(R.id.main_textview_title);
        // The title is set only while the menu tab is the current page, so a menu page resuming
        // off screen does not overwrite the title of the tab being shown.
        if (activityCallback.getCurrentPosition() == MainActivity.menuTabIndex) {
            titleView.setText(R.string.tab_menu_name);
        }
    }

    /**
     * Each section has four views: its card, which takes clicks and sets visibility, its inner
     * layout with the gradient, its icon and its label in the accent color. All are looked up in
     * onCreateView.
     */
    CardView lastSongsCard;
    CardView planningCard;
    CardView newsCard;
    CardView podcastCard;
    CardView videoPodcastCard;

    LinearLayout lastSongsLayout;
    LinearLayout planningLayout;
    LinearLayout newsLayout;
    LinearLayout podcastLayout;
    LinearLayout videoPodcastLayout;

    AppCompatImageView lastSongsImage;
    AppCompatImageView planningImage;
    AppCompatImageView newsImage;
    AppCompatImageView podcastImage;
    AppCompatImageView videoPodcastImage;

    AppCompatTextView lastSongsText;
    AppCompatTextView planningText;
    AppCompatTextView newsText;
    AppCompatTextView podcastText;
    AppCompatTextView videoPodcastText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_menu, container, false);

        lastSongsCard = rootView.findViewById(R.id.menu_last_songs_card_view);
        planningCard = rootView.findViewById(R.id.menu_planning_card_view);
        newsCard = rootView.findViewById(R.id.menu_news_card_view);
        podcastCard = rootView.findViewById(R.id.menu_podcast_card_view);
        videoPodcastCard = rootView.findViewById(R.id.menu_video_podcast_card_view);

        lastSongsLayout = rootView.findViewById(R.id.menu_last_songs_layout_view);
        planningLayout = rootView.findViewById(R.id.menu_planning_layout_view);
        newsLayout = rootView.findViewById(R.id.menu_news_layout_view);
        podcastLayout = rootView.findViewById(R.id.menu_podcast_layout_view);
        videoPodcastLayout = rootView.findViewById(R.id.menu_video_podcast_layout_view);

        lastSongsImage = rootView.findViewById(R.id.menu_last_songs_imageview);
        planningImage = rootView.findViewById(R.id.menu_planning_imageview);
        newsImage = rootView.findViewById(R.id.menu_news_imageview);
        podcastImage = rootView.findViewById(R.id.menu_podcast_imageview);
        videoPodcastImage = rootView.findViewById(R.id.menu_video_podcast_imageview);

        lastSongsText = rootView.findViewById(R.id.menu_last_songs_textview);
        planningText = rootView.findViewById(R.id.menu_planning_textview);
        newsText = rootView.findViewById(R.id.menu_news_textview);
        podcastText = rootView.findViewById(R.id.menu_podcast_textview);
        videoPodcastText = rootView.findViewById(R.id.menu_video_podcast_textview);

        lastSongsLayout.setBackground(AppUtils.createAppGradient());
        planningLayout.setBackground(AppUtils.createAppGradient());
        newsLayout.setBackground(AppUtils.createAppGradient());
        podcastLayout.setBackground(AppUtils.createAppGradient());
        videoPodcastLayout.setBackground(AppUtils.createAppGradient());

        // SRC_IN keeps only the icon's shape (its alpha) and paints it fully in the accent color,
        // so every icon shows in one color whatever its own colors are.
        lastSongsImage.setColorFilter(MainActivity.accentColor, PorterDuff.Mode.SRC_IN);
        planningImage.setColorFilter(MainActivity.accentColor, PorterDuff.Mode.SRC_IN);
        newsImage.setColorFilter(MainActivity.accentColor, PorterDuff.Mode.SRC_IN);
        podcastImage.setColorFilter(MainActivity.accentColor, PorterDuff.Mode.SRC_IN);
        videoPodcastImage.setColorFilter(MainActivity.accentColor, PorterDuff.Mode.SRC_IN);

        lastSongsText.setTextColor(MainActivity.accentColor);
        planningText.setTextColor(MainActivity.accentColor);
        newsText.setTextColor(MainActivity.accentColor);
        podcastText.setTextColor(MainActivity.accentColor);
        videoPodcastText.setTextColor(MainActivity.accentColor);

        // Each click builds a new fragment. The news card opens the category list with no
        // category, so that list loads the top-level news tab url.
        lastSongsCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFragmentWithBackStack(LastSongsFragment.newInstance());
            }
        });
        planningCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFragmentWithBackStack(PlanningFragment.newInstance());
            }
        });
        newsCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFragmentWithBackStack(NewsCategoryListFragment.newInstance());
            }
        });
        podcastCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Podcast opens PodcastCategoryFragment.newEmptyInstance while video podcast opens
                // PodcastCategoryListFragment; the switch below keeps the same pairing.
                showFragmentWithBackStack(PodcastCategoryFragment.newEmptyInstance());
            }
        });
        videoPodcastCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFragmentWithBackStack(PodcastCategoryListFragment.newInstance());
            }
        });

        // Bit mask of the enabled sections
        int activateSections = 0;
        // Last songs needs both a tab and a url that is not ""; each of the other sections needs
        // only a non-null tab.
        if (RadioTelveniaApplication.getRadioResult().getLastSongsTab() != null && !RadioTelveniaApplication.getRadioResult().getLastSongsTab().url.equals("")) {
            lastSongsCard.setVisibility(View.VISIBLE);
            // Plain assignment is enough here because this is the first bit; each later check ORs
            // in its own bit, 2, 4, 8 or 16.
            activateSections = 1;
        } else {
            lastSongsCard.setVisibility(View.GONE);
        }
        if (RadioTelveniaApplication.getRadioResult().getPlanningTab() != null) {
            planningCard.setVisibility(View.VISIBLE);
            // Example: last songs and planning enabled give 1 | 2 = 3, which matches no case
            // below, so the menu stays.
            activateSections |= 2;
        } else {
            planningCard.setVisibility(View.GONE);
        }
        if (RadioTelveniaApplication.getRadioResult().getNewsTab() != null) {
            newsCard.setVisibility(View.VISIBLE);
            activateSections |= 4;
        } else {
            newsCard.setVisibility(View.GONE);
        }
        if (RadioTelveniaApplication.getRadioResult().getPodcastTab() != null) {
            podcastCard.setVisibility(View.VISIBLE);
            activateSections |= 8;
        } else {
            podcastCard.setVisibility(View.GONE);
        }
        if (RadioTelveniaApplication.getRadioResult().getVideoPodcastTab() != null) {
            videoPodcastCard.setVisibility(View.VISIBLE);
            activateSections |= 16;
        } else {
            videoPodcastCard.setVisibility(View.GONE);
        }

        // Open the section directly when it is the only one enabled
        Fragment menuChildFragment = null;
        // Only masks with exactly one bit open a section directly; for example, a mask of 2 opens
        // planning, while 6 (planning and news) keeps the menu.
        switch(activateSections) {
            case 1:
                menuChildFragment = LastSongsFragment.newInstance();
                break;
            case 2:
                menuChildFragment = PlanningFragment.newInstance();
                break;
            case 4:
                menuChildFragment = NewsCategoryListFragment.newInstance();
                break;
            case 8:
                menuChildFragment = PodcastCategoryFragment.newEmptyInstance();
                break;
            case 16:
                menuChildFragment = PodcastCategoryListFragment.newInstance();
                break;
        }
        // A mask of 0, with no section enabled, also matches no case, so the menu shows with every
        // card hidden.
        if (menuChildFragment != null) {
            // The section takes the menu's place in the same anchor while the menu's view is still
            // being built, and the menu is not kept behind it on the back stack.
            showFragment(menuChildFragment, false);
        }

        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof PlaybackController) {
            // Kept for onResume, which asks it for the current page.
            activityCallback = (PlaybackController) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement RadioTelveniaInterface");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // newInstance sets no arguments, so this branch runs only if a caller supplies a bundle.
        if (getArguments() != null) {
            String mParam1 = getArguments().getString("param1");
            String mParam2 = getArguments().getString("param2");
        }
    }
}
