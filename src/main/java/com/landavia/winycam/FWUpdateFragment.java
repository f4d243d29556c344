package com.landavia.winycam;

import android.app.Fragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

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
			getFragmentManager().popBackStack();
			break;
		}
	}
}
