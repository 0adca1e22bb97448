/*
 * Lists the SDK downloads that are not finished (status other than 5), with tap and delete actions
 * and a reaction to network loss. The adapter is also installed as the SDK's download status
 * listener. Two receivers are registered in onCreateView and unregistered in onDestroy: one
 * toggles the empty placeholder on the "download96k" and "downloading96k" actions, the other
 * watches connectivity. On a disconnect every listed download is paused and its progress text set
 * to "暂停". Those TextViews are kept in tvList so onResume can set the label again. isOffline
 * carries a disconnect that arrives before the view exists into initView.
 */
package com.telnevia.download268.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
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
import android.widget.TextView;
import android.widget.Toast;

import com.telnevia.download268.adapter.Downloading268Adapter;
import com.telnevia.download268.database.OwnDataSet;
import com.telnevia.download268.database.OwnDownloadInfo;
import com.telnevia.edu.R;
import com.telnevia.utils.ConstantUtils;
import com.telnevia.utils.NetUtil;
import com.koo96.sdk.Downloader;

import java.util.ArrayList;
import java.util.List;

public class Downloading268Fragment extends Fragment implements AdapterView.OnItemClickListener{
	private ListView downloading_listview;
	/**
	 * Also the SDK status listener, set in initView.
	 */
	private Downloading268Adapter adapter;//正在下载
	private LinearLayout null_layout;
	private View inflat;
	private ReceiveBroadCast receiveBroadCast;
	private DownLoadNetBroadCast downLoadNetBroadCast;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		inflat =  inflater.inflate(R.layout.fragment_downloading268, container,false);
		
		receiveBroadCast = new ReceiveBroadCast();
		IntentFilter intentFilter = new IntentFilter();
		// "download96k" hides the placeholder; the other action shows it.
		intentFilter.addAction("download96k");
		intentFilter.addAction("downloading96k");
		getActivity().registerReceiver(receiveBroadCast, intentFilter);
		
		downLoadNetBroadCast = new DownLoadNetBroadCast() ;
		IntentFilter networkFilter = new IntentFilter() ;
		networkFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION) ;
		getActivity().registerReceiver(downLoadNetBroadCast, networkFilter) ;
		
		// Runs after both receivers are registered and reads isOffline, which a disconnect may
		// already have set.
		initView();
		return inflat;
		
	}
	private void initView() {
		downloading_listview = (ListView)inflat.findViewById(R.id.downloading_listview);
		null_layout = (LinearLayout) inflat.findViewById(R.id.null_layout);
		List<Downloader.DownloadInfo> allDownloadInfo = Downloader.getAllDownloadInfo();
		// Used only to decide the placeholder; the adapter is built without it and its rows come
		// from getDownloadList().
		List<Downloader.DownloadInfo> downloadList = new ArrayList<Downloader.DownloadInfo>();
		for (int i = 0; i < allDownloadInfo.size(); i++) {
			// 状态5：下载完成
			if(allDownloadInfo.get(i).getStatus()!=5){
				downloadList.add(allDownloadInfo.get(i));
			}
		}
		if(downloadList.size()>0){
			null_layout.setVisibility(View.GONE);
		}else {
			null_layout.setVisibility(View.VISIBLE);
		}
		adapter = new Downloading268Adapter(getActivity());
		downloading_listview.setAdapter(adapter);
		// The adapter itself then receives the SDK's status callbacks.
		Downloader.setDownloadStatusListener(adapter);
		downloading_listview.setOnItemClickListener(this);
		downloading_listview.setOnCreateContextMenuListener(onCreateContextMenuListener);
		// isOffline is still true if a disconnect arrived before this view was built. The downloads
		// are then paused again and their rows labelled "暂停".
		if(isOffline){
			for (int i = 0; i < adapter.getDownloadList().size(); i++) {
				Downloader.pause(adapter.getDownloadList().get(i).getUrl());
				View v = adapter.mConvertViews.get(adapter.getDownloadList().get(i).getUrl());
				// mConvertViews is keyed by URL; getView is run with the stored row view to reach
				// that row's progress TextView.
				TextView downloading_progress = (TextView) adapter.getView(i, v, null).findViewById(R.id.downloading_progress);
				tvList.add(downloading_progress);
				downloading_progress.setText("暂停");
			}
		}
	}
	View.OnCreateContextMenuListener onCreateContextMenuListener = new View.OnCreateContextMenuListener() {

		@Override
		public void onCreateContextMenu(ContextMenu menu, View v,
				ContextMenu.ContextMenuInfo menuInfo) {
			Log.i("lala", "操作");
			menu.setHeaderTitle("操作");

			// Same group and id as the finished list's delete item.
			menu.add(100, 0, 0, "删除");
		}
	};
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The other 268 list uses the same group, so only the list the user sees handles it.
		if(item.getGroupId()!=100||!getUserVisibleHint()){
			return false;
		}
		// Only a warning; the delete still goes ahead without a network.
		if(-1 ==NetUtil.getNetWorkState(getActivity())){
			Toast.makeText(getActivity(), "请检查网络", Toast.LENGTH_SHORT).show();
		}
		Log.i("xuad", "222222222222222222222");
		// 获取菜单信息
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();
		int position = info.position;
		final Downloader.DownloadInfo downinfo = adapter
				.getItem(position);
		List<OwnDownloadInfo> downloadListInfo = OwnDataSet.getDownloadInfos();
		if(downloadListInfo!=null&&downloadListInfo.size()>0){
			for (int i = 0; i < downloadListInfo.size(); i++) {
				if(downinfo.getUrl().equals(downloadListInfo.get(i).getUrl())){
					OwnDataSet.removeDownloadInfo(downloadListInfo.get(i).getVideoId()+"");
					// Unlike the finished list, only the first own record with this URL is
					// removed.
					break;
				}
			}
		}

		Downloader.delete(downinfo.getUrl(),
				new Downloader.DeleteFileListener() {
					
					@Override
					public void onFileDeleted(
							Downloader.DownloadInfo downloadInfo, boolean isSuccess) {
						ConstantUtils.showMsg(getActivity(), isSuccess?"删除成功":"删除失败");
						if (isSuccess && adapter != null) {
							// Refreshes the existing adapter rather than building a new one.
							adapter.update();
						}
					}
				});
		return this.getUserVisibleHint();
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		getActivity().unregisterReceiver(receiveBroadCast);
		getActivity().unregisterReceiver(downLoadNetBroadCast);
	}

	/**
	 * Progress labels set to "暂停" while offline; each disconnect appends again, and reconnecting
	 * clears the list.
	 */
	List<TextView> tvList = new ArrayList<TextView>();
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Only a warning; the tapped row and its entry still go to the adapter's
		// setBackgroundOnClickListener.
		if(-1 ==NetUtil.getNetWorkState(getActivity())){
			Toast.makeText(getActivity(), "请检查网络", Toast.LENGTH_SHORT).show();
		}
			final Downloader.DownloadInfo downinfo = adapter.getItem(position);
			adapter.setBackgroundOnClickListener(view, downinfo);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Sets the label again on resume for the rows paused by a disconnect.
		for (int i = 0; i < tvList.size(); i++) {
			tvList.get(i).setText("暂停");
		}
	}
	
	public class ReceiveBroadCast extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().equals("download96k")){
				null_layout.setVisibility(View.GONE);
			}else {
				null_layout.setVisibility(View.VISIBLE);
			}
			
		}
	}
	
	//	网络断开时为true，此时暂停所有下载
	boolean isOffline;
	public class DownLoadNetBroadCast extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			System.out.println("=-=-=-=-=-=-=-=-DownLoadNetBroadCast");
			if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
				// A state of -1 from NetUtil is treated as disconnected. Any other state just
				// clears isOffline and the rows that onResume labels, and paused downloads are not
				// resumed here.
				if (-1 ==NetUtil.getNetWorkState(getActivity())) {
					isOffline=true;
					// isOffline is already set, so if the adapter is not ready yet, initView
					// pauses the rows later.
					if (adapter==null||adapter.mConvertViews==null||adapter.getDownloadList()==null ) {
						return;
					}
					for (int i = 0; i < adapter.getDownloadList().size(); i++) {
						// Each listed download is paused by URL before its row is relabelled.
						Downloader.pause(adapter.getDownloadList().get(i).getUrl());
						View v = adapter.mConvertViews.get(adapter.getDownloadList().get(i).getUrl());
						TextView downloading_progress = (TextView) adapter.getView(i, v, null).findViewById(R.id.downloading_progress);
						tvList.add(downloading_progress);
						downloading_progress.setText("暂停");
					}
				}else {
					isOffline=false;
					tvList.clear();
				}
			}
		}
	}
}
