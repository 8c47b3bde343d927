package com.melterio.basic;

/**
 * One resource of a copy, move, rename or delete task: its href and, where the task has one, its
 * destination href.
 */
public class SourceDestinationParam {

    public SourceDestinationParam(String srcHref, String dstHref) {
        this.srcHref = srcHref;
        this.dstHref = dstHref;
    }

    public String srcHref;
    public String dstHref;
}
