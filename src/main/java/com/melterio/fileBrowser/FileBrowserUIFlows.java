/*
 * Drives folder browsing for a file list screen. Each navigation action (start, open, load more,
 * back, refresh) builds an OpenFolder request and passes it to fetchFolder. fetchFolder sets the
 * folder type, attaches this object as the folder-change listener and sends the request through
 * the EpicRunner. Its response handler updates the shared ItemsBrowser first, replacing the items
 * or appending them in CONTINUE mode, and only then calls UIActions. A PASSPHRASE_REQUIRED error
 * starts a prompt-and-validate loop that reopens the folder once a passphrase is valid, and the
 * upload helpers pass a picked or camera URI to the upload services found in the Mapper.
 */
package com.melterio.fileBrowser;

import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import com.melterio.UseCases.upload.UploadFromCamera;
import com.melterio.basic.EpicException;
import com.melterio.basic.FolderInfo;
import com.melterio.basic.FolderInfoNotAvailable;
import com.melterio.basic.ItemInfo;
import com.melterio.basic.ItemsBrowser;
import com.melterio.basic.Mapper;
import com.melterio.basic.StringUtils;
import com.melterio.basic.fileSystemManager.FileSystem;
import com.melterio.basic.fileSystemManager.FileSystemManager;
import com.melterio.epics.navigation.OpenFolder;
import com.melterio.epics.navigation.ValidatePassphrase;
import com.melterio.pluginsInterfaces.BackgroundUploadHandler;
import com.melterio.pluginsInterfaces.EpicRunner;
import com.melterio.pluginsInterfaces.Session;
import com.melterio.pluginsInterfaces.UploadContentParamsRetriever;
import com.melterio.pluginsInterfaces.UseCaseRunner;
import com.melterio.preview.PreviewFlows;
import com.melterio.testUtils.IdlingResourceTestsSync;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class FileBrowserUIFlows implements Session.FolderChangeListener
{
	/**
	 * Given to the UI with each passphrase prompt; the UI calls it back with the entered
	 * passphrase and the folder href to retry.
	 */
	public interface PassphraseResolvedAction
	{
		void onPassphraseResolved(String passphrase, String href);
	}


	/**
	 * Screen-side callbacks; every folder result, error and passphrase prompt produced here
	 * reaches the view through these.
	 */
	public interface UIActions
	{
		void onOpenItem(String href, String name, boolean isEmptyFolder, Integer scrollPosition);
		void onChangeFolder(boolean isEmptyFolder);
		void showProgressBar();
		void onGoBack(String name, boolean canGoBack);
		void startGetFolderInfo();
		void onEndWithError();
		void handleException(EpicException.EpicErrorCode errorCode, String message);
		void alertPassphraseRequired(String href, ValidatePassphrase.ValidType isValid, PassphraseResolvedAction passphraseResolvedAction);
		void previewItem(String fileHref);
		void openInItem(String fileHref);
		void showFolderNotAvailable(String href);
	}


	/**
	 * Service lookup: the EpicRunner and ItemsBrowser are resolved once in the constructor, and
	 * other services are looked up on each call.
	 */
	private final Mapper mMapper;
	/**
	 * Shared model of the folder on screen: its href, items, scroll position, paging flag and
	 * error flag.
	 */
	private ItemsBrowser mItemsBrowser;
	private EpicRunner mEpicRunner;
	private UIActions mUIActions;
	/**
	 * Folder above which goBack refuses to go; while null, only ItemsBrowser.canGoBack limits
	 * going back.
	 */
	private String mTopHref;
	/**
	 * Set while a load-more request is pending so showItem sends at most one at a time; either
	 * response callback of any fetch clears it.
	 */
	private boolean mIsWaitingToResponse;


	public FileBrowserUIFlows(Mapper mapper, UIActions uiActions)
	{
		mMapper = mapper;
		mUIActions = uiActions;

		mIsWaitingToResponse = false;
		mEpicRunner = mMapper.getValueForKey(EpicRunner.class);
		mItemsBrowser = mMapper.getValueForKey(ItemsBrowser.class);
	}

	/**
	 * Response handlers read the field when they run, so requests already in flight report to the
	 * new target.
	 */
	public void setUIActions(UIActions uiActions)
	{
		mUIActions = uiActions;
	}

	public void setTopHref(String topHref)
	{
		mTopHref = topHref;
	}

	@Override
	public void onChangedFolderInfo(final FolderInfo changedFolderInfo)
	{
		// Called on the fetcher's thread; the items the list shows change on the main thread only.
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			@Override
			public void run()
			{
				// A change for a folder the user has already left is dropped, so it cannot
				// overwrite the folder now shown.
				if (changedFolderInfo.href.equals(mItemsBrowser.getHref()))
				{
					mItemsBrowser.changeFolder(changedFolderInfo);

					mUIActions.onChangeFolder(mItemsBrowser.getNumberOfItems() == 0);
				}
			}
		});
	}

	/**
	 * Unlike onChangedFolderInfo, this is not posted to the main looper, so handleException runs
	 * on the calling thread.
	 */
	@Override
	public void onChangedFolderException(EpicException epicException)
	{
		mUIActions.handleException(
				epicException.getErrorCode(),
				epicException.getErrorData());
	}

	public void startFileBrowser()
	{
		mUIActions.startGetFolderInfo();
		// The empty href is the root folder; goBack also uses it as the parent of a top-level
		// folder.
		String rootFolderHref = "";
		OpenFolder.Request openFolderRequest = new OpenFolder.Request();
		openFolderRequest.pathToOpen = rootFolderHref;
		openFolderRequest.mode = OpenFolder.Mode.START;
		fetchFolder(openFolderRequest, false);
	}

	public void startFileBrowser(String folderHref)
	{
		mUIActions.startGetFolderInfo();
		OpenFolder.Request openFolderRequest = new OpenFolder.Request();
		openFolderRequest.pathToOpen = folderHref;
		openFolderRequest.mode = OpenFolder.Mode.START;
		fetchFolder(openFolderRequest, false);
	}

	/**
	 * Builds the child href from the current folder: in "a/b", the name "my doc" gives
	 * "a/b/my%20doc". At the root (empty href) no slash is added, giving "my%20doc".
	 */
	public void openFolder(String folderName, int firstVisibleItemPosition)
	{
		ItemsBrowser itemsBrowser = mMapper.getValueForKey(ItemsBrowser.class);
		String parentFolder = itemsBrowser.getHref();
		String href = parentFolder + (parentFolder.isEmpty() ? "" : "/") + Uri.encode(folderName);
		openItem(firstVisibleItemPosition, href, OpenFolder.Mode.START);
	}

	/**
	 * Files go to previewItem when PreviewFlows can preview their type and to openInItem
	 * otherwise; folders are fetched. If getItemAtIndex returns null, nothing happens.
	 */
	public void openItem(int itemIndex, int firstVisibleItemPosition)
	{
		ItemInfo item = mItemsBrowser.getItemAtIndex(itemIndex);

		if (item != null)
		{
			if (! item.isFolder)
			{
				PreviewFlows previewFlows = new PreviewFlows(mMapper);
				if (previewFlows.canPreviewFileType(item.href))
				{
					mUIActions.previewItem(item.href);
				}
				else
				{
					mUIActions.openInItem(item.href);
				}
			}
			else
			{
				// A folder whose scope is "Backup" is opened in REFRESH mode instead of START.
				OpenFolder.Mode mode = item.scope.equals("Backup") ? OpenFolder.Mode.REFRESH : OpenFolder.Mode.START;
				openItem(firstVisibleItemPosition, item.href, mode);
			}
		}
	}

	/**
	 * Creates a file named Photo_<yyyyMMdd_HHmmss>.jpg under the pictures directory of the
	 * external file system and returns its file URI. The name uses the default locale and second
	 * resolution.
	 */
	public Uri getUploadFromCameraTmpUri()
	{
		Uri uri = null;
		FileSystemManager fileSystemManager = mMapper.getValueForKey(FileSystemManager.class);
		FileSystem externalFileSystem = fileSystemManager.getFileSystemById(FileSystemManager.EXTERNAL_FILE_SYSTEM_ID);

		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		String imageFileName = "Photo_" + timeStamp + ".jpg";
		String imageFileRelativePath = Environment.DIRECTORY_PICTURES + "/" + imageFileName;
		File imageFile = null;

		try
		{
			imageFile = externalFileSystem.create(imageFileRelativePath);
			uri = Uri.fromFile(imageFile);
		}
		catch (EpicException e)
		{
			// No temporary file could be created; null is returned
		}

		return uri;
	}

	/**
	 * The target path is the decoded destination folder, a slash, and the name the retriever
	 * reports for the URI; the upload is handed to the background handler.
	 */
	public void uploadFromUri(Uri uri, String destinationFolder)
	{
		UploadContentParamsRetriever.Factory uploadContentParamsRetrieverFactory =
				mMapper.getValueForKey(UploadContentParamsRetriever.Factory.class);
		UploadContentParamsRetriever uploadContentParamsRetriever =
				uploadContentParamsRetrieverFactory.createNewInstance(uri.toString());
		BackgroundUploadHandler backgroundUploadHandler = mMapper.getValueForKey(BackgroundUploadHandler.class);

		String targetPath = StringUtils.decodeString(destinationFolder)
				+ "/" + uploadContentParamsRetriever.getContentName();

		backgroundUploadHandler.startUploadFile(
				uri.toString(),
				targetPath);
	}

	/**
	 * Unlike uploadFromUri, the destination folder is passed undecoded, and the null response
	 * handler means this class never learns the outcome.
	 */
	public void uploadFromCamera(Uri uri, String destinationFolder)
	{
		UseCaseRunner useCaseRunner = mMapper.getValueForKey(UseCaseRunner.class);

		UploadFromCamera.Request request = new UploadFromCamera.Request();
		request.externalFileSystemId = FileSystemManager.EXTERNAL_FILE_SYSTEM_ID;
		request.externalFilePath = uri.toString();
		request.destinationFolder = destinationFolder;

		useCaseRunner.handleRequest(request, mMapper, null);
	}

	/**
	 * The scroll position is stored in ItemsBrowser before the fetch; the response handler reads
	 * it back from there for onOpenItem.
	 */
	private void openItem(int firstVisibleItemPosition, String href, OpenFolder.Mode mode)
	{
		mItemsBrowser.setScrollPosition(firstVisibleItemPosition);
		mUIActions.startGetFolderInfo();
		OpenFolder.Request openFolderRequest = new OpenFolder.Request();
		openFolderRequest.pathToOpen = href;
		openFolderRequest.mode = mode;
		fetchFolder(openFolderRequest, false);
	}

	/**
	 * Requests the next page when the item about to show lies within 200 of the loaded count, the
	 * folder has more items and no load-more request is pending.
	 */
	public void showItem(int itemIndex)
	{
		int numberOfItems = mItemsBrowser.getNumberOfItems();
		// With 500 items loaded, index 300 does not trigger (300 + 200 is not above 500), while
		// index 301 through 499 does.
		boolean isItemIndexExceedMoreItemsThreshold = itemIndex + 200 > numberOfItems;

		if (itemIndex < numberOfItems && isItemIndexExceedMoreItemsThreshold && mItemsBrowser.getHasMore() && ! mIsWaitingToResponse)
		{
			mIsWaitingToResponse = true;
			OpenFolder.Request openFolderRequest = new OpenFolder.Request();
			openFolderRequest.pathToOpen = mItemsBrowser.getHref();
			openFolderRequest.mode = OpenFolder.Mode.CONTINUE;
			fetchFolder(openFolderRequest, false);
		}
	}

	/**
	 * Returns false when the current folder is the top href or ItemsBrowser cannot go back,
	 * leaving the back press to the caller.
	 */
	public boolean goBack()
	{
		String currentHref = mItemsBrowser.getHref();
		boolean shouldHandle;

		if ((mTopHref != null) && (currentHref.equals(mTopHref)))
		{
			shouldHandle = false;
		}
		else
		{
			shouldHandle = mItemsBrowser.canGoBack();
			if (shouldHandle)
			{
				mItemsBrowser.setScrollPosition(0);
				String currentFolderHref = mItemsBrowser.getHref();
				// The parent is everything before the last slash: "a/b/c" gives "a/b", and "a" has
				// no slash so it gives the root "".
				final int endIndex = currentFolderHref.lastIndexOf("/");
				String parentFolderHref = -1 != endIndex ? currentFolderHref.substring(0, endIndex) : "";

				mUIActions.startGetFolderInfo();
				OpenFolder.Request openFolderRequest = new OpenFolder.Request();
				openFolderRequest.pathToOpen = parentFolderHref;
				openFolderRequest.mode = OpenFolder.Mode.START;
				// With isGoBack true, the response calls onGoBack before changeFolder, so it
				// receives the name and canGoBack of the folder still in ItemsBrowser.
				fetchFolder(openFolderRequest, true);
			}
		}

		return shouldHandle;
	}

	/**
	 * Reloads the current folder from the top in REFRESH mode; unlike the other flows, it does not
	 * call startGetFolderInfo first.
	 */
	public void refresh()
	{
		mItemsBrowser.setScrollPosition(0);

		OpenFolder.Request openFolderRequest = new OpenFolder.Request();
		openFolderRequest.pathToOpen = mItemsBrowser.getHref();
		openFolderRequest.mode = OpenFolder.Mode.REFRESH;
		fetchFolder(openFolderRequest, false);
	}

	private void fetchFolder(final OpenFolder.Request openFolderRequest, final boolean isGoBack)
	{
		// Only "backups" itself or a path under "backups/" is a BACKUP folder: "backups/x" is
		// BACKUP, while "backupsX" is PERSONAL.
		if (   openFolderRequest.pathToOpen.equals("backups")
			|| openFolderRequest.pathToOpen.startsWith("backups/")
		)
		{
			openFolderRequest.folderType = OpenFolder.FolderType.BACKUP;
		}
		else
		{
			openFolderRequest.folderType = OpenFolder.FolderType.PERSONAL;
		}
		openFolderRequest.folderChangeListener = this;

		// Testing synchronization
		final IdlingResourceTestsSync espressoIdlingResource = mMapper
				.getValueForKey(IdlingResourceTestsSync.class);
		// Both callbacks mark the same key ready, so a test waiting on this path is released on
		// success and on error.
		espressoIdlingResource.waitingFor("fileBrowser:" + openFolderRequest.pathToOpen);

		mEpicRunner.handleRequest(openFolderRequest, mMapper, new EpicRunner.ResponseHandler()
		{
			@Override
			public void handleResponse(Object theResponse)
			{
				// Testing synchronization
				espressoIdlingResource.resourceIsReady("fileBrowser:" + openFolderRequest.pathToOpen);

				mItemsBrowser.setIsErrorOccur(false);
				// Clearing the flag in both callbacks lets showItem page again even after a failed
				// load-more.
				mIsWaitingToResponse = false;
				OpenFolder.Response response = (OpenFolder.Response)theResponse;

				if (response.folderInfo == null)
				{
					// With no folder info, the list model keeps its previous items.
					mUIActions.onEndWithError();
				}
				else if (response.folderInfo instanceof FolderInfoNotAvailable)
				{
					// A not-available folder still replaces the model, so its href becomes the
					// current one for refresh and goBack.
					mItemsBrowser.changeFolder(response.folderInfo);
					mUIActions.showFolderNotAvailable(response.folderInfo.href);
				}
				else
				{
					if (isGoBack) mUIActions.onGoBack(mItemsBrowser.getName(), mItemsBrowser.canGoBack());
					if (OpenFolder.Mode.CONTINUE == openFolderRequest.mode)
					{
						mItemsBrowser.addItems(response.folderInfo);
					}
					else
					{
						mItemsBrowser.changeFolder(response.folderInfo);
					}
					// No scroll position is passed for an appended page; any other mode restores
					// the position saved in ItemsBrowser.
					Integer scrollPosition = OpenFolder.Mode.CONTINUE == openFolderRequest.mode ? null : mItemsBrowser.getScrollPosition();
					// The emptiness flag counts only this response's items, so for a CONTINUE page
					// it describes that page, not the whole list.
					mUIActions.onOpenItem(
							openFolderRequest.pathToOpen,
							response.folderInfo.name,
							response.folderInfo.items.size() == 0,
							scrollPosition);
				}
			}

			@Override
			public void handleException(EpicException.EpicErrorCode errorCode, String errorData)
			{
				// Testing synchronization
				espressoIdlingResource.resourceIsReady("fileBrowser:" + openFolderRequest.pathToOpen);

				mItemsBrowser.setIsErrorOccur(true);
				mIsWaitingToResponse = false;
				// The first prompt is raised with VALID as its status; re-prompts from
				// validatePassphrase pass the status the check returned.
				if (errorCode.equals(EpicException.EpicErrorCode.PASSPHRASE_REQUIRED))
				{
					mUIActions.alertPassphraseRequired(openFolderRequest.pathToOpen, ValidatePassphrase.ValidType.VALID, new PassphraseResolvedAction()
					{
						@Override
						public void onPassphraseResolved(String passphrase, String href)
						{
							mUIActions.showProgressBar();
							validatePassphrase(passphrase, href);
						}
					});
				}
				else
				{
					mUIActions.handleException(errorCode, errorData);
				}
			}
		});
	}

	/**
	 * Looks up the folder uid by href and checks the passphrase. A valid one reopens the folder in
	 * START mode with it; otherwise the UI is prompted again with the returned status, and each
	 * answer calls this method again.
	 */
	private void validatePassphrase(final String passphrase, final String href)
	{
		ValidatePassphrase.Request request = new ValidatePassphrase.Request();
		request.uid = mItemsBrowser.getUidByHref(href);
		request.passphrase = passphrase;

		mEpicRunner.handleRequest(request, mMapper, new EpicRunner.ResponseHandler()
		{
			@Override
			public void handleResponse(Object theResponse)
			{
				ValidatePassphrase.Response response = (ValidatePassphrase.Response)theResponse;
				ValidatePassphrase.ValidType isValid = response.isValid;

				if (isValid == ValidatePassphrase.ValidType.VALID)
				{
					OpenFolder.Request openFolderRequest = new OpenFolder.Request();
					openFolderRequest.pathToOpen = href;
					openFolderRequest.mode = OpenFolder.Mode.START;
					openFolderRequest.passphrase = passphrase;

					// Any error on the reopened folder, including another PASSPHRASE_REQUIRED,
					// goes through fetchFolder's exception handler.
					fetchFolder(openFolderRequest, false);
				}
				else
				{
					mUIActions.alertPassphraseRequired(href, isValid, new PassphraseResolvedAction()
					{
						@Override
						public void onPassphraseResolved(String passphrase, String href)
						{
							mUIActions.showProgressBar();
							validatePassphrase(passphrase, href);
						}
					});
				}
			}
		});
	}
}
