/*
 * Lists the finished downloads from both tables in one ListView: video records with status 400
 * come first, then audio records with status 1. A parallel list of flags records each row's kind.
 * The flags decide whether the empty view shows and, on a tap, whether the row is audio; tapping a
 * video row does nothing.
 */
package com.telnevia.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.telnevia.adapter.DownloadedAdapter;
import com.telnevia.application.BaseFragment;
import com.telnevia.audio.CourseAudioPlayDownloadActivity;
import com.telnevia.audio.database.AudioDataSet;
import com.telnevia.audio.database.AudioDownloadInfo;
import com.telnevia.database.DataSet;
import com.telnevia.edu.R;
import com.telnevia.entity.DownloadInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists finished downloads, videos (status 400) then audio (status 1); a tap on an audio row plays
 * it offline with the other finished audio as its playlist.
 */
public class DownloadedFragment extends BaseFragment {
    private View rootView;
    private ListView listView;
    private final ArrayList<DownloadInfo> infos = new ArrayList<DownloadInfo>();
    private final ArrayList<AudioDownloadInfo> infosAudio = new ArrayList<AudioDownloadInfo>();
    /**
     * Holds one entry per row, in row order: false for each video and true for each audio, so its
     * size is the row count.
     */
    private final List<Boolean> booleansAudio = new ArrayList<Boolean>();

    @Override
    public View getLayoutView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_downloaded, container, false);
        return rootView;
    }

    @Override
    public void initView() {
        for (DownloadInfo info : DataSet.getDownloadInfos()) {
            if (info.getStatus() == 400) {
                infos.add(info);
                booleansAudio.add(false);
            }
        }
        for (AudioDownloadInfo info : AudioDataSet.getDownloadInfos()) {
            if (info.getStatus() == 1) {
                infosAudio.add(info);
                booleansAudio.add(true);
            }
        }
        listView = (ListView) rootView.findViewById(R.id.downloaded_listview);
        listView.setAdapter(new DownloadedAdapter(getActivity(), infos, infosAudio, booleansAudio));
        // The empty view shows only when neither table has a finished record.
        rootView.findViewById(R.id.null_layout).setVisibility(booleansAudio.isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void addOnClick() {
        listView.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Audio rows follow all video rows, so the audio index is the position minus the video
        // count: with 2 videos and 3 audio files, position 3 is audio 1.
        if (booleansAudio.get(position)) {
            Intent intent = new Intent(getActivity(), CourseAudioPlayDownloadActivity.class);
            intent.putExtra("temp", "mp3");
            intent.putExtra("url", infosAudio.get(position - infos.size()).getUrl());
            // The whole finished-audio list goes along as a Serializable extra, and url picks the
            // track within it.
            intent.putExtra("audioList", infosAudio);
            startActivity(intent);
        }
    }
}
