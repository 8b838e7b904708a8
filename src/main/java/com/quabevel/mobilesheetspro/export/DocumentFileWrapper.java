/*
 * Caches reads of a DocumentFile so repeated name, directory and child lookups avoid new provider
 * queries. Children are listed once into an array and, when caching is on, indexed by name in
 * childMap. Lookups, created children and on-the-fly finds all go through that map. Created
 * children are added to the map but not to the listed array.
 */
package com.quabevel.mobilesheetspro.export;

import android.net.Uri;

import androidx.documentfile.provider.DocumentFile;

import java.util.HashMap;

/**
 * Wraps an DocumentFile document and caches its name, directory flag, children and a name-to-child map.
 * Cached values persist until reset(), so outside changes are not seen.
 */
public class DocumentFileWrapper {

    final DocumentFile doc;
    /**
     * When true, the first name lookup lists every child and the map answers all later ones; when
     * false, a name missing from the map is searched with findFile and then remembered.
     */
    final boolean useCache;

    HashMap<String, DocumentFileWrapper> childMap = new HashMap<>();

    Boolean cachedIsDirectotry;
    DocumentFileWrapper[] children;

    String cachedName;
    Boolean cachedIsDirectoryFlag;
    Long cachedSize, cachedLastModified;

    public DocumentFileWrapper(DocumentFile doc) {
        this(doc, true);
    }

    public DocumentFileWrapper(DocumentFile doc, boolean useCache) {
        this.doc = doc;
        this.useCache = useCache;
    }

    /**
     * With caching on, a name absent from the full listing returns null without querying the
     * provider again.
     */
    public DocumentFileWrapper getChildByName(String parentId) {
        if(useCache && children==null) {
            listChildren();
        }

        // try to retrieve wrapper
        DocumentFileWrapper result = childMap.get(parentId);
        if(result!=null) {
            return result;
        }
        if(!useCache) {
            // search on the fly
            DocumentFile child = doc.findFile(parentId);
            if(child!=null) {
                result = new DocumentFileWrapper(child);
                childMap.put(parentId, result);
                return  result;
            }
        }
        return null;
    }

    public DocumentFileWrapper createChild(String parentId) {
        DocumentFile doc = this.doc.createDirectory(parentId);
        if(doc!=null) {
            DocumentFileWrapper wrapper = new DocumentFileWrapper(doc);
            childMap.put(parentId, wrapper);
            return wrapper;
        } else {
            return null;
        }
    }

    public DocumentFileWrapper createChildWithName(String parentId, String name) {
        // DocumentFile.createFile takes the MIME type first, so parentId is passed as the type and
        // name as the display name; the map key is that requested name.
        DocumentFile doc = this.doc.createFile(parentId, name);
        if(doc!=null) {
            DocumentFileWrapper wrapper = new DocumentFileWrapper(doc);
            childMap.put(name, wrapper);
            return wrapper;
        } else {
            return null;
        }
    }

    public DocumentFile getDocument() {
        return this.doc;
    }

    public boolean isDirectory() {
        if(cachedIsDirectoryFlag==null)
            cachedIsDirectoryFlag = doc.isDirectory();
        return cachedIsDirectoryFlag;
    }

    public String getName() {
        if(cachedName==null)
            cachedName = doc.getName();
        return cachedName;
    }

    public DocumentFileWrapper getParent() {
        // Builds a new wrapper on each call, so its caches start empty every time.
        return new DocumentFileWrapper(doc.getParentFile());
    }

    public DocumentFileWrapper[] listChildren() {
        // Computed once; later calls return the same array until reset() or a successful delete()
        // clears it.
        if(children==null) {
            DocumentFile[] docs = doc.listFiles();
            children = new DocumentFileWrapper[docs.length];
            for(int i=0; i<children.length; i++) {
                children[i] = new DocumentFileWrapper(docs[i]);
                if(useCache)
                    childMap.put(children[i].getName(), children[i]);
            }
        }
        return children;
    }

    public boolean delete() {
        if(doc.delete()) {
            reset();
            return true;
        }
        return false;
    }

    public Uri getUri() {
        return doc.getUri();
    }

    /**
     * Clearing children and childMap makes the next listing or lookup query the provider again.
     */
    public void reset() {
        cachedIsDirectotry = null;
        cachedName = null;
        cachedIsDirectoryFlag = null;
        cachedSize = cachedLastModified = null;
        children = null;
        childMap.clear();
    }

}
