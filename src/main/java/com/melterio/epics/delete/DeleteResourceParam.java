package com.melterio.epics.delete;

import com.melterio.basic.SourceDestinationParam;

public class DeleteResourceParam extends SourceDestinationParam {

    /** The resource goes by its href alone; the name is not sent. */
    public DeleteResourceParam(String resourcePath, String resourceName) {
        super(resourcePath, null);
    }
}
