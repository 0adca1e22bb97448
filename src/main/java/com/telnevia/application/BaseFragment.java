/*
 * Builds each fragment's screen in a fixed order: the subclass inflates its layout in
 * getLayoutView, then looks up its views in initView, then attaches listeners in addOnClick; the
 * view from the first step is the one the fragment shows.
 */
package com.telnevia.application;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

/**
 * Base of the app's fragments: the view comes from getLayoutView, then initView and addOnClick
 * run on it.
 */
public abstract class BaseFragment extends Fragment implements AdapterView.OnItemClickListener {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // initView takes no view, so getLayoutView has to keep the inflated root in a field before
        // returning it, as the subclasses do with rootView or view.
        View view = getLayoutView(inflater, container, savedInstanceState);
        initView();
        addOnClick();
        return view;
    }

    public abstract View getLayoutView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

    public abstract void initView();

    public abstract void addOnClick();

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    }
}
