/*
 * Shows the main-stream encoding of the device reached through the login handle from the login
 * screen. One button fetches the encode configurations through AVNewNetSDK.AV_GetEncodeConfig and
 * shows the first entry's format in a toast.
 */
package com.mm.android.avnewnetsdk.activity;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.Toast;

import com.mm.android.avnewnetsdk.AVNewNetSDK;
import com.mm.android.avnewnetsdk.R;
import com.mm.android.avnetsdk.protocolstack.entity.config.Encode;

import java.util.List;
import java.util.Locale;

public class EncodeConfigActivity extends MyActivity {
	
	private Button getConfigBtn;
	private long loginID = 0l; 
	protected int videoStandard;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.encode_config);
		// A missing extra gives 0, which the click handler treats as not logged in.
		loginID = getIntent().getLongExtra("loginid", 0);
		getViewElement();
	}
	
	private void getViewElement() {
		getConfigBtn = findViewById(R.id.get_encode_btn);
		getConfigBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if( loginID ==0 )
				{
					Toast.makeText(EncodeConfigActivity.this, "not login", 2000).show();
					return;
				}
				
				List<Encode> configs = AVNewNetSDK.AV_GetEncodeConfig(loginID, 0);
				// A null or empty list is reported as a failure. Otherwise only the first entry is
				// shown.
				if (configs == null || configs.isEmpty()) {
					Toast.makeText(EncodeConfigActivity.this, "get encode config failed", 2000).show();
					return;
				}
				Encode.Format main = configs.get(0).mainFormat;
				// For width 1280, height 720, fps 25 and bitRate 2048, the toast ends with
				// "1280x720 25fps 2048kbps".
				Toast.makeText(EncodeConfigActivity.this, String.format(Locale.US, "main stream: %s %dx%d %dfps %dkbps",
						main.compression, main.width, main.height, main.fps, main.bitRate), 2000).show();
			}
		});
	}
}
