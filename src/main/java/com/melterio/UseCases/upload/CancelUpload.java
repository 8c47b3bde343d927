/*
 * Request to cancel one upload, chosen by the uploadId the upload models carry.
 */
package com.melterio.UseCases.upload;

import com.melterio.UseCases.UseCase;

public interface CancelUpload extends UseCase<CancelUpload.Request, CancelUpload.Response> {
    class Request {
        public int uploadId;
    }

    class Response {
    }
}
