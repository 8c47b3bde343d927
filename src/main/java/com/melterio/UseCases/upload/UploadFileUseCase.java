/*
 * Hands sourcePath and destinationHref unchanged to UploadManager.start, then returns an empty
 * Response.
 */
package com.melterio.UseCases.upload;

import com.melterio.basic.EpicException;
import com.melterio.basic.Mapper;
import com.melterio.basic.UploadManager;

public class UploadFileUseCase implements UploadFile {
    @Override
    public Response startRequest(Request request, Mapper mapper) throws EpicException {
        UploadManager uploadManager = mapper.getValueForKey(UploadManager.class);
        // No decoding happens here, unlike UploadFromExternalFileSytemUseCase, which builds the
        // target from an encoded folder.
        uploadManager.start(request.sourcePath, request.destinationHref);
        return new Response();
    }

    @Override
    public UseCaseType getUseCaseType() {
        // The manager runs the upload itself through the epic runner.
        return UseCaseType.FOREGROUND_USE_CASE_TYPE;
    }
}
