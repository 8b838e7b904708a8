/*
 * Reads a whole stream into memory as a Document.f_2 source; if reading fails, data stays null and
 * length stays 0.
 */
package com.quabevel.mobilesheetspro.common;

import com.radaee.pdf.Document;
import com.quabevel.mobilesheetspro.storage.AppUtils;

import java.io.IOException;
import java.io.InputStream;

public class StreamDocumentSource implements Document.f_2 {
	byte[] data;
	int length;
	
	public StreamDocumentSource(InputStream inputStream) {
    	try {
    	     data = AppUtils.readAllBytes(inputStream);
    	     length = data.length;
    	} catch(OutOfMemoryError | IOException e) {
    	}
	}
}
