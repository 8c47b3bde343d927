/*
 * Implements UploadFromCamera by building a target path and starting the upload through the
 * mapper's UploadManager; externalFileSystemId is not read.
 */
package com.melterio.UseCases.upload;

import com.melterio.basic.EpicException;
import com.melterio.basic.Mapper;
import com.melterio.basic.StringUtils;
import com.melterio.basic.UploadManager;

public class UploadFromExternalFileSytemUseCase implements UploadFromCamera {
    @Override
    public Response startRequest(Request request, Mapper mapper) throws EpicException {
        UploadManager uploadManager = mapper.getValueForKey(UploadManager.class);
        // The file keeps its own name in the decoded destination folder.
        String targetPath = StringUtils.decodeString(request.destinationFolder) + "/"
                + StringUtils.hrefToFileName(request.externalFilePath);
        // The source is the URI string as received; e.g. a folder decoding to "/Photos" and an
        // hrefToFileName result of "img.jpg" give "/Photos/img.jpg".
        uploadManager.start(request.externalFilePath, targetPath);
        return new Response();
    }

    @Override
    public UseCaseType getUseCaseType() {
        return UseCaseType.FOREGROUND_USE_CASE_TYPE;
    }
}
