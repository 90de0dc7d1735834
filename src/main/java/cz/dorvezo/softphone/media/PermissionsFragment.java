/*
 * First screen of the media picker. It reads the source type from the launch intent and requests
 * the runtime permissions listed for that type. Once all of them are granted, it moves to the
 * matching screen and removes itself from the back stack. A denial or an empty result cancels the
 * whole activity.
 */
package cz.dorvezo.softphone.media;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.navigation.NavController;
import androidx.navigation.NavOptions;
import androidx.navigation.fragment.NavHostFragment;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.gui.softphone.R;

import java.util.HashMap;

public class PermissionsFragment extends Fragment
{
	private static final Log LOG = new Log(PermissionsFragment.class);

	private static final int PERMISSIONS_REQUEST_CODE = 10;

	/**
	 * Keyed by the MediaActivity TYPE_ values. A type with no entry gives hasPermissions a null
	 * array. The camera also needs audio for video, and crop needs write access for its output.
	 */
	private static final HashMap<Integer, String[]> PERMISSIONS_REQUIRED = new HashMap<Integer, String[]>()
	{{
		put(MediaActivity.TYPE_CAMERA, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO });
		put(MediaActivity.TYPE_DOCUMENT, new String[] { Manifest.permission.READ_EXTERNAL_STORAGE });
		put(MediaActivity.TYPE_GALLERY, new String[] { Manifest.permission.READ_EXTERNAL_STORAGE });
		put(MediaActivity.TYPE_CROP, new String[] { Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE });
	}};

	private int activityType;
	private NavOptions navOptions;

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Pops this fragment inclusively, so Back from the next screen does not come back to the
		// permission check.
		navOptions = new NavOptions.Builder().setPopUpTo(R.id.permissions_fragment, true).build();
		// -1 marks a missing extra, because the TYPE_ values start at 0.
		activityType = requireActivity().getIntent().getIntExtra(MediaActivity.EXTRA_MEDIA_SOURCE_TYPE, -1);
		if(activityType == -1)
		{
			throw new IllegalArgumentException("Activity type was not set!");
		}

		if(!hasPermissions())
		{
			requestPermissions(PERMISSIONS_REQUIRED.get(activityType), PERMISSIONS_REQUEST_CODE);
		}
		else
		{
			transitionToNext();
		}
	}

	private boolean hasPermissions()
	{
		// Every listed permission must already be granted; if any one is missing, the whole set is
		// requested.
		String[] permissions = PERMISSIONS_REQUIRED.get(activityType);
		for(String permission : permissions)
		{
			if(!AndroidUtil.checkPermission(permission))
			{
				return false;
			}
		}

		return true;
	}

	private void transitionToNext()
	{
		NavController controller = NavHostFragment.findNavController(this);

		switch(activityType)
		{
			case MediaActivity.TYPE_CAMERA:
			{
				controller.navigate(R.id.action_permissions_to_camera, null, navOptions);
				break;
			}
			case MediaActivity.TYPE_CROP:
			{
				controller.navigate(R.id.action_permissions_to_crop, null, navOptions);
				break;
			}
			case MediaActivity.TYPE_GALLERY:
			{
				controller.navigate(R.id.action_permissions_to_gallery, null, navOptions);
				break;
			}
			case MediaActivity.TYPE_DOCUMENT:
			{
				controller.navigate(R.id.action_permissions_to_document, null, navOptions);
				break;
			}
			// An unknown type is logged and the fragment stays on this screen.
			default:
				LOG.bug("Invalid activity type: " + activityType);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		switch(requestCode)
		{
			case PERMISSIONS_REQUEST_CODE:
			{
				// Every permission must be granted. An empty result array, for example after an
				// interrupted request, is a cancelled request.
				if(grantResults.length == 0)
				{
					((MediaActivity) requireActivity()).cancelActivity();
					return;
				}
				for(int grantResult : grantResults)
				{
					if(grantResult != PackageManager.PERMISSION_GRANTED)
					{
						// The first denied permission shows a toast and cancels the activity; the
						// remaining results are not checked.
						Toast.makeText(getContext(), "Permission request denied", Toast.LENGTH_LONG).show();
						((MediaActivity) requireActivity()).cancelActivity();
						return;
					}
				}
				transitionToNext();
			}
		}
	}


}
