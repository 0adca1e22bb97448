/*
 * Shows downloads that have not finished and keeps their rows current as the downloader reports
 * status changes. On construction and on every update it rebuilds the row list from the downloader
 * entries whose status is not 5, plus a side list of local records with status 0 that supply the
 * picture and names. When no row is left it broadcasts the "downloading96k" action. One inflated
 * view is cached per URL in mConvertViews, so the status callback can change a visible row
 * directly. Status 5 marks the local record done and triggers a rebuild; other statuses patch the
 * cached row, or rebuild when none is cached.
 */
package com.telnevia.download268.adapter;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.telnevia.download268.database.OwnDataSet;
import com.telnevia.download268.database.OwnDownloadInfo;
import com.telnevia.edu.R;
import com.telnevia.utils.Address;
import com.telnevia.utils.HttpUtils;
import com.koo96.sdk.Downloader;
import com.koo96.sdk.Downloader.DownloadInfo;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * @Function 所有正在下载项Adapter
 */
public class Downloading268Adapter extends BaseAdapter implements Downloader.DownloadStatusListener {
	/**
	 * Every downloader entry, kept only as the source that the row list is filtered from.
	 */
	private List<DownloadInfo> download;
	private List<OwnDownloadInfo> downloadInfosOwn;
	private List<DownloadInfo> downloadList;
	private Context context;
	/**
	 * Row views keyed by download URL; the map is cleared on each rebuild, so rows are inflated
	 * again after update.
	 */
	public Map<String, View> mConvertViews = new LinkedHashMap<String, View>();
	// 下载图片
	private ImageLoader imageLoader;

	public Downloading268Adapter(Context context) {
		this.context = context;
		imageLoader = ImageLoader.getInstance();
		initDownloadFileInfos();
	}

	public List<DownloadInfo> getDownloadList() {
		return downloadList;
	}

	private void initDownloadFileInfos() {
		downloadList = new ArrayList<DownloadInfo>();
		downloadInfosOwn = new ArrayList<OwnDownloadInfo>();
		final List<OwnDownloadInfo> downloadInfos = OwnDataSet
				.getDownloadInfos();
		download = Downloader.getAllDownloadInfo();
		// 5: 下载完成
		for (int j = 0; j < download.size(); j++) {
			if (download.get(j).getStatus() != 5) {
				downloadList.add(download.get(j));
			}
		}
		for (int k = 0; k < downloadInfos.size(); k++) {
			// Only local records with status 0 are kept; the completion branch of the listener
			// sets a record to 1, which drops it here on the next rebuild.
			if (downloadInfos.get(k).getStatus() == 0) {
				downloadInfosOwn.add(downloadInfos.get(k));
			}
		}
		// An empty row list is announced to other receivers through a broadcast with this action.
		if (downloadList.size() <= 0) {
			Intent intent = new Intent();
			intent.setAction("downloading96k");
			context.sendBroadcast(intent);

		}
		mConvertViews.clear();
	}

	/**
	 * 更新Adapter内容
	 */
	public void update() {
		initDownloadFileInfos();
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return downloadList.size();
	}

	@Override
	public DownloadInfo getItem(int position) {
		return downloadList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		DownloadInfo fileInfo = getItem(position);
		if (fileInfo == null)
			return null;
		String url = fileInfo.getUrl();
		// An empty URL cannot key the view cache, so this position gets no view.
		if (TextUtils.isEmpty(url)) {
			mConvertViews.remove(url);
			return null;
		}

		// The recycled view passed in is ignored in favour of the view cached for this URL, so
		// each download keeps one view that onDownloadStatusChanged can find and update.
		convertView = mConvertViews.get(url);
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.item_downloading268,
					null);
			mConvertViews.put(url, convertView);
		}
		TextView course_name = (TextView) convertView
				.findViewById(R.id.course_name);
		TextView video_name = (TextView) convertView
				.findViewById(R.id.video_name);
		ImageView mImageView = (ImageView) convertView
				.findViewById(R.id.downloading_iimage);
		ProgressBar mProgressBar = (ProgressBar) convertView
				.findViewById(R.id.downloading_progressbar);
		TextView progressText = (TextView) convertView
				.findViewById(R.id.downloading_progressText);
		TextView progress = (TextView) convertView
				.findViewById(R.id.downloading_progress);
		for (int i = 0; i < downloadInfosOwn.size(); i++) {
			if (downloadInfosOwn.get(i).getUrl().equals(url)) {
				// 设置图片
				imageLoader.displayImage(Address.IMAGE_NET
						+ downloadInfosOwn.get(i).getVideoImageUrl(),
						mImageView, HttpUtils.getDisPlay());
				// 设置课程名称
				course_name.setText(downloadInfosOwn.get(i).getCourseName());
				video_name.setText(downloadInfosOwn.get(i).getParentName()
						+ "-" + downloadInfosOwn.get(i).getName());
				// 设置进度条
				int max = fileInfo.getFileSize();
				int barProgress = fileInfo.getDownloadedSize();
				double rate = max / (double) Integer.MAX_VALUE;
				if (rate > 1) {
					max = Integer.MAX_VALUE;
					barProgress = (int) (barProgress / rate);
				}
				mProgressBar.setMax(max);
				mProgressBar.setProgress(barProgress);
				// Byte counts become megabytes rounded to two decimals; for example, 5,242,880 of
				// 10,485,760 bytes gives "5.0M/10.0M" and 50.0%.
				double a = (fileInfo.getDownloadedSize() / (float) 1024 / (float) 1024);// 已经下载的文件大小
				double b = (fileInfo.getFileSize() / (float) 1024 / (float) 1024);// 文件大小
				progressText.setText(Math.round(a * 100) / 100f + "M" + "/"
						+ Math.round(b * 100) / 100f + "M");
				double per = (a / b) * 100;
				// When nothing has been downloaded, or both sizes are 0 (which gives NaN), the
				// ratio is not above 0, so the percentage text keeps its earlier value.
				if (per > 0) {
					String percent = Math.round(per * 100) / 100F + "%";
					progress.setText(percent);
				}

				// The status words below replace the percentage for waiting, blocked, paused and
				// failed rows.
				switch (fileInfo.getStatus()) {
				// 等待下载
				case 1:
					progress.setText("等待下载");
					break;

				// 不允许下载
				case 0:
					progress.setText("无法下载，请删除后重新下载");
					break;

				// 暂停
				case 6:
					progress.setText("已暂停");
					break;
				// 下载出错或下载不全
				case 7:
					progress.setText("下载出错");
					// For a failed row this call reaches the status 7 case, which restarts the
					// download, so simply drawing an error row starts it again.
					fileInfo = getItem(position);
					setBackgroundOnClickListener(convertView, fileInfo);
					break;
				default:
					break;
				}
				break;
			}

		}
		return convertView;
	}

	/**
	 * 为handle设置状态
	 * 
	 */
	public void setBackgroundOnClickListener(final View lnlyDownloadItem,
			final DownloadInfo fileInfo) {
		if (fileInfo == null) {
			return;
		}

		// Status 4 or 1 pauses, 6 or 7 starts, and 0 only shows a toast that includes the file
		// path.
		switch (fileInfo.getStatus()) {
		// 下载中或等待下载 可暂停
		case 4:
		// The label changes at once on pause instead of waiting for the next status callback.
		case 1:
			Downloader.pause(fileInfo.getUrl());
			TextView progress = (TextView) lnlyDownloadItem
					.findViewById(R.id.downloading_progress);
			if (progress != null) {
				progress.setText("已暂停");
			}
			break;
		// 暂停 可开始
		case 6:

			// 下载出错或下载不全 可开始
		case 7:
			Downloader.start(fileInfo.getUrl());
			break;
		// 不允许下载
		case 0:
			String path = fileInfo.getFilePath();
			showToast("无法下载，请删除：" + path + "后重新下载");
			break;
		default:
			break;
		}
	}

	/**
	 * 描述：Toast消息
	 */
	private void showToast(CharSequence text) {
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onDownloadStatusChanged(DownloadInfo downloadFileInfo) {
		if (downloadFileInfo == null)
			return;
		try {
			// The callback goes on only when the entry's class declares a field named
			// downloadFileInfo whose value is not null; if the field does not exist, the exception
			// is caught and the method also returns.
			Field downloadFileInfoField = downloadFileInfo.getClass()
					.getDeclaredField("downloadFileInfo");
			downloadFileInfoField.setAccessible(true);
			System.out.println("=================");
			if (downloadFileInfoField.get(downloadFileInfo) == null) {
				System.out
						.println("777777777777777777777777777777777777777777777777777777");
				return;
			}
		} catch (Exception e) {
			System.out.println("Exception");
			return;
		}
		// 下载完成
		if (downloadFileInfo.getStatus() == 5) {
			// 更新本地数据库
			for (int i = 0; i < downloadInfosOwn.size(); i++) {
				if (downloadInfosOwn.get(i).getUrl()
						.equals(downloadFileInfo.getUrl())) {
					// The size is stored in megabytes to two decimals, e.g. 12.34 MB as "12.34M".
					// The record is saved under its video id as a string.
					double file = (downloadFileInfo.getFileSize() / (float) 1024 / (float) 1024);
					// Status 1 takes the record out of the local list on the next rebuild, because
					// only status 0 records are kept there.
					downloadInfosOwn.get(i).setStatus(1);
					downloadInfosOwn.get(i).setOverallprogress(
							Math.round(file * 100) / 100f + "M");
					OwnDataSet.updateDownloadInfo(downloadInfosOwn.get(i),
							downloadInfosOwn.get(i).getVideoId() + "");
					break;
				}
			}
			// Other receivers hear about each finished download through this broadcast, and the
			// rebuild that follows removes the finished entry from the list.
			Intent intent = new Intent();
			intent.setAction("Download_Success_268");
			context.sendBroadcast(intent);
			update();
		} else {
			View convertView = mConvertViews.get(downloadFileInfo.getUrl());
			// A URL with no cached row, because it was never drawn or a rebuild cleared the cache,
			// leads to a full rebuild and redraw.
			if (convertView == null) {
				update();
			} else {
				TextView progress = (TextView) convertView
						.findViewById(R.id.downloading_progress);
				switch (downloadFileInfo.getStatus()) {
				// 下载中
				case 4:
					TextView progressText = (TextView) convertView
							.findViewById(R.id.downloading_progressText);
					ProgressBar mProgressBar = (ProgressBar) convertView
							.findViewById(R.id.downloading_progressbar);
					double a = (downloadFileInfo.getDownloadedSize() / (float) 1024 / (float) 1024);// 已经下载的文件大小
					double b = (downloadFileInfo.getFileSize() / (float) 1024 / (float) 1024);// 文件大小
					progressText.setText(Math.round(a * 100) / 100F + "M" + "/"
							+ Math.round(b * 100) / 100F + "M");
					double per = (a / b) * 100;
					String percent = Math.round(per * 100) / 100F + "%";
					progress.setText(percent);
					int max = downloadFileInfo.getFileSize();
					int barProgress = downloadFileInfo.getDownloadedSize();
					double rate = max / (double) Integer.MAX_VALUE;
					if (rate > 1) {
						barProgress = (int) (barProgress / rate);
					}
					// Only the progress value changes here; the bar's maximum stays at the value
					// getView set.
					mProgressBar.setProgress(barProgress);
					break;

				// 暂停
				case 6:
					progress.setText("已暂停");
					break;
				// 下载出错或下载不全
				case 7:
					// A failed download is restarted as soon as this status is reported.
					Downloader.start(downloadFileInfo.getUrl());
					break;
				default:
					// Any other status rebuilds the lists, so the row appears, moves or disappears
					// according to the new filtering.
					update();
					break;
				}
			}
		}
	}
}
