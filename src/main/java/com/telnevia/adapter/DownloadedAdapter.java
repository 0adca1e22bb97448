/*
 * Feeds one list view of finished downloads that holds both videos and audio items. For each row,
 * a Boolean flag picks the source: false reads datas at the same position, and true reads
 * infosAudio at the position minus the video count. Rows reuse inflated item_download views
 * through a ViewHolder kept in the view's tag. Every branch therefore sets the name, title, size
 * and image fields itself, so that nothing from an earlier row is left showing. Cover images load
 * asynchronously through the shared ImageLoader singleton.
 */
package com.telnevia.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.telnevia.audio.database.AudioDownloadInfo;
import com.telnevia.edu.R;
import com.telnevia.entity.DownloadInfo;
import com.telnevia.utils.Address;
import com.telnevia.utils.HttpUtils;
import com.telnevia.utils.ParamsUtil;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class DownloadedAdapter extends BaseAdapter {
	private Context mContext;
	private LayoutInflater inflater;
	private List<DownloadInfo> datas;
	private ImageLoader imageLoader;
	private List<AudioDownloadInfo> infosAudio;
	private List<Boolean > booleansAudio;
	/**
	 * Stores the caller's list references. The lists are expected to line up: the flags are false
	 * for the first datas.size() rows and true after them. For example, two videos and one audio
	 * item give the flags [false, false, true].
	 */
	public DownloadedAdapter(Context mContext,
			List<DownloadInfo> datas,List<AudioDownloadInfo> infosAudio,List<Boolean > booleansAudio) {
		this.mContext = mContext;
		this.datas = datas;
		inflater = LayoutInflater.from(this.mContext);
		imageLoader = ImageLoader.getInstance();
		this.infosAudio=infosAudio;
		this.booleansAudio=booleansAudio;
	}

	@Override
	public int getCount() {
		// The row count comes from the flags, not from datas or infosAudio, so the flags must
		// cover both lists.
		return booleansAudio.size();
	}

	/**
	 * Returns the position itself, boxed, and not an entry, so callers that need the item must
	 * index the lists themselves.
	 */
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
			convertView = inflater.inflate(R.layout.item_download, null);
			holder.imagecheck=(ImageView)convertView.findViewById(R.id.imagecheck);
			holder.course_name =(TextView)convertView.findViewById(R.id.course_name);
			holder.mImageView = (ImageView)convertView.findViewById(R.id.downloading_image);
			holder.video_name = (TextView)convertView.findViewById(R.id.video_name);
			holder.progressText = (TextView)convertView.findViewById(R.id.downloading_progressText);
			holder.start_stop =(TextView)convertView.findViewById(R.id.start_stop);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		
		// With two videos in datas, row 2 is flagged true and maps to infosAudio index 0.
		if(booleansAudio.get(position)){

			// audio entries follow the video entries in the list
			int position_audio=position-datas.size();
			holder.course_name.setText(infosAudio.get(position_audio).getCourseName());
			imageLoader.displayImage(Address.IMAGE_NET
					+ infosAudio.get(position_audio).getVideoImageUrl(), holder.mImageView,
					HttpUtils.getDisPlay());
			holder.video_name.setText(infosAudio.get(position_audio).getParentName()+"-"+infosAudio.get(position_audio).getAudioName());
			// A non-empty value must parse as a long for Long.parseLong. ParamsUtil.byteToM then
			// converts it, and the result is shown with an M suffix.
			String overallProgress=infosAudio.get(position_audio).getOverallprogress();
			if(!TextUtils.isEmpty(overallProgress)){
				long m=Long.parseLong(overallProgress);
				holder.progressText.setText(ParamsUtil.byteToM(m)+"M");	
				
			}else{
				// An empty or null value sets empty text, which clears any size a reused row still
				// showed.
				holder.progressText.setText(overallProgress);
			}
			
		}else{
			holder.course_name.setText(datas.get(position).getCourseName());
			holder.video_name.setText(datas.get(position).getParentName() + "-"
					+ datas.get(position).getVideoName());
			String progressText = datas.get(position).getProgressText();
			// Only the part before the first slash is shown, so "12.5M/30M" shows "12.5M". Text
			// without a slash is shown whole.
			String progressParts[] = progressText.split("/");
			holder.progressText.setText(progressParts[0]);
			imageLoader.displayImage(Address.IMAGE_NET
					+ datas.get(position).getCourseImageUrl(), holder.mImageView,
					HttpUtils.getDisPlay());
			
		}
		
		return convertView;
	}

	class ViewHolder {
		private ImageView imagecheck;
		private TextView course_name, video_name, progressText,start_stop;
		private ImageView mImageView;
	}
}
