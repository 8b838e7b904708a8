/* Stand-in for the OneDrive SDK's chunked upload (a cloud service that can't be had), under the name
   that its callers use: the stream is written in chunks to the upload session's file of the local
   folder, with progress, and the callback gets the written item. */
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

public class ChunkedUploader<T> {
    final L session;
    final InputStream stream;
    final long size;
    final Class<T> type;

    public ChunkedUploader(L session, r client, InputStream stream, long size, Class<T> type) {
        this.session = session;
        this.stream = stream;
        this.size = size;
        this.type = type;
    }

    public void upload(List<c_2> options, e_2<T> callback, int chunkSize, int retries) throws IOException {
        session.getTarget().getParentFile().mkdirs();
        long written = 0;
        try (OutputStream out = new FileOutputStream(session.getTarget())) {
            byte[] chunk = new byte[Math.max(1, chunkSize)];
            int n;
            while ((n = stream.read(chunk)) > 0) {
                out.write(chunk, 0, n);
                written += n;
                callback.a(written, size);
            }
        } catch (IOException e) {
            callback.a(new b_2("The upload failed", e));
            return;
        }
        callback.a(type.cast(session.getItem()));
    }
}
