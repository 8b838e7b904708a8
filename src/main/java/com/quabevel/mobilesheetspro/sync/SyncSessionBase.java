/*
 * Shared state for sync sessions: the client-mode flag, the executor, the connection listener, and
 * the name and address stored by setGroupInfo.
 */
package com.quabevel.mobilesheetspro.sync;

import java.util.concurrent.ExecutorService;

public abstract class SyncSessionBase implements SyncSession {
    protected boolean clientMode = false;
    protected ExecutorService executor;
    protected ConnectionManager listener;

    String name = "";
    String address = "";

    @Override
    public void setGroupInfo(String n, String a) {
        name = n;
        address = a;
    }
}
