/*
 * Base activity that lets a subclass obtain an avatar photo from the camera or the gallery.
 * createAvatarPhoto() offers the two sources in a dialog, and each one launches MediaActivity
 * under REQUEST_CODE_MEDIA. onActivityResult decodes the first returned item's file into a bitmap
 * held in mPhoto. Subclasses learn the outcome through onCreateAvatarSuccess or
 * onCreateAvatarCancelled.
 */
package cz.dorvezo.softphone.app;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Parcelable;
import android.text.SpannableString;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import cz.dorvezo.app.Activity;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.softphone.media.MediaActivity;
import cz.dorvezo.softphone.message.data.GalleryItem;
import cz.dorvezo.util.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public abstract class AvatarManipActivity extends Activity {

	/**
	 * Shared by the camera and gallery requests, so one branch of onActivityResult handles both.
	 */
	protected static final int REQUEST_CODE_MEDIA = 0;
	/**
	 * Current avatar bitmap; setPhoto recycles the previous one when it is replaced.
	 */
	protected Bitmap mPhoto;

	@Override
	protected void onActivityResult(int requestCode,int resultCode,@Nullable Intent data) {
		super.onActivityResult(requestCode,resultCode,data);
		if(requestCode == REQUEST_CODE_MEDIA){
			// Missing result data is handled like an explicit cancel and reports cancellation to
			// the subclass.
			if (data == null) {
				onCreateAvatarCancelled();
			} else {
				if (resultCode == Activity.RESULT_CANCELED) {
					onCreateAvatarCancelled();
				} else {
					// Only the first returned item is used, through its file path.
					Parcelable[] parcelables = data.getParcelableArrayExtra(MediaActivity.RESULT_EXTRA_GALLERY_ITEMS);
					GalleryItem item = (GalleryItem) parcelables[0];
					createAvatarPhoto(item.getPath());
				}
			}
		}
	}

	protected void setPhoto(Bitmap photo) {
		if (mPhoto != null) {
			// Recycling frees the old bitmap's pixels, so nothing else may still draw it once a
			// new photo is set.
			mPhoto.recycle();
			mPhoto = null;
			System.gc();
		}
		mPhoto = photo;
	}

	protected void createAvatarFromGallery() {
		Intent intent = MediaActivity.getGalleryIntent(
				this,
				"",
				true,
				false,
				true);
		startActivityForResult(intent, REQUEST_CODE_MEDIA);
	}

	protected void createAvatarFromCamera() {
		Intent intent = MediaActivity.getCameraIntent(
				this,
				false,
				true);
		startActivityForResult(intent, REQUEST_CODE_MEDIA);
	}

	protected void createAvatarPhoto() {
		String[] options = { getString(R.string.lbl_camera),
				getString(R.string.lbl_gallery)};

		SpannableString[] menuItems = new SpannableString[options.length];
		// Each label is wrapped in a font span. The dialog index follows this order: 0 for camera
		// and 1 for gallery.
		for (int i = 0; i < options.length; i++) {
			menuItems[i] = Util.getFontSpannableString(options[i]);
		}

		AlertDialog.Builder avatarPopup = new AlertDialog.Builder(this);
		ListAdapter avatarPopupAdapter = new ArrayAdapter<SpannableString>(this, android.R.layout.simple_spinner_dropdown_item, menuItems);
		avatarPopup.setAdapter(avatarPopupAdapter, (dialog, which) -> {
            if (which == 0) {
                createAvatarFromCamera();
            } else if (which == 1) {
                createAvatarFromGallery();
            }
        });
		AlertDialog alertDialog = avatarPopup.create();
		alertDialog.show();
	}

	protected void createAvatarPhoto(String path) {
		File avatarFile = new File(path);
		// The stream is closed by try-with-resources. A file that cannot be opened or read, or one
		// that decodes to null because it is not an image, ends as a cancellation.
		try (FileInputStream stream = new FileInputStream(avatarFile)) {
			Bitmap bitmap = BitmapFactory.decodeStream(stream);
			if (bitmap == null) {
				onCreateAvatarCancelled();
			} else {
				setPhoto(bitmap);
				onCreateAvatarSuccess();
			}
		} catch (IOException e) {
			e.printStackTrace();
			onCreateAvatarCancelled();
		}
	}

	protected abstract void onCreateAvatarCancelled();

	protected abstract void onCreateAvatarSuccess();
}
