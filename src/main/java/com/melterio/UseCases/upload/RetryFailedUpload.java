/*
 * Request to retry one failed upload, named by its uploadId.
 */
package com.melterio.UseCases.upload;

import com.melterio.UseCases.UseCase;

public interface RetryFailedUpload extends UseCase<RetryFailedUpload.Request, RetryFailedUpload.Response> {
    class Request {
        public int uploadId;
    }

    class Response {
    }
}
