package com.melterio.fileBrowser.createNew;

import com.melterio.basic.Mapper;
import com.melterio.pluginsInterfaces.EpicRunner;

/**
 * Base of the UI flows: the mapper, the view handler the flow answers through, and the epic runner.
 */
public class MelterioUIFlows<T> {

    public MelterioUIFlows(Mapper mapper, T uiHandler) {
        mMapper = mapper;
        mUiHandler = uiHandler;
        mEpicRunner = mapper.getValueForKey(EpicRunner.class);
    }

    protected final Mapper mMapper;
    protected final T mUiHandler;
    protected final EpicRunner mEpicRunner;
}
