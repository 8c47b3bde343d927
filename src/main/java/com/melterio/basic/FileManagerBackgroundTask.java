/*
 * Holds one server-side copy, move, rename or delete task. The static getBackgroundTask parses the
 * descriptor the server returns into a task marked RUNNING. The setters then let callers record
 * later status, percentage, message, files processed, the file in progress and a cursor.
 */
package com.melterio.basic;

/**
 * A copy, move, rename or delete task running on the server, addressed by server name and id.
 */
public class FileManagerBackgroundTask {

    /**
     * Builds a task from the descriptor the server returns when it starts one,
     * "servers/&lt;server&gt;/bgTasks/&lt;id&gt;".
     */
    public static FileManagerBackgroundTask getBackgroundTask(String descriptor) throws EpicException {
        // A null descriptor becomes an empty array, so it fails the length check below like any
        // other malformed value.
        String[] parts = (descriptor == null) ? new String[0] : descriptor.split("/");
        // Exactly four parts are needed, with the fixed words at places 0 and 2:
        // "servers/s1/bgTasks/42" passes, while a leading slash gives an empty first part and five
        // parts.
        if (parts.length != 4 || !"servers".equals(parts[0]) || !"bgTasks".equals(parts[2])) {
            throw new EpicException(EpicException.EpicErrorCode.MALFORMED_SERVER_RESPONSE, descriptor);
        }
        FileManagerBackgroundTask task = new FileManagerBackgroundTask();
        task.setServer(parts[1]);
        try {
            // A non-numeric or out-of-int-range id, such as "abc", raises NumberFormatException,
            // which is reported with the same error and the whole descriptor.
            task.setId(Integer.parseInt(parts[3]));
        } catch (NumberFormatException e) {
            throw new EpicException(EpicException.EpicErrorCode.MALFORMED_SERVER_RESPONSE, descriptor);
        }
        // A freshly started task counts as running until a later status says otherwise.
        task.setStatus(TaskRunningStatus.RUNNING);
        return task;
    }

    public String getServer() {
        return mServer;
    }

    public void setServer(String server) {
        mServer = server;
    }

    public int getId() {
        return mId;
    }

    public void setId(int id) {
        mId = id;
    }

    public void setName(String name) {
        mName = name;
    }

    public TaskRunningStatus getStatus() {
        return mStatus;
    }

    public void setStatus(TaskRunningStatus status) {
        mStatus = status;
    }

    public void setPercentage(int percentage) {
        mPercentage = percentage;
    }

    public String getProgressMessage() {
        return mProgressMessage;
    }

    public void setProgressMessage(String progressMessage) {
        mProgressMessage = progressMessage;
    }

    public int getFilesProcessed() {
        return mFilesProcessed;
    }

    public void setFilesProcessed(int filesProcessed) {
        mFilesProcessed = filesProcessed;
    }

    public String getFileInProgress() {
        return mFileInProgress;
    }

    public void setFileInProgress(String fileInProgress) {
        mFileInProgress = fileInProgress;
    }

    public ResourceActionCursor getCursor() {
        return mCursor;
    }

    public void setCursor(ResourceActionCursor cursor) {
        mCursor = cursor;
    }

    private String mServer;
    private int mId;
    private String mName;
    private TaskRunningStatus mStatus;
    private int mPercentage;
    private String mProgressMessage;
    private int mFilesProcessed;
    private String mFileInProgress;
    private ResourceActionCursor mCursor;
}
