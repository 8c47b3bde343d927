/*
 * Request with no fields: no upload is chosen, all failed ones are meant.
 */
package com.melterio.UseCases.upload;

import com.melterio.UseCases.UseCase;

public interface ClearAllFailedUploads extends UseCase<ClearAllFailedUploads.Request, ClearAllFailedUploads.Response> {
    class Request {
    }

    class Response {
    }
}
