/*
 * Fills a ListView with comments, one recycled row per entry of the list it was given: the author
 * line comes from a format string with the user id, followed by the time and the text.
 */
package com.telnevia.audio.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.telnevia.edu.R;
import com.telnevia.entity.EntityPublic;

import java.util.List;

/**
 * One row per comment: its author, time and text.
 */
public class CourseAudioCommentAdapter extends BaseAdapter {
    private final Context context;
    /**
     * The caller's own list is held, so rows follow later changes to it once notifyDataSetChanged
     * is called.
     */
    private final List<EntityPublic> comments;

    public CourseAudioCommentAdapter(Context context, List<EntityPublic> comments) {
        this.context = context;
        this.comments = comments;
    }

    @Override
    public int getCount() {
        return comments.size();
    }

    @Override
    public Object getItem(int position) {
        return comments.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids shift when entries are added or removed above a
        // row.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A row handed back for reuse is refilled rather than inflated again; all three texts are
        // set on every call, so nothing from its previous comment remains.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_audio_comment, parent, false);
        }
        EntityPublic comment = comments.get(position);
        ((TextView) convertView.findViewById(R.id.comment_user)).setText(
                context.getString(R.string.comment_user, comment.getUserId()));
        ((TextView) convertView.findViewById(R.id.comment_time)).setText(comment.getCreateTime());
        ((TextView) convertView.findViewById(R.id.comment_content)).setText(comment.getContent());
        return convertView;
    }
}
