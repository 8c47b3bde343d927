/*
 * Works out which files can be previewed and fetches their content for display. A file is
 * previewable only when the MIME type resolved from its extension starts with "image". In that
 * case every image in the current folder is listed with its href and format, so a pager can page
 * through them. getResource tries the cache, then a ResourceLoader, then a download. Each running
 * download's listener is kept in a map keyed by the decoded href, so stopGetResource and
 * pauseCallbacksOfGetResource can find it again. The listener removes its own entry when the
 * download ends or fails.
 */
package com.melterio.preview;

import android.support.annotation.NonNull;

import com.melterio.basic.DownloadManager;
import com.melterio.basic.DownloadManager.DownloadListener;
import com.melterio.basic.EpicException;
import com.melterio.basic.ItemInfo;
import com.melterio.basic.ItemsBrowser;
import com.melterio.basic.Mapper;
import com.melterio.basic.StringUtils;
import com.melterio.epics.loadResource.LoadResource;
import com.melterio.pluginsInterfaces.Connectivity;
import com.melterio.pluginsInterfaces.EpicRunner;
import com.melterio.pluginsInterfaces.MimeTypeResolver;
import com.melterio.pluginsInterfaces.ResourceCache;
import com.melterio.pluginsInterfaces.ResourceLoader;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class PreviewFlows {

    /**
     * Byte limit, 20 * 1024 * 1024, above which a listed image is marked TOO_LARGE instead of
     * IMAGE.
     */
    public final static int MAX_SIZE_FOR_PREVIEW_IMAGE = 20971520; //20 MB

    /**
     * Callbacks for one getResource call. onRetrieveResource(null) means no preview could be
     * produced because there is no connectivity.
     */
    public static interface GetResourceUIHandler {
        public void onProgress(int progress);
        public void onDownloadResourceEnd();
        public void onRetrieveResource(Object resource);
        public void handleException(EpicException.EpicErrorCode errorCode, String debugData);
    }

    public enum FORMAT_TYPE {IMAGE, UNKNOWN, TOO_LARGE};

    public static interface BuildPreviewListUIHandler {
        public void updateTypesAndStartPosition(List<FORMAT_TYPE> _listOfTypes, List<String> _listOfHref, int startPosition);
    }

    private final DownloadManager mDownloadManager;
    private final EpicRunner mEpicRunner;
    private final Mapper mMapper;
    private final MimeTypeResolver mMimeTypeResolver;
    private final ResourceCache mResourceCache;
    /**
     * Listeners of downloads still in progress, keyed by the decoded href, so a later stop or
     * pause call with the same href finds the same listener.
     */
    private final HashMap<String, DownloadListener> mDownloadListenerMap;

    public PreviewFlows(Mapper _mapper) {
        mMapper = _mapper;
        mEpicRunner = mMapper.getValueForKey(EpicRunner.class);
        mMimeTypeResolver = mMapper.getValueForKey(MimeTypeResolver.class);
        mResourceCache = mMapper.getValueForKey(ResourceCache.class);
        mDownloadManager = mMapper.getValueForKey(DownloadManager.class);
        mDownloadListenerMap = new HashMap();
    }

    public boolean canPreviewFileType(String _fileHref) {
        boolean result = false;
        String fileMimeType = getFileMimeType(_fileHref);
        if ((fileMimeType != null) && (isImagePreview(fileMimeType))) {
            result = true;
        }
        return result;
    }

    /**
     * Always reports back through _uiHandler, on the caller's thread. A non-image file gives a
     * one-entry UNKNOWN list at position 0. An image gives every image in the folder, with the
     * start position set to the requested file.
     */
    public void buildListOfAllFilesToPreviewInContainingFolder (String _fileHrefToPreview, BuildPreviewListUIHandler _uiHandler) {
        ArrayList<FORMAT_TYPE> listOfItemsToPreview = new ArrayList<FORMAT_TYPE>();
        ArrayList<String> listOfHref = new ArrayList<String>();
        int startPosition = 0;
        if (!canPreviewFileType(_fileHrefToPreview)) {
            buildListWithOneUnknownFormat(_fileHrefToPreview, _uiHandler, listOfItemsToPreview, listOfHref);
        } else {
            startPosition = buildListOfAllImagesInFolder(_fileHrefToPreview, listOfItemsToPreview, listOfHref);
            _uiHandler.updateTypesAndStartPosition(listOfItemsToPreview, listOfHref, startPosition);
        }
    }

    /**
     * Goes down three sources and stops at the first that answers: cache, local loader, network.
     * When offline, the handler gets null at once. Otherwise the handler is called later by the
     * download listener, with progress, end and the loaded resource, or with an exception.
     */
    public void getResource(String _resourceHref, final GetResourceUIHandler _getResourceUIHandler) {

        // The decoded href is used as both the cache key and the download map key. The stop and
        // pause methods decode the same way, so their keys match.
        String correctResourceHref = StringUtils.decodeString(_resourceHref);
        Object resource = mResourceCache.getFromCache(correctResourceHref);

        if (resource != null) {
            _getResourceUIHandler.onRetrieveResource(resource);
        } else {
            ResourceLoader resourceLoader = mMapper.getValueForKey(ResourceLoader.class);
            resource = resourceLoader.load(StringUtils.decodeString(_resourceHref));
            if (resource != null) {
                _getResourceUIHandler.onRetrieveResource(resource);
            } else {
                Connectivity connectivity = mMapper.getValueForKey(Connectivity.class);
                if (!connectivity.haveInternetConnectivity()) {
                    _getResourceUIHandler.onRetrieveResource(null); // no preview is available due to lack of connectivity
                } else {
                    DownloadListener downloadListener = getDownloadListener(_getResourceUIHandler, correctResourceHref);
                    mDownloadManager.start(correctResourceHref, downloadListener, false);
                    // Registered after start, so stop or pause can detach this listener until it
                    // removes itself on end or error.
                    mDownloadListenerMap.put(correctResourceHref, downloadListener);
                }
            }
        }
    }

    /**
     * Removes the map entry first, so a second stop, or a stop after the download has finished,
     * finds nothing and does nothing.
     */
    public void stopGetResource(String _resourceHref) {
        String correctResourceHref = StringUtils.decodeString(_resourceHref);
        DownloadListener downloadListener = mDownloadListenerMap.remove(correctResourceHref);
        if (downloadListener != null) {
            mDownloadManager.cancel(correctResourceHref, downloadListener);
        }
    }

    /**
     * Unlike stopGetResource, this detaches the listener without cancelling the download. A later
     * getResource call registers a new listener.
     */
    public void pauseCallbacksOfGetResource(String _resourceHref) {
        String correctResourceHref = StringUtils.decodeString(_resourceHref);
        DownloadListener downloadListener = mDownloadListenerMap.remove(correctResourceHref);
        if (downloadListener != null) {
            mDownloadManager.removeListener(correctResourceHref, downloadListener);
        }
    }

    private boolean isImagePreview(String _mimeType) {
        return _mimeType.startsWith("image");
    }

    /**
     * Takes the text after the last '/' and then after the last '.', in lower case.
     * "a/b/Photo.JPG" gives "jpg". A name without a dot passes an empty extension to the resolver.
     */
    private String getFileMimeType(String _fileHref) {
        String[] hrefParts = _fileHref.split("/");
        String fileName = hrefParts[hrefParts.length - 1];
        String fileExtension = "";
        int fileExtensionIndex = fileName.lastIndexOf(".");
        if (-1 != fileExtensionIndex) {
            fileExtension = fileName.substring(fileExtensionIndex + 1).toLowerCase();
        }
        return mMimeTypeResolver.getMimeTypeFromExtension(fileExtension);
    }

    /**
     * Walks the folder listing from the ItemsBrowser in order and skips folders. The start index
     * is taken right after the item is added, so it equals that item's index in the list. Example:
     * items cat.png, notes.txt and dog.jpg, with dog.jpg requested. The list becomes [cat.png,
     * dog.jpg] and the start position is 1. If the href is not found, the start position stays 0.
     */
    private int buildListOfAllImagesInFolder (String _fileHrefToPreview, ArrayList<FORMAT_TYPE> _listOfItemsToPreview, ArrayList<String> _listOfHref) {
        int startPosition = 0;
        ItemsBrowser itemsBrowser = mMapper.getValueForKey(ItemsBrowser.class);
        int numberOfItems = itemsBrowser.getNumberOfItems();
        for (int i = 0; i < numberOfItems; ++i) {
            ItemInfo itemInfo = itemsBrowser.getItemAtIndex(i);
            if (!itemInfo.isFolder) {
                String itemMimeType = getFileMimeType(itemInfo.href);
                if ((itemMimeType != null) && (isImagePreview(itemMimeType))) {
                    // A null size counts as small enough, so the item is shown as IMAGE.
                    _listOfItemsToPreview.add(itemInfo.size != null && itemInfo.size > MAX_SIZE_FOR_PREVIEW_IMAGE ? FORMAT_TYPE.TOO_LARGE : FORMAT_TYPE.IMAGE);
                    _listOfHref.add(itemInfo.href);
                }
                if (_fileHrefToPreview.equals(itemInfo.href)) {
                    startPosition = _listOfItemsToPreview.size() - 1;
                }
            }
        }
        return startPosition;
    }

    private void buildListWithOneUnknownFormat(String _fileHrefToPreview, BuildPreviewListUIHandler _uiHandler, ArrayList<FORMAT_TYPE> _listOfItemsToPreview, ArrayList<String> _listOfHref) {
        int startPosition;
        _listOfItemsToPreview.add(FORMAT_TYPE.UNKNOWN);
        _listOfHref.add(_fileHrefToPreview);
        startPosition = 0;
        _uiHandler.updateTypesAndStartPosition(_listOfItemsToPreview, _listOfHref, startPosition);
    }

    @NonNull
    private DownloadListener getDownloadListener(final GetResourceUIHandler _getResourceUIHandler, final String correctResourceHref) {
        return new DownloadListener() {
            @Override
            public void onDownloadEnd(String _downloadedFilePath, Date _downloadTime) {
                // Drops the entry before notifying the UI, so a stop or pause during the callbacks
                // does not cancel a download that has already finished.
                mDownloadListenerMap.remove(correctResourceHref);
                _getResourceUIHandler.onDownloadResourceEnd();
                LoadResource.Request loadResourceRequest = new LoadResource.Request();
                loadResourceRequest.resourceHref = correctResourceHref;
                // The downloaded file is turned into a resource by a LoadResource epic. Its
                // response or error goes to the same UI handler.
                mEpicRunner.handleRequest(loadResourceRequest, mMapper, new EpicRunner.ResponseHandler<LoadResource.Response>() {
                    @Override
                    public void handleResponse(LoadResource.Response _theResponse) {
                        _getResourceUIHandler.onRetrieveResource(_theResponse.loadedResource);
                    }

                    @Override
                    public void handleException(EpicException.EpicErrorCode errorCode, String debugData) {
                        _getResourceUIHandler.handleException(errorCode, debugData);
                    }
                });
            }
            @Override
            public void onException(EpicException.EpicErrorCode errorCode, String debugData) {
                mDownloadListenerMap.remove(correctResourceHref);
                _getResourceUIHandler.handleException(errorCode, debugData);
            }

            @Override
            public void onProgress(Long totalSize, Long bytesRead) {
                // Percentage in floating point, then truncated. Example: 5,242,880 of 20,971,520
                // bytes gives 25.
                int progress = (int) ((bytesRead.longValue() * 100.0F / totalSize.longValue()));
                _getResourceUIHandler.onProgress(progress);
            }
        };
    }
}
