package com.valrovo.android;

import android.os.Bundle;

import org.apache.cordova.CordovaActivity;

public class Valrovo extends CordovaActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Loads the start page that config.xml names.
		loadUrl(launchUrl);
	}
}
