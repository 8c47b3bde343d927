/*
 * A bottom-sheet menu that lets the user resolve a name clash during a copy or move by choosing
 * rename, replace or skip. setCursor supplies the request type and a cursor that describes the
 * source, the destination and a suggested new name. onCreateView fills the option descriptions
 * from string templates and wires the choices. Rename and replace pass the request type and the
 * cursor to the actions listener and then dismiss. Both setters must be called before the view is
 * created, because neither field is checked for null.
 */
package com.melterio.views;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melterio.basic.ResourceActionCursor;
import com.melterio.basic.StringUtils;
import com.melterio.epics.copy.CopyResource;
import com.melterio.fileBrowser.copy.CopyContract;
import com.kp.vbox.R;

public class NameConflictDialog extends BottomDialog {
    private CopyContract.ActionsListener mActionListener;
    private ResourceActionCursor mCursor;
    private CopyResource.CopyMoveType mRequestType;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The content view is created by BottomDialog's setupDialog, and this method expects it to
        // exist already and only fills it in.
        View dialogView = getContentView();

        String headerText;
        String headerTemplate = getString(R.string.nameConflictHeaderTitle);
        String resourceType;
        // The header names the existing destination item, while the descriptions below use the
        // kind of the source item.
        if (mCursor.getDestResource().isFolder) {
            resourceType = getString(R.string.folder);
        } else {
            resourceType = getString(R.string.file);
        }
        // Long names are shortened by StringUtils.naiveEllipsize with the arguments 30 and 10 so
        // they fit the header.
        String resourceName = StringUtils.naiveEllipsize(mCursor.getDestResource().name, 30, 10);

        headerText = String.format(headerTemplate, resourceType, resourceName);
        ((TextView) dialogView.findViewById(R.id.headerText)).setText(headerText);

        headerTemplate = getString(R.string.nameConflictRenameDescription);

        if (mCursor.getSrcResource().isFolder) {
            resourceType = getString(R.string.folder);
        } else {
            resourceType = getString(R.string.file);
        }
        // The rename description shows the cursor's suggested new name, not the destination name.
        resourceName = StringUtils.naiveEllipsize(mCursor.newSuggestedName, 30, 10);

        headerText = String.format(headerTemplate, resourceType, resourceName);
        ((TextView) dialogView.findViewById(R.id.renameDescription)).setText(headerText);

        // A folder source hides the replace option, so only files can be replaced.
        if (mCursor.getSrcResource().isFolder) {
            dialogView.findViewById(R.id.replaceLayout).setVisibility(View.GONE);
        } else {
            headerTemplate = getString(R.string.nameConflictReplaceDescription);
            if (mCursor.getSrcResource().isFolder) {
                resourceType = getString(R.string.folder);
            } else {
                resourceType = getString(R.string.file);
            }
            headerText = String.format(headerTemplate, resourceType);
            ((TextView) dialogView.findViewById(R.id.replaceDescription)).setText(headerText);
        }

        headerTemplate = getString(R.string.nameConflictSkipDescription);

        if (mCursor.getSrcResource().isFolder) {
            resourceType = getString(R.string.folder);
        } else {
            resourceType = getString(R.string.file);
        }
        headerText = String.format(headerTemplate, resourceType);
        ((TextView) dialogView.findViewById(R.id.skipDescription)).setText(headerText);

        setOnClickListeners(dialogView);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    private void setOnClickListeners(View dialogView) {

        dialogView.findViewById(R.id.renameLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mActionListener.renameConflictClick(mRequestType, mCursor);
                dismiss();
            }
        });

        dialogView.findViewById(R.id.replaceLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mActionListener.replaceConflictClick(mRequestType, mCursor);
                dismiss();

            }
        });

        // Skip calls no listener method and only closes the sheet.
        dialogView.findViewById(R.id.skipLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    public void setItemActionsListener(CopyContract.ActionsListener actionListener) {
        mActionListener = actionListener;
    }

    public void setCursor(CopyResource.CopyMoveType requestType, ResourceActionCursor cursor) {
        mRequestType = requestType;
        mCursor = cursor;
    }

}
