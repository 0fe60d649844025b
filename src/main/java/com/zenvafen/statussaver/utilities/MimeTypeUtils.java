/*
 * Finds a MIME type from a path's extension using the platform's MimeTypeMap.
 */
package com.zenvafen.statussaver.utilities;

import android.webkit.MimeTypeMap;

public class MimeTypeUtils {

    /**
     * The MIME type for the file's extension, or "unknown/unknown" when the extension is not known.
     */
    public static String getMimeType(String path) {
        // Takes the text after the last dot and lower-cases it, so "Photo.JPG" looks up "jpg". A
        // path with no dot is looked up whole, because lastIndexOf returns -1.
        String extension = path.substring(path.lastIndexOf('.') + 1).toLowerCase();
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        return mimeType != null ? mimeType : "unknown/unknown";
    }
}
