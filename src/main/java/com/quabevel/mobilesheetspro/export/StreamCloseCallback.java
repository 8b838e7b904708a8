/*
 * Closes the given input stream when a transfer ends, whether with a result or with an error;
 * progress updates are ignored.
 */
package com.quabevel.mobilesheetspro.export;

import c.f.a.b.e_2;
import c.f.a.c.b_2;
import c.f.a.d.w;

import java.io.IOException;
import java.io.InputStream;

class StreamCloseCallback implements e_2<w> {
    final CloudFileManager cloudFileManager;
    final InputStream stream;

    StreamCloseCallback(CloudFileManager cloudFileManager, InputStream stream) {
        this.cloudFileManager = cloudFileManager;
        this.stream = stream;
    }

    @Override
    public void a(long current, long max) {
    }

    @Override
    public void a(w result) {
        try {
            // A failed close is only printed, so it never reaches the caller; the error path does
            // the same.
            stream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void a(b_2 error) {
        try {
            stream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
