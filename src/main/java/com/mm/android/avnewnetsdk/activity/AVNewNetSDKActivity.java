/*
 * Login screen that collects the address, port and credentials, and offers a list dialog for
 * picking a device type. Pressing login fills an AV_IN_Login and calls AVNewNetSDK.AV_Login. On a
 * nonzero handle, it opens EncodeConfigActivity and passes the handle as the "loginid" extra. The
 * picked device type is kept in a field shared by the dialog and the login handler.
 */
package com.mm.android.avnewnetsdk.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.mm.android.avnewnetsdk.AVNewNetSDK;
import com.mm.android.avnewnetsdk.R;
import com.mm.android.avnetsdk.param.AV_IN_Login;
import com.mm.android.avnetsdk.param.AV_OUT_Login;

public class AVNewNetSDKActivity extends MyActivity {

	private EditText ip, port, username, password;
	private TextView deviceTypeView;
	private Button loginBtn;
	/**
	 * Labels from R.array.device_type, in the same order as the dialog's choices, so a picked
	 * position maps directly to its label.
	 */
	private String deviceStrs[];
	/**
	 * Index of the chosen device_type entry. It stays 0 until the user picks one.
	 */
	private int deviceType = 0;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		deviceStrs = getResources().getStringArray(R.array.device_type);
		getViewElement();
	}

	@Override
	protected void onDiscont(long lLoginID, String pchDVRIP, int nDVRPort) {
		// Only defers to MyActivity, with no extra handling on disconnect.
		super.onDiscont(lLoginID, pchDVRIP, nDVRPort);
		
	}

	private void getViewElement() {
		ip = findViewById(R.id.editText_server);
		port = findViewById(R.id.editText_server_Port);
		username = findViewById(R.id.editText_server_user);
		password = findViewById(R.id.editText_server_password);
		deviceTypeView = findViewById(R.id.device_type);
		loginBtn = findViewById(R.id.button1);

		deviceTypeView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				new AlertDialog.Builder(AVNewNetSDKActivity.this).setTitle("\ufffd\ufffd\u0461\ufffd\ufffd\ufffd\u8c78\ufffd\ufffd\ufffd\ufffd")
						.setSingleChoiceItems(R.array.device_type, -1, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
								deviceTypeView.setText(deviceStrs[whichButton]);
								if (whichButton != -1) {
									deviceType = whichButton;
								}
								dialog.dismiss();
							}
						}).show();
			}
		});

		loginBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				AV_IN_Login refInParam = new AV_IN_Login();
				AV_OUT_Login refOutParam = new AV_OUT_Login();
				refInParam.deviceType = 3;
				refInParam.strDevIP = ip.getText().toString();
				try {
					// Integer.valueOf rejects blank or non-numeric text such as "80a". That case
					// shows a toast and stops the login before any SDK call.
					refInParam.nDevPort = Integer.valueOf(port.getText().toString());
				} catch (NumberFormatException e) {
					Toast.makeText(AVNewNetSDKActivity.this, "invalid port", 2000).show();
					return;
				}
				refInParam.strUsername = username.getText().toString();
				refInParam.strPassword = password.getText().toString();
				refInParam.deviceType = deviceType;

				// A return of 0 means failure, and any other value is the login handle. The
				// content of refOutParam is not read here.
				long loginHandle = AVNewNetSDK.AV_Login(refInParam, refOutParam);
				if (loginHandle != 0) {
					Toast.makeText(AVNewNetSDKActivity.this, "login success", 2000).show();
					
					Intent intent = new Intent();
					// Stored as a long. EncodeConfigActivity reads it with getLongExtra and treats
					// 0 as not logged in.
					intent.putExtra("loginid", loginHandle);
					intent.setClass(AVNewNetSDKActivity.this, EncodeConfigActivity.class);
					// Uses request code 0. This class defines no onActivityResult, so any result
					// is left to MyActivity.
					startActivityForResult(intent, 0);
				} else {
					Toast.makeText(AVNewNetSDKActivity.this, "login faild", 2000).show();
				}
			}
		});
	}
}
