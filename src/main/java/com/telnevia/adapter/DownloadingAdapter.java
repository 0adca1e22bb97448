/*
 * Feeds the list of downloads still in progress, mixing video rows from datas with audio rows from
 * infosAudio, chosen per row by a Boolean flag list. Video rows take their bar value, size text
 * and status label from each DownloadInfo. Audio rows show progress only for the one audio item
 * whose URL, with slashes turned into underscores, equals the title passed to setTitle. That row's
 * sizes, percent and bar value come from adapter fields filled by setFinalSum_M, setTotal_M,
 * setSpeed and setNumber. These setters only store values, so the caller sets them and then
 * refreshes the list for the next getView to draw them. Rows reuse item_downloading views through
 * a ViewHolder.
 */
package com.telnevia.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.telnevia.audio.database.AudioDownloadInfo;
import com.telnevia.edu.R;
import com.telnevia.entity.DownloadInfo;
import com.telnevia.utils.Address;
import com.telnevia.utils.HttpUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class DownloadingAdapter extends BaseAdapter {
	private Context mContext;
	private LayoutInflater inflater;
	private List<DownloadInfo> datas;
	private ImageLoader imageLoader;

	private List<Boolean> booleansAudioVideo;
	private List<AudioDownloadInfo> infosAudio;
	/**
	 * Progress of the single tracked audio download: finalSum_M2 and total_M2 form the
	 * "done/total" size text, speed is shown with a percent sign, and number drives the bar. speed
	 * starts as "0", while the other strings start as null.
	 */
	private String title, finalSum_M2, total_M2, speed = "0";
	private int number;

	public DownloadingAdapter(Context mContext, List<DownloadInfo> datas,
			List<Boolean> booleans, List<AudioDownloadInfo> infosAudio) {
		this.mContext = mContext;
		this.datas = datas;
		inflater = LayoutInflater.from(this.mContext);
		imageLoader = ImageLoader.getInstance();
		this.booleansAudioVideo = booleans;
		this.infosAudio = infosAudio;
	}

	@Override
	public int getCount() {
		return booleansAudioVideo.size();
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.item_downloading, null);
			holder.course_name = (TextView) convertView
					.findViewById(R.id.course_name);
			holder.video_name = (TextView) convertView
					.findViewById(R.id.video_name);
			holder.mImageView = (ImageView) convertView
					.findViewById(R.id.downloading_iimage);
			holder.mProgressBar = (ProgressBar) convertView
					.findViewById(R.id.downloading_progressbar);
			holder.progressText = (TextView) convertView
					.findViewById(R.id.downloading_progressText);
			holder.progress = (TextView) convertView
					.findViewById(R.id.downloading_progress);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		if (booleansAudioVideo.get(position)) {

			// audio entries follow the video entries in the list
			int position_audio = position - datas.size();

			// A URL such as "a/b/c.mp3" becomes "a_b_c.mp3" before it is compared with title.
			// While title is null, no audio row matches.
			String s_audio = infosAudio.get(position_audio).getUrl().replace("/", "_");
			if (s_audio.equals(title)) { // 相同，更新数据
				holder.progressText.setText(finalSum_M2 + "M/" + total_M2 + "M");
				// Both "error" and "stop" from getErreo show the pause label. Any other value
				// shows speed as a percent.
				if ("error".equals(infosAudio.get(position_audio).getErreo())) {
					holder.progress.setText("暂停");
				} else if ("stop".equals(infosAudio.get(position_audio)
						.getErreo())) {
					holder.progress.setText("暂停");
				} else {
					holder.progress.setText(speed + "%");
				}

				holder.mProgressBar.setProgress(number);

			} else {
				// Other audio rows show no progress, so a reused row keeps none from another row.
				holder.progressText.setText("");
				holder.progress.setText("");
				holder.mProgressBar.setProgress(0);
			}

			holder.course_name.setText(infosAudio.get(position_audio)
					.getCourseName());
			imageLoader.displayImage(Address.IMAGE_NET
					+ infosAudio.get(position_audio).getVideoImageUrl(),
					holder.mImageView, HttpUtils.getDisPlay());
			holder.video_name.setText(infosAudio.get(position_audio)
					.getParentName()
					+ "-"
					+ infosAudio.get(position_audio).getAudioName());
		} else {
			imageLoader.displayImage(Address.IMAGE_NET
					+ datas.get(position).getCourseImageUrl(),
					holder.mImageView, HttpUtils.getDisPlay());
			holder.course_name.setText(datas.get(position).getCourseName());

			holder.video_name.setText(datas.get(position).getParentName() + "-"
					+ datas.get(position).getVideoName());
			holder.mProgressBar.setProgress(datas.get(position).getProgress());
			holder.progressText
					.setText(datas.get(position).getProgressText());
			// Status 400 shows the finished label in the downloaded colour. Status 200 shows the
			// percent, 100 shows the waiting label, and any other value shows the pause label.
			if (datas.get(position).getStatus() == 400) {
				// 完成
				holder.progress.setText("已完成");
				holder.progress.setTextColor(mContext.getResources().getColor(
						R.color.downloaded_textColor));
			} else {
				// A reused row may still carry the finished colour.
				holder.progress.setTextColor(mContext.getResources().getColor(
						R.color.text_secondary));
				if (datas.get(position).getStatus() == 200) {
					// 下载中
					holder.progress
							.setText(datas.get(position).getProgress() + "%");
				} else if (datas.get(position).getStatus() == 100) {
					// 等待
					holder.progress.setText("等待中");
				} else {
					// 暂停
					holder.progress.setText("暂停");
				}

			}

		}

		return convertView;
	}

	/**
	 * The setters below only assign fields and trigger no redraw. Their values appear in the
	 * matching audio row the next time getView runs.
	 */
	public void setSpeed(String s) {
		this.speed = s;
	}

	public void setTitle(String s) {
		this.title = s;
	}

	public void setFinalSum_M(String s) {
		this.finalSum_M2 = s;
	}

	public void setTotal_M(String s) {
		this.total_M2 = s;
	}

	public void setNumber(int number) {
		this.number = number;
	}

	class ViewHolder {
		private TextView course_name, video_name, progressText, progress;
		private ProgressBar mProgressBar;
		private ImageView mImageView;
	}
}
