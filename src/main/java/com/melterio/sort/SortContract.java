/*
 * Defines the two sides of the sort dialog: the view that marks the current field and direction,
 * and the listener that receives the user's choice.
 */
package com.melterio.sort;

import com.melterio.basic.Mapper;

public interface SortContract {

    interface View {
        void checkSortByName();

        void checkSortBySize();

        void checkSortByLastModified();

        void checkSortOrderByAscending();

        void checkSortOrderByDescending();

        void setUserActionListener(UserActionsListener sortUserActionsListener, Mapper mapper);
    }

    interface UserActionsListener {
        /** sortMethod: 0 name, 1 size, 2 last modified. */
        void onSortParams(int sortMethod, boolean isAscending);
    }
}
