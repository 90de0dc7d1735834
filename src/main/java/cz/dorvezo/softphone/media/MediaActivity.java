/*
 * Hosts the media picker screens in a fragment container and returns what the user picked to the
 * calling activity. Static factory methods build launch intents that store a source type
 * (document, gallery, camera or crop) and its options as extras, which the hosted fragments read.
 * Fragments end the activity through finishWithResult or cancelActivity, both of which set the
 * result and then finish. Fragments can also switch immersive full screen on and off; uiHidden
 * remembers that choice so it can be reapplied when the window regains focus.
 */
package cz.dorvezo.softphone.media;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import cz.dorvezo.ali.Log;
import cz.dorvezo.app.Activity;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.softphone.message.data.GalleryItem;

public class MediaActivity extends Activity
{
	private static final Log LOG = new Log(MediaActivity.class);

	/**
	 * Intent extra keys. The source type holds one of the TYPE_ values below, and
	 * PermissionsFragment reads it to pick the first screen.
	 */
	public static final String EXTRA_MEDIA_SOURCE_TYPE = "_media_source_type";
	public static final String EXTRA_IMAGE_PATH = "_image_path"; // use this for cropping directly
	public static final String EXTRA_RESULT_PATH = "_result_path";
	public static final String EXTRA_TITLE = "_title";
	// crop in gallery/camera
	public static final String EXTRA_CROP_AFTER = "_crop_after";

	// gallery-only
	public static final String EXTRA_SINGLE_IMAGE = "_single_image";
	public static final String EXTRA_ENABLE_VIDEO = "_enable_video";


	/**
	 * Result extra key. It always holds a GalleryItem array; a single picked item arrives as an
	 * array of length one.
	 */
	public static final String RESULT_EXTRA_GALLERY_ITEMS = "gallery_item_list";

	/**
	 * Source type values. PermissionsFragment also uses them as keys of its permission table, so
	 * any new type needs an entry there.
	 */
	public static final int TYPE_DOCUMENT = 0;
	public static final int TYPE_GALLERY = 1;
	public static final int TYPE_CAMERA = 2;
	public static final int TYPE_CROP = 3;

	private FrameLayout container;
	/**
	 * True from hideSystemBars until showSystemBars; onWindowFocusChanged reads it.
	 */
	private boolean uiHidden = false;

	/**
	 * Window-level flags. hideSystemBars adds them and showSystemBars clears them, while the
	 * view-level system UI flags are set separately.
	 */
	private static final int WINDOW_HIDE_UI_FLAGS = 0
			| WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
			| WindowManager.LayoutParams.FLAG_FULLSCREEN;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.media_activity);
		container = findViewById(R.id.fragment_container);
	}

	public void cancelActivity()
	{
		// A cancel passes no intent, so the caller gets RESULT_CANCELED with no extras.
		finishWithResult(RESULT_CANCELED, null);
	}

	public void finishWithResult(GalleryItem result)
	{
		Intent resultIntent = new Intent();
		// The item is wrapped so the caller reads the same extra type whether one item or many
		// were picked.
		resultIntent.putExtra(RESULT_EXTRA_GALLERY_ITEMS, new GalleryItem[] { result });
		finishWithResult(RESULT_OK, resultIntent);
	}

	public void finishWithResult(GalleryItem[] result)
	{
		Intent resultIntent = new Intent();
		resultIntent.putExtra(RESULT_EXTRA_GALLERY_ITEMS, result);
		finishWithResult(RESULT_OK, resultIntent);
	}

	private void finishWithResult(int resultCode, Intent result)
	{
		// The result has to be set before finish so that it is delivered to the caller.
		setResult(resultCode, result);
		finish();
	}

	/**
	 * This overload sets no EXTRA_RESULT_PATH, so the extra is absent from the intent.
	 */
	public static Intent getCameraIntent(Context context, boolean enableVideo, boolean cropAfter)
	{
		Intent intent = new Intent(context, MediaActivity.class);
		intent.putExtra(EXTRA_MEDIA_SOURCE_TYPE, TYPE_CAMERA);
		intent.putExtra(EXTRA_ENABLE_VIDEO, enableVideo);
		intent.putExtra(EXTRA_CROP_AFTER, cropAfter);

		return intent;
	}

	/**
	 * Same as the other camera intent, but it also passes the path part of resultPath on, as
	 * getCropIntent does.
	 */
	public static Intent getCameraIntent(Context context, Uri resultPath, boolean enableVideo, boolean cropAfter)
	{
		Intent intent = getCameraIntent(context, enableVideo, cropAfter);
		intent.putExtra(EXTRA_RESULT_PATH, resultPath.getPath());

		return intent;
	}

	/**
	 * The documents screen gets only the type and a title; no video, single-image or crop options
	 * are set.
	 */
	public static Intent getDocumentsIntent(Context context, String title)
	{
		Intent intent = new Intent(context, MediaActivity.class);
		intent.putExtra(EXTRA_MEDIA_SOURCE_TYPE, TYPE_DOCUMENT);
		intent.putExtra(EXTRA_TITLE, title);

		return intent;
	}

	public static Intent getGalleryIntent(Context context, String title, boolean singleImage, boolean enableVideo, boolean cropAfter)
	{
		Intent intent = new Intent(context, MediaActivity.class);
		intent.putExtra(EXTRA_MEDIA_SOURCE_TYPE, TYPE_GALLERY);
		intent.putExtra(EXTRA_ENABLE_VIDEO, enableVideo);
		intent.putExtra(EXTRA_SINGLE_IMAGE, singleImage);
		intent.putExtra(EXTRA_CROP_AFTER, cropAfter);
		intent.putExtra(EXTRA_TITLE, title);

		return intent;
	}

	/**
	 * Uri should be a file path; only its path part is passed on.
	 *
	 * @param image image to crop
	 * @param result target path
	 * @return reference to the intent that crops the requested image
	 */
	public static Intent getCropIntent(Context context, Uri image, Uri result)
	{
		Intent intent = new Intent(context, MediaActivity.class);
		intent.putExtra(EXTRA_MEDIA_SOURCE_TYPE, TYPE_CROP);

		// these paths are file paths
		intent.putExtra(EXTRA_IMAGE_PATH, image.getPath());
		intent.putExtra(EXTRA_RESULT_PATH, result.getPath());

		return intent;
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);

		// Focus changes can bring the system bars back, so the hidden state is applied again each
		// time while uiHidden is set.
		if (uiHidden)
		{
			hideSystemBars();
		}
	}

	public void hideSystemBars()
	{
		getWindow().addFlags(WINDOW_HIDE_UI_FLAGS);
		// IMMERSIVE_STICKY lets a swipe show the bars for a moment. The LAYOUT_ flags lay content
		// out as if the bars were absent, so the layout does not jump when they appear.
		getWindow().getDecorView().setSystemUiVisibility(0
				| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
				| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
				| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_LAYOUT_STABLE
				| View.SYSTEM_UI_FLAG_FULLSCREEN
				| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
		uiHidden = true;
	}

	public void showSystemBars()
	{
		getWindow().clearFlags(WINDOW_HIDE_UI_FLAGS);
		// Zero clears every view-level system UI flag, not only the ones hideSystemBars set.
		getWindow().getDecorView().setSystemUiVisibility(0);
		uiHidden = false;
	}
}
