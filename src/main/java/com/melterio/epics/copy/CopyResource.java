package com.melterio.epics.copy;

import com.melterio.basic.FileManagerBackgroundTask;
import com.melterio.basic.ResourceActionCursor;
import com.melterio.basic.SourceDestinationParam;
import com.melterio.epics.Epic;

import java.util.List;

/**
 * Starts a copy or move task on the server. The cursor is null on the first try and carries the
 * user's answer to a name conflict on a retry.
 */
public interface CopyResource extends Epic<CopyResource.Request, CopyResource.Response> {

    enum CopyMoveType {
        COPY,
        MOVE;

        public static CopyMoveType fromInteger(int value) {
            return (1 == value) ? MOVE : COPY;
        }

        public static int toInteger(CopyMoveType type) {
            return (MOVE == type) ? 1 : 0;
        }
    }

    class Request {
        public List<SourceDestinationParam> copyResourcesParam;
        public ResourceActionCursor cursor;
        public CopyMoveType copyMoveType;
    }

    class Response {
        public FileManagerBackgroundTask backgroundTask;
    }
}
