package com.mm.android.avnewnetsdk.activity;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.Toast;

import com.mm.android.avnewnetsdk.R;

public class EncodeConfigActivity extends MyActivity {
	
	private Button getConfigBtn;
	private long loginID = 0l; 
	protected int videoStandard;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.encode_config);
		loginID = getIntent().getLongExtra("loginid", 0);
		getViewElement();
	}
	
	private void getViewElement() {
		getConfigBtn = (Button) findViewById(R.id.get_encode_btn);
		getConfigBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if( loginID ==0 )
				{
					Toast.makeText(EncodeConfigActivity.this, "not login", 2000).show();
					return;
				}
				
				
			}
		});
	}
}
