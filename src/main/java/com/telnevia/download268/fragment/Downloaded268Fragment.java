/*
 * Shows the downloads the Downloader SDK reports as finished (status 5) and lets the user open or
 * delete them. initData rebuilds everything from scratch: it re-reads the app's own records from
 * OwnDataSet and the SDK's entries, filters the finished ones, toggles the empty placeholder and
 * installs a new Download268Adapter. It runs on view creation, on each "Download_Success_268"
 * broadcast and after a successful delete. A tap looks up the tapped entry's URL among the own
 * records to choose the audio or video player.
 */
package com.telnevia.download268.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.telnevia.audio.CourseAudioPlayDownloadActivity;
import com.telnevia.download268.OfflinePlay268Activity;
import com.telnevia.download268.adapter.Download268Adapter;
import com.telnevia.download268.database.OwnDataSet;
import com.telnevia.download268.database.OwnDownloadInfo;
import com.telnevia.edu.R;
import com.telnevia.utils.ConstantUtils;
import com.koo96.sdk.Downloader;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Downloaded268Fragment extends Fragment implements AdapterView.OnItemClickListener{
	/**
	 * Root view from onCreateView; initView looks up the list and placeholder in it, so it must be
	 * set first.
	 */
	View inflat;
	private ListView downloaded_listview;
	private Download268Adapter adapter;//下载完成
	private DownloadedReceiver mReceiver;
	/**
	 * Own records as of the last initData; onItemClick matches against this snapshot, not a fresh
	 * read.
	 */
	private List<OwnDownloadInfo> downloadInfo;
	private List<Downloader.DownloadInfo> downloadInfos;
	/**
	 * Every SDK entry, finished or not, re-read on each initData.
	 */
	private List<Downloader.DownloadInfo> downloadList;
	private LinearLayout null_layout;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		inflat =  inflater.inflate(R.layout.fragment_downloaded268, null);
		IntentFilter intent = new IntentFilter();
		mReceiver = new DownloadedReceiver();
		intent.addAction("Download_Success_268");
		// Registered here and unregistered in onDestroy, so broadcasts rebuild the list for the
		// fragment's whole life.
		getActivity().registerReceiver(mReceiver, intent);
		// initView must run before initData, which writes to null_layout and downloaded_listview.
		initView();
		initData();
		return inflat;
	}

	private void initView() {
		downloaded_listview = (ListView)inflat.findViewById(R.id.downloaded_listview);
		null_layout = (LinearLayout) inflat.findViewById(R.id.null_layout);
		downloaded_listview.setOnItemClickListener(this);
		downloaded_listview.setOnCreateContextMenuListener(onCreateContextMenuListener);
	}
	View.OnCreateContextMenuListener onCreateContextMenuListener = new View.OnCreateContextMenuListener() {

		@Override
		public void onCreateContextMenu(ContextMenu menu, View v,
				ContextMenu.ContextMenuInfo menuInfo) {
			Log.i("lala", "操作");
			menu.setHeaderTitle("操作");

			// Group 100, item 0 is what onContextItemSelected checks for.
			menu.add(100, 0, 0, "删除");
		}
	};
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Only group 100, the delete item added above, is handled here, and only while this list
		// is the one the user sees; the other 268 list uses the same group.
		if(item.getGroupId()!=100||!getUserVisibleHint()){
			return false;
		}
		// 获取菜单信息
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();
		int position = info.position;
		final Downloader.DownloadInfo downinfo = adapter
				.getItem(position);
		// The loop has no break, so every own record with the tapped URL is removed, each by its
		// video id turned into a String; e.g. two records sharing a URL are both dropped.
		List<OwnDownloadInfo> downloadListInfo = OwnDataSet.getDownloadInfos();
		if(downloadListInfo!=null&&downloadListInfo.size()>0){
			for (int i = 0; i < downloadListInfo.size(); i++) {
				if(downinfo.getUrl().equals(downloadListInfo.get(i).getUrl())){
					OwnDataSet.removeDownloadInfo(downloadListInfo.get(i).getVideoId()+"");
				}
			}
		}

		// The SDK deletes by URL and reports back through the listener; on success initData
		// rebuilds the adapter, which also refreshes the own-record snapshot.
		Downloader.delete(downinfo.getUrl(),
				new Downloader.DeleteFileListener() {
					
					@Override
					public void onFileDeleted(
							Downloader.DownloadInfo downloadInfo, boolean isSuccess) {
						ConstantUtils.showMsg(getActivity(), isSuccess?"删除成功":"删除失败");
						if (isSuccess && adapter != null) {
							initData();
						}
					}
				});
		// Always true here, since a false hint already returned above.
		return this.getUserVisibleHint();
	}
	
	private void initData() {
		downloadInfos = new ArrayList<Downloader.DownloadInfo>();
		downloadInfo = OwnDataSet.getDownloadInfos();
		downloadList = Downloader.getAllDownloadInfo();
		for (int i = 0; i < downloadList.size(); i++) {
			// 状态5：下载完成
			if(downloadList.get(i).getStatus()==5){
				downloadInfos.add(downloadList.get(i));
			}
		}
		// The placeholder shows only when no entry has status 5.
		if(downloadInfos.size()>0){
			null_layout.setVisibility(View.GONE);
		}else {
			null_layout.setVisibility(View.VISIBLE);
		}
		// The adapter gets both the finished SDK entries and the own records.
		adapter = new Download268Adapter(downloadInfos,getActivity(),downloadInfo);
		downloaded_listview.setAdapter(adapter);
	}
	

	/**
	 * Any matching broadcast triggers a full rebuild, whatever its extras.
	 */
	private class DownloadedReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			initData();
		}
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		getActivity().unregisterReceiver(mReceiver);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Downloader.DownloadInfo downloadInfoItem = adapter.getItem(position);
		Log.i("xm", "downloadInfoItem="+downloadInfoItem.getUrl());
		// Only the first own record with the same URL is used, because of the break below; with no
		// match nothing opens.
		for(int i=0;i<downloadInfo.size();i++){
			Log.i("xm", "downloadInfo="+downloadInfo.get(i).getUrl());
			if(downloadInfoItem.getUrl().equals(downloadInfo.get(i).getUrl())){
				Log.i("xm", "11111111111111111");
				OwnDownloadInfo ownDownloadInfo = downloadInfo.get(i);
				int parentId = ownDownloadInfo.getParentId();
				String fileType = ownDownloadInfo.getFileType();
				// For "96K" files every own record with the same parentId and type is sent as a
				// playlist; e.g. records A(parent 7), B(parent 7), C(parent 8), all "96K", give
				// [A, B] when A or B is tapped.
				if("96K".equals(fileType)){
					List<OwnDownloadInfo> downloadInfoAudio = new ArrayList<OwnDownloadInfo>();
					Log.i("lala", "downloadInfos.size()="+downloadInfo.size());
					for (int j = 0; j < downloadInfo.size(); j++) {
						if(downloadInfo.get(j).getParentId()==parentId
								&&downloadInfo.get(j).getFileType().equals("96K")){
							downloadInfoAudio.add(downloadInfo.get(j));
						}
					}
					Log.i("xm", "downloadInfoAudio="+downloadInfoAudio.size());
					Intent intent = new Intent();
					intent.setClass(getActivity(), CourseAudioPlayDownloadActivity.class);
					intent.putExtra("url", ownDownloadInfo.getUrl());
					// Lower-case "96k" here, unlike the file type compared above.
					intent.putExtra("temp", "96k");
					// ArrayList is Serializable, so the whole playlist travels as one extra.
					intent.putExtra("ownDownloadInfo", (Serializable)downloadInfoAudio);
					getActivity().startActivity(intent);
				}
				else{
					// Any other file type opens the offline player with just the URL and name.
					Intent playIntent = new Intent();
					playIntent.setClass(getActivity(), OfflinePlay268Activity.class);
					playIntent.putExtra("url",  ownDownloadInfo.getUrl());
					playIntent.putExtra("name", ownDownloadInfo.getName());
					getActivity().startActivity(playIntent);
				}
				break;
			}
		}
	}

}
