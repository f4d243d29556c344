/*
 * Shows the connected camera's firmware version and uploads a matching firmware file from the
 * download folder. The version comes from the shared FWManager, so setConnectedFW must have been
 * given a non-null value before this view is created. Upload picks a file with checkFirmware,
 * sends it with uploadFirmware on a worker thread, and reports the result in a toast.
 */
package com.landavia.winycam;

import android.app.Fragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;

import kr.co.greenia.widget.SimpleToast;

import vn.com.mirotra.letsview.R;

public class FWUpdateFragment extends Fragment implements View.OnClickListener {
	private static final String LOG_TAG = FWUpdateFragment.class.getSimpleName();

	private FWManager mFWManager;
	private FWVersion mFWVerBlackbox;
	
	private TextView mTvBlackboxVersion;
	private TextView mTvNewFWVersionTitle;
	private Button mBtnUpload;
	private Button mBtnBack;
	
	public FWUpdateFragment() {
		mFWManager = FWManager.getInstance();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_fwupdate, container, false);
		
		mTvBlackboxVersion = (TextView)v.findViewById(R.id.tv_blackbox_version);
		
		/*
		 * New F/W version.
		 */
		mTvNewFWVersionTitle = (TextView)v.findViewById(R.id._tv_new_fw_version_tag);
		mTvNewFWVersionTitle.setVisibility(View.INVISIBLE);
		
		mBtnUpload = (Button)v.findViewById(R.id.btn_upload);
		mBtnUpload.setOnClickListener(this);
		
		mBtnBack = (Button)v.findViewById(R.id.btn_back);
		mBtnBack.setOnClickListener(this);
		
		
		mFWVerBlackbox = mFWManager.getConnectedFW();
		mTvBlackboxVersion.setText(mFWVerBlackbox.toString());
		
		String project = WinyCamGlobal.getConnectedProjectName();
		int index = WinyCamGlobal.getIdxByProject(project);
		Log.i(LOG_TAG, "connected project = "+project+", idx = "+index);
		
		return v;
	}

	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			// Returns to the previous screen on the back stack.
			getFragmentManager().popBackStack();
			break;
		case R.id.btn_upload: {
			final SimpleToast toast = SimpleToast.getInstance(getActivity());
			File fwFile = null;
			// Takes the first file in the download folder whose project matches the connected
			// camera; listFiles gives no guaranteed order, so with several matches the choice is
			// not fixed.
			for (File f : new File(WinyCamGlobal.DOWNLOAD_PATH).listFiles()) {
				if (mFWManager.checkFirmware(f.getName())) {
					fwFile = f;
					break;
				}
			}
			if (fwFile == null) {
				toast.showToast(getResources().getString(R.string.fw_not_exist));
				break;
			}
			
			final File uploadFile = fwFile;
			// The FTP network I/O runs off the main thread; the result is posted back with
			// runOnUiThread because the toast touches views.
			new Thread(new Runnable() {
				@Override
				public void run() {
					final boolean ret = mFWManager.uploadFirmware(uploadFile);
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							toast.showToast(getResources().getString(ret ? R.string.fw_upload_succeed : R.string.fw_upload_failed));
						}
					});
				}
			}).start();
			break;
		}
		}
	}
}
