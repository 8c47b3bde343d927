package com.melterio.UseCases.upload;

import com.melterio.UseCases.UseCase;

/**
 * Uploads a file of an external file system (the camera's photo) into destinationFolder, which
 * arrives encoded.
 */
public interface UploadFromCamera extends UseCase<UploadFromCamera.Request, UploadFromCamera.Response> {
    class Request {
        public int externalFileSystemId;
        // A file URI string.
        public String externalFilePath;
        public String destinationFolder;
    }

    class Response {
    }
}
