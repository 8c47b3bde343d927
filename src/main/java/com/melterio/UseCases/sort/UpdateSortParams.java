package com.melterio.UseCases.sort;

import com.melterio.UseCases.UseCase;

/**
 * Stores the sort the user chose; folder listings read it from UserParamsStorage.
 * sortMethod: 0 name, 1 size, 2 last modified.
 */
public interface UpdateSortParams extends UseCase<UpdateSortParams.Request, UpdateSortParams.Response> {
    class Request {
        public int sortMethod;
        public boolean isSortOrderAscending;
    }

    class Response {
    }
}
