/*
 * Lists the unfinished video and audio downloads in one swipeable list and lets the user pause,
 * resume, start or delete them. Video rows come first, read from DataSet, and audio rows follow,
 * read from AudioDataSet. booleansAudioVideo keeps one flag per row, so an audio row's index in
 * infosAudio is its row position minus infos.size(). A bound DownloadService binder supplies video
 * progress: a one-second Timer posts the current video id to a Handler, which updates that row and
 * saves it, while a second Timer pushes audio progress fields into the adapter. A broadcast
 * receiver reloads the lists on status changes and starts the next video once one finishes;
 * initView must run after getLayoutView, because it reads rootView.
 */
package com.telnevia.fragment;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.bokecc.sdk.mobile.exception.ErrorCode;
import com.telnevia.adapter.DownloadingAdapter;
import com.telnevia.application.BaseFragment;
import com.telnevia.audio.database.AudioDataSet;
import com.telnevia.audio.database.AudioDownloadInfo;
import com.telnevia.database.DataSet;
import com.telnevia.edu.R;
import com.telnevia.entity.DownloadInfo;
import com.telnevia.service.DownloadService;
import com.telnevia.utils.Const;
import com.telnevia.utils.ConstantUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class DownloadingFragment extends BaseFragment
{
    private SwipeMenuListView mListView;
    private DownloadingAdapter adapter;
    private View rootView;
    private List<DownloadInfo> infos;// 下载中数据源
    /**
     * Audio downloads whose status is not 1, shown after all video rows.
     */
    private List<AudioDownloadInfo> infosAudio;
    /**
     * One flag per list row in display order, false for video and true for audio; its size is the
     * row count, and an empty list switches to null_layout.
     */
    private List<Boolean> booleansAudioVideo;
    private Intent service;// Service的Intent
    private DownloadService.DownloadBinder binder;// Service调用接口
    private ServiceConnection conn;// 启动服务回调
    private ServiceConnection connAudio;// 启动服务回调
    private boolean isBind;// 是否绑定
    private DownloadingReceiver receiver;
    private String currentDownloadTitle;// 当前下载视频标题
    private String audioDownloadTitle;// 当前下载语音标题
    /**
     * Drives the video progress poll; cancelled in onDestroy.
     */
    private Timer timer = new Timer();
    /**
     * Drives the audio progress poll; cancelled in onDestroy.
     */
    private Timer timerAudio = new Timer();
    private boolean isEdit;// 是否显示删除标识
    ContextMenu contextMenu;
    /**
     * Audio progress values copied into each audio poll message.
     */
    private String progress;
    private String finalSum_M;
    private String total_M;
    private int number;
    private LinearLayout null_layout;
    private boolean tempAudio;
    /**
     * Runs on the Timer thread once a second and only packs the audio fields into a Bundle, so
     * that the adapter is changed by handlerAudio on the thread that created the fragment rather
     * than on the Timer thread.
     */
    private TimerTask timerTaskAudio = new TimerTask() {

        @Override
        public void run() {
            try {
                Message msg = new Message();
                Bundle b = new Bundle();
                b.putString("Title", audioDownloadTitle);
                b.putString("progress", progress);
                b.putString("finalSum_M", finalSum_M);
                b.putString("total_M", total_M);
                b.putInt("number", number);
                msg.setData(b);
                handlerAudio.sendMessage(msg);
            } catch (Exception e) {
            }
        }
    };
    /**
     * Copies the polled audio values into the adapter and redraws; if no adapter has been built
     * yet, the resulting exception is swallowed by the catch.
     */
    private Handler handlerAudio = new Handler() {
        public void handleMessage(Message msg) {

            try {
                Bundle b = msg.getData();
                String title = b.getString("Title");
                String speed = b.getString("progress");
                String finalSum_M = b.getString("finalSum_M");
                String total_M = b.getString("total_M");
                int number = b.getInt("number");
                adapter.setTitle(title);
                adapter.setSpeed(speed);
                adapter.setFinalSum_M(finalSum_M);
                adapter.setNumber(number);
                adapter.setTotal_M(total_M);
                adapter.notifyDataSetChanged();
            } catch (Exception e) {

            }
        }
    };

    /**
     * Receives the current video id from timerTask and caches its row position, so most ticks do
     * not scan the list.
     */
    private Handler handler = new Handler() {
        /** 当前处理的视频标题 */
        private String handlingTitle = null;
        /** 当前视频标题处于集合中的位置 */
        private int currentPosition = -1;
        /** 当前处理的视频的进度 */
        private int currentProgress = 0;

        public void handleMessage(Message msg) {
            // The title is a video id rendered as a string, matched against getVideoId() + "".
            String title = (String) msg.obj;
            if (title == null || infos.isEmpty()) {
                return;
            }
            // The position is looked up again once the list was rebuilt and no longer holds this
            // video there.
            if (handlingTitle == null || currentPosition == -1 || currentPosition >= infos.size()
                    || !(infos.get(currentPosition).getVideoId() + "").equals(title)) {
                resetHandlingTitle(title);
            }

            if (handlingTitle != null && !handlingTitle.equals(title)) {// 若已经有改变
                resetHandlingTitle(title);
            }

            // Progress is only applied when it changed; if the binder reports 42 on two ticks, the
            // second tick returns early without touching the list or the database.
            int progress = binder.getProgress();
            if (progress > 0 && currentPosition != -1) {
                if (currentProgress == progress) {
                    return;
                }
                currentProgress = progress;

                // Removing and re-inserting at the same index keeps row order, and the update is
                // saved keyed by video id, so a reload shows the same progress.
                DownloadInfo downloadInfo = infos.remove(currentPosition);
                downloadInfo.setProgress(binder.getProgress());
                downloadInfo.setProgressText(binder.getProgressText());
                DataSet.updateDownloadInfo(downloadInfo, downloadInfo.getVideoId() + "");

                infos.add(currentPosition, downloadInfo);
                adapter.notifyDataSetChanged();
                mListView.invalidate();

            }
            super.handleMessage(msg);
        }

        // Finds the row whose video id string equals the title; with no match, the previous title
        // is kept and no position is.
        private void resetHandlingTitle(String title) {
            // The position is cleared first, so an id no longer in the list leaves currentPosition
            // at -1, and the progress update is skipped.
            currentPosition = -1;
            for (DownloadInfo d : infos) {
                if ((d.getVideoId() + "").equals(title)) {
                    handlingTitle = title;
                    currentPosition = infos.indexOf(d);
                    break;
                }
            }
        }
    };

    @Override
    public View getLayoutView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_downloading, container, false);
        // Both polls start at once and repeat every 1000 ms; a TimerTask can be scheduled only
        // once, so a second inflation of this same fragment would throw IllegalStateException.
        timer.schedule(timerTask, 0, 1000);
        timerAudio.schedule(timerTaskAudio, 0, 1000);
        return rootView;
    }

    /**
     * Runs on the Timer thread; it only reads the binder state and hands the id to the handler.
     */
    private TimerTask timerTask = new TimerTask() {

        @Override
        public void run() {
            // 若没有在下载,不必执行
            if (binder == null || binder.isStop()) {
                return;
            }

            // The id is taken from the service only when none is known; the receiver and item
            // clicks also set it.
            if (currentDownloadTitle == null) {
                currentDownloadTitle = binder.getTitle();
            }
            if (currentDownloadTitle != null && !infos.isEmpty()) {
                Message msg = new Message();
                msg.obj = currentDownloadTitle;
                handler.sendMessage(msg);
            }
        }

    };

    @Override
    public void onResume() {
        super.onResume();
        // Registered once, on the first resume, and unregistered in onDestroy.
        if (receiver == null) {
            receiver = new DownloadingReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction("demo.service.downloading");
            getActivity().registerReceiver(receiver, filter);
        }
    }

    @Override
    public void initView() {

        // The lists are created before bindService and initData, because initData, the adapter and
        // the handler all read them.
        infos = new ArrayList<DownloadInfo>();
        infosAudio = new ArrayList<AudioDownloadInfo>();
        booleansAudioVideo = new ArrayList<Boolean>();
        mListView = (SwipeMenuListView) rootView.findViewById(R.id.downloading_listview);

        setSwipeMenu();
        null_layout = (LinearLayout) rootView.findViewById(R.id.null_layout);
        // The binder arrives later in onServiceConnected; until then timerTask returns early and a
        // tap on a video row starts it as if nothing were downloading.
        bindService();
        initData();
    }

    /**
     * Gives every row one red delete item 90 dp wide; it is menu index 0 in the click listener
     * below.
     */
    private void setSwipeMenu() {
        SwipeMenuCreator creator = new SwipeMenuCreator() {

            @Override
            public void create(SwipeMenu menu) {
                // create "delete" item
                SwipeMenuItem deleteItem = new SwipeMenuItem(getActivity());
                // set item background
                deleteItem.setBackground(new ColorDrawable(Color.rgb(0xF9,
                        0x3F, 0x25)));
                // set item width
                deleteItem.setWidth(dp2px(90));
                // add to menu
                deleteItem.setTitle("删除");
                deleteItem.setTitleSize(18);
                deleteItem.setTitleColor(Color.WHITE);

                menu.addMenuItem(deleteItem);


            }
        };
// set creator
        mListView.setMenuCreator(creator);
    }

    /**
     * Converts density-independent pixels to pixels, truncated; 90 dp at density 2.0 gives 180 px.
     */
    private int dp2px(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                getResources().getDisplayMetrics());
    }

    @Override
    public void addOnClick() {
        mListView.setOnItemClickListener(this);
        mListView.setOnCreateContextMenuListener(onCreateContextMenuListener);
        mListView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
            @Override
            public void onMenuItemClick(int position, SwipeMenu menu, int index) {
                switch (index) {
                    case 0:

                        // Audio row: e.g. with 3 video rows, row 4 is audio index 1; its database
                        // entry is removed by URL and its file, named by the URL with slashes
                        // turned into underscores, is deleted before the reload.
                        if (booleansAudioVideo.get(position)) {


                            int num = position - infos.size();
                            AudioDataSet.removeDownloadInfo(infosAudio.get(num).getUrl());

                            String url = infosAudio.get(num).getUrl();
                            String url2 = url.replace("/", "_");
                            File f = new File(Environment.getExternalStoragePublicDirectory(
                                    Environment.DIRECTORY_PICTURES) + "/268audiodownload/" + url2);
                            f.delete();
                            initData();

                        } else {
                            // Video row: the download is cancelled only if it is the one running;
                            // the file path is read from infos before initData clears it.
                            String title = infos.get(position).getVideoId() + "";
                            // 若删除的视频正在下载,先停止
                            if (binder != null && !binder.isStop() && title.equals(currentDownloadTitle)) {
                                binder.cancel();
                            }

                            Const.remove(title);
                            DataSet.removeDownloadInfo(title);

                            // 删除已下载保存的文件
                            File file = new File(infos.get(position).getFilePath());
                            file.delete();

                            infos.clear();
                            initData();
                            // 启动下一order
                            if (infos != null && infos.size() > 0) {
                                Intent intent = new Intent(getActivity(), DownloadService.class);
                                intent.putExtra("title", infos.get(0).getVideoId() + "");
                                getActivity().startService(intent);
                            }
                        }
                        break;
                }
            }
        });

    }

    /**
     * 启动下载service
     */
    private void bindService() {
        // BIND_AUTO_CREATE creates the service if it is not running; onServiceDisconnected leaves
        // the last binder in place.
        service = new Intent(getActivity(), DownloadService.class);
        conn = new ServiceConnection() {

            @Override
            public void onServiceDisconnected(ComponentName name) {


            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {

                binder = (DownloadService.DownloadBinder) service;

            }
        };
        getActivity().bindService(service, conn, Context.BIND_AUTO_CREATE);
    }

    /**
     * 数据初始化
     */
    private void initData() {
        // Rebuilds all three lists from the databases, skipping videos with status 400 and audio
        // with status 1; the order of the two loops fixes videos before audio.
        infos.clear();
        infosAudio.clear();
        List<AudioDownloadInfo> downloadInfosAudio = AudioDataSet.getDownloadInfos();
        booleansAudioVideo.clear();
        List<DownloadInfo> downloadInfos = DataSet.getDownloadInfos();

        null_layout.setVisibility(View.GONE);
        mListView.setVisibility(View.VISIBLE);


        for (DownloadInfo downloadInfo : downloadInfos) {
            if (downloadInfo.getStatus() != 400) {
                infos.add(downloadInfo);
                booleansAudioVideo.add(false);

            }
        }
        for (AudioDownloadInfo downloadInfoAudio : downloadInfosAudio) {
            if (downloadInfoAudio.getStatus() != 1) {
                infosAudio.add(downloadInfoAudio);
                booleansAudioVideo.add(true);

            }
        }


        // When nothing is left, the empty layout is shown and the previous adapter object is kept.
        if (booleansAudioVideo.isEmpty()) {
            null_layout.setVisibility(View.VISIBLE);
            mListView.setVisibility(View.GONE);
        } else {
            null_layout.setVisibility(View.GONE);
            mListView.setVisibility(View.VISIBLE);
            // The adapter holds these same list objects, so later changes to infos made by the
            // handler show after notifyDataSetChanged.
            adapter = new DownloadingAdapter(getActivity(), infos, booleansAudioVideo, infosAudio);
            mListView.setAdapter(adapter);
        }
    }

    @Override
    public void onDestroy() {
        // Undoes the receiver registration and the service bindings made earlier before the timers
        // are stopped.
        if (receiver != null) {
            getActivity().unregisterReceiver(receiver);
        }
        if (conn != null) {
            getActivity().unbindService(conn);
        }
        if (connAudio != null) {
            getActivity().unbindService(connAudio);
        }
        // Both polls end with the fragment.
        timer.cancel();
        timerAudio.cancel();


        super.onDestroy();
    }

    /**
     * Audio rows ignore taps; tapping another video while one is running does nothing.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        TextView mProgress = (TextView) view.findViewById(R.id.downloading_progress);
        //非语音
        if (!booleansAudioVideo.get(position)) {
            // 若正在下载
            if (binder != null && !binder.isStop()) {
                // 若是当前在下载的视频
                if ((infos.get(position).getVideoId() + "").equals(currentDownloadTitle)) {
                    // Status 200 pauses the running download and 300 resumes it, showing the
                    // binder's percentage.
                    switch (binder.getDownloadStatus()) {
                        case 200:
                            binder.pause();
                            mProgress.setText("暂停中");
                            break;
                        case 300:
                            binder.download();
                            mProgress.setText(binder.getProgress() + "%");
                            break;
                        default:
                            break;
                    }
                }
            } else {
                // With no active download, the tapped video is started and remembered as the
                // current one.
                Intent service = new Intent();
                service.setClass(getActivity(), DownloadService.class);
                service.putExtra("title", infos.get(position).getVideoId() + "");
                getActivity().startService(service);
                currentDownloadTitle = infos.get(position).getVideoId() + "";
            }
        }
    }

    /**
     * Adds a single delete item in group 20000000, so onContextItemSelected can ignore items from
     * other menus.
     */
    View.OnCreateContextMenuListener onCreateContextMenuListener = new View.OnCreateContextMenuListener() {

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            contextMenu = menu;
            menu.setHeaderTitle("操作");
            menu.add(20000000, 0, 0, "删除");
        }
    };

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (item.getGroupId() != 20000000) {
            return false;
        }
        // The menu position is the row index, so it indexes booleansAudioVideo and infos directly.
        AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        int selectedPosition = menuInfo.position;

        // Same deletion steps as the swipe delete item above.
        if (booleansAudioVideo.get(selectedPosition)) {

            int num = selectedPosition - infos.size();
            AudioDataSet.removeDownloadInfo(infosAudio.get(num).getUrl());

            String url = infosAudio.get(num).getUrl();
            String url2 = url.replace("/", "_");
            File f = new File(Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_PICTURES) + "/268audiodownload/" + url2);
            f.delete();
            initData();

        } else {
            String title = infos.get(selectedPosition).getVideoId() + "";
            // 若删除的视频正在下载,先停止
            if (binder != null && !binder.isStop() && title.equals(currentDownloadTitle)) {
                binder.cancel();
            }

            Const.remove(title);
            DataSet.removeDownloadInfo(title);

            // 删除已下载保存的文件
            File file = new File(infos.get(selectedPosition).getFilePath());
            file.delete();

            infos.clear();
            initData();

            // 启动下一order
            if (infos != null && infos.size() > 0) {
                Intent intent = new Intent(getActivity(), DownloadService.class);
                intent.putExtra("title", infos.get(0).getVideoId() + "");
                getActivity().startService(intent);
            }

        }


        // Reports the item as handled only while the fragment's user-visible hint is set.
        return getUserVisibleHint();
    }

    /** 接收下载状态广播接收器 */
    class DownloadingReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (isBind) {
                bindService();
            }
            // 更新当前正在下载的视频标题
            if (intent.getStringExtra("title") != null) {
                currentDownloadTitle = intent.getStringExtra("title");

            }
            // A missing status reads as -1; status 200 clears the current id so timerTask reads it
            // from the binder again.
            int downloadStatus = intent.getIntExtra("status", -1);
            if (downloadStatus == 200) {
                currentDownloadTitle = null;
            }
            // Every status except 300 reloads the lists, including a missing one.
            if (downloadStatus != 300) {
                initData();
            }

            // 已下载,启动下一下载
            if (downloadStatus == 400) {
                // The reload shifts rows, so an open context menu would point at stale positions
                // and is closed.
                if (contextMenu != null) {
                    contextMenu.close();
                }
                if (!infos.isEmpty()) {
                    // The finished id is dropped from Const and the first remaining video becomes
                    // the next download.
                    Const.remove(currentDownloadTitle);
                    currentDownloadTitle = infos.get(0).getVideoId() + "";
                    Intent service = new Intent(context, DownloadService.class);
                    service.putExtra("title", currentDownloadTitle);
                    getActivity().startService(service);
                }
            }

            // Each of the three listed codes shows the same message; -1 and any other code shows
            // nothing.
            int errorCode = intent.getIntExtra("errorCode", -1);
            if (errorCode == ErrorCode.NETWORK_ERROR.Value()) {
                ConstantUtils.showMsg(context, "下载失败，请检查帐户信息");
            } else if (errorCode == ErrorCode.PROCESS_FAIL.Value()) {
                ConstantUtils.showMsg(context, "下载失败，请检查帐户信息");

            } else if (errorCode == ErrorCode.INVALID_REQUEST.Value()) {
                ConstantUtils.showMsg(context, "下载失败，请检查帐户信息");
            }
        }

    }

    /**
     * Stores the flag and redraws the rows; before the first non-empty load there is no adapter,
     * so only the flag changes.
     */
    public void setShow(boolean isShow) {
        isEdit = isShow;
        if (adapter != null) adapter.notifyDataSetChanged();
    }

}
