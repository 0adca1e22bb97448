/*
 * Plays a course's downloaded items one at a time from a list passed in the Intent, either as
 * audio through the shared static MediaPlayer when the "temp" extra is "mp3", or as video through
 * the VideoView otherwise. initView finds the list index whose URL matches the "url" extra, and
 * getAudioInfo fills the title, teacher, play count and cover image for that index before handing
 * off to getPlayer (audio) or getPlayerMy (video). The last and next buttons and each completion
 * listener move playPosition and call getAudioInfo again. A single background loop, started on the
 * first play, refreshes the time labels and seek bar every second. A seek-bar drag stores a target
 * time in the static progress field, which is applied when the finger is released.
 */
package com.telnevia.audio;

import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.telnevia.application.BaseActivity;
import com.telnevia.audio.database.AudioDownloadInfo;
import com.telnevia.download268.database.OwnDownloadInfo;
import com.telnevia.edu.R;
import com.telnevia.utils.Address;
import com.telnevia.utils.ConstantUtils;
import com.telnevia.utils.HttpUtils;
import com.telnevia.utils.ParamsUtil;
import com.telnevia.view.CircleImageView;
import com.koo96.sdk.MediaServer;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

/**
 * 音频播放类
 */
public class CourseAudioPlayDownloadActivity extends BaseActivity implements SeekBar.OnSeekBarChangeListener {

	private ImageView playBtn, back, playlast, playnext;
	private TextView title, info, teacherName, playNum;
	public SeekBar audioSeekBar;
	private TextView totalTime, currentTime, seekTitle;
	/**
	 * Static, so it outlives this activity instance; onError sets it to null and onDestroy
	 * releases it and sets it to null.
	 */
	public static MediaPlayer audioMediaPlayer = null;
	/**
	 * Target time in milliseconds, computed by onProgressChanged and applied by
	 * onStopTrackingTouch.
	 */
	private static int progress;
	/**
	 * Index into audioList or infoList, whichever tab selects; 0 when no entry matched the passed
	 * URL.
	 */
	private int playPosition = 0;
	/**
	 * Volatile because onDestroy writes it on the main thread while the polling thread reads it.
	 */
	private volatile boolean isPolling;
	private int size;
	private ImageLoader imageLoader;
	private ProgressDialog progressDialog;
	// 传进来的所有音频播放集合
	private List<AudioDownloadInfo> audioList;
	private String url;
	private static int duration, position;
	private Animation animation;
	private CircleImageView img;
	private VideoView videoView;
	private List<OwnDownloadInfo> infoList;
	private String tab;//标识符 mp3为音频，否则为视频
	/**
	 * The Intent extras are read before super.onCreate runs, because initView reads tab, audioList
	 * and infoList.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_audio_play);
		getIntentMessage();
		super.onCreate(savedInstanceState);
	}

	/**
	 * 获得传递过来的参数
	 */
	public void getIntentMessage() {
		Intent intent = getIntent();
		url = intent.getStringExtra("url");
		if (audioList != null)
			audioList.clear();
		// Both lists arrive as Serializable extras and are cast without a check; only the list
		// that matches tab is used.
		audioList = (List<AudioDownloadInfo>) intent.getSerializableExtra("audioList");
		infoList = (List<OwnDownloadInfo>) intent.getSerializableExtra("ownDownloadInfo");
		tab = intent.getStringExtra("temp");
	}

	public void initView() {
		title = (TextView) findViewById(R.id.audioPlay_title);
		audioSeekBar = (SeekBar) findViewById(R.id.skbProgress);
		playBtn = (ImageView) findViewById(R.id.audioPlay_playBtn);
		totalTime = (TextView) findViewById(R.id.audioPlay_totalTime);
		seekTitle = (TextView) findViewById(R.id.audioPlay_seekTitle);
		imageLoader = ImageLoader.getInstance();
		progressDialog = new ProgressDialog(this);
		img = (CircleImageView) findViewById(R.id.audioPlay_spinImage);
		currentTime = (TextView) findViewById(R.id.audioPlay_currentTime);
		teacherName = (TextView) findViewById(R.id.audioPlay_teacherName);
		playNum = (TextView) findViewById(R.id.audioPlay_playNum);
		// 加动画
		animation = AnimationUtils.loadAnimation(this, R.anim.tip);
		animation.setInterpolator(new LinearInterpolator());

		playlast = (ImageView) findViewById(R.id.audioPlay_playlast);
		playnext = (ImageView) findViewById(R.id.audioPlay_playnext);

		videoView = (VideoView) findViewById(R.id.audioPlay_videoView);

		back = (ImageView) findViewById(R.id.audioPlay_back);
		// Shows the stop icon because playback starts straight away in getAudioInfo.
		playBtn.setBackgroundResource(R.drawable.audio_home_stop);
		info = (TextView) findViewById(R.id.audioPlay_info);
	
		// tab must not be null here. The loop runs to the end, so if two entries share the URL the
		// later index wins.
		if(tab.equals("mp3")){
			for (int i = 0; i < audioList.size(); i++) {
				if (audioList.get(i).getUrl().equals(url)) {
					playPosition = i;
				}
			}
		}else{
			for (int i = 0; i < infoList.size(); i++) {
				if (infoList.get(i).getUrl().equals(url)) {
					playPosition = i;
				}
			}
		}
		getAudioInfo();
	}

	public void addOnClick() {
		playBtn.setOnClickListener(this);
		audioSeekBar.setOnSeekBarChangeListener(this);
		back.setOnClickListener(this);
		playlast.setOnClickListener(this);
		playnext.setOnClickListener(this);
	}

	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
			case R.id.audioPlay_back:
				finish();
				break;
			case R.id.audioPlay_playlast:
				// At the first item there is nothing earlier, so a message is shown and the
				// position is left unchanged.
				if (playPosition == 0) {
					ConstantUtils.showMsg(this, "该课程下本章节没有上一曲");
					return;
				}
				playPosition--;
				
				getAudioInfo();
				break;
			case R.id.audioPlay_playBtn:
				if(tab.equals("mp3")){
					// No player exists when the file could not be opened or playback failed.
					if (audioMediaPlayer == null) {
						break;
					}
					if (audioMediaPlayer.isPlaying()) {
						audioMediaPlayer.pause();
						playBtn.setBackgroundResource(R.drawable.audio_play_player);
						img.clearAnimation();
					} else {
						audioMediaPlayer.start();
						playBtn.setBackgroundResource(R.drawable.audio_home_stop);
						img.startAnimation(animation);
					}
				}else{
					if (videoView.isPlaying()) {
						videoView.pause();
						playBtn.setBackgroundResource(R.drawable.audio_play_player);
						img.clearAnimation();
					} else {
						videoView.start();
						playBtn.setBackgroundResource(R.drawable.audio_home_stop);
						img.startAnimation(animation);
					}
				}
				
				break;
			case R.id.audioPlay_playnext:
				if(tab.equals("mp3")){
					size = audioList.size();
				}else{
					size = infoList.size();
				}
				// With 5 items the last index is 4, so a playPosition of 4 stops here. An empty
				// list gives a size - 1 of -1, which also stops here.
				if (playPosition >= size - 1) {
					ConstantUtils.showMsg(this, "该课程下本章节没有下一曲");
					return;
				}
				playPosition++;
				getAudioInfo();
				break;
			default:
				break;
		}
	}

	/**
	 * 获得当前传递下来的实体类信息
	 */

	public void getAudioInfo() {
	
			// Sets the playing look before the source loads; the catch in getPlayer switches it
			// back to paused if opening fails.
			playBtn.setBackgroundResource(R.drawable.audio_home_stop);
			img.startAnimation(animation);
		if(tab.equals("mp3")){
			title.setText(audioList.get(playPosition).getAudioName());
			seekTitle.setText(audioList.get(playPosition).getAudioName());
			// The cover URL is the IMAGE_NET prefix followed by the item's relative image path.
			imageLoader.displayImage(Address.IMAGE_NET + audioList.get(playPosition).getVideoImageUrl(), img,
					HttpUtils.getDisPlay());
			teacherName.setText(audioList.get(playPosition).getTeacherName());
			playNum.setText(audioList.get(playPosition).getPlaycount() + "");
			getPlayer();
		}else{
				title.setText(infoList.get(playPosition).getName());
				seekTitle.setText(infoList.get(playPosition).getName());
				imageLoader.displayImage(Address.IMAGE_NET + infoList.get(playPosition).getVideoImageUrl(), img,
						HttpUtils.getDisPlay());
				teacherName.setText(infoList.get(playPosition).getTeacherName());
				playNum.setText(infoList.get(playPosition).getPlaycount() + "");
				getPlayerMy();
		}
		
	}

	/**
	 * 初始化音频播放
	 */
	public void getPlayer() {
		// The video is stopped and the old player reset and released first, so only one source
		// plays at a time and no old player is left holding its resources.
		if (videoView != null) {
			videoView.stopPlayback();
		}
		if (audioMediaPlayer != null) {
			audioMediaPlayer.reset();
			audioMediaPlayer.release();
			playBtn.setBackgroundResource(R.drawable.audio_home_stop);
		}
		try {
			// The local file name is the item URL with each "/" turned into "_". For example,
			// "course/a.mp3" becomes "<public Pictures dir>/268audiodownload/course_a.mp3".
			url=audioList.get(playPosition).getUrl();
			url=url.replace("/", "_");
			url=Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)+"/268audiodownload/"+url;
		
			// MediaPlayer.create prepares the source synchronously, so start can follow at once.
			audioMediaPlayer = MediaPlayer.create(CourseAudioPlayDownloadActivity.this, Uri.parse(url));
			audioMediaPlayer.start();
			audioMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				public void onCompletion(MediaPlayer arg0) {
					// At the last item playback stays paused with the paused icon; otherwise the
					// next item is loaded, so a list plays through on its own.
					if (playPosition >= audioList.size() - 1) {
						ConstantUtils.showMsg(CourseAudioPlayDownloadActivity.this, "当前课程下本章节没有可播放音频");
						if (audioMediaPlayer != null) {
							audioMediaPlayer.pause();
						}
						playBtn.setBackgroundResource(R.drawable.audio_play_player);
						img.clearAnimation();
					} else {
						playPosition++;
						getAudioInfo();
					}
				}
			});
			audioMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {

				public boolean onError(MediaPlayer mp, int what, int extra) {

					try {
						mp.release();
					} catch (Exception e) {
						e.printStackTrace();
					}
					// The released player is dropped, so nothing calls it again.
					audioMediaPlayer = null;
					// Returning false tells MediaPlayer the error was not handled, so it goes on
					// to call the completion listener.
					return false;
				}
			});
		} catch (Exception e) {
			// The file could not be opened (create gave no player), so the paused state shows.
			playBtn.setBackgroundResource(R.drawable.audio_play_player);
			img.clearAnimation();
		}
		// Polls once a second until onDestroy clears isPolling. View updates are posted with
		// runOnUiThread because this loop runs off the main thread. One loop serves every track.
		if (isPolling) {
			return;
		}
		isPolling = true;
		new Thread(new Runnable() {
			@Override
			public void run() {
				while (isPolling) {
					try {
						Thread.sleep(1000);
						// Only a playing player updates the views, so a paused track keeps its
						// last shown time.
						if (audioMediaPlayer.isPlaying()) {
							runOnUiThread(new Runnable() {
								public void run() {
									int position = audioMediaPlayer.getCurrentPosition();
									int duration = audioMediaPlayer.getDuration();
									if (duration > 0) {
										if (position >= duration ) {
											playBtn.setBackgroundResource(R.drawable.audio_play_player);
											img.clearAnimation();
										}
										// The seek bar is scaled to the track. For example, a max
										// of 100, a position of 30000 ms and a duration of 120000
										// ms give 25.
										long pos = audioSeekBar.getMax() * position / duration;
										currentTime.setText(ParamsUtil
												.millsecondsToStr(audioMediaPlayer.getCurrentPosition()));
										totalTime.setText(ParamsUtil.millsecondsToStr(audioMediaPlayer.getDuration()));
										audioSeekBar.setProgress((int) pos);
									}
								}
							});
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}).start();
	}
	
	/**
	 * 播放本地下载的视频文件
	 * 
	 */
	public void getPlayerMy() {
		if (audioMediaPlayer != null) {
			// The audio player is stopped but kept, so only the video plays; getPlayer or
			// onDestroy releases it later.
			audioMediaPlayer.stop();
		}
	
		try {
			url=infoList.get(playPosition).getUrl();
			// Only the last path segment is kept. For example, "a/b/c.mp4" becomes "<external
			// storage>/koo96/c.mp4".
			String[] name=url.split("/");
			url=name[name.length-1];
			 url=Environment.getExternalStorageDirectory().toString()+"/koo96/"+url;
			Log.i("lala", "url="+url);
			final ProgressDialog dialog = ProgressDialog.show(this, "", "正在解析地址");
			// Preparation runs asynchronously. onSuccess receives the playable URI, and the parse
			// dialog is dismissed on both success and failure.
			MediaServer.prepare(url,3, new MediaServer.OnPrepareEventListener() {
				@Override
				public void onSuccess(String uri) {
					dialog.dismiss();
					videoView.stopPlayback();
					videoView.setVideoPath(uri);
					videoView.requestFocus();
					// The video starts only once the view reports it is prepared, not when the
					// path is set.
					videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
						public void onPrepared(MediaPlayer mp) {
							HttpUtils.exitProgressDialog(progressDialog);
							videoView.start();
						}
					});
					
				}
				@Override
				public void onFailure() {
					dialog.dismiss();
				}
			});
			// Set on the view itself, so the same listener handles whichever item is loaded later.
			videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					 videoView.stopPlayback();
					// Same end-of-list rule as the audio completion listener: stay paused at the
					// last item, otherwise advance and reload.
					if (playPosition >= infoList.size() - 1) {
						ConstantUtils.showMsg(CourseAudioPlayDownloadActivity.this, "当前课程下本章节没有可播放音频");
						if (audioMediaPlayer != null) {
							audioMediaPlayer.pause();
						}
						playBtn.setBackgroundResource(R.drawable.audio_play_player);
						img.clearAnimation();
					} else {
						
						playPosition++;
						getAudioInfo();
					}
				}
			});
			videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
				public boolean onError(MediaPlayer mp, int what, int extra) {
					try {
						// Released through the view, which then drops its player.
						videoView.stopPlayback();
					} catch (Exception e) {
						e.printStackTrace();
					}
					return false;
				}
			});
		} catch (Exception e) {
		}
		// Same single-loop guard as in getPlayer, so the loop started first keeps polling its own
		// source.
		if (isPolling) {
			return;
		}
		isPolling = true;
		new Thread(new Runnable() {
			public void run() {
				while (isPolling) {
					try {
						Thread.sleep(1000);
						// The video loop polls the VideoView for position and duration instead of
						// the static player.
						if (videoView.isPlaying()) {
							runOnUiThread(new Runnable() {
								public void run() {
									int position = videoView.getCurrentPosition();
									int duration = videoView.getDuration();
									if (duration > 0) {
										if (position >= duration ) {
											playBtn.setBackgroundResource(R.drawable.audio_play_player);
											img.clearAnimation();
										}
										long pos = audioSeekBar.getMax() * position / duration;
										currentTime.setText(ParamsUtil
												.millsecondsToStr(videoView.getCurrentPosition()));
										totalTime.setText(ParamsUtil.millsecondsToStr(videoView.getDuration()));
										audioSeekBar.setProgress((int) pos);
									}
								}
							});
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}).start();
	}

	/**
	 * Maps the bar position back to milliseconds. For example, a duration of 120000, a progress of
	 * 25 and a max of 100 give 30000.
	 */
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		if(tab.equals("mp3")){
			if (audioMediaPlayer != null) {
				CourseAudioPlayDownloadActivity.progress = audioMediaPlayer.getDuration() * progress / seekBar.getMax();
			}
		}else{
			CourseAudioPlayDownloadActivity.progress = videoView.getDuration() * progress / seekBar.getMax();
		}
	}

	public void onStartTrackingTouch(SeekBar seekBar) {

	}

	/**
	 * The seek is applied once, when the finger is released, not at each step of the drag.
	 */
	public void onStopTrackingTouch(SeekBar seekBar) {
		if(tab.equals("mp3")){
			if (audioMediaPlayer != null) {
				audioMediaPlayer.seekTo(progress);
			}
		}else{
			videoView.seekTo(progress);
		}
	}

	/**
	 * The player is released and set to null so the static field does not keep a dead player for
	 * the next instance.
	 */
	protected void onDestroy() {
		super.onDestroy();
		if (audioMediaPlayer != null) {
			audioMediaPlayer.reset();
			audioMediaPlayer.release();
			audioMediaPlayer = null;
		}
		if(videoView!=null){
			videoView.stopPlayback();
			videoView.suspend();
		}
		// The polling loop sees false after its current sleep and exits.
		isPolling = false;
	}
}
