/*
 * Lists the downloaded .avi files, lets the user check entries, and plays, deletes or splits the
 * checked ones into .mp4 outputs. readDownloadList scans the download folder on a worker thread,
 * filters each name through FWManager.getType and the three filter boxes, then copies the result
 * into mDownloadListAdapter on the main thread. The check flag on each adapter item is the only
 * selection state, and play, delete and split all read it. Deletes finish with a media scan that
 * reloads the list. Splits run in an AsyncTask that builds an ffmpeg-style argument list per file,
 * runs it through Conversion.run, and can block its worker until the user answers an overwrite
 * prompt.
 */
package com.landavia.winycam;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Toast;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import kr.co.greenia.widget.ImageCheckBox;

import vn.com.mirotra.letsview.R;

/**
 * A single onClick routes the four buttons and the three filter boxes by view id. A tap on a row
 * toggles that row's check, and a long press sets every row at once.
 */
public class DownloadListFragment extends Fragment implements AdapterView.OnItemClickListener, View.OnClickListener, AdapterView.OnItemLongClickListener {

	private static final String LOG_TAG = DownloadListFragment.class.getSimpleName();

	/**
	 * Used only in readDownloadList, to sort each file name into type N, E or P.
	 */
	private FWManager mFWManager = FWManager.getInstance();

	private Button mBtnBack;
	private Button mBtnPlay;
	private Button mBtnDelete;
	private Button mBtnSeparate;
	/**
	 * Filter boxes read by the list reload. Each starts checked in onCreateView, so the first load
	 * shows every type, and each click flips one box and reloads.
	 */
	private ImageCheckBox mCbE;
	private ImageCheckBox mCbN;
	private ImageCheckBox mCbP;

	private ListView mLvDownloadList;
	/**
	 * Holds FileListAdapter.Item entries with name, path and check. The background list load
	 * replaces its contents wholesale, so a reload clears every check.
	 */
	private FileListAdapter mDownloadListAdapter;

	private MenuFragment mParentFragment;
	/**
	 * Index picked in the channel dialog, sent to PlayerActivity as EXTRA_CHANNEL. It is 0 for the
	 * first choice and 1 for the second.
	 */
	protected int select_video = 0;
	/**
	 * Forwarded unchanged to PlayerActivity as EXTRA_NOT_CONNECTED. It stays 0 unless the
	 * three-argument constructor sets it.
	 */
	private int mNotConnected = 0;
	/**
	 * Counts the media scan callbacks still due after a delete. The last one to bring it to zero
	 * or below triggers the reload.
	 */
	private int mScan_count;

	/**
	 * The framework uses this constructor when it recreates the fragment, so mParentFragment is
	 * null then.
	 */
	public DownloadListFragment() {
		super();
	}

	public DownloadListFragment(MenuFragment parent) {
		super();
		this.mParentFragment = parent;
	}

	public DownloadListFragment(MenuFragment parent, int notConnected) {
		super();
		this.mParentFragment = parent;
		this.mNotConnected = notConnected;
	}

	/**
	 * Shared by the split task, which creates and updates it, and onDestroyView, which closes it
	 * together with the view.
	 */
	private ProgressDialog mProgressDialog;

	/**
	 * Closes any split progress dialog before the view goes away. The task checks for null before
	 * every later use of the field.
	 */
	public void onDestroyView() {
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
		super.onDestroyView();
	}

	/**
	 * The filter boxes are set checked and the adapter is attached before readDownloadList runs,
	 * because the load reads the boxes on its worker thread and fills this adapter afterwards.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_download_list, container, false);

		mBtnPlay = (Button) rootView.findViewById(R.id.btn_play);
		mBtnDelete = (Button) rootView.findViewById(R.id.btn_delete);
		mBtnBack = (Button) rootView.findViewById(R.id.btn_back);
		mBtnSeparate = (Button) rootView.findViewById(R.id.btn_separate);

		mBtnBack.setOnClickListener(this);
		mBtnPlay.setOnClickListener(this);
		mBtnDelete.setOnClickListener(this);
		mBtnSeparate.setOnClickListener(this);
		

		mCbN = (ImageCheckBox) rootView.findViewById(R.id.cb_n);
		mCbE = (ImageCheckBox) rootView.findViewById(R.id.cb_e);
		mCbP = (ImageCheckBox) rootView.findViewById(R.id.cb_p);
		mCbN.setOnClickListener(this);
		mCbN.setCheck(true);
		mCbE.setOnClickListener(this);
		mCbE.setCheck(true);
		mCbP.setOnClickListener(this);
		mCbP.setCheck(true);

		mLvDownloadList = (ListView) rootView.findViewById(R.id.lv_downloadlist);
		mDownloadListAdapter = new FileListAdapter(getActivity());
		mLvDownloadList.setAdapter(mDownloadListAdapter);
		mLvDownloadList.setOnItemClickListener(this);
		mLvDownloadList.setOnItemLongClickListener(this);

		readDownloadList();
		return rootView;
	}

	/**
	 * Only request code 0 is ever sent, so the switch looks at resultCode alone. Codes other than
	 * 1 and 2 leave the list on screen.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(LOG_TAG, "onActivityResult resultCode=" + resultCode);
		super.onActivityResult(requestCode, resultCode, data);
		switch (resultCode) {
		case 1:
			// Result codes 1 and 2 come back from PlayerActivity. The list is popped and the
			// parent switches view. mParentFragment is set only by the constructors that take a
			// parent; a list recreated by the framework only pops.
			getFragmentManager().popBackStack();
			if (mParentFragment != null)
				mParentFragment.onClickBtnLiveView();
			break;
		case 2:
			getFragmentManager().popBackStack();
			if (mParentFragment != null)
				mParentFragment.onClickBtnVODView();
			break;
		}
	}

	/**
	 * Walks the adapter in display order and collects the path of each checked item, skipping null
	 * paths. Each call builds a new list, so callers that call it several times always see the
	 * current checks. When nothing is checked it returns an empty list, never null.
	 */
	private ArrayList<String> getCheckedPaths() {

		ArrayList<String> arrUrl = new ArrayList<String>();
		for (int i = 0; i < mDownloadListAdapter.getCount(); i++) {
			FileListAdapter.Item item = (FileListAdapter.Item) mDownloadListAdapter.getItem(i);
			if (item.check) {
				String path = item.path;
				if (path != null) {
					arrUrl.add(path);
				}
			}
		}

		return arrUrl;
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			getFragmentManager().popBackStack();
			break;
		case R.id.btn_play:
			// The two toasts tell an empty list apart from a list with nothing checked. The same
			// pair of guards fronts delete and split.
			if (mDownloadListAdapter.getCount() <= 0) {
				Toast.makeText(getActivity(), getResources().getString(R.string.no_item), Toast.LENGTH_SHORT).show();
			} else {
				if (getCheckedPaths().size() <= 0) {
					Toast.makeText(getActivity(), getResources().getString(R.string.list_not_selected), Toast.LENGTH_SHORT).show();
				} else {
					Activity activity = getActivity();
					if (activity != null) {
						// The order of these labels fixes the index meaning: which=0 is the
						// pl_channel_front string and which=1 is the pl_channel_rear string. That
						// index is what lands in select_video.
						String[] items = { getResources().getString(R.string.pl_channel_front), getResources().getString(R.string.pl_channel_rear) };

						AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(activity);
						dlgBuilder.setTitle(getResources().getString(R.string.pl_select_channel));
						// Item 0 is preselected, so select_video starts from 0 each time the dialog opens.
						select_video = 0;
						dlgBuilder.setSingleChoiceItems(items, 0, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								select_video = which;
							}

						});
						dlgBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Checked again because the adapter can be reloaded while the
								// dialog is open. Each getCheckedPaths() call rebuilds the list from the
								// current checks.
								if (mDownloadListAdapter.getCount() > 0 && getCheckedPaths().size() > 0) {
									// The array is sized from one call and filled from a second.
									// Both read the same checks on the main thread, so the sizes
									// match and toArray returns this same array.
									String[] strarrUrl = new String[getCheckedPaths().size()];
									String[] playUrl = getCheckedPaths().toArray(strarrUrl);

									Intent intent = new Intent(getActivity(), PlayerActivity.class);
									intent.putExtra(PlayerActivity.EXTRA_SRC, playUrl);
									intent.putExtra(PlayerActivity.EXTRA_MODE, PlayerActivity.EXTRA_MODE_DOWNLOAD);
									intent.putExtra(PlayerActivity.EXTRA_CHANNEL, select_video);
									intent.putExtra(PlayerActivity.EXTRA_NOT_CONNECTED, mNotConnected);
									// Request code 0 routes the player's result back to
									// onActivityResult. select_video is reset afterwards so the
									// next dialog starts on the first channel.
									startActivityForResult(intent, 0);
									select_video = 0;
								} else {
									Toast.makeText(getActivity(), getResources().getString(R.string.list_not_selected), Toast.LENGTH_SHORT).show();
								}
							}
						});
						dlgBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});

						dlgBuilder.show();
					}

				}
			}
			break;
		case R.id.btn_delete:
			if (mDownloadListAdapter.getCount() <= 0) {
				Toast.makeText(getActivity(), getResources().getString(R.string.no_item), Toast.LENGTH_SHORT).show();
			} else {
				if (getCheckedPaths().size() <= 0) {
					Toast.makeText(getActivity(), getResources().getString(R.string.list_not_selected), Toast.LENGTH_SHORT).show();
				} else {
					Log.i(LOG_TAG, "selected file count = " + getCheckedPaths().size() + " to delete.");
					Resources r = getResources();
					AlertDialog.Builder builder1 = new AlertDialog.Builder(getActivity());
					// Buttons are attached to the created AlertDialog, not to the builder. Only
					// the positive button does any work.
					AlertDialog adlg = builder1.create();

					adlg.setTitle(r.getString(R.string.dl_delete_title));
					adlg.setMessage(r.getString(R.string.dl_delete_msg));

					adlg.setButton(DialogInterface.BUTTON_POSITIVE, r.getString(R.string.yes), new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {

							int count = 0;
							ArrayList<String> arr_delete_files = new ArrayList<String>();

							// Each checked item with a path is deleted, and its "file:" path joins
							// the scan list whatever File.delete returned. count also includes
							// checked items whose path is null. For example, three checked items
							// with one null path log 3 but report and scan 2.
							for (int i = 0; i < mDownloadListAdapter.getCount(); i++) {
								FileListAdapter.Item item = (FileListAdapter.Item) mDownloadListAdapter.getItem(i);
								if (item.check) {
									count++;
									String path = item.path;
									if (path != null) {
										File file = new File(path);
										file.delete();
										String delete_path = "file:" + file.getAbsolutePath();
										arr_delete_files.add(delete_path);

									}
								}
							}
							Log.i(LOG_TAG, "deleted file count = " + count);
							int delete_count = arr_delete_files.size();
							// Set before scanFile starts, so every callback counts down from the
							// number of paths handed to the scanner.
							mScan_count = delete_count;
							Toast.makeText(getActivity(), getResources().getString(R.string.dl_num_files_deleted, delete_count), Toast.LENGTH_SHORT).show();

							String[] delete_files = new String[delete_count];
							delete_files = arr_delete_files.toArray(delete_files);
							MediaScannerConnection.scanFile(getActivity(), delete_files, null, new MediaScannerConnection.OnScanCompletedListener() {
								@Override
								public void onScanCompleted(String path, Uri uri) {
									// Each scanned path lowers the count by one. With two deleted
									// files the count goes 2, then 1, then 0, and only that last
									// callback reloads the list. The reload is posted to the UI
									// thread because it starts an AsyncTask and later touches the
									// list views.
									mScan_count--;

									Log.d(LOG_TAG, "scan_count=" + mScan_count);
									if (mScan_count <= 0) {
										if (getActivity() != null) {
											getActivity().runOnUiThread(new Runnable() {
												@Override
												public void run() {
													Log.d(LOG_TAG, "scan completed, load list.");
													readDownloadList();
												}
											});
										}

									}
								}
							});

						}
					});
					adlg.setButton(DialogInterface.BUTTON_NEGATIVE, r.getString(R.string.no), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});

					adlg.show();
				}
			}
			break;
		case R.id.btn_separate:
			if (mDownloadListAdapter.getCount() <= 0) {
				Toast.makeText(getActivity(), getResources().getString(R.string.no_item), Toast.LENGTH_SHORT).show();
			} else {
				if (getCheckedPaths().size() <= 0) {
					Toast.makeText(getActivity(), getResources().getString(R.string.list_not_selected), Toast.LENGTH_SHORT).show();
				} else {
					Log.i(LOG_TAG, "selected file count = " + getCheckedPaths().size() + " to separate.");
					Resources r = getResources();
					AlertDialog.Builder builder1 = new AlertDialog.Builder(getActivity());

					// The dialog view is inflated with the context from WinyCamGlobal rather than
					// the activity.
					Context context = WinyCamGlobal.getInstance().getContext();

					View dlg_audio_check_layout = LayoutInflater.from(context).inflate(R.layout.dlg_audio_check, null);
					// mCbAudio_check is kept on the fragment because the split task reads
					// isChecked() on its worker thread after this dialog is gone. It starts
					// checked, and each new split dialog replaces it.
					mCbAudio_check = (CheckBox) dlg_audio_check_layout.findViewById(R.id.check_audio);
					mCbAudio_check.setChecked(true);
					builder1.setView(dlg_audio_check_layout);
					AlertDialog adlg = builder1.create();

					adlg.setTitle(r.getString(R.string.dl_separate_file));
					adlg.setMessage(r.getString(R.string.dl_separate_msg));

					adlg.setButton(DialogInterface.BUTTON_POSITIVE, r.getString(R.string.yes), new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Nothing is converted unless the user confirms. A "no" answer does
							// nothing.
							separateFiles();
						}
					});
					adlg.setButton(DialogInterface.BUTTON_NEGATIVE, r.getString(R.string.no), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});

					adlg.show();
				}
			}
			break;

		case R.id.cb_n:
			// Flipping a filter box rebuilds the whole list, which also drops every check the user
			// had set.
			mCbN.setCheck(!mCbN.isChecked());
			readDownloadList();
			break;
		case R.id.cb_e:
			mCbE.setCheck(!mCbE.isChecked());
			readDownloadList();
			break;
		case R.id.cb_p:
			mCbP.setCheck(!mCbP.isChecked());
			readDownloadList();
			break;
		}
	}

	/* Convert video file */
	private CheckBox mCbAudio_check;

	/**
	 * Reads the character four places after the last slash, that is index 3 of the file name. For
	 * "/d/ABC0.avi" idxSlash is 2, charAt(6) is '0', and the result is true. Any other character
	 * gives false, and characters other than '0' and '1' are also logged as errors. The name must
	 * be at least four characters long, or charAt throws.
	 */
	private boolean isSingleChannelbyFilename(String src_path) {
		// The fourth character of the file name marks the channel count
		int idxSlash = src_path.lastIndexOf("/");
		char channel = src_path.charAt(idxSlash + 4);
		if (channel == '1') {
			Log.d(LOG_TAG, src_path + "is 2CH video.");
		} else if (channel == '0') {
			Log.d(LOG_TAG, src_path + "is 1CH video.");
		} else {
			Log.e(LOG_TAG, "src_path=" + src_path + ", idxSlash=" + idxSlash + ", channel " + channel);
		}
		return (channel == '0');

	}

	/**
	 * Keeps everything up to and including the last dot, then appends new_ext. For example,
	 * ".../Front_X.avi" with "mp4" gives ".../Front_X.mp4". Names reaching here come from readDir,
	 * which only accepts names with an extension, so a dot is always present.
	 */
	private String changeExt(String path, String new_ext) {
		String dest_path_excluded_extention = path.substring(0, path.lastIndexOf(".") + 1);
		return dest_path_excluded_extention + new_ext;
	}

	/**
	 * Builds the argument vector that Conversion.run gets. Each output file is preceded by its own
	 * codec and -map options. Single output with audio yields 19 tokens: ffmpeg -i in -vcodec copy
	 * -acodec aac -strict experimental -ac 2 -ab 192k -map 0:0 -map 0:1 out, then the overwrite
	 * flag. A null output_r means one output. Otherwise a second block writes stream 0:1 as video
	 * to output_r.
	 */
	private String[] makeCommand(String input, String output_f, String output_r, boolean mute, boolean addAudio, String overwrite) {

		List<String> commandList = new ArrayList<String>();

		commandList.add("ffmpeg");

		commandList.add("-i");
		commandList.add(input);

		commandList.add("-vcodec");
		commandList.add("copy");
		// Audio is re-encoded only when the source is not marked mute and the user left the audio
		// box checked. The video stream is always copied, never re-encoded.
		if (!mute && addAudio) {
			commandList.add("-acodec");

			// If encoding AAC, add the following options.
			commandList.add("aac");
			commandList.add("-strict");
			commandList.add("experimental");     // For AAC codec
			commandList.add("-ac");
			commandList.add("2");	             // # of Audio Channel
			commandList.add("-ab");
			commandList.add("192k");
		}

		// Channel 1
		commandList.add("-map");
		commandList.add("0:0");
		if (!mute && addAudio) {
			commandList.add("-map");

			if (output_r == null) {
				// Single output: audio is stream 1
				commandList.add("0:1");
			} else {
				// Two video streams: audio is stream 2
				commandList.add("0:2");
			}
		}

		commandList.add(output_f);
		
		// Two-output layout: the front file takes streams 0:0 and 0:2, and the rear file takes 0:1
		// and 0:2, so both carry the same audio stream.
		if (output_r != null) {
			commandList.add("-vcodec");
			commandList.add("copy");
			if (!mute && addAudio) {
				commandList.add("-acodec");

				// If encoding AAC, add the following options.
				commandList.add("aac");
				commandList.add("-strict");
				commandList.add("experimental");     // For AAC codec
				commandList.add("-ac");
				commandList.add("2");	             // # of Audio Channel
				commandList.add("-ab");
				commandList.add("192k");
			}

			// Channel 2
			commandList.add("-map");
			commandList.add("0:1");
			if (!mute && addAudio) {
				commandList.add("-map");
				commandList.add("0:2");
			}
			commandList.add(output_r);
		}


		// -an is added only when the source has audio but the user unchecked the box. A mute
		// source gets neither audio options nor -an.
		if (!mute && !addAudio)
			commandList.add("-an");

		// The overwrite flag is the last token in every command.
		commandList.add(overwrite);


		int commandsSize = commandList.size();

		String[] commands = new String[commandsSize];
		for (int idx = 0; idx < commandsSize; idx++) {
			commands[idx] = commandList.get(idx);
		}
		Log.e(LOG_TAG, "commandsSize = " + commandsSize + ", commands length = " + commands.length);

		return commands;
	}
	
	/**
	 * Converts each checked file in turn on the thread pool. The return value drives
	 * onPostExecute: 2 means low space, 3 means a user abort or a negative status, and any other
	 * value is the status of the last file actually converted. Only the space check and the abort
	 * path stop the loop early. Earlier outputs stay in both cases.
	 */
	private void separateFiles() {
		// using AsyncTask
		AsyncTask<Void, Integer, Integer> task = new AsyncTask<Void, Integer, Integer>() {
			// In this field initializer, this is the AsyncTask itself. The dialog listeners below
			// have their own this, so they lock and notify through this field, and the worker
			// waits on that same object.
			private Object mAsyncTaskThis = this;
			// Set on the worker before each publishProgress and read on the main thread in
			// onProgressUpdate for the file name in the message.
			private File srcFile;
			private File dstFile_f, dstFile_r, dstFile_s;
			// Set from the progress dialog on the main thread. The worker reads it only after a
			// conversion returns, so a running conversion is not interrupted.
			private boolean abortByUser = false;

			// True by default. An overwrite prompt answered with "no" or dismissed clears it for
			// one file, and it is set back to true before the next file.
			private boolean overWrite = true;

			// Status of the most recent conversion. Skipped files leave it unchanged.
			private int ret = 0;
			// the scans are sent even when the screen has been left
			private Context mContext = WinyCamGlobal.getInstance().getContext();

			@Override
			protected void onPreExecute() {
				super.onPreExecute();

				// Closes a dialog left over from an earlier split so a single progress dialog is
				// showing. Because of setCancelable(false), the back key does not close it, so the
				// cancel button is the usual way to abort.
				if (mProgressDialog != null && mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
					mProgressDialog = null;
				}

				mProgressDialog = new ProgressDialog(getActivity());
				mProgressDialog.setMessage(getResources().getString(R.string.dl_separate_file));
				mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				mProgressDialog.setCancelable(false);
				mProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						abortByUser = true;
					}
				});

				mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						abortByUser = true;
					}
				});

				mProgressDialog.show();
			}

			@Override
			protected Integer doInBackground(Void... params) {
				ArrayList<FileListAdapter.Item> selectedItemList = new ArrayList<FileListAdapter.Item>();

				// The selection is snapshotted at start. Checks changed or a list reloaded during
				// the run do not change which files are processed.
				int count = mDownloadListAdapter.getCount();
				for (int i = 0; i < count; i++) {
					FileListAdapter.Item item = (FileListAdapter.Item) mDownloadListAdapter.getItem(i);
					if (item.check) {
						selectedItemList.add(item);
					}
				}

				int selectedCount = selectedItemList.size();

				String src_path = "";
				
				long loaded = 0;

				for (int i = 0; i < selectedCount; i++) {

					// Checked before every file, so the task stops as soon as space runs low.
					// Files already converted keep their outputs.
					if (WinyCamGlobal.isNotEnoughSpace()) {
						return 2;
					}

					Log.d(LOG_TAG, "file separate i=" + i);

					FileListAdapter.Item item = selectedItemList.get(i);
					String dest_path = null;
					src_path = item.path; // path

					String dest_path_f = null;
					String dest_path_r = null;

					boolean isSingleChannelFileName = isSingleChannelbyFilename(src_path);

					srcFile = new File(src_path);
					// For example, the third of five files shows "3 / 5". srcFile is assigned just
					// before, so the message names the file being worked on.
					this.publishProgress(i + 1, selectedCount);

					// An empty source file is skipped before its header is parsed.
					boolean singleChannel = false;
					boolean mute = false;

					/* Check invalid source file */
					if (srcFile.length() <= 0) {
						Log.e(LOG_TAG, "Invalid File Size !!" + srcFile.length());

						continue;
					}

					int countStreams;
					try {
						// The stream count picks the layout. 3 gives one output without audio. 4
						// gives one output with audio if the name's fourth character is '0',
						// otherwise two outputs without audio. 5, or any other count, gives two
						// outputs with audio. A header that fails to parse skips the file.
						ParserAviHeader.getInstance().readAviHeaderInfo(src_path);
						countStreams = ParserAviHeader.getInstance().countStreams();

						switch (countStreams) {
						case 3:
							singleChannel = true;
							mute = true;
							break;
						case 4:
							if (isSingleChannelFileName) {
								singleChannel = true;
								mute = false;
							} else {
								singleChannel = false;
								mute = true;
							}
							break;
						case 5:
							singleChannel = false;
							mute = false;
							break;
						default:
							break;
						}
					} catch (Exception e) {
						Log.e(LOG_TAG, "Invalid header!!");
						
						continue;
					}

					Log.w(LOG_TAG, "countStreams=" + countStreams + ", singleChannel=" + singleChannel + ", mute=" + mute);

					// Outputs go to SEPARATE_FILE_PATH under the source name with .mp4. For
					// example, "X.avi" becomes "X.mp4", or "Front_X.mp4" and "Rear_X.mp4" for two
					// outputs.
					if (singleChannel) {
						dest_path = WinyCamGlobal.SEPARATE_FILE_PATH + "/" + item.name;

						dest_path = changeExt(dest_path, "mp4");

					} else {
						dest_path_f = WinyCamGlobal.SEPARATE_FILE_PATH + "/" + "Front_" + item.name;
						dest_path_f = changeExt(dest_path_f, "mp4");

						dest_path_r = WinyCamGlobal.SEPARATE_FILE_PATH + "/" + "Rear_" + item.name;
						dest_path_r = changeExt(dest_path_r, "mp4");

					}

					// The local File objects serve the conversion and cleanup. The dstFile_ fields
					// copy them so the UI runnable below can read them. A field for the layout not
					// in use keeps the value from an earlier file, but the checks read only the
					// fields of the current layout.
					File destFile_s = null;
					File destFile_f = null;
					File destFile_r = null;

					if (singleChannel) {

						destFile_s = new File(dest_path);
						dstFile_s = destFile_s;

					} else {

						destFile_f = new File(dest_path_f);
						destFile_r = new File(dest_path_r);

						dstFile_f = destFile_f;
						dstFile_r = destFile_r;
					}

					// check existing
					if ((singleChannel && dstFile_s.exists()) || (!singleChannel && dstFile_f.exists()) || (!singleChannel && dstFile_r.exists())) {
						// show overwrite or not overwrite
						if (getActivity() != null) {
							// The Runnable may only capture a final local, so the current layout
							// is copied here.
							final boolean isSingle = singleChannel;
							
							// Handshake with the worker: this posts the prompt to the main thread,
							// then the worker waits on the task object. Each of the three
							// listeners sets overWrite and notifies that same monitor, which
							// releases the worker.
							getActivity().runOnUiThread(new Runnable() {
								public void run() {
									AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
									builder.setTitle(getResources().getString(R.string.dl_separate_file));
									
									
									String overwriteFileName = null;
									if (isSingle) {
										overwriteFileName = dstFile_s.getName();
									} else {
										if (dstFile_f.exists()) {
											overwriteFileName = dstFile_f.getName();
										} else {
											overwriteFileName = dstFile_r.getName();
										}
									}
										
									builder.setMessage(getResources().getString(R.string.dl_overwrite_msg, overwriteFileName));
									builder.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											// Overwrite
											overWrite = true;
											
											synchronized(mAsyncTaskThis) {
												mAsyncTaskThis.notify();
											}
										}
									});
									builder.setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											// Not Overwrite
											overWrite = false;
											
											synchronized(mAsyncTaskThis) {
											mAsyncTaskThis.notify();
											}
										}
									});
									builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
										@Override
										public void onCancel(DialogInterface dialog) {
											// Canceled
											overWrite = false;
											
											synchronized(mAsyncTaskThis) {
											mAsyncTaskThis.notify();
											}
										}
									});
									builder.show();
								}
							});
							
							// Wait for the user's answer
							synchronized(mAsyncTaskThis) {
								try {
									// Here this is the AsyncTask, the same object as
									// mAsyncTaskThis. If the wait is interrupted, the worker goes
									// on with whatever overWrite holds at that moment.
									this.wait();
									
								} catch (InterruptedException e) {
									Log.e(LOG_TAG, "InterruptedException 1");
								}
							}
						} else {
							// No one to ask once the screen has been left: the existing outputs stay.
							overWrite = false;
						}
					}

					// When the user declined, the file is skipped and no conversion runs.
					if (!overWrite) {
						overWrite = true; // Revert
					} else {
						
						// Both outputs of a two-output split share SEPARATE_FILE_PATH, so the
						// front file's parent directory covers the rear one too.
						File destDir = null;
						if (singleChannel) {
							destDir = destFile_s.getParentFile();
						} else {
							destDir = destFile_f.getParentFile();
						}

						if (destDir != null && !destDir.exists()) {
							destDir.mkdirs();
						}

						try {
							// The source size is kept so the cancel path can tell a front or
							// single output that is still smaller than its source.
							loaded = srcFile.length();
							String src = srcFile.getAbsolutePath();
							String dest_f = dest_path_f;
							String dest_r = dest_path_r;
							String dest_s = dest_path;
							// Inside this branch overWrite is always true, so the command always
							// ends in "-y".
							String overwrite = overWrite ? "-y" : "-n";

							Log.w(LOG_TAG, "src=" + src);
							Log.w(LOG_TAG, "singleCannel=" + singleChannel);
							if (singleChannel) {
								Log.d(LOG_TAG, "dest_s=" + dest_s);
							} else {
								Log.d(LOG_TAG, "dest_f=" + dest_f);
								Log.d(LOG_TAG, "dest_r=" + dest_r);
							}
							Log.d(LOG_TAG, "overwrite=" + overwrite);
							Log.d(LOG_TAG, "audio Checked=" + mCbAudio_check.isChecked());

							String[] commands;

							if (singleChannel) {
								commands = makeCommand(src, dest_s, null, mute, mCbAudio_check.isChecked(), overwrite);
							} else {
								commands = makeCommand(src, dest_f, dest_r, mute, mCbAudio_check.isChecked(), overwrite);
							}

							// The status from the conversion decides the three outcomes below. An
							// exception while building or running the command counts as -1.
							ret = Conversion.run(commands);

							Log.e("Conversion", "native ret = " + ret);

						} catch (Exception e) {
							e.printStackTrace();
							ret = -1;
						}

						// An abort or a negative status ends the whole task with 3. The cancel
						// toast appears only when the output exists and is smaller than the
						// source.
						if (abortByUser || ret < 0) {
							
							// Notify that processing canceled. Delete files on client.
							if ((singleChannel && dstFile_s.exists() && loaded > dstFile_s.length()) || (!singleChannel && dstFile_f.exists() && loaded > dstFile_f.length())) {
								if (getActivity() != null) {
									getActivity().runOnUiThread(new Runnable() {
										public void run() {
											Toast.makeText(getActivity(), getResources().getString(R.string.dl_canceled) , Toast.LENGTH_SHORT).show();
										}
									});
								}
							}
						
							// Inform that were canceled ! -> Scan Files
							if (singleChannel) {
								// Outputs are deleted first and then broadcast for scanning, so
								// the media store sees them gone.
								Log.d(LOG_TAG, "[ACTION_MEDIA_SCANNER_SCAN_FILE]" + destFile_s.getAbsolutePath());

								// Delete -> Scan
								destFile_s.delete();

								mContext.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + destFile_s.getAbsolutePath())));

							} else {
								Log.d(LOG_TAG, "[ACTION_MEDIA_SCANNER_SCAN_FILE]" + destFile_f.getAbsolutePath());

								// Delete -> Scan
								destFile_f.delete();
								destFile_r.delete();

								mContext.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + destFile_f.getAbsolutePath())));
								mContext.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + destFile_r.getAbsolutePath())));

							}

							// Returning here skips the remaining selected files and the final
							// progress update.
							return 3;

						} else {
							// Status 0 keeps the outputs and announces each one to the media
							// scanner.
							if (ret == 0) {
								if (singleChannel) {
									Log.d(LOG_TAG, "[ACTION_MEDIA_SCANNER_SCAN_FILE]" + destFile_s.getAbsolutePath());
									mContext.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + destFile_s.getAbsolutePath())));

									
								} else {
									Log.d(LOG_TAG, "[ACTION_MEDIA_SCANNER_SCAN_FILE]" + destFile_f.getAbsolutePath());

									mContext.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + destFile_f.getAbsolutePath())));
									mContext.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + destFile_r.getAbsolutePath())));
								}
							} else {
								// A positive status removes whichever outputs exist and scans
								// their paths. The loop then moves on to the next file.
								Log.e(LOG_TAG, "Invalid ret = " + ret);
								// Remove invalid file
								if (singleChannel) {
									if (dstFile_s.exists()) {
										destFile_s.delete();
										mContext.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + destFile_s.getAbsolutePath())));
									}
								} else {
									if (dstFile_f.exists()) {
										dstFile_f.delete();
										mContext.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + destFile_f.getAbsolutePath())));
									}
									if (dstFile_r.exists()) {
										dstFile_r.delete();
										mContext.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + destFile_r.getAbsolutePath())));
									}
								}
							}
						}
					}
				}

				// Sets the bar to full, for example "5 / 5", once every file has been handled or
				// skipped.
				this.publishProgress(selectedCount, selectedCount);

				// For example, if A converts with 0 and B then returns 1, the task returns 1 and
				// the error toast shows, even though A's outputs were kept.
				return ret;
			}

			@Override
			protected void onProgressUpdate(Integer... values) {
				// Runs on the main thread. After an abort, the next update closes the dialog
				// instead of refreshing it. Exceptions are caught so a call such as getResources
				// on a detached fragment only gets logged.
				try {
					if (mProgressDialog != null && mProgressDialog.isShowing()) {
						if (!abortByUser) {
							Resources r = getResources();

							mProgressDialog.setMessage(r.getString(R.string.dl_separate_file) + "\n\n" + srcFile.getName());
							mProgressDialog.setProgressNumberFormat("%d / %d");
							mProgressDialog.setMax(values[1]);
							mProgressDialog.setProgress(values[0]);
						} else {
							mProgressDialog.dismiss();
							mProgressDialog = null;
						}
					}
				} catch (Exception ex) {
					Log.e(LOG_TAG, "onProgressUpdate Exception ex=" + ex);
				}
			}

			@Override
			protected void onPostExecute(Integer result) {
				// 1 and negative results show the error toast, 2 the low-space toast, and 0 the
				// completion toast. 3 and other values show nothing.
				if (result < 0) {
					try {
						Log.d(LOG_TAG, "result = " + result);
						if (getActivity() != null) {
							getActivity().runOnUiThread(new Runnable() {
								public void run() {
									Toast.makeText(getActivity(), getResources().getString(R.string.dl_error_occurred), Toast.LENGTH_SHORT).show();
								}
							});
						}
					} catch (Exception ex1) {
						Log.e(LOG_TAG, "Exception ex1=" + ex1.toString());
					}
				} else if (result == 1) {
					if (getActivity() != null) {
						getActivity().runOnUiThread(new Runnable() {
							public void run() {
								Toast.makeText(getActivity(), getResources().getString(R.string.dl_error_occurred), Toast.LENGTH_SHORT).show();
							}
						});
					}
				} else if (result == 2) {
					if (getActivity() != null) {
						getActivity().runOnUiThread(new Runnable() {
							public void run() {
								Toast.makeText(getActivity(), getResources().getString(R.string.download_canceled_by_space), Toast.LENGTH_SHORT).show();
							}
						});
					}
				} else if (result == 3) {

				} else if (result == 0) {
					if (getActivity() != null) {
						getActivity().runOnUiThread(new Runnable() {
							public void run() {
								Toast.makeText(getActivity(), getResources().getString(R.string.dl_complete), Toast.LENGTH_SHORT).show();
							}
						});
					}
				}

				// The dialog is closed whatever the result, unless an abort already closed it.
				if (mProgressDialog != null && mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
					mProgressDialog = null;
				}

				super.onPostExecute(result);
			}
		};

		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Toggles only the tapped item. notifyDataSetChanged redraws the rows so the new check shows.
	 */
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		FileListAdapter.Item item = (FileListAdapter.Item) mDownloadListAdapter.getItem(position);
		item.check = !item.check;
		mDownloadListAdapter.notifyDataSetChanged();
	}

	/**
	 * Every item gets the opposite of the pressed item's state. Long-pressing an unchecked row
	 * checks all rows, and long-pressing a checked row clears them all. Returning true consumes
	 * the press, so onItemClick does not also toggle the row.
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		FileListAdapter.Item select_item = (FileListAdapter.Item) mDownloadListAdapter.getItem(position);
		boolean check = select_item.check;

		for (int i = 0; i < mDownloadListAdapter.getCount(); i++) {
			FileListAdapter.Item list_item = (FileListAdapter.Item) mDownloadListAdapter.getItem(i);
			list_item.check = !check;
		}
		mDownloadListAdapter.notifyDataSetChanged();
		return true;
	}

	/**
	 * Builds a fresh FileListAdapter on a worker thread and copies its items into the on-screen
	 * adapter once done. This keeps mDownloadListAdapter off the worker thread. The filter boxes
	 * are read on the worker at the time of the scan.
	 */
	public void readDownloadList() {
		// using AsyncTask
		AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {
			// Filled on the worker thread; the list's adapter takes its items on the main thread.
			private FileListAdapter mReadList;

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
			}

			@Override
			protected Boolean doInBackground(Void... params) {
				// If the folder is missing or cannot be listed, mReadList stays null and the list
				// on screen is left as it was.
				File fpath = new File(WinyCamGlobal.DOWNLOAD_PATH);

				if (fpath.exists()) {
					File[] array_files = readDir(fpath);

					if (array_files != null) {
						int cnt_inf = 0;
						int cnt_evt = 0;
						int cnt_park = 0;

						mReadList = new FileListAdapter(WinyCamGlobal.getInstance().getContext());

						for (int i = 0; i < array_files.length; i++) {
							FileListAdapter.Item item = new FileListAdapter.Item();
							item.name = array_files[i].getName();
							item.path = array_files[i].getAbsolutePath();

							// Inside this switch, continue goes to the next file and leaves out a
							// filtered type. break leaves the switch and adds the item. A type
							// matching none of the three cases is added whatever the boxes say.
							switch (mFWManager.getType(item.name)) {
							case N:
								if (!mCbN.isChecked()) {
									continue;
								} else {
									cnt_inf++;
									break;
								}

							case E:
								if (!mCbE.isChecked()) {
									continue;
								} else {
									cnt_evt++;
									break;
								}

							case P:
								if (!mCbP.isChecked()) {
									continue;
								} else {
									cnt_park++;
									break;
								}
							}
							mReadList.add(item);
						}
						Log.i(LOG_TAG, "count : " + array_files.length + " ( " + cnt_inf + " / " + cnt_evt + " / " + cnt_park + " ) ");
					}
				}

				return true;
			}

			@Override
			protected void onPostExecute(Boolean result) {
				// clear() then add() replaces every item, so all checks start false after a
				// reload.
				if (mReadList != null) {
					mDownloadListAdapter.clear();
					for (int i = 0; i < mReadList.getCount(); i++) {
						mDownloadListAdapter.add((FileListAdapter.Item) mReadList.getItem(i));
					}
				}
				Log.i(LOG_TAG, "reload " + result + " list : " + mDownloadListAdapter.getCount());
				if (!isCancelled()) {
					mDownloadListAdapter.notifyDataSetChanged();
					if (!result) {
						Toast.makeText(getActivity(), getResources().getString(R.string.dl_load_err), Toast.LENGTH_SHORT).show();
					}
					// getView() is null once the view is destroyed. The resulting
					// NullPointerException is caught and the method returns early.
					try {
						getView().post(new Runnable() {
							@Override
							public void run() {
							}
						});
					} catch (NullPointerException e) {
						return;
					}
					super.onPostExecute(result);
				}
			}
		};

		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

	}

	/**
	 * Keeps regular files whose text after the last dot is exactly "avi". "a.avi" passes, while
	 * "a.AVI" and "a." do not. listFiles returns null when the folder cannot be listed, and that
	 * null is passed on unsorted. Otherwise the files are sorted by pathname in reverse, so
	 * "B.avi" comes before "A.avi".
	 */
	private File[] readDir(File fpath) {
		File[] arrFiles = fpath.listFiles(new FileFilter() {
			@Override
			public boolean accept(File pathname) {
				if (pathname.isFile() && pathname.exists()) {
					String filename = pathname.getName();
					int pnt = filename.lastIndexOf('.');

					if (pnt >= 0 && pnt != filename.length() - 1) {
						String ext = filename.substring(pnt + 1, filename.length());

						if (ext.equals("avi"))
							return true;
					}
				}

				return false;
			}
		});

		if (arrFiles != null) {
			Arrays.sort(arrFiles, Collections.reverseOrder());
		}

		return arrFiles;
	}
}
