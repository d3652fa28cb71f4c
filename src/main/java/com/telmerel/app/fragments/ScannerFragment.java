/*
 * Shows a camera barcode scanner, with the camera running only between onResume and onPause. The
 * first decoded text is sent as a local ACTION_SCAN broadcast and the top back-stack entry is
 * popped to leave the scanner.
 */
package com.telmerel.app.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.zxing.Result;
import com.telmerel.app.managers.IntentManager;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

/**
 * QR code reader. A decoded text is broadcast as a scan and the reader closes.
 */
public class ScannerFragment extends Fragment implements ZXingScannerView.ResultHandler {

	private ZXingScannerView scannerView;

	@Override
	@Nullable
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		scannerView = new ZXingScannerView(getActivity());
		return scannerView;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Set on each resume, before the camera starts, so a result can be delivered as soon as
		// frames arrive.
		scannerView.setResultHandler(this);
		scannerView.startCamera();
	}

	@Override
	public void onPause() {
		super.onPause();
		scannerView.stopCamera();
	}

	@Override
	public void handleResult(Result result) {
		IntentManager.scan(getActivity(), result.getText());
		getFragmentManager().popBackStack();
	}
}
