package com.telnevia.entity;

/**
 * The app server's answer: whether it succeeded, its message, and what it returns.
 */
public class PublicEntity {
    private String message;
    private boolean success;
    private EntityPublic entity;

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public EntityPublic getEntity() {
        return entity;
    }

    public void setEntity(EntityPublic entity) {
        this.entity = entity;
    }
}
