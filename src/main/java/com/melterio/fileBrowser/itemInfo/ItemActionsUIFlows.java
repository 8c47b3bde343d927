/*
 * Handles the item-action menu and keeps offline copies of items. The three click handlers pass
 * straight to the view handler. Turning offline access on stores the item in the offline storage
 * and starts a background download, whose listener writes progress and the final status back under
 * the item's href. Turning it off removes the entry. updateOfflineFile downloads an item that is
 * already stored again, in DOWNLOADING or UPDATING mode depending on how the last attempt ended,
 * and maps errors to removal or a failure status that matches that mode.
 */
package com.melterio.fileBrowser.itemInfo;

import android.content.Context;

import com.melterio.basic.DownloadManager;
import com.melterio.basic.EpicException;
import com.melterio.basic.ItemInfo;
import com.melterio.basic.Mapper;
import com.melterio.basic.StringUtils;
import com.melterio.fileBrowser.createNew.MelterioUIFlows;
import com.melterio.openIn.OpenInDownloadHandler;
import com.melterio.storage.SharedPreferencesOfflineAccessStorage;

import java.util.Date;

/**
 * Only the two offline methods do work here; the other handlers call mUiHandler, which comes from
 * MelterioUIFlows.
 */
public class ItemActionsUIFlows extends MelterioUIFlows<ItemActionsContract.ViewHandler> implements ItemActionsContract.ItemActionsListener {

    public ItemActionsUIFlows(Mapper mapper, ItemActionsContract.ViewHandler uiHandler) {
        super(mapper, uiHandler);
    }

    @Override
    public void itemInfoClick(int itemPosition) {
        mUiHandler.showItemDetailsScreen(itemPosition);
    }

    @Override
    public void itemOpenInClick(String itemHref) {
        mUiHandler.showOpenInDialog(itemHref);
    }

    @Override
    public void itemNewLinkClick(ItemInfo itemInfo) {
        mUiHandler.showPublicLinkActivity(itemInfo);
    }

    @Override
    public void itemOfflineSwitchChange(final ItemInfo itemInfo, boolean state, final Context context) {
        // The storage is fetched from the mapper on each call, and the anonymous listener closes
        // over this same instance, so every callback writes into it.
        final SharedPreferencesOfflineAccessStorage offlineAccessStorage = mMapper.getValueForKey(SharedPreferencesOfflineAccessStorage.class);
        if(state) {
            // The entry is stored before the download starts, so it already exists under
            // itemInfo.href when any listener callback writes to that key.
            offlineAccessStorage.putItemInfo(itemInfo.href,itemInfo);
            // The download uses the decoded href, while storage keys keep itemInfo.href as given.
            String decodeFileHref = StringUtils.decodeString(itemInfo.href);
            OpenInDownloadHandler backgroundDownloadHandler = new OpenInDownloadHandler(context);
            backgroundDownloadHandler.startDownloadFile(decodeFileHref, new DownloadManager.DownloadListener() {
                // Holds the last total reported by onProgress; it stays 0 if onDownloadEnd arrives
                // without any progress call.
                private long fileSize;
                @Override
                public void onDownloadEnd(String downloadedFilePath, Date dateModified) {
                    // lastModified is set on the entry found by the downloaded file path, then the
                    // status becomes UPDATED under the href, with the recorded size.
                    offlineAccessStorage.getItemInfoForHref(downloadedFilePath).lastModified = dateModified;
                    offlineAccessStorage.updateFileStatus(itemInfo.href, SharedPreferencesOfflineAccessStorage.OfflineItemInfo.Status.UPDATED,fileSize);
                }

                @Override
                public void onException(EpicException.EpicErrorCode errorCode, String errorData) {
                    // A size of -1 goes with every failure status.
                    offlineAccessStorage.updateFileStatus(itemInfo.href, SharedPreferencesOfflineAccessStorage.OfflineItemInfo.Status.FAILED_DOWNLOAD,-1);
                }

                @Override
                public void onProgress(Long total, Long readBytes) {
                    offlineAccessStorage.updateFileDownloadProgress(itemInfo.href,total,readBytes,SharedPreferencesOfflineAccessStorage.OfflineItemInfo.Status.DOWNLOADING);
                    fileSize = total;
                }
            });
        }
        else {
            // Turning offline access off only removes the stored entry for this href.
            offlineAccessStorage.removeItemInfo(itemInfo.href);
        }
    }

    @Override
    public void updateOfflineFile(final ItemInfo itemInfo, Context context) {
        final SharedPreferencesOfflineAccessStorage offlineAccessStorage = mMapper.getValueForKey(SharedPreferencesOfflineAccessStorage.class);
        // Needs an existing entry for the href. The last status picks the mode: FAILED_DOWNLOAD
        // leads to DOWNLOADING, and any other status, for example UPDATED, leads to UPDATING.
        SharedPreferencesOfflineAccessStorage.OfflineItemInfo.Status lastKnown = offlineAccessStorage.getOfflineItemInfoForHref(itemInfo.href).status;
        // Final so the anonymous listener can read it; the chosen mode is reused for progress
        // reports and error mapping.
        final SharedPreferencesOfflineAccessStorage.OfflineItemInfo.Status currStat;
        if(lastKnown == SharedPreferencesOfflineAccessStorage.OfflineItemInfo.Status.FAILED_DOWNLOAD){
            offlineAccessStorage.updateFileStatus(itemInfo.href, SharedPreferencesOfflineAccessStorage.OfflineItemInfo.Status.DOWNLOADING,-1);
            currStat = SharedPreferencesOfflineAccessStorage.OfflineItemInfo.Status.DOWNLOADING;
        }else {
            offlineAccessStorage.updateFileStatus(itemInfo.href, SharedPreferencesOfflineAccessStorage.OfflineItemInfo.Status.UPDATING,-1);
            currStat = SharedPreferencesOfflineAccessStorage.OfflineItemInfo.Status.UPDATING;
        }
        String decodeFileHref = StringUtils.decodeString(itemInfo.href);
        OpenInDownloadHandler backgroundDownloadHandler = new OpenInDownloadHandler(context);
        backgroundDownloadHandler.startDownloadFile(decodeFileHref, new DownloadManager.DownloadListener() {
            private long fileSize;
            @Override
            public void onDownloadEnd(String downloadedFilePath, Date dateModified) {
                offlineAccessStorage.getItemInfoForHref(downloadedFilePath).lastModified = dateModified;
                offlineAccessStorage.updateFileStatus(itemInfo.href, SharedPreferencesOfflineAccessStorage.OfflineItemInfo.Status.UPDATED,fileSize);
            }

            @Override
            public void onException(EpicException.EpicErrorCode errorCode, String errorData) {
                // FILE_NOT_FOUND drops the entry through removeItemInfoAndDelete and then notifies
                // the removal. Other errors give FAILED_DOWNLOAD in DOWNLOADING mode and
                // FAILED_UPDATE in UPDATING mode.
                if(errorCode == EpicException.EpicErrorCode.FILE_NOT_FOUND){
                    offlineAccessStorage.removeItemInfoAndDelete(itemInfo.href);
                    offlineAccessStorage.notifyFileRemoved(itemInfo.href);
                }else if(currStat ==SharedPreferencesOfflineAccessStorage.OfflineItemInfo.Status.DOWNLOADING ){
                    offlineAccessStorage.updateFileStatus(itemInfo.href, SharedPreferencesOfflineAccessStorage.OfflineItemInfo.Status.FAILED_DOWNLOAD,-1);
                }
                else {
                    offlineAccessStorage.updateFileStatus(itemInfo.href, SharedPreferencesOfflineAccessStorage.OfflineItemInfo.Status.FAILED_UPDATE,-1);
                }
            }

            @Override
            public void onProgress(Long total, Long readBytes) {
                // Progress carries currStat, so a refresh of an item that was already stored
                // reports UPDATING rather than DOWNLOADING.
                offlineAccessStorage.updateFileDownloadProgress(itemInfo.href,total,readBytes,currStat);
                fileSize = total;
            }
        });
    }


}
