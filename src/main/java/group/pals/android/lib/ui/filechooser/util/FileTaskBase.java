/*
 * Holds the object passed to createClientConfig and one BackgroundExecutor made with each
 * instance; createClientConfig returns a DefaultFileTask carrying that object.
 */
package group.pals.android.lib.ui.filechooser.util;

import c.f.a.a.j;
import c.f.a.c.d_2;

/**
 * The OneDrive client configuration: the chooser's sign-in settings and its background executor.
 */
public abstract class FileTaskBase implements d_2 {

    j authenticator;
    final BackgroundExecutor executors = new BackgroundExecutor();

    public static d_2 createClientConfig(j authenticator) {
        FileTaskBase config = new DefaultFileTask();
        config.authenticator = authenticator;
        return config;
    }

    public j getAuthenticator() {
        return authenticator;
    }

    public c.f.a.b.d_2 getExecutors() {
        return executors;
    }
}
