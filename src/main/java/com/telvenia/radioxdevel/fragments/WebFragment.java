package com.telvenia.radioxdevel.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.Fragment;

import com.telvenia.radiomusicacademy.R;
import com.telvenia.radioxdevel.PlaybackController;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link PlaybackController} interface.
 * Use the {@link WebFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class WebFragment extends Fragment {
    // the fragment initialization parameters
    private static final String ARG_URL = "param1";
    private static final String ARG_TITLE = "param2";

    private String url;
    private String title;

    View rootView;
    WebView webView;


    public WebFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param url URL to load.
     * @param title Title shown in the toolbar.
     * @return A new instance of fragment WebFragment.
     */
    public static WebFragment newInstance(String url, String title) {
        WebFragment fragment = new WebFragment();
        Bundle args = new Bundle();
        args.putString(ARG_URL, url);
        args.putString(ARG_TITLE, title);
        // The URL and title travel in the arguments bundle, so they are read again in onCreate() when the
        // fragment is recreated.
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameter.
     *
     * @param url URL to load.
     * @return A new instance of fragment WebFragment.
     */
    public static WebFragment newInstance(String url) {
        WebFragment fragment = new WebFragment();
        Bundle args = new Bundle();
        args.putString(ARG_URL, url);
        fragment.setArguments(args);
        return fragment;
    }

    private void loadPage(String url) {
        webView.loadUrl(url);
        webView.requestFocus();
    }


    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Hides the activity's back button again when this fragment stops being active.
        AppCompatImageButton back_imagebutton = getActivity().findViewById(R.id.back_imagebutton);
        back_imagebutton.setVisibility(View.GONE);
    }

    @Override
    public void onResume() {
        super.onResume();
        AppCompatImageButton back_imagebutton = getActivity().findViewById(R.id.back_imagebutton);
        back_imagebutton.setVisibility(View.VISIBLE);
        // The title is only set when one was given, so the one-argument factory keeps the current
        // heading.
        if(title != null) {
            ((AppCompatTextView)getActivity().findViewById(R.id.main_textview_title)).setText(title);
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_web, container, false);

        webView = rootView.findViewById(R.id.myWebView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            // Every link is loaded in this same WebView instead of being handed to another app.
            public boolean shouldOverrideUrlLoading(WebView view, String change)
            {
                view.loadUrl(change);
                return true;
            }
        });
        // url comes from onCreate(), which runs before view creation; if no arguments were set it is
        // null.
        loadPage(url);

        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host is only checked and never kept; attaching to a context without
        // PlaybackController fails at once.
        if (context instanceof PlaybackController) {
            PlaybackController host = (PlaybackController) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            url = getArguments().getString(ARG_URL);
            title = getArguments().getString(ARG_TITLE);
        }
    }
}
