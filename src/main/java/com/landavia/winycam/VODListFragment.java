/*
 * Lists the video files stored on a camera reached over Wi-Fi and lets the user play or download
 * them. A background task reads a plain-text listing over HTTP from the camera host, keeps entries
 * whose type filter box is checked, and fills a checkable list. Play hands the HTTP URLs of
 * checked entries to PlayerActivity. Download fetches checked entries one by one over anonymous
 * FTP on a second task. Both tasks share the single mProgressDialog field. A Wi-Fi state receiver,
 * registered in onCreateView and unregistered in onDestroyView, pops this screen when the camera
 * network is lost.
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
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.URL;
import java.util.ArrayList;

import kr.co.greenia.widget.ImageCheckBox;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;

import vn.com.mirotra.letsview.R;

/**
 * The fragment is its own listener for row taps, long presses, button and filter-box clicks, and
 * Wi-Fi state callbacks.
 */
public class VODListFragment extends Fragment implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, View.OnClickListener, WifiStateReceiver.OnReceiveWifiState {
	private final static String LOG_TAG = VODListFragment.class.getSimpleName();
	
	private ListView 			mLvVodList		;
	/**
	 * Classifies each listed file name into one of the types that the three filter boxes gate
	 * during parsing.
	 */
	private FWManager 			mFWManager = FWManager.getInstance();
	/**
	 * Set only by the one-argument constructor and stays null otherwise, so every use is
	 * null-checked.
	 */
	private MenuFragment mParentFragment;
	private WifiStateReceiver	mWifiStateReceiver;
	/**
	 * Shared by the list loader and the download task; whoever dismisses it also sets it to null
	 * so the other can tell none is showing.
	 */
	private ProgressDialog		mProgressDialog;
	
	/**
	 * Filtering happens while the listing is parsed, so toggling a box triggers a fresh fetch from
	 * the camera instead of hiding rows in memory.
	 */
	private ImageCheckBox mCbN;
	private ImageCheckBox mCbE;
	private ImageCheckBox mCbP;

	private FileListAdapter		mVodListAdapter;
	/**
	 * Channel index taken from the playback dialog, in the order of its items (0 is the first
	 * entry, 1 the second); reset to 0 after each launch.
	 */
	protected int select_video = 0;
	private Button mBtnPlay;
	private Button mBtnDownload;
	private Button mBtnBack;

	public VODListFragment(MenuFragment parent) {
		mParentFragment = parent;
	}
	
	/**
	 * The no-argument form is the one the framework uses to recreate the fragment, which leaves
	 * mParentFragment null.
	 */
	public VODListFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_vod_list, container, false);
		mBtnPlay = (Button)rootView.findViewById(R.id.btn_play);
		mBtnDownload = (Button)rootView.findViewById(R.id.btn_download);
		mBtnPlay.setOnClickListener(this);
		mBtnDownload.setOnClickListener(this);
		
		mBtnBack = (Button)rootView.findViewById(R.id.btn_back);
		mBtnBack.setOnClickListener(this);
		
		mCbN = (ImageCheckBox)rootView.findViewById(R.id.cb_n);
		mCbE = (ImageCheckBox)rootView.findViewById(R.id.cb_e);
		mCbP = (ImageCheckBox)rootView.findViewById(R.id.cb_p);
		mCbN.setOnClickListener(this);
		// All three boxes start checked, so the first load shows every type.
		mCbN.setCheck(true);
		mCbE.setOnClickListener(this);
		mCbE.setCheck(true);
		mCbP.setOnClickListener(this);
		mCbP.setCheck(true);
		
		mLvVodList = (ListView)rootView.findViewById(R.id.lv_vodlist);
		mVodListAdapter = new FileListAdapter(getActivity());
		mLvVodList.setAdapter(mVodListAdapter);
		mLvVodList.setOnItemClickListener(this);
		mLvVodList.setOnItemLongClickListener(this);
		
		// The receiver is built on the context held by WinyCamGlobal rather than on this
		// fragment's activity.
		mWifiStateReceiver = new WifiStateReceiver(WinyCamGlobal.getInstance().getContext());
		mWifiStateReceiver.setOnReceiveWifiState(this);
		mWifiStateReceiver.registerReceiver();
		
		Log.d(LOG_TAG, "getConnectedAP:" + WinyCamGlobal.getPrefSSID());
		
		// Runs each time the view is created, including on return from the back stack, so the list
		// always reflects the camera's current contents.
		readHttpVodList();
		return rootView;
	}
	
	@Override
	public void onDestroyView(){
		// Detaching the listener as well stops late broadcasts from reaching a fragment whose view
		// is gone.
		if (mWifiStateReceiver != null){
			mWifiStateReceiver.unregisterReceiver();
			mWifiStateReceiver.setOnReceiveWifiState(null);
		}
		
		// A loading or download dialog still showing here would outlive the view it belongs to.
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
		
		super.onDestroyView();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// The result codes come from PlayerActivity started by vodPlay. Cases 1 and 3 need
		// mParentFragment, which only the one-argument constructor sets; a list recreated by the
		// framework only pops. Case 4 pops two back-stack entries.
		switch (resultCode) {
			case 1:
				getFragmentManager().popBackStack();
				if (mParentFragment != null)
					mParentFragment.onClickBtnLiveView();
				break;
			case 3:
				getFragmentManager().popBackStack();
				if (mParentFragment != null)
					mParentFragment.onClickBtnDownloadView();
				break;

			case 4:
				getFragmentManager().popBackStack();
				getFragmentManager().popBackStack();
				break;

			default:
				break;
		}
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
			case R.id.cb_n:
				// The box's state is flipped by hand before reloading, because the parser reads
				// isChecked() to decide what to keep.
				mCbN.setCheck(!mCbN.isChecked());
				readHttpVodList();
				break;
			case R.id.cb_e:
				mCbE.setCheck(!mCbE.isChecked());
				readHttpVodList();
				break;
			case R.id.cb_p:
				mCbP.setCheck(!mCbP.isChecked());
				readHttpVodList();
				break;				
			case R.id.btn_play:
				// Counts only checked rows with a non-null path, the same list that vodPlay later
				// sends to the player.
				if(getCheckedPaths().size() > 0){
					vodPlay();					
				} else {
					Toast.makeText(getActivity(), getResources().getString(R.string.list_not_selected), Toast.LENGTH_SHORT).show();
				}
				break;				
			case R.id.btn_download:
				if(getCheckedPaths().size() > 0){
					Resources r = getResources();
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					// The dialog is created first and its buttons are then set on the dialog
					// itself; only Yes starts vodDownload.
					final AlertDialog adlg = builder.create();
					adlg.setTitle(r.getString(R.string.vod_download_title));
					adlg.setMessage(r.getString(R.string.vod_download_msg));
					
					adlg.setButton(DialogInterface.BUTTON_POSITIVE, r.getString(R.string.yes), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							vodDownload();
						}
					});
					
					adlg.setButton(DialogInterface.BUTTON_NEGATIVE, r.getString(R.string.no), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// nothing;
						}
					});

					adlg.show();
				}else {
					Toast.makeText(getActivity(), getResources().getString(R.string.list_not_selected), Toast.LENGTH_SHORT).show();
				}
				break;
			case R.id.btn_back:			
				getFragmentManager().popBackStack();
				break;				
		}		
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// A tap flips the row's own check flag; the adapter then redraws through updateList.
		FileListAdapter.Item item = (FileListAdapter.Item)mVodListAdapter.getItem(position);
		item.check = !item.check;
		updateList();
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position,long id) {
		// A long press sets every row to the opposite of the pressed row's state. Pressing an
		// unchecked row checks all rows, and pressing a checked row clears all, which gives
		// select-all and clear-all.
		FileListAdapter.Item select_item = (FileListAdapter.Item)mVodListAdapter.getItem(position);
		boolean check = select_item.check;
		
		for (int i = 0; i < mVodListAdapter.getCount(); i++) {
			FileListAdapter.Item list_item = (FileListAdapter.Item)mVodListAdapter.getItem(i);
			list_item.check = !check;
		}
		updateList();
		return true;
	}

	private void updateList() {
		try {
			// short delay before refreshing the list
			Thread.sleep(100);
			mVodListAdapter.notifyDataSetChanged();
		} catch (InterruptedException e) {
			Log.e(LOG_TAG, "updateList Exception e=" + e);
			e.printStackTrace();
		}
	}

	public void readHttpVodList() {
		// Empties the visible list at once so stale entries are not shown while the fetch runs.
		mVodListAdapter.clear();
		mVodListAdapter.notifyDataSetChanged();
		AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {
			// Filled on the worker thread; the list's adapter takes its items on the main thread.
			private FileListAdapter mReadList = new FileListAdapter(getActivity());

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				
				// A dialog is created only if none exists, so a reload started while another
				// dialog is up reuses that one.
				if (mProgressDialog == null)
				{
					mProgressDialog = new ProgressDialog(getActivity());
					mProgressDialog.setMessage(getResources().getString(R.string.loading));
					mProgressDialog.setCancelable(false);
					mProgressDialog.show();
				}
			}

			@Override
			protected Boolean doInBackground(Void... params) {
				// Parses into the private mReadList, not the visible adapter, so the shown list is
				// never touched off the main thread.
				boolean ret = readHttpURLVodList(mReadList);
				if (!ret && mProgressDialog != null)
				{
					mProgressDialog.dismiss();
					mProgressDialog = null;
				}
				return ret;
			}

			@Override
			protected void onPostExecute(Boolean result) {
				// Items parsed before an error are still shown; in that case they are unsorted,
				// because sorting runs only after a complete read.
				mVodListAdapter.clear();
				for (int i = 0; i < mReadList.getCount(); i++) {
					mVodListAdapter.add((FileListAdapter.Item) mReadList.getItem(i));
				}
				updateList();
				try {
					if (!result){
						Toast.makeText(getActivity(), getResources().getString(R.string.vod_load_err), Toast.LENGTH_SHORT).show();
					}

				}catch (Exception e){
					Log.e(LOG_TAG, "readHttpVodList() Exception 1");
				}
				// The dismissal is posted to the view's message queue so it runs after the
				// refresh; getView() is null once the view has been destroyed.
				if (getView() != null)
				{
					getView().post(new Runnable() {
						
						@Override
						public void run() {
							if (mProgressDialog != null){
								mProgressDialog.dismiss();
								mProgressDialog = null;
							}	
						}
					});
				}
				
				super.onPostExecute(result);
			}
		};
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Returns false on any read or close error, after adding whatever entries were parsed before
	 * it.
	 */
	private boolean readHttpURLVodList(FileListAdapter listAdapter) {
		InputStream is = null;
		String str_url = "http://" + WinyCamGlobal.CAMERA_HOST + "/filelist.cgi?mmc";
		String play_path = "http://" + WinyCamGlobal.CAMERA_HOST + "/mmc";
		String ftp_path = "/";
		String line;
		BufferedReader bufferedReader = null;

		boolean ret = true;

		try {
			URL url = new URL(str_url);
			HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
			is = urlConnection.getInputStream();
			bufferedReader = new BufferedReader(new InputStreamReader(is));
			while ((line = bufferedReader.readLine()) != null) {
				line = line.trim();
				if (line.length() > 0 && line.charAt(0) != '<' && line.charAt(0) != '.') {
					line = line.replace("<br>", "");
					FileListAdapter.Item item = new FileListAdapter.Item();
					item.name = line;
					item.path = play_path + "/" + line;
					item.ftp_path = ftp_path + "/" + line;
					item.type = mFWManager.getType(item.name);

					// The switch has no default, so a type other than the three is always kept.
					switch(item.type){
						case N:
							// This continue applies to the while loop, so the line is dropped
							// without being added.
							if (!mCbN.isChecked())
								continue;
							break;
						case E:
							if (!mCbE.isChecked())
								continue;
							break;
						case P:
							if (!mCbP.isChecked())
								continue;
							break;
					}
					
					listAdapter.add(item);
				}
			}
			
			// Reached only when the whole listing was read without an exception.
			listAdapter.sortTypeAndIndexDESC();
			
		} catch (SocketException e) {
			Log.e(LOG_TAG, "SocketException 1");
			ret = false;
		} catch (IOException e) {
			Log.e(LOG_TAG, "IOException 1");
			ret = false;
		} catch (RuntimeException e) {
			Log.e(LOG_TAG, "IOException 3");
			ret = false;
		} finally{
			try{
				if (bufferedReader != null){
					bufferedReader.close();
				}
				if (is != null){
					is.close();
				}	
			}catch(IOException e){
				Log.e(LOG_TAG, "bufferdReader close error");
				ret = false;
			}
		}
		return ret;
	}

	/**
	 * Canonical paths resolve ".." and symbolic links before the prefix test. The trailing
	 * separator keeps "/dl" from matching "/dl2/x". With dir "/sdcard/dl" and name "../x.mp4", the
	 * file resolves to "/sdcard/x.mp4", which lacks the prefix "/sdcard/dl/", so the result is
	 * false. Any IOException also yields false.
	 */
	private static boolean isInDirectory(File dir, File file) {
		try {
			String base = dir.getCanonicalPath();
			if (!base.endsWith(File.separator)) {
				base = base + File.separator;
			}
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Returns the HTTP URLs of checked rows in list order and skips rows whose path is null.
	 */
	private ArrayList<String> getCheckedPaths(){
		ArrayList<String> arrUrl = new ArrayList<String>();
		for (int i = 0; i < mVodListAdapter.getCount(); i++) {
			FileListAdapter.Item item = (FileListAdapter.Item)mVodListAdapter.getItem(i);
			if (item.check) {
				String url = item.path;
				if (url != null)
					arrUrl.add(url);
			}
		}
		return arrUrl;
	}
	
	private void vodPlay() {
		Activity activity = getActivity();
		if (activity != null) {
			// The order of these strings fixes the channel index passed in EXTRA_CHANNEL.
			final String []items = {
					getResources().getString(R.string.pl_channel_front),
					getResources().getString(R.string.pl_channel_rear),
				};
			
			AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(activity);
			dlgBuilder.setTitle(getResources().getString(R.string.pl_select_channel));
			
			dlgBuilder.setSingleChoiceItems(items, 0, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					select_video = which;
				}
			});
			
			dlgBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					String [] strarrUrl = new String[getCheckedPaths().size()];
					strarrUrl = getCheckedPaths().toArray(strarrUrl);
					
					Intent intent = new Intent(getActivity(), PlayerActivity.class);
					intent.putExtra(PlayerActivity.EXTRA_SRC, strarrUrl);
					intent.putExtra(PlayerActivity.EXTRA_MODE, PlayerActivity.EXTRA_MODE_VOD);
					intent.putExtra(PlayerActivity.EXTRA_CHANNEL, select_video);
					// Request code 0; the player's reply is handled in onActivityResult by its
					// result code alone.
					startActivityForResult(intent, 0);
					
					select_video = 0;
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

	/**
	 * Processes checked rows in list order. A failure on one file sets ret to -1 and moves on to
	 * the next. Lack of space ends the run with 2, and a user abort ends it with 1.
	 */
	private void vodDownload() {
		AsyncTask<Void, Integer, Integer> task = new AsyncTask<Void, Integer, Integer>() {

			private File		mDstFile;
			// The task object serves as the monitor: the worker waits on it and the overwrite
			// dialog's handlers notify it.
			private Object		mAsyncTaskThis = this;
			// Written by the progress dialog's cancel handlers on the main thread and polled by
			// the worker's copy loop.
			private boolean		abortByUser = false;
			// Starts true and is put back to true after each skipped file, so each file defaults
			// to being downloaded.
			private boolean		overWrite = true;

			// 0 while everything succeeds; once any step sets it to -1, it stays -1 for the rest
			// of the run.
			private int			ret = 0;
			// the scans are sent even when the screen has been left
			private Context		mContext = WinyCamGlobal.getInstance().getContext();
			
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				
		    	// A loading dialog still on screen is replaced by the horizontal download dialog.
		    	if (mProgressDialog != null && mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
					mProgressDialog = null;
				}
		    	
				mProgressDialog = new ProgressDialog(getActivity());
				mProgressDialog.setMessage(getResources().getString(R.string.downloading));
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
				// 선택된 항목들을 get (mVodListAdapter로 부터)
				ArrayList<FileListAdapter.Item> selectedItemList = new ArrayList<FileListAdapter.Item>();
				int count = mVodListAdapter.getCount();
				for (int i = 0; i < count; i++) {
					FileListAdapter.Item item = (FileListAdapter.Item)mVodListAdapter.getItem(i);
					if (item.check) {
						selectedItemList.add(item);
					}
				}
				
				count = selectedItemList.size();
				for (int i = 0; i < count; i++) {
					// The two-value form shows the file counter with a preparing message; the copy
					// loop later sends four values with byte counts.
					publishProgress(i + 1, count);
					FileListAdapter.Item item = selectedItemList.get(i);
					String ftp_path = item.ftp_path;
					String dest_path = WinyCamGlobal.DOWNLOAD_PATH + "/" + item.name;
					File destFile = new File(dest_path);
					// File names come from the camera's listing, so a name that resolves outside
					// DOWNLOAD_PATH is skipped and marks the run as failed.
					if (!isInDirectory(new File(WinyCamGlobal.DOWNLOAD_PATH + "/"), destFile)) {
						Log.e(LOG_TAG, "invalid file name " + item.name);
						ret = -1;
						continue;
					}
					// Kept in a field because the progress text and the main-thread runnables read
					// the current file from here.
					mDstFile = destFile;

					// 여기서 용량 검색
					if (WinyCamGlobal.isNotEnoughSpace()) {
						return 2;
					}
					
					// 파일 중복 확인... skip/overwrite/cancel
					if (destFile.exists()) {
						if (getActivity() != null) {
							// Each of the dialog's three outcomes sets overWrite and then notifies
							// the monitor; the worker stays blocked below until one of them runs.
							getActivity().runOnUiThread(new Runnable() {
								@Override
								public void run() {
									AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
									builder.setTitle(getResources().getString(R.string.vod_download_title));
									String name = mDstFile.getName();
									builder.setMessage(getResources().getString(R.string.vod_dlg_overwrite_msg, name));
									builder.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											overWrite = true;
											synchronized (mAsyncTaskThis) {
												mAsyncTaskThis.notify();
											}
										}
									});
									
									builder.setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											overWrite = false;
											synchronized (mAsyncTaskThis) {
												mAsyncTaskThis.notify();
											}
										}
									});

									builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
										@Override
										public void onCancel(DialogInterface dialog) {
											overWrite = false;
											synchronized (mAsyncTaskThis) {
												mAsyncTaskThis.notify();
											}
										}
									});

									builder.show();
								}
							});

							synchronized (mAsyncTaskThis) {
								try {
									mAsyncTaskThis.wait();
								} catch (InterruptedException e) {
									Log.e(LOG_TAG, "InterruptedException 1");
								}
							}
						} else {
							// No one to ask once the screen has been left: the existing file stays.
							overWrite = false;
						}
					}
					
					// 중복되었다면 넘어가자...
					if (!overWrite) {
						overWrite = true;
						mContext.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + destFile.getAbsolutePath())));
					}else {
						File destDir = destFile.getParentFile();
						if ((destDir != null) && !destDir.exists()) {
							destDir.mkdirs();
						}
						
						BufferedOutputStream filebos = null;
						InputStream ftpbis = null;
						FTPClient ftpclient = new FTPClient();
						long ftpfileSize = 0;
						try {
							// The camera host is logged into anonymously with an empty password. A
							// failed login or a negative reply only sets ret; the listing and
							// transfer are still attempted.
							ftpclient.connect(WinyCamGlobal.CAMERA_HOST);
							boolean loginOk = ftpclient.login("anonymous", "");
							if (!loginOk){
								ret = -1;
								Log.e(LOG_TAG, "[FTP]login failed.");
							}
							
							int reply = ftpclient.getReplyCode();
							if (!FTPReply.isPositiveCompletion(reply)) {
								ret = -1;
								Log.e(LOG_TAG, "[FTP] negative reply.");
							}
							
							// Passive mode makes the phone open the data connection to the camera.
							ftpclient.enterLocalPassiveMode();
							
							// Get FileSize
							FTPFile [] ftpFiles = ftpclient.listFiles(ftp_path);
							// The expected size is taken only when the listing returns exactly one
							// regular file. Otherwise it stays 0, and the length check after the
							// copy never deletes.
							if(ftpFiles.length == 1 && ftpFiles[0].isFile()) {
								ftpfileSize = ftpFiles[0].getSize();
							}else {
								Log.e(LOG_TAG, "[FTP] get filelist error");
								ret = -1;
							}

							filebos = new BufferedOutputStream(new FileOutputStream(destFile));
							ftpclient.setFileType(FTP.BINARY_FILE_TYPE);
							ftpbis = ftpclient.retrieveFileStream(ftp_path);

							// 256 * 512 = 131072 bytes are read per chunk.
							int bufSize = 256*512;
							byte buf[] = new byte[bufSize];
							int len;
							int totalSize = 0;
							
							// Abort is checked after each read, and progress is published before
							// the chunk is written. The first update of a file therefore reports 0
							// bytes, and each later one lags by one chunk. The 10 ms sleep per
							// chunk paces the copy.
							while ((len = ftpbis.read(buf)) >= 0) {
								if (abortByUser) {
									break;
								}
								publishProgress(i + 1, count, totalSize, (int)ftpfileSize);
								filebos.write(buf, 0, len);
								totalSize += len;
								Thread.sleep(10);
							}

						} catch (Exception e) {
							ret = -1;
							Log.e(LOG_TAG, "[FTP] vod download Exception " + e);

						} finally {
							try {
								if (ftpbis != null) {
									ftpbis.close();
								}

								if (filebos != null) {
									filebos.close();
								}
							}catch (IOException e){
								ret = -1;
								Log.e(LOG_TAG, "[FTP]BufferedOutputStream IOException");	
							}

							try {
								// Logout and disconnect happen only if the connection is still
								// open; an error here marks the run as failed.
								if (ftpclient.isConnected()) {
									ftpclient.logout();
									ftpclient.disconnect();
								}
							}catch (Exception e){
								ret = -1;
								Log.e(LOG_TAG, "[FTP] ftpclient disconnect Exception");
							}							
						}
						
						// Removes a partial file. If 5000000 bytes were expected and 2000000 were
						// written before an abort, the file is deleted.
						if (mDstFile.exists() && (ftpfileSize > mDstFile.length())) {
							Log.e(LOG_TAG, "invalid file " + mDstFile.getName() + " delete");
							mDstFile.delete();
						}
						
						// An abort ends the whole run with 1, and the remaining checked files are
						// not attempted. The scan of the deleted path lets the media store drop
						// it.
						if (abortByUser) {
							if (getActivity() != null) {
								getActivity().runOnUiThread(new Runnable() {
									@Override
									public void run() {
										Toast.makeText(getActivity(), getResources().getString(R.string.vod_download_canceled_by_user), Toast.LENGTH_SHORT).show();
										Toast.makeText(getActivity(), getResources().getString(R.string.vod_file_deleted, mDstFile.getName()), Toast.LENGTH_SHORT).show();
									}
								});
							}
							
							mContext.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + destFile.getAbsolutePath())));
							return 1;
						}
						// Because ret is sticky, after one failure no later file in the run gets
						// this scan, even if it downloads completely.
						if (getActivity() != null && ret == 0) {
							getActivity().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + destFile.getAbsolutePath())));
						}else {
							Log.e(LOG_TAG, "Invalid ret = " + ret);
						}
					}
				}
				return ret;
			}
			
			@Override
			protected void onProgressUpdate(Integer... values) {
				try
				{
					// Updates arriving after the dialog has been cleared are ignored.
					if (mProgressDialog != null && mProgressDialog.isShowing()) {
					// 		입력 파라미터 중 values[0]이 current, values[1]은 요청된 비디오의 count이다.
							if (!abortByUser) {
								Resources r = getResources();
								// Values (2, 5, 1048576, 3145728) show "( 2 / 5 )" with the bar's
								// maximum at 3072 KB and progress at 1024 KB.
								if (values.length <= 2) {
									mProgressDialog.setMessage(r.getString(R.string.vod_downloding) + " ( " + values[0] + " / " + values[1]+ " )" + "\n\n" + mDstFile.getName());
									mProgressDialog.setProgressNumberFormat(r.getString(R.string.vod_prepare_downloading));
								}else if (values.length >= 4) {
									mProgressDialog.setMessage(r.getString(R.string.vod_downloding) + " ( " + values[0] + " / " + values[1]+ " )" + "\n\n" + mDstFile.getName());
									mProgressDialog.setProgressNumberFormat("%1d KB / %2d KB");
									mProgressDialog.setMax(values[3] / 1024);
									mProgressDialog.setProgress(values[2] / 1024);
								}
								
							}else {
								// Once abort is flagged, the next update closes the dialog and
								// clears the shared field.
								mProgressDialog.dismiss();
								mProgressDialog = null;
							}
						}
				}catch (Exception ex){
					Log.e(LOG_TAG, "onProgressUpdate Exception ex=" + ex);
				}
			}
			
			@Override
			protected void onPostExecute(Integer result) {
				updateList();

				// A failure shows a toast and reloads the list from the camera.
				if (result < 0) {
					try {
						Log.e(LOG_TAG, "result = " + result);
						if (getActivity() != null) {
							getActivity().runOnUiThread(new Runnable() {
								@Override
								public void run() {
									Toast.makeText(getActivity(), getResources().getString(R.string.download_failed), Toast.LENGTH_SHORT).show();
									readHttpVodList();
								}
							});
						}
					}catch (Exception ex1){
						Log.e(LOG_TAG, "Exception ex1=" + ex1.toString());
					}
					
				} else if (result == 1) {
					// user canceled
				} else if (result == 2) {
					// skipped by space
					if (getActivity() != null) {
						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(getActivity(), getResources().getString(R.string.download_canceled_by_space), Toast.LENGTH_SHORT).show();
							}
						});
					}
				} else if (result == 0) {
					if (getActivity() != null) {
						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(getActivity(), getResources().getString(R.string.vod_downlod_complete), Toast.LENGTH_SHORT).show();
							}
						});
					}
				}
				
				// Clears whichever dialog is still shown, so the next loader creates its own.
				if (mProgressDialog != null && mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
					mProgressDialog = null;
				}
				super.onPostExecute(result);
			}
		};
		
		
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	@Override
	public void onReceiveWifiState(String ssid, NetworkInfo networkInfo) {
		// Callbacks without network info or an SSID are ignored.
		if (networkInfo == null || ssid == null) return;
		
		NetworkInfo.State state = networkInfo.getState();
		Log.d(LOG_TAG, "ssid:" + ssid + " state:"+ state);
		
		// Together, the two tests mean the screen closes whenever the reported SSID is not the
		// camera's, or is the camera's but in the DISCONNECTED state.
		if (!WinyCamGlobal.isConnectedAP(ssid) || (WinyCamGlobal.isConnectedAP(ssid) && state == NetworkInfo.State.DISCONNECTED) ) {	// disconnected
			Log.e(LOG_TAG,"DISCONNECTED!!");
			try {
				if (getActivity() != null) {
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							getFragmentManager().popBackStack();
							Toast.makeText(getActivity(), getResources().getString(R.string.wf_status_disconnected), Toast.LENGTH_SHORT).show();
						}
					});
				}
			} catch (Exception ex) {
				Log.e(LOG_TAG, "Exception " + ex.toString());
			}
		}		
	}
	
	/**
	 * Both remaining callbacks of the receiver interface are not used by this screen.
	 */
	@Override
	public void onReceiveWifiState(boolean connected, String ssid) {
	}

	@Override
	public void onReceiveWifiState(int rssi) {
	}
}
