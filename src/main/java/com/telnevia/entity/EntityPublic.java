package com.telnevia.entity;

import java.util.List;

/**
 * What the app server returns: a page of comments (assessList), each of them a comment with its
 * author's user id, text and time.
 */
public class EntityPublic {
    private List<EntityPublic> assessList;
    private int userId;
    private String content;
    private String createTime;

    public List<EntityPublic> getAssessList() {
        return assessList;
    }

    public void setAssessList(List<EntityPublic> assessList) {
        this.assessList = assessList;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }
}
