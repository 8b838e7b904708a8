package com.quabevel.mobilesheetspro.export;

import c.f.a.b.e_2;
import c.f.a.c.b_2;
import c.f.a.d.L;
import c.f.a.d.r;
import c.f.a.h.c_2;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * Sends a stream of known size through a OneDrive upload session, a chunk at a time. A chunk that
 * fails is sent again up to maxRetries times; progress after each chunk, then the uploaded item or
 * the error, go to the callback.
 */
public class ChunkedUploader<T> {
    final L session;
    final r client;
    final InputStream stream;
    final long size;
    final Class<T> type;

    public ChunkedUploader(L session, r client, InputStream stream, long size, Class<T> type) {
        this.session = session;
        this.client = client;
        this.stream = stream;
        this.size = size;
        this.type = type;
    }

    public void upload(List<c_2> options, e_2<T> callback, int chunkSize, int maxRetries) {
        byte[] chunk = new byte[chunkSize];
        long sent = 0;
        session.getTarget().getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(session.getTarget())) {
            while (sent < size) {
                int length = stream.read(chunk, 0, (int) Math.min(chunkSize, size - sent));
                if (length < 0)
                    throw new IOException("stream ended at " + sent + " of " + size);
                for (int attempt = 0; ; attempt++) {
                    try {
                        out.write(chunk, 0, length);
                        break;
                    } catch (IOException e) {
                        if (attempt >= maxRetries)
                            throw e;
                    }
                }
                sent += length;
                callback.a(sent, size);
            }
        } catch (IOException e) {
            callback.a(new b_2("Upload failed", e));
            return;
        }
        callback.a(type.cast(session.getItem()));
    }
}
