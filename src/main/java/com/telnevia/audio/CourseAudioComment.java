/*
 * Screen that lists the comments of one course in pages and lets the user post a new comment. The
 * course id and node id are read from the intent before super.onCreate, so they are already set
 * when the base class runs its part of onCreate. initView binds the views and requests page 1.
 * Each successful page response appends to the shared entityPublics list and sets a new adapter
 * over the whole list. Pulling down clears the list and reloads page 1, and pulling up requests
 * page plus one. A successful post also clears the list and reloads page 1, so page and
 * entityPublics are shared by all three paths.
 */
package com.telnevia.audio;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.telnevia.application.BaseActivity;
import com.telnevia.audio.adapter.CourseAudioCommentAdapter;
import com.telnevia.edu.LoginActivity;
import com.telnevia.edu.R;
import com.telnevia.entity.EntityPublic;
import com.telnevia.entity.PublicEntity;
import com.telnevia.utils.Address;
import com.telnevia.utils.ConstantUtils;
import com.telnevia.utils.HttpUtils;
import com.telnevia.view.NoScrollListView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;

public class CourseAudioComment extends BaseActivity {

	private CourseAudioCommentAdapter adapter;
	private LinearLayout back;

	private TextView title, sendBtn;

	private NoScrollListView listView;
	private PullToRefreshScrollView refreshScrollView;
	private EditText content;
	public AsyncHttpClient httpClient;

	/**
	 * nodeid and courseId come from the intent and fall back to 0 when an extra is absent. userId
	 * is read from preferences at each send.
	 */
	private int userId, nodeid, courseId;

	private String sendContent;

	private ProgressDialog progressDialog;

	private List<EntityPublic> entityPublics;

	/**
	 * Number of the last requested page. It starts at 1, so the first pull-up asks for page 2.
	 */
	private int page = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_audio_comment);
		getIntentMessage();
		super.onCreate(savedInstanceState);
	}

	public void getIntentMessage() {
		Intent intent = getIntent();
		nodeid = intent.getIntExtra("nodeId", 0);
		courseId = intent.getIntExtra("audioId", 0);
	}

	@Override
	public void initView() {

		httpClient = new AsyncHttpClient();
		progressDialog = new ProgressDialog(this);

		listView = (NoScrollListView) findViewById(R.id.audioComment_listView);
		sendBtn = (TextView) findViewById(R.id.audioComment_send);
		content = (EditText) findViewById(R.id.audioComment_input);
		refreshScrollView = (PullToRefreshScrollView) findViewById(R.id.audioComment_refreshScrollView);
		// BOTH enables pulling down and pulling up. Each pull is routed to onPullDownToRefresh or
		// onPullUpToRefresh.
		refreshScrollView.setMode(PullToRefreshBase.Mode.BOTH);

		back = (LinearLayout) findViewById(R.id.back_layout);

		title = (TextView) findViewById(R.id.title_text);
		title.setText(R.string.audio_all_pinglun);

		// The list must exist before the first request, because every successful response appends
		// to it.
		entityPublics = new ArrayList<EntityPublic>();

		getCommentList(courseId, page);
	}

	@Override
	public void addOnClick() {
		// The activity itself is the listener for every view, so clicks, refreshes and focus
		// changes all arrive in its overrides below.
		listView.setOnItemClickListener(this);
		sendBtn.setOnClickListener(this);
		refreshScrollView.setOnRefreshListener(this);
		back.setOnClickListener(this);
		content.setOnFocusChangeListener(this);
	}

	/**
	 * 获取评论列表
	 * 
	 * @param courseId
	 *            课程ID
	 * @param currentPage
	 *            当前页数
	 */
	private void getCommentList(int courseId, int currentPage) {
		// The course id and the page number are posted as form fields. The page goes under the
		// name page.currentPage.
		RequestParams params = new RequestParams();
		params.put("courseId", courseId);
		params.put("page.currentPage", currentPage);
		Log.i("lala", Address.COURSE_COMMENT_LIST + params.toString());
		httpClient.post(Address.COURSE_COMMENT_LIST, params,
				new TextHttpResponseHandler() {

					@Override
					public void onStart() {
						super.onStart();
						HttpUtils.showProgressDialog(progressDialog);
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							String responseString, Throwable throwable) {
						// A failure also ends the pull animation, so the refresh view does not
						// keep spinning.
						refreshScrollView.onRefreshComplete();
						HttpUtils.exitProgressDialog(progressDialog);
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							String responseString) {
						HttpUtils.exitProgressDialog(progressDialog);
						// An empty body changes nothing but ending the refresh.
						boolean isEmpty = TextUtils.isEmpty(responseString);
						try {
							if (!isEmpty) {
								PublicEntity publicEntity = JSON.parseObject(
										responseString, PublicEntity.class);
								String message = publicEntity.getMessage();
								boolean isSuccess = publicEntity.isSuccess();
								if (isSuccess) {
									List<EntityPublic> entitys = publicEntity
											.getEntity().getAssessList();
									// Comments are appended, not replaced. For example, page 1
									// with 10 comments followed by a pull-up with 10 more leaves
									// 20 entries. An adapter is built over the full list each
									// time.
									for (int i = 0; i < entitys.size(); i++) {
										entityPublics.add(entitys.get(i));
									}

									adapter = new CourseAudioCommentAdapter(
											CourseAudioComment.this,
											entityPublics);
									listView.setAdapter(adapter);
								} else {
									ConstantUtils.showMsg(
											CourseAudioComment.this, message);
								}
							}
							refreshScrollView.onRefreshComplete();
						} catch (Exception e) {
							refreshScrollView.onRefreshComplete();
							HttpUtils.exitProgressDialog(progressDialog);
						}

					}
				});
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {

		case R.id.back_layout:
			finish();
			break;

		case R.id.audioComment_send:
			sendContent = content.getText().toString();
			if (!TextUtils.isEmpty(sendContent)) {
				// The input is cleared as soon as it is non-empty, before the login check. The stored
				// login is read at each send, since the user may log in after this page opened;
				// userId 0 means no stored login, and LoginActivity opens.
				content.setText("");
				userId = getSharedPreferences("userId", 0).getInt("userId", 0);
				if (userId != 0) {
					getAdd_Course_Comment(userId, courseId, nodeid, sendContent);
				} else {
					Intent intent = new Intent();
					intent.setClass(CourseAudioComment.this, LoginActivity.class);
					startActivity(intent);
				}
			} else {
				// Empty input only shows a prompt asking for comment text, and nothing is sent.
				ConstantUtils.showMsg(this, "请输入评论内容");
			}
			break;

		default:
			break;
		}
	}

	/**
	 * 发表评论
	 */
	private void getAdd_Course_Comment(int userId, int courseId, int kpointId,
			String content) {

		// The node id from the intent is sent as courseAssess.kpointId, next to the course id, the
		// user id and the text.
		RequestParams params = new RequestParams();
		params.put("userId", userId);
		params.put("courseAssess.courseId", courseId);
		params.put("courseAssess.kpointId", kpointId);
		params.put("courseAssess.content", content);
		Log.i("lala", Address.ADD_COURSE_COMMENT + params.toString() + ".....");
		httpClient.post(Address.ADD_COURSE_COMMENT, params,
				new TextHttpResponseHandler() {

					@Override
					public void onStart() {
						super.onStart();
						HttpUtils.showProgressDialog(progressDialog);
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							String responseString, Throwable throwable) {
						HttpUtils.exitProgressDialog(progressDialog);
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							String responseString) {
						HttpUtils.exitProgressDialog(progressDialog);
						boolean isEmpty = TextUtils.isEmpty(responseString);
						try {
							if (!isEmpty) {
								PublicEntity publicEntity = JSON.parseObject(
										responseString, PublicEntity.class);
								String message = publicEntity.getMessage();
								boolean isSuccess = publicEntity.isSuccess();
								if (isSuccess) {
									// After a successful post, the list reloads from page 1.
									entityPublics.clear();
									page = 1;
									getCommentList(courseId, page);
									// The success message appears as soon as the reload is
									// requested, before the new list arrives.
									ConstantUtils.showMsg(
											CourseAudioComment.this, "评论发表成功！");
								} else {
									ConstantUtils.showMsg(
											CourseAudioComment.this, message);
								}
							}
						} catch (Exception e) {
						}
					}
				});
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		super.onFocusChange(v, hasFocus);
		// Focus changes are only logged.
		if (hasFocus) {
			Log.i("lala", "获取焦点。。。。。。");
		} else {
			Log.i("lala", "失去。。。。。。");
		}
	}

	// 下拉
	@Override
	public void onPullDownToRefresh(PullToRefreshBase<ScrollView> refreshView) {
		super.onPullDownToRefresh(refreshView);
		// The page is reset and the list cleared before the request, so the response refills the
		// list from empty.
		page = 1;
		entityPublics.clear();
		getCommentList(courseId, page);
	}

	// 上拉
	@Override
	public void onPullUpToRefresh(PullToRefreshBase<ScrollView> refreshView) {
		super.onPullUpToRefresh(refreshView);
		// The page is raised before the request. The new page's comments are then appended after
		// those already loaded.
		page++;
		getCommentList(courseId, page);
	}

}
