/*
 * Hosts the download lists and the audio order page behind a row of tabs. Every tab shares this
 * activity as its click listener. Each click builds a fresh fragment for that tab, marks only that
 * tab as selected and swaps the fragment into main_container. The downloading tab is shown first.
 */
package com.telnevia.edu;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import com.telnevia.application.BaseActivity;
import com.telnevia.download268.fragment.Downloaded268Fragment;
import com.telnevia.download268.fragment.Downloading268Fragment;
import com.telnevia.fragment.DownloadedFragment;
import com.telnevia.fragment.DownloadingFragment;
import com.telnevia.fragment.MyAudioOrderFragment;

/**
 * The launcher: a row of tabs, each showing one download list or the audio order page.
 */
public class MainActivity extends BaseActivity {
    /**
     * Holds every tab id; addOnClick and showTab both walk it, so a new tab needs an entry here
     * and its own branch in showTab.
     */
    private static final int[] TABS = {R.id.tab_downloading, R.id.tab_downloaded, R.id.tab_downloading268,
            R.id.tab_downloaded268, R.id.tab_audio_order};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout is set first because super.onCreate runs initView, which calls showTab and
        // looks up the tab views.
        setContentView(R.layout.activity_main);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void initView() {
        showTab(R.id.tab_downloading);
    }

    @Override
    public void addOnClick() {
        for (int tab : TABS) {
            findViewById(tab).setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        // The base handler is empty; only tab views have this listener, so the id picks the
        // fragment.
        super.onClick(v);
        showTab(v.getId());
    }

    private void showTab(int tab) {
        Fragment fragment;
        // Any id besides the first four opens the audio order page; only the five tab ids arrive
        // here.
        if (tab == R.id.tab_downloading) {
            fragment = new DownloadingFragment();
        } else if (tab == R.id.tab_downloaded) {
            fragment = new DownloadedFragment();
        } else if (tab == R.id.tab_downloading268) {
            fragment = new Downloading268Fragment();
        } else if (tab == R.id.tab_downloaded268) {
            fragment = new Downloaded268Fragment();
        } else {
            fragment = new MyAudioOrderFragment();
        }
        for (int each : TABS) {
            findViewById(each).setSelected(each == tab);
        }
        // A new fragment is built on every click, so its initView runs again and, for the
        // downloaded list, reads the records afresh.
        getSupportFragmentManager().beginTransaction().replace(R.id.main_container, fragment).commit();
    }
}
