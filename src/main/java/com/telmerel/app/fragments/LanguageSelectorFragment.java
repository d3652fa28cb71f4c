/*
 * Shows a single-choice dialog of languages and saves the chosen language code to DataProvider's
 * global settings. A loader fills the list by calling the adapter's getLanguages in the
 * background, and on finish the row matching the stored code is marked. OK with a chosen row
 * stores that code and tells the target fragment, which must implement LanguageDialogListener;
 * Cancel only tells it.
 */
package com.telmerel.app.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.LoaderManager;
import android.content.AsyncTaskLoader;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Loader;
import android.os.Bundle;

import com.telmerel.app.R;
import com.telmerel.app.adapters.LanguageListAdapter;
import com.telmerel.app.data.DataProvider;
import com.telmerel.app.data.Language;

import java.util.List;

public class LanguageSelectorFragment extends DialogFragment implements LoaderManager.LoaderCallbacks<List<Language>> {

    public interface LanguageDialogListener {
        void onLanguageDialogPositiveClick(DialogFragment dialog);
        void onLanguageDialogNegativeClick(DialogFragment dialog);
    }

    /**
     * -1 means no row was tapped in this dialog, in which case the positive button neither saves
     * nor calls the listener.
     */
    int selectedItem = -1;
    Context context;
    LanguageDialogListener mListener;
    private LanguageListAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // A target fragment of the wrong type is rethrown as a ClassCastException whose
            // message names that target.
            mListener = (LanguageDialogListener) getTargetFragment();
        } catch (ClassCastException e) {
            throw new ClassCastException(getTargetFragment().toString() + " must implement LanguageDialogListener");
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The Activity is kept as the context for the adapter and DataProvider. onAttach runs
        // before onCreateDialog, so the context is set by the time the adapter is built.
        this.context = activity;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        adapter = new LanguageListAdapter(context);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // selectedItem is -1 when the dialog first shows, so no row is checked at the start.
        builder.setTitle(R.string.language_selector_title).setSingleChoiceItems(adapter, selectedItem, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                selectedItem = which;
                adapter.setSelectedItem(which);
            }
        }).setPositiveButton(R.string.language_selector_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if (selectedItem != -1) {
                    Language language = adapter.getItem(selectedItem);
                    DataProvider.with(context)
                            .global()
                            .setLanguageCode(language.languageCode);
                    mListener.onLanguageDialogPositiveClick(LanguageSelectorFragment.this);
                }
            }
        }).setNegativeButton(R.string.language_selector_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                mListener.onLanguageDialogNegativeClick(LanguageSelectorFragment.this);
            }
        });
        // initLoader with id 1 reuses an existing loader of that id. forceLoad is needed because
        // onStartLoading is empty and never starts the load itself.
        getLoaderManager().initLoader(1, null, LanguageSelectorFragment.this);
        getLoaderManager().getLoader(1).forceLoad();

        return builder.create();
    }

    @Override
    public Loader<List<Language>> onCreateLoader(int id, Bundle args) {
        return new AsyncTaskLoader<List<Language>>(getActivity()) {
            @Override
            protected void onStartLoading() {
            }

            @Override
            protected void onStopLoading() {
            }

            @Override
            public List<Language> loadInBackground() {
                // Runs on a background thread and reads through the adapter built in
                // onCreateDialog.
                return adapter.getLanguages();
            }
        };
    }

    @Override
    public void onLoadFinished(Loader<List<Language>> loader, List<Language> languages) {
        adapter.setDataSet(languages);

        // The stored code's row is marked only in the adapter and selectedItem stays -1, so
        // pressing OK without tapping a row saves nothing.
        int position = this.adapter.getItemByCode(DataProvider.with(context).global().getLanguageCode());
        adapter.setSelectedItem(position);
    }

    @Override
    public void onLoaderReset(Loader<List<Language>> loader) {
        // Empties the adapter's list when the loader is reset.
        adapter.resetDataSet();
    }


}
