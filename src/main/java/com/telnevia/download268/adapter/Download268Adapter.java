/*
 * Fills a list of download rows. Each row shows one entry from the downloader list, and its
 * picture, course name, parent-and-video name and size text come from the first local record whose
 * URL equals that entry's URL. Both lists come in through the constructor and are read again on
 * every getView call, so later changes to them appear when the list redraws. Row views are reused
 * through a holder kept in each view's tag.
 */
package com.telnevia.download268.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.telnevia.download268.database.OwnDownloadInfo;
import com.telnevia.edu.R;
import com.telnevia.utils.Address;
import com.telnevia.utils.HttpUtils;
import com.koo96.sdk.Downloader.DownloadInfo;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class Download268Adapter extends BaseAdapter {
	/**
	 * Entries that set the row count and order; the other list only supplies display details for
	 * them.
	 */
	private List<DownloadInfo> downloadInfos;
	private Context context;
	private ImageLoader imageLoader;
	private List<OwnDownloadInfo> downloadInfo;

	public Download268Adapter(List<DownloadInfo> downloadInfos,
			Context context, List<OwnDownloadInfo> downloadInfo) {
		super();
		this.downloadInfos = downloadInfos;
		this.context = context;
		imageLoader = ImageLoader.getInstance();
		this.downloadInfo = downloadInfo;
	}

	@Override
	public int getCount() {
		return downloadInfos.size();
	}

	@Override
	public DownloadInfo getItem(int position) {
		return downloadInfos.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(
					R.layout.item_download268, null);
			holder.course_name = (TextView) convertView
					.findViewById(R.id.course_name);
			holder.mImageView = (ImageView) convertView
					.findViewById(R.id.downloading_image);
			holder.video_name = (TextView) convertView
					.findViewById(R.id.video_name);
			holder.progressText = (TextView) convertView
					.findViewById(R.id.downloading_progressText);
			// Storing the holder in the tag lets a recycled view skip the four findViewById
			// lookups.
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Local records are searched linearly for each row and the first URL match wins; with no
		// match the holder's widgets are not touched.
		for (int i = 0; i < downloadInfo.size(); i++) {
			if (downloadInfos.get(position).getUrl()
					.equals(downloadInfo.get(i).getUrl())) {
				// The stored image path is appended to Address.IMAGE_NET to form the address
				// handed to the image loader.
				imageLoader.displayImage(Address.IMAGE_NET
						+ downloadInfo.get(i).getVideoImageUrl(),
						holder.mImageView, HttpUtils.getDisPlay());
				holder.course_name.setText(downloadInfo.get(i).getCourseName());
				holder.video_name.setText(downloadInfo.get(i).getParentName()
						+ "-" + downloadInfo.get(i).getName());
				// Putting the literal first means a null progress value cannot throw. The
				// completion handler stores "0.0M" for a file under 0.005 MB, and in that case
				// the size text is hidden.
				if ("0.0M".equals(downloadInfo.get(i).getOverallprogress())) {
					holder.progressText.setVisibility(View.GONE);
				} else {
					holder.progressText.setVisibility(View.VISIBLE);
					holder.progressText.setText(downloadInfo.get(i)
							.getOverallprogress());
				}
				break;
			}
		}
		return convertView;
	}

	class ViewHolder {
		private TextView video_name;
		private ImageView mImageView;
		private TextView course_name;
		private TextView progressText;
		private TextView start_stop;
	}
}
