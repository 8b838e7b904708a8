// Stand-in for androidx.documentfile.provider.DocumentFile (androidx is not served): a document tree through the
// framework's DocumentsContract, or, for a file: URI, a folder through java.io.File.
package androidx.documentfile.provider;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Unlike the library, this offers no isFile, canRead, length, lastModified or getType, and no
 * fromFile or fromSingleUri.
 */
public abstract class DocumentFile {
    private final DocumentFile parent;

    DocumentFile(DocumentFile parent) {
        this.parent = parent;
    }

    public static DocumentFile fromTreeUri(Context context, Uri treeUri) {
        // A file: URI is accepted here as a folder, whereas the library's fromTreeUri expects a
        // document tree URI and offers fromFile for plain files.
        if (ContentResolver.SCHEME_FILE.equals(treeUri.getScheme())) {
            return new RawDocumentFile(null, new File(treeUri.getPath()));
        }
        String documentId = DocumentsContract.isDocumentUri(context, treeUri)
                ? DocumentsContract.getDocumentId(treeUri) : DocumentsContract.getTreeDocumentId(treeUri);
        return new TreeDocumentFile(null, context, DocumentsContract.buildDocumentUriUsingTree(treeUri, documentId));
    }

    public DocumentFile getParentFile() {
        return parent;
    }

    public abstract Uri getUri();

    public abstract String getName();

    public abstract boolean isDirectory();

    public abstract boolean exists();

    public abstract boolean canWrite();

    public abstract boolean renameTo(String displayName);

    public abstract boolean delete();

    public abstract DocumentFile[] listFiles();

    public abstract DocumentFile createFile(String mimeType, String displayName);

    public abstract DocumentFile createDirectory(String displayName);

    public DocumentFile findFile(String displayName) {
        for (DocumentFile doc : listFiles()) {
            if (displayName.equals(doc.getName())) {
                return doc;
            }
        }
        return null;
    }

    private static class RawDocumentFile extends DocumentFile {
        private File file;

        RawDocumentFile(DocumentFile parent, File file) {
            super(parent);
            this.file = file;
        }

        @Override
        public Uri getUri() {
            return Uri.fromFile(file);
        }

        @Override
        public String getName() {
            return file.getName();
        }

        @Override
        public boolean isDirectory() {
            return file.isDirectory();
        }

        @Override
        public boolean exists() {
            return file.exists();
        }

        @Override
        public boolean canWrite() {
            return file.canWrite();
        }

        @Override
        public boolean renameTo(String displayName) {
            File target = new File(file.getParentFile(), displayName);
            if (!file.renameTo(target)) {
                return false;
            }
            file = target;
            return true;
        }

        @Override
        public boolean delete() {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    new RawDocumentFile(this, child).delete();
                }
            }
            return file.delete();
        }

        @Override
        public DocumentFile[] listFiles() {
            List<DocumentFile> docs = new ArrayList<>();
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    docs.add(new RawDocumentFile(this, child));
                }
            }
            return docs.toArray(new DocumentFile[0]);
        }

        @Override
        public DocumentFile createFile(String mimeType, String displayName) {
            // The mime type is ignored and the name is used as given, whereas the library's
            // file-backed createFile appends the extension that the mime type maps to.
            File target = new File(file, displayName);
            try {
                target.createNewFile();
                return new RawDocumentFile(this, target);
            } catch (IOException e) {
                return null;
            }
        }

        @Override
        public DocumentFile createDirectory(String displayName) {
            File target = new File(file, displayName);
            return target.isDirectory() || target.mkdir() ? new RawDocumentFile(this, target) : null;
        }
    }

    private static class TreeDocumentFile extends DocumentFile {
        private final Context context;
        private Uri uri;

        TreeDocumentFile(DocumentFile parent, Context context, Uri uri) {
            super(parent);
            this.context = context;
            this.uri = uri;
        }

        private String queryString(String column) {
            try (Cursor c = context.getContentResolver().query(uri, new String[]{column}, null, null, null)) {
                return c != null && c.moveToFirst() && !c.isNull(0) ? c.getString(0) : null;
            } catch (Exception e) {
                return null;
            }
        }

        @Override
        public Uri getUri() {
            return uri;
        }

        @Override
        public String getName() {
            return queryString(DocumentsContract.Document.COLUMN_DISPLAY_NAME);
        }

        @Override
        public boolean isDirectory() {
            return DocumentsContract.Document.MIME_TYPE_DIR.equals(queryString(DocumentsContract.Document.COLUMN_MIME_TYPE));
        }

        @Override
        public boolean exists() {
            return queryString(DocumentsContract.Document.COLUMN_DOCUMENT_ID) != null;
        }

        /**
         * Only the document's flags are read, whereas the library first checks that the caller
         * holds write permission on the URI and returns false without it.
         */
        @Override
        public boolean canWrite() {
            String flags = queryString(DocumentsContract.Document.COLUMN_FLAGS);
            String type = queryString(DocumentsContract.Document.COLUMN_MIME_TYPE);
            if (flags == null || type == null) {
                return false;
            }
            int f = Integer.parseInt(flags);
            return (f & DocumentsContract.Document.FLAG_SUPPORTS_DELETE) != 0
                    || (DocumentsContract.Document.MIME_TYPE_DIR.equals(type) && (f & DocumentsContract.Document.FLAG_DIR_SUPPORTS_CREATE) != 0)
                    || (f & DocumentsContract.Document.FLAG_SUPPORTS_WRITE) != 0;
        }

        @Override
        public boolean renameTo(String displayName) {
            try {
                Uri renamed = DocumentsContract.renameDocument(context.getContentResolver(), uri, displayName);
                if (renamed == null) {
                    return false;
                }
                uri = renamed;
                return true;
            } catch (Exception e) {
                return false;
            }
        }

        @Override
        public boolean delete() {
            try {
                return DocumentsContract.deleteDocument(context.getContentResolver(), uri);
            } catch (Exception e) {
                return false;
            }
        }

        @Override
        public DocumentFile[] listFiles() {
            Uri children = DocumentsContract.buildChildDocumentsUriUsingTree(uri, DocumentsContract.getDocumentId(uri));
            List<DocumentFile> docs = new ArrayList<>();
            try (Cursor c = context.getContentResolver().query(children,
                    new String[]{DocumentsContract.Document.COLUMN_DOCUMENT_ID}, null, null, null)) {
                while (c != null && c.moveToNext()) {
                    docs.add(new TreeDocumentFile(this, context, DocumentsContract.buildDocumentUriUsingTree(uri, c.getString(0))));
                }
            } catch (Exception e) {
                // an unreadable tree lists nothing
            }
            return docs.toArray(new DocumentFile[0]);
        }

        private DocumentFile create(String mimeType, String displayName) {
            try {
                Uri created = DocumentsContract.createDocument(context.getContentResolver(), uri, mimeType, displayName);
                return created == null ? null : new TreeDocumentFile(this, context, created);
            } catch (Exception e) {
                return null;
            }
        }

        @Override
        public DocumentFile createFile(String mimeType, String displayName) {
            return create(mimeType, displayName);
        }

        @Override
        public DocumentFile createDirectory(String displayName) {
            return create(DocumentsContract.Document.MIME_TYPE_DIR, displayName);
        }
    }
}
