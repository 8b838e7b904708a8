package com.quabevel.mobilesheetspro.export;

import c.f.a.b.e_2;
import c.f.a.c.b_2;
import c.f.a.d.w;

import java.io.IOException;
import java.io.InputStream;

/**
 * Passes a OneDrive chunked upload's progress on to the uploader's listener as a fraction, and
 * closes the uploaded stream once the upload ends, with a result or an error.
 */
class UploadProgressListener implements e_2<w> {
    final RemoteUploader owner;
    final RemoteUploader.ProgressListener listener;
    final InputStream stream;

    UploadProgressListener(RemoteUploader owner, RemoteUploader.ProgressListener listener, InputStream stream) {
        this.owner = owner;
        this.listener = listener;
        this.stream = stream;
    }

    @Override
    public void a(long current, long max) {
        if (listener != null && max > 0) {
            listener.onProgress((double) current / (double) max);
        }
    }

    @Override
    public void a(w result) {
        close();
    }

    @Override
    public void a(b_2 error) {
        close();
    }

    void close() {
        try {
            stream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
