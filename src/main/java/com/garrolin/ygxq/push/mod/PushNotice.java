/*
 * Holds one push notice as plain fields with getters and setters and no logic. RecordCodec keeps
 * content, createdAt, scheduledAt and badge as they are, and it encrypts the six other text
 * fields, from title to extra, when it makes the stored copy. All numbers start at Java's default
 * of 0, unlike PushMessage, which uses -1 for unset.
 */
package com.garrolin.ygxq.push.mod;

public class PushNotice {

    private String title;
    private String messageId;
    /**
     * Content is the only String field left as plain text in storage, so the value set here is
     * what stored records are compared against.
     */
    private String content;
    private String imageUrl;
    private String linkUrl;
    private String packageName;
    private String extra;
    private long createdAt;
    /**
     * type and sequence have setters but no getters, so no code shown reads them back.
     */
    private int type;
    private int badge;
    private long scheduledAt;
    private int sequence;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getLinkUrl() {
        return linkUrl;
    }

    public void setLinkUrl(String linkUrl) {
        this.linkUrl = linkUrl;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getExtra() {
        return extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getBadge() {
        return badge;
    }

    public void setBadge(int badge) {
        this.badge = badge;
    }

    public long getScheduledAt() {
        return scheduledAt;
    }

    public void setScheduledAt(long scheduledAt) {
        this.scheduledAt = scheduledAt;
    }

    public void setSequence(int sequence) {
        this.sequence = sequence;
    }
}
