package com.melterio.fileBrowser.createNew;

import android.os.Handler;
import android.os.Looper;

import com.melterio.basic.EpicException;
import com.melterio.basic.GenSession;
import com.melterio.basic.Mapper;
import com.melterio.pluginsInterfaces.Session;

/**
 * The create bottom sheet's actions. A new folder is made through the session on a worker thread;
 * then it is opened, or, when the name is taken, the name is asked again.
 */
public class CreateNewUIFlows extends MelterioUIFlows<CreateNewContract.ViewHandler> implements CreateNewContract.CreateNewActionsListener {

    private final Handler mUiThreadHandler = new Handler(Looper.getMainLooper());

    public CreateNewUIFlows(Mapper mapper, CreateNewContract.ViewHandler viewHandler) {
        super(mapper, viewHandler);
    }

    @Override
    public void createNewFolderClick() {
        mUiHandler.showNewFolderNameDialog(CreateNewContract.ErrorType.OK, null);
    }

    @Override
    public void uploadFileClick() {
        mUiHandler.showUploadFilePage();
    }

    @Override
    public void fromCameraClick() {
        mUiHandler.showCamera();
    }

    @Override
    public void createNewFolderDo(final String parentFolderHref, final String folderName) {
        mUiHandler.showCreatingFolderProgress();
        new Thread(new Runnable() {
            @Override
            public void run() {
                EpicException error = null;
                try {
                    Session session = mMapper.getValueForKey(Session.class);
                    if (null == session) {
                        session = GenSession.createSession(mMapper);
                    }
                    session.createNewFolder(parentFolderHref, folderName);
                } catch (EpicException e) {
                    error = e;
                }
                final EpicException result = error;
                mUiThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onFolderCreated(folderName, result);
                    }
                });
            }
        }, "CreateNewFolder").start();
    }

    private void onFolderCreated(String folderName, EpicException error) {
        // Opening the new folder ends the progress itself; hiding it here too would refresh the
        // parent at the same time, and whichever listing came last would be shown.
        if (null == error) {
            mUiHandler.relocateToNewFolder(folderName);
            return;
        }
        mUiHandler.hideCreatingFolderProgress();
        if (EpicException.EpicErrorCode.FILE_WITH_THE_SAME_NAME_EXIST == error.getErrorCode()) {
            mUiHandler.showNewFolderNameDialog(CreateNewContract.ErrorType.NAME_CONFLICT, folderName);
        } else {
            mUiHandler.handleException(error.getErrorCode(), error.getErrorData());
        }
    }
}
