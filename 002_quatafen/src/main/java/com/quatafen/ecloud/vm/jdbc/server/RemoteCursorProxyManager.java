package com.quatafen.ecloud.vm.jdbc.server;

/**
 * Keeps the server side cursors of a jdbc task, for the remote cursors that clients hold.
 */
public class RemoteCursorProxyManager {
}
