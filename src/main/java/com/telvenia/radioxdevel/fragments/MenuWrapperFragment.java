/*
 * Hosts the menu tab's screens in a child container. On the first creation of its view it puts
 * either the dashboard or the section menu into the anchor and records it on the child back stack.
 * Screens opened later by MenuFragment and by the news fragments replace the content of this same
 * anchor through this fragment's child manager. The host activity must implement
 * PlaybackController.
 */
package com.telvenia.radioxdevel.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.telvenia.radiomusicacademy.R;
import com.telvenia.radioxdevel.MainActivity;
import com.telvenia.radioxdevel.PlaybackController;

public class MenuWrapperFragment extends Fragment {

    View rootView;

    public MenuWrapperFragment() {
    }

    public static MenuWrapperFragment newInstance() {
        return new MenuWrapperFragment();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_menu_wrapper, container, false);

        // A view made again (the pager rebuilds its pages) keeps the screens already shown.
        if (getChildFragmentManager().findFragmentById(R.id.menu_wrapper_anchor) != null) return rootView;
        Fragment menuFragment;
        // A true flag shows the dashboard; only a false flag shows MenuFragment.
        if (MainActivity.isMenuEnabled()) {
            menuFragment = DashboardFragment.newInstance();
        } else {
            menuFragment = MenuFragment.newInstance();
        }

        FragmentTransaction tx = getChildFragmentManager().beginTransaction();
        // The tag is the simple class name, such as "DashboardFragment" or "MenuFragment", and the
        // back stack entry uses the same name.
        tx.replace(R.id.menu_wrapper_anchor, menuFragment, menuFragment.getClass().getSimpleName());
        tx.addToBackStack(menuFragment.getClass().getSimpleName());
        tx.commit();

        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof PlaybackController) {
            PlaybackController activityCallback = (PlaybackController) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement RadioTelveniaInterface");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            String mParam1 = getArguments().getString("param1");
            String mParam2 = getArguments().getString("param2");
        }
    }
}
