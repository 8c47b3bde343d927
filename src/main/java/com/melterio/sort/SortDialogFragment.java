package com.melterio.sort;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RadioGroup;

import com.melterio.basic.Mapper;
import com.kp.vbox.R;

/**
 * Sort dialog displays the various sort options available in the application
 */
public class SortDialogFragment extends DialogFragment implements SortContract.View {

	/**
	 * The key for the sort method in the arguments bundle
	 */
	private final static String SORT_METHOD = "sortMethod";
	/**
	 * The key for the sort order in the arguments bundle
	 */
	private final static String SORT_ORDER = "sortOrder";

	/**
	 * Sort method group
	 * This is a radio group so only one method can be selected at a time
	 */
	private RadioGroup mSortMethodGroup;

	/**
	 * Sort order group
	 * This is a radio group at it can be either ascending or descending
	 */
	private RadioGroup mSortOrderGroup;

    /**
     * A callback reference holder for the sort user actions
     */
    private SortPresenter mSortUserActionsListener;


    /**
     * Creates a new instance of a sort dialog
     * @param sortMethod the sort method
     * @param isSortOrderIsAscending the sort order. true means ascending, otherwise descending
     * @return a new instance of a sort dialog
     */
    public static SortDialogFragment newInstance(int sortMethod,
                                                 boolean isSortOrderIsAscending) {
        Bundle args = new Bundle();
        // The options are kept in the arguments so they survive the fragment being recreated.
        // Method codes are 0 name, 1 size and 2 last modified.
        args.putInt(SORT_METHOD, sortMethod);
        args.putBoolean(SORT_ORDER, isSortOrderIsAscending);

        SortDialogFragment fragment = new SortDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog sortDialog = buildDialog();

        // The content view must be set before the groups are looked up, and both groups must be
        // assigned before the init calls check buttons in them.
        sortDialog.setContentView(R.layout.sort_dialog);

        mSortMethodGroup = (RadioGroup)sortDialog.findViewById(R.id.sortMethodGroup);
        mSortOrderGroup = (RadioGroup)sortDialog.findViewById(R.id.sortOrderGroup);

        initSortMethod();

        initSortOrder();

        initDoneButton(sortDialog);

        return sortDialog;
    }

	/**
	 * Marks the sort by name option as selected
	 */
	@Override
	public void checkSortByName() {
		checkRadioButtonInGroup(mSortMethodGroup, R.id.sortByName);
	}

	/**
	 * Marks the sort by size option as selected
	 */
	@Override
	public void checkSortBySize() {
		checkRadioButtonInGroup(mSortMethodGroup, R.id.sortBySize);
	}

	/**
	 * Marks the sort by last modified option as selected
	 */
	@Override
	public void checkSortByLastModified() {
		checkRadioButtonInGroup(mSortMethodGroup, R.id.sortByLastModified);
	}

	/**
	 * Marks the sort order as ascending as selected
	 */
	@Override
	public void checkSortOrderByAscending() {
		checkRadioButtonInGroup(mSortOrderGroup, R.id.sortAscending);
	}

	/**
	 * Marks the sort order as descending option as selected
	 */
	@Override
	public void checkSortOrderByDescending() {
		checkRadioButtonInGroup(mSortOrderGroup, R.id.sortDescending);
	}

	/**
	 * Sets the user actions listener to be the given listener
	 * @param sortUserActionsListener the listener
	 */
	@Override
	public void setUserActionListener(SortContract.UserActionsListener sortUserActionsListener, Mapper mapper) {
		// The presenter is created only on the first call, so the mapper passed to later calls is
		// ignored. Only the callback is replaced each time.
		if (mSortUserActionsListener == null){
            mSortUserActionsListener = new SortPresenter(mapper);
        }

		mSortUserActionsListener.setUserActionListener(sortUserActionsListener);
	}

	/**
	 * Checks the given radio button in the given radio group
	 * @param checkButtonId the button id that is required to be checked in the group
	 * @param group the group which contains the checked button
	 */
	private void checkRadioButtonInGroup(final RadioGroup group, final int checkButtonId) {
		// Checks are posted to the UI thread so the presenter may call the check methods from any
		// thread. On the UI thread, runOnUiThread runs the check at once. The fragment must be
		// attached, because getActivity() is used.
		getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                group.check(checkButtonId);
            }
        });
	}

    /**
     * Builds the initial dialog instance with basic properties
     * @return the dialog
     */
    @NonNull
	private Dialog buildDialog() {
        Dialog sortDialog = new Dialog(getActivity());
        sortDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Touching outside or pressing back dismisses without reporting anything to the listener.
        sortDialog.setCanceledOnTouchOutside(true);
        sortDialog.setCancelable(true);
        return sortDialog;
    }

    /**
     * Init the done button
     * @param sortDialog the dialog holding the done button
     */
    private void initDoneButton(Dialog sortDialog) {
        final Button doneButton = (Button)sortDialog.findViewById(R.id.sortDoneButton);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Until a listener has been set, pressing done neither reports nor dismisses.
                if (mSortUserActionsListener != null) {
                    int checkedOrderButtonId = mSortOrderGroup.getCheckedRadioButtonId();
                    int checkedMethodButtonId = mSortMethodGroup.getCheckedRadioButtonId();
                    // Ascending only when that button is checked. With nothing checked, -1 gives
                    // descending.
                    boolean isSortOrderIsAscending = checkedOrderButtonId == R.id.sortAscending;
                    int sortMethod = getCheckedSortMethod(checkedMethodButtonId,
                            isSortOrderIsAscending);

                    mSortUserActionsListener.onSortParams(sortMethod, isSortOrderIsAscending);
                    SortDialogFragment.this.dismiss();
                }
            }
        });
    }

    /**
     * Gets the checked sort method by the view id that is given
     * @return the method that madatches the given id (0 name, 1 size, 2 last modified)
     */
    private int getCheckedSortMethod(int checkedMethodButtonId, boolean isSortOrderIsAscending) {
        int sortMethod;
        // No checked button, or an unknown id, falls back to 0, sort by name.
        switch (checkedMethodButtonId) {
            case R.id.sortBySize: {
                sortMethod = 1;
                break;
            }

            case R.id.sortByLastModified:{
                sortMethod = 2;
                break;
            }

            default: {
                sortMethod = 0;
                break;
            }
        }

        return sortMethod;
    }

	/**
	 * Initialize sort method view
	 */
	private void initSortMethod() {
        Bundle args = getArguments();
        // Without arguments neither group gets a checked button, so done then reports name and
        // descending.
        if (args != null) {
            int sortMethod = args.getInt(SORT_METHOD, 0);
            // Codes other than 1 and 2, including a missing value (default 0), select name.
            switch (sortMethod) {
                case 1: {
                    checkSortBySize();
                    break;
                }

                case 2: {
                    checkSortByLastModified();
                    break;
                }

                default: {
                    checkSortByName();
                    break;
                }
            }
        }
	}

    /**
     * Initialize sort order view
     */
    private void initSortOrder() {
        Bundle args = getArguments();
        if (args != null) {
            // A missing order key defaults to ascending.
            boolean sortOrder = args.getBoolean(SORT_ORDER, true);

            if (sortOrder) {
                checkSortOrderByAscending();
            } else {
                checkSortOrderByDescending();
            }
        }
    }
}
