/*
 * Holds one task record as plain fields with getters and setters and no logic of its own.
 * RecordCodec copies its numeric fields as they are and encrypts its five text fields for storage,
 * then decrypts them after reading. Every numeric field except kind starts at -1, so a record
 * built by the no-argument constructor carries -1 in each number that was never set.
 */
package com.garrolin.ygxq.push.mod;

public class PushMessage {

    // -1 means "not set": AppDatabase.updateTask writes only the fields that are set
    private int kind;
    private long timestamp = -1;
    private String title;
    private int status = -1;
    private String filePath;
    private String hash;
    /**
     * Because progress starts at -1, a real progress of 0 can be told apart from an unset one.
     */
    private int progress = -1;
    private String url;
    private String fileName;
    private int flags = -1;
    private int retryCount = -1;

    public int getKind() {
        return kind;
    }

    public void setKind(int kind) {
        this.kind = kind;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getHash() {
        return hash;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public int getFlags() {
        return flags;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }
}
