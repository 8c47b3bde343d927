package com.melterio.epics.rename;

import com.melterio.basic.SourceDestinationParam;

/**
 * Renames the resource at srcHref to newName, in the same folder.
 */
public class RenameResourceParam extends SourceDestinationParam {

    public RenameResourceParam(String resourceHref, String newName) {
        super(resourceHref, null);
        this.newName = newName;
    }

    public String newName;
}
