/*
 * Sends the text of the most recent SipLogActivity to a log server or saves it to a file, chosen
 * by the "action_state" extra. Each step is a managed dialog built in onCreateDialog. The send
 * dialog takes a description that is put before the log and posted by ShareLogTask on a worker
 * thread. The save dialog takes a path, asks for storage write permission and writes the log as
 * UTF-8. Every result dialog and cancel button finishes the activity, so the screen lasts for one
 * share or save; mDialog and mFilename are shared between the task, the listeners and the dialogs
 * that report their outcome.
 */
package cz.dorvezo.forms.activity;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.widget.EditText;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.WorkerThread;
import androidx.appcompat.app.AlertDialog;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.app.Application;
import cz.dorvezo.content.GuiContext;
import cz.dorvezo.gui.R;
import cz.dorvezo.libsoftphone.permission.Permission;
import cz.dorvezo.util.Util;
import cz.dorvezo.util.ViewUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ShareSaveSipLogActivity extends cz.dorvezo.app.Activity {

	private static final Log LOG = new Log(ShareSaveSipLogActivity.class);

	/**
	 * Upload target for ShareLogTask, read when the task runs.
	 */
	public static String SIP_LOG_URL = "https://siplog.example/upload";

	/**
	 * Ids passed to showDialog; each matches one case in onCreateDialog.
	 */
	private static final int SEND_DIALOG = 1;
	private static final int SAVE_DIALOG = 2;
	private static final int POST_OK_DIALOG = 3;
	private static final int POST_ERROR_DIALOG = 4;
	private static final int SAVE_DONE_DIALOG = 7;
	private static final int SAVE_ERROR_DIALOG = 8;
	private static final int SAVE_PERMISSION_ERROR_DIALOG = 9;

	/**
	 * Progress dialog of the current upload; onStop dismisses it if it is still showing.
	 */
	private ProgressDialog mDialog;
	/**
	 * Path typed in the save dialog, kept so the done and error dialogs can name it.
	 */
	private String mFilename;

	@NonNull
	private String getFullText() {
		// Reads the log from the most recently recorded SipLogActivity on each call, so the text
		// posted or saved is whatever that activity holds at that moment.
		return cz.dorvezo.app.Activity.getLast(SipLogActivity.class).getFullText();
	}

	@MainThread
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Value 2 opens the send flow and 4 the save flow. Any other value, or a missing extra,
		// shows no dialog.
		if (getIntent().getIntExtra("action_state", 0) == 2) {
			showDialog(SEND_DIALOG);
		} else if (getIntent().getIntExtra("action_state", 0) == 4) {
			showDialog(SAVE_DIALOG);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (mDialog != null && mDialog.isShowing())
			mDialog.dismiss();
	}

	public void postSipLog(@NonNull String name) {
		// Example: the name "crash at login" gives that line, a dashed separator line, and then
		// the full log.
		String text = name + "\n"
				+ "------------------------------------------------------------\n"
				+ getFullText();
		new ShareLogTask().execute(text);
	}

	@MainThread
	@Override
	protected Dialog onCreateDialog(int id) {
		// Android calls this only the first time each id is shown during the activity's life and
		// reuses that dialog afterwards.
		switch(id) {
			case SEND_DIALOG: {
				final SendLogListener listener = new SendLogListener();
				// Cancel and back both finish the activity; only Send continues, through
				// SendLogListener.
				final AlertDialog dialog = new AlertDialog.Builder(ShareSaveSipLogActivity.this)
						.setTitle(R.string.description)
						.setMessage(R.string.please_enter_description)
						.setPositiveButton(getResources().getString(R.string.send), listener)
						.setNegativeButton(getResources().getString(R.string.cancel), (d, which) -> finish())
				        .setView(listener.edit)
				        .setOnCancelListener(d -> finish())
						.create();
				ViewUtil.setDialogShowListener(dialog);
				return dialog;
			}

			case SAVE_DIALOG: {
				final SaveListener listener = new SaveListener();
				final AlertDialog dialog = new AlertDialog.Builder(ShareSaveSipLogActivity.this)
						.setTitle(R.string.save)
						.setMessage(R.string.please_enter_filename)
						.setPositiveButton(getResources().getString(R.string.save), listener)
						.setNegativeButton(getResources().getString(R.string.cancel), (d, which) -> finish())
				        .setView(listener.edit)
				        .setOnCancelListener(d -> finish())
						.create();
				ViewUtil.setDialogShowListener(dialog);
				return dialog;
			}

			case POST_OK_DIALOG: {
				// OK has no listener of its own. The dismiss listener finishes the activity, so OK
				// and back end the same way.
				final AlertDialog dialog = new AlertDialog.Builder(ShareSaveSipLogActivity.this)
						.setTitle(R.string.post_log_success_title)
						.setMessage(R.string.post_log_success)
						.setPositiveButton(getResources().getString(R.string.ok), null)
						.setOnDismissListener(d -> finish())
						.create();
				ViewUtil.setDialogShowListener(dialog);
				return dialog;
			}

			case POST_ERROR_DIALOG: {
				// The failure text is formatted with the support email taken from GuiContext.
				final AlertDialog dialog = new AlertDialog.Builder(ShareSaveSipLogActivity.this)
						.setTitle(R.string.post_log_failed_title)
						.setMessage(
								AndroidUtil.getString(R.string.post_log_failed,
										GuiContext.instance().supportEmail.get()))
						.setPositiveButton(getResources().getString(R.string.ok), null)
						.setOnDismissListener(d -> finish())
						.create();
				ViewUtil.setDialogShowListener(dialog);
				return dialog;
			}

			case SAVE_DONE_DIALOG: {
				final AlertDialog dialog = new AlertDialog.Builder(ShareSaveSipLogActivity.this)
						.setTitle(R.string.saved)
						.setMessage(String.format(getString(R.string.save_log_done), mFilename))
						.setPositiveButton(getResources().getString(R.string.ok), null)
						.setOnDismissListener(d -> finish())
						.create();
				ViewUtil.setDialogShowListener(dialog);
				return dialog;
			}

			case SAVE_ERROR_DIALOG: {
				final AlertDialog dialog = new AlertDialog.Builder(ShareSaveSipLogActivity.this)
						.setTitle(R.string.error)
						.setMessage(String.format(getString(R.string.save_log_error), mFilename))
						.setPositiveButton(getResources().getString(R.string.ok), null)
						.setOnDismissListener(d -> finish())
						.create();
				ViewUtil.setDialogShowListener(dialog);
				return dialog;
			}

			case SAVE_PERMISSION_ERROR_DIALOG: {
				// Not cancelable, so the user must pick Retry or Cancel. Retry dismisses this
				// dialog and reopens the save dialog after 100 ms.
				final AlertDialog dialog = new AlertDialog.Builder(ShareSaveSipLogActivity.this)
						.setTitle(R.string.error)
						.setCancelable(false)
						.setMessage(getString(R.string.save_log_permission_error))
						.setPositiveButton(getResources().getString(R.string.retry),
								(d, which) -> {
									d.dismiss();
									AndroidUtil.handler.postDelayed(() -> showDialog(SAVE_DIALOG), 100);
								})
						.setNegativeButton(getResources().getString(R.string.cancel), (d, which) -> finish())
						.create();
				ViewUtil.setDialogShowListener(dialog);
				return dialog;
			}

			default: {
				// Unknown ids are left to the base class.
				return super.onCreateDialog(id);
			}
		}
	}

	/**
	 * Posts the log text as the body of a plain-text HTTP POST and reports true only for status
	 * 200.
	 */
	private class ShareLogTask extends AsyncTask<String,Void,Boolean> {
		private String mUserAgent;

		@Override
		@MainThread
		protected void onPreExecute() {
			// The user agent is read on the main thread before the background work starts.
			mUserAgent = GuiContext.instance().getUserAgent();

			// Each run creates a new progress dialog and stores it in mDialog. It is not
			// cancelable, so the user waits for the result.
			mDialog = new ProgressDialog(ShareSaveSipLogActivity.this);
			mDialog.setMessage(Util.getFontSpannableString(ShareSaveSipLogActivity.this.getString(R.string.post_log_sending)));
			mDialog.setIndeterminate(true);
			mDialog.setCancelable(false);
			mDialog.show();
			super.onPreExecute();
		}

		@Override
		@MainThread
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// The check is needed because onStop may already have dismissed the dialog.
			if (mDialog.isShowing()) {
				mDialog.dismiss();
			}

			if (result) {
				showDialog(POST_OK_DIALOG);
			} else {
				showDialog(POST_ERROR_DIALOG);
			}
		}

		@Override
		@WorkerThread
		protected Boolean doInBackground(String... params) {
			try {
				URL url = new URL(SIP_LOG_URL);
				HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
				try {
					urlConnection.setRequestMethod("POST");
					urlConnection.setRequestProperty("Content-Type", "text/plain");
					urlConnection.setRequestProperty("User-Agent", mUserAgent);
					urlConnection.setDoOutput(true);
					urlConnection.setInstanceFollowRedirects(true);

					byte[] text = params[0].getBytes();
					// Fixed-length streaming sends exactly this many bytes without buffering the
					// whole body first.
					urlConnection.setFixedLengthStreamingMode(text.length);
					OutputStream out = urlConnection.getOutputStream();
					out.write(text);

					int code = urlConnection.getResponseCode();
					LOG.info("Post result: %d",code);
					// Any status other than 200 returns false. Any exception, such as a bad URL or
					// an I/O error, also returns false through the catch.
					return code==HttpURLConnection.HTTP_OK;
				} finally {
					// Disconnects whether the request returns or throws.
					urlConnection.disconnect();
				}
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}

		}
	}

	public class SendLogListener implements DialogInterface.OnClickListener {
        /**
         * Input box placed in the send dialog; its text becomes the first line of the posted log.
         */
        public final EditText edit = new EditText(ShareSaveSipLogActivity.this);

		@Override
		@MainThread
		public void onClick(@NonNull DialogInterface dialog, int which) {
			// The dialog is closed before the post starts, and the task then shows its own
			// progress.
			dialog.dismiss();
			postSipLog(edit.getText().toString());
		}
	}

	public class SaveListener implements DialogInterface.OnClickListener {
		public final EditText edit = new EditText(ShareSaveSipLogActivity.this);
		SaveListener() {
			edit.setTypeface(Application.instance().getDefaultFont());
			// Prefills the root of external storage plus sip.txt as the target path, which the
			// user can edit.
			edit.setText(new File(Environment.getExternalStorageDirectory(),"sip.txt").getPath());
		}

		@Override
		@MainThread
        public void onClick(@NonNull DialogInterface dialog, int which) {
			// The file is written only inside the permission callback. A denial shows the
			// permission error dialog, whose Retry leads back here.
			Permission.fromStrings(Manifest.permission.WRITE_EXTERNAL_STORAGE).request(
					(permission, status) -> {
						if (status != Permission.Status.Granted) {
							showDialog(SAVE_PERMISSION_ERROR_DIALOG);
							return;
						}

						// Set before writing so that the error dialog can name the path as well.
						mFilename = edit.getText().toString();
						try {
							File file = new File(mFilename);
							FileOutputStream out = new FileOutputStream(file);
							try {
								// Written as UTF-8, and the stream is closed even if the write
								// throws.
								out.write(getFullText().getBytes("UTF-8"));
							} finally {
								out.close();
							}

							showDialog(SAVE_DONE_DIALOG);
						} catch (Exception e) {
							e.printStackTrace();
							showDialog(SAVE_ERROR_DIALOG);
						}
					});
        }
	}

}
