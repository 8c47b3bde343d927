/*
 * Three holders with public fields, one per upload state; each carries the uploadId that
 * CancelUpload and RetryFailedUpload take.
 */
package com.melterio.UseCases.upload;

import com.melterio.basic.EpicException;

/**
 * What the uploads' listeners and GetUploadsInfo report about each upload.
 */
public class FileUploadModel {
    public static class Active {
        public int uploadId;
        public String name;
        /**
         * A long, so sizes above 2 GB fit.
         */
        public long size;
        // Percent, 0-100.
        public int progress;
    }

    public static class Recent {
        public int uploadId;
        public String name;
        public long time;
        public String targetPath;
    }

    public static class Failed {
        public int uploadId;
        public String name;
        public EpicException.EpicErrorCode reason;
        public String message;
    }
}
