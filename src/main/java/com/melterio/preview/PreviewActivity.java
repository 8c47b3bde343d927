/*
 * Shows a swipeable full-screen preview of files, starting from the href passed in the intent.
 * PreviewFlows builds the list of file types and hrefs and hands it back through
 * updateTypesAndStartPosition; each pager page's title is its href. mCurrentHref tracks the page
 * shown and drives the title, info, open-in, delete and public-link actions. When the activity is
 * destroyed without finishing, PreviewFlows is parked in LeftLuggage, and the href is kept in the
 * saved instance state, so both are restored on recreation. A single tap toggles the toolbar and
 * bottom bar, and link and delete are hidden offline or when opened from the offline screen.
 */
package com.melterio.preview;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.melterio.background.BackgroundTaskMonitor;
import com.melterio.basic.EpicException;
import com.melterio.basic.ItemInfo;
import com.melterio.basic.ItemsBrowser;
import com.melterio.basic.Mapper;
import com.melterio.basic.StringUtils;
import com.melterio.core.MelterioActivity;
import com.melterio.core.LeftLuggage;
import com.melterio.fileBrowser.delete.DefaultDeleteViewFragmentProxy;
import com.melterio.fileBrowser.delete.DeleteContract;
import com.melterio.fileBrowser.delete.DeleteUIFlow;
import com.melterio.fileBrowser.delete.DeleteViewFragmentProxy;
import com.melterio.fileBrowser.delete.DeleteViewHandler;
import com.melterio.fileBrowser.itemInfo.DefaultItemActionsListener;
import com.melterio.fileBrowser.itemInfo.ItemActionsContract;
import com.melterio.openIn.OpenInDownloadHandler;
import com.melterio.openIn.OpenInFlows;
import com.melterio.openIn.OpenInFlowsUIHandler;
import com.melterio.pluginsInterfaces.ResourceCache;
import com.melterio.testUtils.IdlingResourceTestsSync;
import com.kp.vbox.R;

import java.util.List;

public class PreviewActivity extends MelterioActivity implements PreviewFlows.BuildPreviewListUIHandler, PreviewViewPagerSingleTapDetector.SingleTapHandler, ItemActionsContract.ViewHandler {
	/**
	 * Intent extra naming the starting item; updateTitle splits it, so it must be present on a
	 * fresh start.
	 */
	public static final String HREF = "href";
	/**
	 * Boolean intent extra; when true, link and delete are hidden.
	 */
	public static final String AVAILABLE_OFFLINE_ACTIVITY = "available_offline_activity";
	/**
	 * Saved-state key under which onSaveInstanceState keeps the page shown.
	 */
	private static final String CURRENT_HREF = "currentHref";

	private Mapper mMapper;
	private Toolbar mToolbar;
	private LinearLayout mBottomBar;
	private PreviewViewPager mViewPager;
	private PreviewViewPagerAdapter mAdapter;
	private String mCurrentHref;
	private PreviewFlows mPreviewFlows;
	private DefaultItemActionsListener mItemActionsListener;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.preview_activity);

		boolean isFromOfflineActivity = getIntent().getBooleanExtra(AVAILABLE_OFFLINE_ACTIVITY, false);
		mMapper = getMapper();
		mToolbar = (Toolbar) findViewById(R.id.previewToolbar);
		initToolBar();
		mBottomBar = (LinearLayout) findViewById(R.id.previewBottomBar);

		mItemActionsListener = new DefaultItemActionsListener(this, mMapper);

		mViewPager = (PreviewViewPager) findViewById(R.id.previewPagerView);
		initViewPager(mViewPager);

		// On recreation, the href comes from saved state and PreviewFlows from LeftLuggage, where
		// onDestroy stored it. On a fresh start, the href comes from the intent and the resource
		// cache is cleared.
		if (savedInstanceState != null) {
			mCurrentHref = savedInstanceState.getString(CURRENT_HREF);
			LeftLuggage leftLuggage = mMapper.getValueForKey(LeftLuggage.class);
			mPreviewFlows = (PreviewFlows) leftLuggage.retrieve(this, PreviewFlows.class);
		} else {
			mCurrentHref = getIntent().getStringExtra(HREF);
			ResourceCache resourceCache = mMapper.getValueForKey(ResourceCache.class);
			resourceCache.clear();
		}
		// Creates the flows when neither path above produced an instance.
		if (mPreviewFlows == null) {
			mPreviewFlows = new PreviewFlows(mMapper);
		}
		// Passes this activity as the UI handler, so the result arrives in
		// updateTypesAndStartPosition.
		mPreviewFlows.buildListOfAllFilesToPreviewInContainingFolder(mCurrentHref, this);

		// Must run after mCurrentHref is set, because the public-link setup looks up the item for
		// that href.
		initOpenInButton();
		initDeleteButton();
		initPublicLinkButton();

		// Runs after the button setup, so hiding here overrides any visibility chosen there.
		if (isFromOfflineActivity || !isNetworkAvailable()) {
			denyOnlineActions(true);
		}

		updateTitle(mCurrentHref);

	}

	@Override
	protected void onResume() {
		super.onResume();

		// Signals the test idling resource on every resume, keyed by this class's simple name.
		IdlingResourceTestsSync idlingResourceTestsSync = getMapper().getValueForKey(IdlingResourceTestsSync.class);
		idlingResourceTestsSync.resourceIsReady(PreviewActivity.class.getSimpleName());
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		savedInstanceState.putString(CURRENT_HREF, mCurrentHref);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stores the flows only when not finishing, so recreation keeps them while a real exit
		// drops them.
		if (!isFinishing()) {
			LeftLuggage leftLuggage = mMapper.getValueForKey(LeftLuggage.class);
			leftLuggage.store(this, mPreviewFlows);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu_preview, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean res = true;
		switch (item.getItemId()) {
			case android.R.id.home:
				onBackPressed();
				break;

			case R.id.action_info:
				// Maps the current href to its ItemsBrowser position, because itemInfoClick takes
				// a position, not an href.
				ItemsBrowser itemsBrowser = mMapper.getValueForKey(ItemsBrowser.class);
				int itemPosition = itemsBrowser.getPositionByHref(mCurrentHref);
				mItemActionsListener.itemInfoClick(itemPosition);
				break;

			default:
				res = super.onOptionsItemSelected(item);
				break;
		}
		return res;
	}

	@Override
	public void updateTypesAndStartPosition(List<PreviewFlows.FORMAT_TYPE> listOfTypes, List<String> listOfHref, int startPosition) {
		mAdapter.setListsOfTypesAndHref(listOfTypes, listOfHref);
		mViewPager.setCurrentItem(startPosition);
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * Routes error codes from the preview flow to the shared server-error handling.
	 */
	public void handleException(EpicException.EpicErrorCode errorCode, String errorData) {
		handleServerException(errorCode, errorData);
	}

	@Override
	public void onSingleTap() {
		setBarsVisibility();
	}

	public PreviewFlows getPreviewFlows() {
		return mPreviewFlows;
	}

	private void initToolBar() {
		mToolbar.setNavigationContentDescription("up");
		setSupportActionBar(mToolbar);
		setActionBarBackButton(this, true);
	}

	private void setBarsVisibility() {
		// Both bars follow the toolbar's state: if it is GONE, both become VISIBLE; if it is
		// VISIBLE or INVISIBLE, both become GONE.
		int visibility = (View.GONE == mToolbar.getVisibility()) ? View.VISIBLE : View.GONE;
		mToolbar.setVisibility(visibility);
		mBottomBar.setVisibility(visibility);
	}

	private void initViewPager(PreviewViewPager viewPager) {
		final GestureDetector gestureDetector = new GestureDetector(this, new PreviewViewPagerSingleTapDetector(this));
		viewPager.setGestureDetector(gestureDetector);
		viewPager.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				gestureDetector.onTouchEvent(event);
				// Returning false lets the pager still handle the touch, so swipes work while the
				// detector only watches for taps.
				return false;
			}
		});

		mAdapter = new PreviewViewPagerAdapter(getSupportFragmentManager());
		viewPager.setAdapter(mAdapter);
		viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			@Override
			public void onPageSelected(int position) {
				// The page title is the page's href, so selecting a page also updates
				// mCurrentHref.
				mCurrentHref = mAdapter.getPageTitle(position).toString();
				updateTitle(mCurrentHref);
			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}
		});
	}

	private void updateTitle(String href) {
		// The title is the last path segment, decoded; for example, "/a/b/report.pdf" gives
		// "report.pdf", and since split drops trailing empty strings, "/a/b/" gives "b".
		final String[] pathParts = href.split("/");
		final String title = StringUtils.decodeString(pathParts[pathParts.length - 1]);
		getSupportActionBar().setTitle(title);
	}

	/**
	 * The three ViewHandler callbacks below are deliberate no-ops in this screen.
	 */
	@Override
	public void showOpenInDialog(String itemHref) {
		// Nothing to do
	}

	@Override
	public void showPublicLinkActivity(ItemInfo itemInfo) {
		// Nothing to do
	}

	@Override
	public void showItemDetailsScreen(int itemPosition) {
		// Nothing to do
	}

	private void initOpenInButton() {
		ImageButton openIn = (ImageButton) findViewById(R.id.previewOpenIn);
		if (null != openIn) {
			openIn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (null == OpenInFlowsUIHandler.getByHref(mCurrentHref)) {
						// Open In flow is not running - start it
						OpenInFlows openInFlows = new OpenInFlows(mMapper);
						OpenInFlowsUIHandler openInUiHandler = new OpenInFlowsUIHandler(PreviewActivity.this, mMapper);

						OpenInDownloadHandler backgroundDownloadHandler = new OpenInDownloadHandler(getApplicationContext());
						openInFlows.openInFile(mCurrentHref, openInUiHandler, backgroundDownloadHandler);
					}
				}
			});
		}

	}

	private void initDeleteButton() {
		ImageButton delete = (ImageButton) findViewById(R.id.previewDelete);
		if (null != delete) {
			delete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Captured at click time, so onSuccess removes the page that was showing when
					// delete was requested.
					final int itemToDeletePosition = mViewPager.getCurrentItem();
					DefaultDeleteViewFragmentProxy deleteViewFragmentProxy = new DefaultDeleteViewFragmentProxy(PreviewActivity.this);
					deleteViewFragmentProxy.setOnSuccessListener(new DeleteViewFragmentProxy.OnSuccessListener() {
						@Override
						public void onSuccess() {
							int numberOfItems = mAdapter.getCount();
							// Deleting the only page closes the screen. Otherwise, deleting the
							// last page first steps back one: with 3 pages, deleting index 2 moves
							// to 1 and then removes 2, while deleting index 0 stays at 0, which
							// then shows the former second page.
							if (1 == numberOfItems) {
								finish();
							} else {
								if (itemToDeletePosition >= numberOfItems - 1) {
									mViewPager.setCurrentItem(itemToDeletePosition - 1);
								}
								mAdapter.removeItem(itemToDeletePosition);
								// Change mode is switched on only around this one
								// notifyDataSetChanged call.
								mAdapter.setChangeMode(true);
								mAdapter.notifyDataSetChanged();
								mAdapter.setChangeMode(false);
								// Re-reads the href from whichever page is now current, because
								// removal shifted the pages.
								mCurrentHref = mAdapter.getPageTitle(mViewPager.getCurrentItem()).toString();
								updateTitle(mCurrentHref);
							}
						}
					});
					// Wiring order: the flow gets a view handler wrapping the proxy, the proxy
					// gets the flow as its listener, and only then does the delete click start it
					// with the href and its file name.
					DeleteContract.DeleteActionListener deleteActionListener = new DeleteUIFlow(
							getMapper(),
							new DeleteViewHandler(deleteViewFragmentProxy),
							new BackgroundTaskMonitor());
					deleteViewFragmentProxy.setActionListener(deleteActionListener);

					deleteActionListener.onItemDeleteClick(mCurrentHref, StringUtils.hrefToFileName(mCurrentHref));
				}
			});
		}
	}

	private void initPublicLinkButton() {
		ImageButton link = (ImageButton) findViewById(R.id.previewLink);

		final ItemsBrowser itemsBrowser = mMapper.getValueForKey(ItemsBrowser.class);
		// The visibility follows the first item opened; the click targets the page shown, whose
		// item ItemsBrowser holds, as every page comes from its listing.
		final ItemInfo itemInfo = itemsBrowser.getItemByHref(mCurrentHref);

		// Hidden when ItemsBrowser does not hold the item or its allowed actions exclude public links.
		if (null == itemInfo || !itemInfo.actionsAllowed.createPublicLink) {
			link.setVisibility(View.GONE);
		} else if (null != link) {
			link.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Looks the item up again at click time, since mCurrentHref may have changed
					// since setup.
					mItemActionsListener.itemNewLinkClick(itemsBrowser.getItemByHref(mCurrentHref));

				}
			});
		}
	}

	private void denyOnlineActions(boolean shouldHide) {
		View link = mBottomBar.findViewById(R.id.previewLink);
		View delete = mBottomBar.findViewById(R.id.previewDelete);

		// true hides both link and delete; false shows both.
		int linkVisibility = shouldHide ? View.GONE : View.VISIBLE;
		int deleteVisibility = !shouldHide ? View.VISIBLE : View.GONE;

		link.setVisibility(linkVisibility);
		delete.setVisibility(deleteVisibility);
	}

	@Override
	protected void disableActionBarItems(boolean shouldDisable) {
		denyOnlineActions(shouldDisable);
	}


}
