/*
 * Writes the requested sort method and direction to UserParamsStorage and returns an empty
 * Response; the method number is stored as given.
 */
package com.melterio.UseCases.sort;

import com.melterio.basic.EpicException;
import com.melterio.basic.Mapper;
import com.melterio.pluginsInterfaces.UserParamsStorage;

public class UpdateSortParamsUseCase implements UpdateSortParams {

    @Override
    public Response startRequest(Request request, Mapper mapper) throws EpicException {
        UserParamsStorage userParamsStorage = mapper.getValueForKey(UserParamsStorage.class);
        // The two values are stored by separate calls, method first, then direction.
        userParamsStorage.storeSortMethod(request.sortMethod);
        userParamsStorage.storeIsSortOrderAscending(request.isSortOrderAscending);
        return new Response();
    }

    @Override
    public UseCaseType getUseCaseType() {
        return UseCaseType.FOREGROUND_USE_CASE_TYPE;
    }
}
