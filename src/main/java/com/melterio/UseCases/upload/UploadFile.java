package com.melterio.UseCases.upload;

import com.melterio.UseCases.UseCase;

/**
 * Starts an upload of the content at sourcePath to destinationHref (decoded folder path plus name).
 */
public interface UploadFile extends UseCase<UploadFile.Request, UploadFile.Response> {
    class Request {
        public String sourcePath;
        public String destinationHref;
    }

    class Response {
    }
}
