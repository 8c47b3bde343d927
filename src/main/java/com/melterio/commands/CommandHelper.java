package com.melterio.commands;

/**
 * The request builder and the response parser one server's commands share.
 */
public class CommandHelper {
    public final Parser parser = new Parser();
    public final CommandFormatter formatter = new CommandFormatter();
}
