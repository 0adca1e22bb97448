/*
 * Shows the audio order page as its bare layout; no views are looked up and no listeners are set,
 * so the page responds to no input.
 */
package com.telnevia.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.telnevia.application.BaseFragment;
import com.telnevia.edu.R;

/**
 * 语音订单Fragment
 */

public class MyAudioOrderFragment extends BaseFragment {

    private View view;

    @Override
    public View getLayoutView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the root's layout_ attributes are not applied.
        view = inflater.inflate(R.layout.fragment_audio_order, null);
        return view;
    }

    @Override
    public void initView() {

    }

    @Override
    public void addOnClick() {

    }
}
