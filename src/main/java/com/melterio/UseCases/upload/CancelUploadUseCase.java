/*
 * Looks up the UploadManager in the mapper, asks it to cancel the requested upload id, and answers
 * with an empty Response once that call returns.
 */
package com.melterio.UseCases.upload;

import com.melterio.basic.EpicException;
import com.melterio.basic.Mapper;
import com.melterio.basic.UploadManager;

public class CancelUploadUseCase implements CancelUpload {
    @Override
    public Response startRequest(Request request, Mapper mapper) throws EpicException {
        UploadManager uploadManager = mapper.getValueForKey(UploadManager.class);
        uploadManager.cancel(request.uploadId);
        return new Response();
    }

    @Override
    public UseCaseType getUseCaseType() {
        return UseCaseType.FOREGROUND_USE_CASE_TYPE;
    }
}
