/*
 * Runs only the inherited creation step and sets no layout of its own.
 */
package com.ralvavan.rskompas;

import android.os.Bundle;

public class VideoActivity extends BaseActivity {

		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}


}
