package cz.dorvezo.softphone.message.data;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.softphone.util.MediaType;
import cz.dorvezo.softphone.util.MediaUtils;

import java.io.File;

/**
 * A picked or captured media file: its album, path, media library id, type, MIME type and
 * orientation in degrees. It travels in the result of the media screens.
 */
public class GalleryItem implements Parcelable {
    @Nullable private final String mBucketName;
    @NonNull private final String mPath;
    private final long mId;
    @NonNull private final MediaType mMediaType;
    @Nullable private final String mMimeType;
    private int mOrientation;

    public GalleryItem(@Nullable String bucketName, @NonNull String path, long id, @NonNull MediaType mediaType,
                       @Nullable String mimeType) {
        mBucketName = bucketName;
        mPath = path;
        mId = id;
        mMediaType = mediaType;
        mMimeType = mimeType;
    }

    /**
     * An item for a file not (yet) in the media library, so with no library id.
     *
     * @param mediaLibraryType the media library type code, as {@link MediaType#toMediaStoreInt()}
     *                         gives it; the media type decides the kind of file
     */
    @NonNull
    public static GalleryItem createGalleryItem(@NonNull File file, int mediaLibraryType, @NonNull MediaType mediaType) {
        File parent = file.getParentFile();
        return new GalleryItem(parent == null ? null : parent.getName(), file.getAbsolutePath(), 0, mediaType,
                MediaUtils.getMimeType(file));
    }

    @NonNull
    public String getPath() {
        return mPath;
    }

    public void setOrientation(int orientation) {
        mOrientation = orientation;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mBucketName);
        dest.writeString(mPath);
        dest.writeLong(mId);
        dest.writeString(mMediaType.name());
        dest.writeString(mMimeType);
        dest.writeInt(mOrientation);
    }

    public static final Creator<GalleryItem> CREATOR = new Creator<GalleryItem>() {
        @Override
        public GalleryItem createFromParcel(Parcel in) {
            GalleryItem item = new GalleryItem(in.readString(), in.readString(), in.readLong(),
                    MediaType.valueOf(in.readString()), in.readString());
            item.setOrientation(in.readInt());
            return item;
        }

        @Override
        public GalleryItem[] newArray(int size) {
            return new GalleryItem[size];
        }
    };
}
