/*
 * Container for the chart tab that holds a child back stack. On its first view it places a
 * CategoryListFragment in chart_wrapper_anchor. CategoryListFragment later replaces that with a
 * PodcastListFragment through this fragment's child manager.
 */
package com.telvenia.radioxdevel.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.telvenia.radiomusicacademy.R;
import com.telvenia.radioxdevel.PlaybackController;

public class ChartWrapperFragment extends Fragment {
    View rootView;

    public static ChartWrapperFragment newInstance() {
        ChartWrapperFragment fragment = new ChartWrapperFragment();
        return fragment;
    }

    @Override
    public void onDetach() { super.onDetach(); }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_chart_wrapper, container, false);

        // Uses this fragment's child manager, so the later replacement in CategoryListFragment
        // stays inside this tab. A view made again (the pager rebuilds its pages) keeps the
        // screens already shown.
        if (getChildFragmentManager().findFragmentById(R.id.chart_wrapper_anchor) != null) return rootView;
        androidx.fragment.app.FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        // The entry is tagged and back-stacked under MenuFragment.TAG, so a lookup by tag must use
        // that string and not CategoryListFragment.TAG.
        transaction.replace(R.id.chart_wrapper_anchor, CategoryListFragment.newInstance(), MenuFragment.TAG);
        transaction.addToBackStack(MenuFragment.TAG);
        transaction.commit();

        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching to an activity that is not a PlaybackController fails at once with a
        // RuntimeException; the cast result is not kept.
        if (context instanceof PlaybackController) {
            PlaybackController host = (PlaybackController) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement RadioTelveniaInterface");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            final String param1 = getArguments().getString("param1");
            final String param2 = getArguments().getString("param2");
        }
    }
}
