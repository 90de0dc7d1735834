/*
 * Compresses the image attachments of a message event on a background thread and reports per-file
 * progress to a listener on the UI thread. processMediaFiles collects the attachments whose
 * content is set and whose content type contains "image", keeping each file's attachment index. If
 * nothing qualifies, completion is reported at once and the task is not started. doInBackground
 * compresses the files in order and wraps each listener callback in a Runnable passed through
 * publishProgress, so onProgressUpdate runs it on the main thread. onPostExecute reports
 * completion after all files are done.
 */
package cz.dorvezo.softphone.util;

import android.os.AsyncTask;
import android.util.Pair;

import cz.dorvezo.libsoftphone.event.EventAttachment;
import cz.dorvezo.libsoftphone.event.MessageEvent;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * This AsyncTask is used for processing image files one by one and for updating the progress.
 */
public class ProcessMediaFilesTask extends AsyncTask<Void, Runnable, Void> {
	private MessageEvent mMessageEvent;
	private MediaUtils.OnProcessMediaFilesListener mListener;
	/**
	 * Each entry pairs an image file with its index in the event's attachment list, and that index
	 * is passed back to the listener.
	 */
	private List<Pair<File, Integer>> mProcessImageList;
	private int mCompressImageFileSize;
	private int mCompressImageResolution;

	public ProcessMediaFilesTask(MessageEvent event, MediaUtils.OnProcessMediaFilesListener listener, int compressImageFileSize, int compressImageResolution) {
		mMessageEvent = event;
		mListener = listener;
		mCompressImageFileSize = compressImageFileSize;
		mCompressImageResolution = compressImageResolution;
		mProcessImageList = new ArrayList<>();
	}

	public void processMediaFiles() {
		for (int i = 0; i < mMessageEvent.getAttachmentCount(); i++) {
			final EventAttachment attachment = mMessageEvent.getAttachmentAt(i);
			if (attachment.getContent() != null && attachment.getContentType().contains("image"))
				mProcessImageList.add(new Pair<>(attachment.getContent(), i));
		}
		if (!mProcessImageList.isEmpty()) {
			execute();
		}
		else {
			mListener.onAllMediaFilesProcessed(mMessageEvent);
		}
	}

	@Override protected Void doInBackground(Void... voids) {
		for (Pair<File, Integer> current : mProcessImageList) {
			try {
				// Each file gets a start callback and then either a finished callback or, after an
				// IOException, an error callback. The loop then continues with the next file.
				publishProgress(() -> mListener.onMediaFileProcess(current.first, current.second));
				MediaUtils.compressImageFile(current.first, mCompressImageFileSize, mCompressImageResolution);
				publishProgress(() -> mListener.onMediaFileProcessed(current.first, current.second));
			}
			catch (IOException e) {
				publishProgress(() -> mListener.onMediaFileProcessError(current.first, current.second));
				e.printStackTrace();
			}
		}
		return null;
	}

	@Override protected void onProgressUpdate(Runnable... values) {
		// Each publishProgress call passes exactly one Runnable, so only the first element needs
		// to run.
		values[0].run();
	}

	@Override protected void onPostExecute(Void aVoid) {
		super.onPostExecute(aVoid);
		mListener.onAllMediaFilesProcessed(mMessageEvent);
	}
}
