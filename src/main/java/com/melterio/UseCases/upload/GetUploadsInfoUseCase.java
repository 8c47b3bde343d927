/*
 * Takes the UploadManager from the mapper and returns its active, recent and failed uploads. When
 * the request carries a listener, that listener is first registered on the manager for later
 * updates.
 */
package com.melterio.UseCases.upload;

import com.melterio.basic.EpicException;
import com.melterio.basic.Mapper;
import com.melterio.basic.UploadManager;

public class GetUploadsInfoUseCase implements GetUploadsInfo {
    @Override
    public Response startRequest(Request request, Mapper mapper) throws EpicException {
        Response response = new Response();
        UploadManager uploadManager = mapper.getValueForKey(UploadManager.class);

        // With a null listener, any listener already set on the manager is left in place.
        if(request.updatesListener != null) {
            uploadManager.setUploadsListener(request.updatesListener);
        }

        response.listOfActiveUpload = uploadManager.getActiveUploads();
        response.listOfRecentUploads = uploadManager.getRecentUploads();
        response.listOfFailedUploads = uploadManager.getFailedUploads();

        return response;
    }

    @Override
    public UseCaseType getUseCaseType() {
        return UseCaseType.FOREGROUND_USE_CASE_TYPE;
    }
}
