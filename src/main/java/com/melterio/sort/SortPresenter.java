/*
 * Receives the user's sort choice, wraps it in an UpdateSortParams request and runs it through the
 * mapper's UseCaseRunner. The same field and direction are forwarded to the listener set through
 * setUserActionListener only when the use case answers successfully. A failure is only logged, so
 * the listener is not called.
 */
package com.melterio.sort;

import android.util.Log;

import com.melterio.UseCases.sort.UpdateSortParams;
import com.melterio.basic.EpicException;
import com.melterio.basic.Logger;
import com.melterio.basic.Mapper;
import com.melterio.pluginsInterfaces.UseCaseRunner;

/**
 * Stores the sort chosen in the dialog (UpdateSortParams), then tells the screen that asked for it.
 */
public class SortPresenter implements SortContract.UserActionsListener {

    private final Mapper mMapper;
    /**
     * May stay null; then a stored sort is not forwarded to anyone.
     */
    private SortContract.UserActionsListener mUserActionsListener;

    public SortPresenter(Mapper mapper) {
        mMapper = mapper;
    }

    public void setUserActionListener(SortContract.UserActionsListener userActionsListener) {
        mUserActionsListener = userActionsListener;
    }

    @Override
    public void onSortParams(final int sortMethod, final boolean isAscending) {
        UpdateSortParams.Request request = new UpdateSortParams.Request();
        request.sortMethod = sortMethod;
        request.isSortOrderAscending = isAscending;

        UseCaseRunner useCaseRunner = mMapper.getValueForKey(UseCaseRunner.class);
        useCaseRunner.handleRequest(request, mMapper, new UseCaseRunner.ResponseHandler<UpdateSortParams.Response>() {
            @Override
            public void handleResponse(UpdateSortParams.Response response) {
                if (mUserActionsListener != null) {
                    mUserActionsListener.onSortParams(sortMethod, isAscending);
                }
            }

            @Override
            public void handleException(EpicException.EpicErrorCode errorCode, String errorData) {
                Logger.log(Log.INFO, "SortPresenter", "Sort not stored: " + errorCode);
            }
        });
    }
}
