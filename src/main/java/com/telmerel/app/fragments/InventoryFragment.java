/*
 * Shows the game's inventory as a four-column grid with a title and description area, scaled from
 * the game_play dimensions. Tapping an item fills in its title and description from
 * GamePlayAdapter's inventory list at the same position. Audio items play, pause or resume in one
 * MediaPlayer held by the fragment. Other kinds open InventoryViewFragment on top, with the item's
 * kind and URL added to this fragment's own arguments. The close image or caption pops the back
 * stack, and the player is released on destroy.
 */
package com.telmerel.app.fragments;

import android.app.Fragment;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.telmerel.app.R;
import com.telmerel.app.adapters.GamePlayAdapter;
import com.telmerel.app.adapters.InventoryAdapter;
import com.telmerel.app.data.GameInventory;
import com.telmerel.app.utils.ScaleUtils;

public class InventoryFragment extends BaseFragment implements View.OnClickListener, InventoryAdapter.OnItemClickListener {
    /**
     * At most one player exists at a time. currentMedia keeps the Uri it was created from, so
     * tapping the same file again toggles playback instead of restarting it.
     */
    MediaPlayer mediaPlayer;
    Uri currentMedia;

    @InjectView(R.id.game_play_inventory_closeImage)
    ImageView closeImage;
    @InjectView(R.id.game_play_inventory_closeCaption)
    TextView closeText;
    @InjectView(R.id.game_play_inventory_title)
    TextView title;
    @InjectView(R.id.game_play_inventory_description)
    TextView description;
    @InjectView(R.id.game_play_inventory_recyclerView)
    RecyclerView recyclerView;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.game_play_inventory, container, false);
        ButterKnife.inject(this, view);

        // Design-size rectangle built from the game_play dimensions. It goes to ScaleUtils
        // together with the root view, registered as a global layout listener so it is called on
        // layout passes.
        Rect originalRect = new Rect(0, 0, getResources().getDimensionPixelSize(R.dimen.game_play_width), getResources().getDimensionPixelSize(R.dimen.game_play_height));
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ScaleUtils().setRootContainer(view).setOriginalRect(originalRect));

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // This fragment is passed to the adapter as its item-click listener, so grid taps arrive
        // in onItemClick with the item position.
        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 4, GridLayoutManager.VERTICAL, false));
        InventoryAdapter adapter = new InventoryAdapter(recyclerView, this);
        recyclerView.setAdapter(adapter);

        // Both close controls share onClick, which ignores which view was tapped.
        closeImage.setOnClickListener(this);
        closeText.setOnClickListener(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // mediaPlayer is null until the first audio item is tapped, and stays null if
        // MediaPlayer.create failed.
        if(mediaPlayer != null){
            mediaPlayer.stop();
            mediaPlayer.reset();
            mediaPlayer.release();
        }
    }

    @Override
    public void onClick(View v) {
        getFragmentManager().popBackStack();
    }

    @Override
    public void onItemClick(int position) {
        // position indexes GamePlayAdapter's inventory list directly, so the grid must show the
        // same items in the same order.
        GameInventory item = GamePlayAdapter.get().getInventories().get(position);
        title.setText(item.title);
        description.setText(item.description);

        if(GameInventory.KIND_AUDIO.equals(item.kind)){
            Uri newMedia = Uri.parse(item.itemUrl);
            // Files are compared by Uri path only. Tapping one audio item twice pauses it, and a
            // third tap resumes it from where it paused.
            if(mediaPlayer != null && newMedia.getPath().equals(currentMedia.getPath())){
                if(mediaPlayer.isPlaying()){
                    mediaPlayer.pause();
                }else {
                    mediaPlayer.start();
                }
            }else {
                // The previous player, if any, stops and frees its resources first.
                if(mediaPlayer != null){
                    mediaPlayer.release();
                }
                currentMedia = newMedia;
                // MediaPlayer.create returns null when the media cannot be prepared, which is why
                // start is guarded.
                mediaPlayer = MediaPlayer.create(getActivity(), newMedia);
                if(mediaPlayer != null) {
                    mediaPlayer.start();
                }
            }
        }else{
            // The kind and URL go into this fragment's own argument bundle, which the new fragment
            // then receives. It is added rather than replaced, so the grid stays underneath and a
            // pop returns to it.
            getArguments().putString(InventoryViewFragment.EXTRA_SRC_TYPE, item.kind);
            getArguments().putParcelable(InventoryViewFragment.EXTRA_SRC_PATH, Uri.parse(item.itemUrl));
            getFragmentManager()
                    .beginTransaction()
                    .addToBackStack(null)
                    .add(R.id.container,
                            Fragment.instantiate(getActivity(), InventoryViewFragment.class.getName(), getArguments()),
                            InventoryViewFragment.class.getName())
                    .commit();
        }
    }
}
