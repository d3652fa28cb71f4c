/*
 * Displays one inventory item, either an image in a zoomable WebView or a video in a VideoView
 * with playback controls. The kind and Uri arrive as EXTRA_SRC_TYPE and EXTRA_SRC_PATH. At most
 * one view is shown and loaded, and neither is when the path is null or the kind matches neither.
 * Video playback stops when the fragment is destroyed.
 */
package com.telmerel.app.fragments;

import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.MediaController;
import android.widget.VideoView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.telmerel.app.R;
import com.telmerel.app.data.GameInventory;

public class InventoryViewFragment extends BaseFragment {
    public static final String EXTRA_SRC_TYPE = "EXTRA_SRC_TYPE";
    public static final String EXTRA_SRC_PATH = "EXTRA_SRC_PATH";

    @InjectView(R.id.game_play_inventory_view_imageView)
    WebView webView;

    @InjectView(R.id.game_play_inventory_view_videoView)
    VideoView videoView;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.game_play_inventory_view, container, false);
        ButterKnife.inject(this, view);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        videoView.stopPlayback();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        String srcType = getArguments().getString(EXTRA_SRC_TYPE);
        Uri srcPath = getArguments().getParcelable(EXTRA_SRC_PATH);

        MediaController vidControl = new MediaController(getActivity());
        vidControl.setAnchorView(videoView);

        videoView.setMediaController(vidControl);

        // Pinch zoom is on with the on-screen buttons hidden. Wide viewport and overview mode make
        // a large image start zoomed out to the view's width.
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);

        // Visibility decides what loads below. For example, KIND_VIDEO with a path leaves the
        // WebView GONE and starts the video, while a null path hides both views.
        webView.setVisibility(GameInventory.KIND_IMAGE.equals(srcType) && srcPath != null ? View.VISIBLE : View.GONE);
        videoView.setVisibility(GameInventory.KIND_VIDEO.equals(srcType) && srcPath != null ? View.VISIBLE : View.GONE);

        if(srcPath != null){
            if(webView.getVisibility() == View.VISIBLE) {
                webView.loadUrl(srcPath.toString());
            }else if(videoView.getVisibility() == View.VISIBLE) {
                videoView.setVideoURI(srcPath);
                videoView.start();
            }
        }
    }
}
