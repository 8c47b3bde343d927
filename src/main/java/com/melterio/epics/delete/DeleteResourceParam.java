package com.melterio.epics.delete;

import com.melterio.basic.SourceDestinationParam;

public class DeleteResourceParam extends SourceDestinationParam {

    public DeleteResourceParam(String resourcePath, String resourceName) {
        super(resourcePath, null);
        this.resourceName = resourceName;
    }

    public String resourceName;
}
