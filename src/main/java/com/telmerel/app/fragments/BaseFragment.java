package com.telmerel.app.fragments;

import android.app.Fragment;

import com.telmerel.app.data.Game;

public class BaseFragment extends Fragment {

    /**
     * This is called when the back button is pressed
     * by the user. Return true if the fragment handled
     * the button press.
     */
    public boolean onBackPress() {
        // By default the press is left unhandled.
        return false;
    }

    /**
     * Reads the Game under "ARG_SELECTED_GAME"; arguments must be set.
     */
    protected Game getGame(){
        return getArguments().getParcelable("ARG_SELECTED_GAME");
    }
}
