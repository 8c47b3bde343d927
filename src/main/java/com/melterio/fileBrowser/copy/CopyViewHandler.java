/*
 * Turns the copy/move flow's requests into screen actions through a fragment proxy. These actions
 * are launching the folder browser for a result, showing and hiding progress, forwarding errors,
 * showing the name conflict bottom dialog and posting a completion toast. Each branch that depends
 * on the copy/move type picks a string resource by type. It falls back to the error string when
 * the type is neither COPY nor MOVE.
 */
package com.melterio.fileBrowser.copy;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.widget.Toast;

import com.melterio.basic.EpicException;
import com.melterio.basic.ItemInfo;
import com.melterio.basic.ItemsBrowser;
import com.melterio.basic.ResourceActionCursor;
import com.melterio.basic.StringUtils;
import com.melterio.epics.copy.CopyResource;
import com.melterio.fileBrowser.folderBrowser.FolderBrowserActivity;
import com.melterio.views.BottomDialog;
import com.melterio.views.CustomToast;
import com.melterio.views.NameConflictDialog;
import com.kp.vbox.R;

public class CopyViewHandler implements CopyContract.ViewHandler {

    private CopyViewFragmentProxy mFragment;
    private ItemsBrowser mItemsBrowser;
    private CopyResource.CopyMoveType mRequestType;

    public CopyViewHandler(CopyViewFragmentProxy copyViewFragmentProxy,ItemsBrowser itemsBrowser) {
        mFragment = copyViewFragmentProxy;
        mItemsBrowser = itemsBrowser;

    }

    @Override
    public void showChooseFolderActivity(CopyResource.CopyMoveType copyMoveType,ItemInfo itemInfo, CopyContract.OnFolderChooseHandler onFolderChooseHandler) {
        // The folder handler is handed to the fragment before the browser is started for a result
        // under the fragment's folder browser request code.
        mFragment.setOnFolderChooseHandler(onFolderChooseHandler);
        int titleId = R.string.error;
        switch (copyMoveType){
            case COPY:
                titleId = R.string.copy;
                break;
            case MOVE:
                titleId = R.string.move;
                break;
        }
        String act = getResources().getString(titleId);
        String sharedTransitionName="";
        String startHref = "";
        // The browser opens at the folder that holds the item. The shared transition name and start
        // href are left empty.
        String currentHref = StringUtils.getParentPath(itemInfo.href);
        // The browser receives the title, the item's folder flag, href and info, and the type as
        // an integer from CopyMoveType.toInteger.
        Intent intent = FolderBrowserActivity.buildIntent(mFragment.getActivity(), act, sharedTransitionName, startHref,itemInfo.isFolder,currentHref, itemInfo.href,itemInfo, CopyResource.CopyMoveType.toInteger(copyMoveType));
        mFragment.startActivityForResult(intent, mFragment.getFolderBrowserRequestCode());
    }

    @Override
    public void showCopyMoveProgress(CopyResource.CopyMoveType copyMoveType) {
        int progressMsgId = R.string.error;
        switch (copyMoveType){
            case COPY:
                progressMsgId = R.string.copyProgress;
                break;
            case MOVE:
                progressMsgId = R.string.moveProgress;
                break;
        }
        mFragment.showActionProgress(mFragment.getString(progressMsgId));
    }

    @Override
    public void showConflictDialog(CopyResource.CopyMoveType requestType,CopyContract.ActionsListener actionsListener, ResourceActionCursor cursor) {
        // The dialog gets the listener and cursor before it is shown, and the layoutId argument
        // selects the name conflict menu layout. It is shown with the BottomDialog class name as
        // its tag.
        NameConflictDialog nameConflictBottomDialog = new NameConflictDialog();
        nameConflictBottomDialog.setItemActionsListener(actionsListener);
        nameConflictBottomDialog.setCursor(requestType, cursor);
        Bundle arguments = new Bundle();
        arguments.putInt("layoutId", R.layout.name_conflict_menu);
        nameConflictBottomDialog.setArguments(arguments);
        mRequestType = requestType;
        nameConflictBottomDialog.show(getSupportFragmentManager(), BottomDialog.class.getName());
    }

    @Override
    public void hideActionProgress() {
        mFragment.hideActionProgress();
    }

    @Override
    public void handleException(EpicException.EpicErrorCode errorCode, String errorData) {
        mFragment.handleException(errorCode,errorData);
    }

    @Override
    public void onCopyMoveComplete(CopyResource.CopyMoveType copyMoveType,String srcName, String dstHref) {
        String msg;
        // A null destination yields the rename-failed title instead of a completion message.
        if (dstHref == null)
            msg = getString(R.string.renameFailedTitle);
        else {
            // The message names the destination's parent folder, or the root folder name when that
            // parent is empty. Both names are shortened by naiveEllipsize with 30 and 10 before
            // they fill the resource's two format arguments, source first.
            String dst = StringUtils.getParentFolder(dstHref);
            int msgId = R.string.error;
            switch (copyMoveType){
                case COPY:
                    msgId = R.string.copyComplete;
                    break;
                case MOVE:
                    msgId = R.string.moveComplete;
                    break;
            }
            msg = getString(msgId);
            srcName = StringUtils.naiveEllipsize(srcName, 30, 10);
            if (dst.isEmpty())
                dst = getString(R.string.root_folder_name);
            dst = StringUtils.naiveEllipsize(dst, 30, 10);
            msg =String.format(msg,srcName,dst);
        }

        // The toast is long and carries the undo button label; it is shown through the fragment.
        CustomToast toast = new CustomToast(mFragment.getContext(),msg, Toast.LENGTH_LONG,getString(R.string.undoActionButton),null,false);
        mFragment.showToastMessage(toast);
    }

    /**
     * These helpers route string, resource and fragment manager lookups through the proxy.
     */
    private String getString(int resId) {
        return mFragment.getString(resId);
    }

    private Resources getResources() {
        return mFragment.getResources();
    }

    private FragmentManager getSupportFragmentManager() {
        return mFragment.getSupportFragmentManager();
    }
}
