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
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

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
     * @param param1 URL to load.
     * @param param2 Title shown in the toolbar.
     * @return A new instance of fragment WebFragment.
     */
    public static WebFragment newInstance(String param1, String param2) {
        WebFragment fragment = new WebFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        // The URL and title travel in the arguments bundle, so they are read again in c() when the
        // fragment is recreated.
        fragment.m(args);
        return fragment;
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameter.
     *
     * @param param1 URL to load.
     * @return A new instance of fragment WebFragment.
     */
    public static WebFragment newInstance(String param1) {
        WebFragment fragment = new WebFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        fragment.m(args);
        return fragment;
    }

    private void loadPage(String url) {
        webView.loadUrl(url);
        webView.requestFocus();
    }


    @Override
    public void T() {
        super.T();
    }

    @Override
    public void U() {
        super.U();
        // Hides the activity's back button again when this fragment stops being active.
        AppCompatImageButton back_imagebutton = f().findViewById(R.id.back_imagebutton);
        back_imagebutton.setVisibility(View.GONE);
    }

    @Override
    public void V() {
        super.V();
        AppCompatImageButton back_imagebutton = f().findViewById(R.id.back_imagebutton);
        back_imagebutton.setVisibility(View.VISIBLE);
        // The title is only set when one was given, so the one-argument factory keeps the current
        // heading.
        if(title != null) {
            ((AppCompatTextView)f().findViewById(R.id.main_textview_title)).setText(title);
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View a(LayoutInflater inflater, ViewGroup container,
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
        // url comes from c(), which runs before view creation; if no arguments were set it is
        // null.
        loadPage(url);

        return rootView;
    }

    @Override
    public void a(Context context) {
        super.a(context);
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
    public void c(Bundle savedInstanceState) {
        super.c(savedInstanceState);
        if (k() != null) {
            url = k().getString(ARG_PARAM1);
            title = k().getString(ARG_PARAM2);
        }
    }
}
