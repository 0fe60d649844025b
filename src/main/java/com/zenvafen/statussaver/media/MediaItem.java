/*
 * Value object for one media file on disk: its path, last-modified time, MIME type and size, plus
 * kind, label and flag fields that travel with it. It can be passed between components as a Parcel
 * or serialized. Equality and hashing use the path alone, so two items with the same path count as
 * one entry in sets and maps.
 */
package com.zenvafen.statussaver.media;

import android.os.Parcel;
import android.os.Parcelable;

import com.zenvafen.statussaver.utilities.MimeTypeUtils;

import java.io.File;
import java.io.Serializable;
import java.util.Objects;

public class MediaItem implements Parcelable, Serializable {

    private String path = null;
    /**
     * -1 marks an unknown time. The no-argument constructor leaves it at -1, and the path-and-time
     * and File constructors set it.
     */
    private long lastModified = -1L;
    private String mimeType = "unknown/unknown";
    private int kind = 0;
    private String label = null;
    /**
     * Stays -1 unless the item is built from a File, where it takes the file's length in bytes.
     */
    private long size = -1L;

    private boolean flag = false;



    public MediaItem() {
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them, so any new field must go in
     * at the same position in both methods.
     */
    protected MediaItem(Parcel in) {
        path = in.readString();
        lastModified = in.readLong();
        mimeType = in.readString();
        kind = in.readInt();
        label = in.readString();
        size = in.readLong();
        // The boolean travels as one byte: 1 for true, 0 for false.
        flag = in.readByte() != 0;
    }

    public MediaItem(String path, long lastModified) {
        this.path = path;
        this.lastModified = lastModified;
        this.mimeType = MimeTypeUtils.getMimeType(this.path);
    }

    public MediaItem(File file) {
        this(file.getPath(), file.lastModified());
        this.size = file.length();
        this.mimeType = MimeTypeUtils.getMimeType(this.path);
    }

    public static final Creator<MediaItem> CREATOR = new Creator<MediaItem>() {
        @Override
        public MediaItem createFromParcel(Parcel in) {
            return new MediaItem(in);
        }

        @Override
        public MediaItem[] newArray(int size) {
            return new MediaItem[size];
        }
    };

    /**
     * Returns null when no path is set or nothing exists at the path, so callers must check the
     * result before use.
     */
    public File getFile() {
        if (path != null) {
            File image = new File(path);
            if (image.exists()) {
                return image;
            }
        }
        return null;
    }

    public String getPath() {
        return path;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof MediaItem) {
            return Objects.equals(getPath(), ((MediaItem) obj).getPath());
        }
        // Reached only for null or non-MediaItem arguments, for which Object's identity check
        // gives false.
        return super.equals(obj);
    }

    @Override
    public int hashCode() {
        // Hashed by path too, so equal items land in the same bucket of a set or map.
        return Objects.hashCode(path);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(path);
        dest.writeLong(lastModified);
        dest.writeString(mimeType);
        dest.writeInt(kind);
        dest.writeString(label);
        dest.writeLong(size);
        dest.writeByte((byte) (flag ? 1 : 0));
    }
}
