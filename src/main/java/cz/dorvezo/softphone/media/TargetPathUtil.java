/*
 * Turns a caller-supplied path into the file that a captured image or video is saved to, or builds
 * a default file under the app's DCIM folder.
 */
package cz.dorvezo.softphone.media;

import android.os.Environment;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.softphone.util.MediaType;
import cz.dorvezo.softphone.util.MediaUtils;
import cz.dorvezo.util.FileUtil;

import java.io.File;

public class TargetPathUtil
{
	private TargetPathUtil()
	{
		/* empty constructor to prevent instantiation */
	}

	/**
	 * A directory gets a generated file name inside it. An existing path, or one whose parent
	 * directory exists, gets ".jpg" appended for images and ".mp4" for any other type; for
	 * example, /sdcard/Pictures/shot becomes /sdcard/Pictures/shot.jpg. Any other path throws.
	 */
	public static File getTargetFileFromPath(String path, MediaType type)
	{
		String extension = type == MediaType.IMAGE ? ".jpg" : ".mp4";
		File targetPath = new File(path);
		if(targetPath.isDirectory())
		{
			String fileName = MediaUtils.generateFileName(type);
			return new File(path, fileName);
		}
		// An existing file still gets the extension appended, so /a/b.jpg becomes /a/b.jpg.jpg.
		if(targetPath.exists())
		{
			return new File(path + extension);
		}
		targetPath = targetPath.getParentFile();
		if(targetPath != null && targetPath.isDirectory())
		{
			return new File(path + extension);
		}
		else
		{
			throw new RuntimeException("Trying to save to a non-existent location!");
		}
	}

	/**
	 * Builds external storage/DCIM/app name/generated name.
	 */
	public static File getDefaultCameraTargetFile(MediaType type)
	{
		String fileName = MediaUtils.generateFileName(type);
		return FileUtil.getFileAt(Environment.getExternalStorageDirectory().getAbsolutePath(),
				Environment.DIRECTORY_DCIM,
				AndroidUtil.getString(R.string.app_name),
				fileName);
	}
}
