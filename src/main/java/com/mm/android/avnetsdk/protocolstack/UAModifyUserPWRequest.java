/*
 * Builds the frame for a user password change. The four text fields are joined into a
 * colon-separated UTF-8 body, which is placed after a fixed-length header. The header holds a
 * marker byte, the body length at offset 4 and a one-byte type code at offset 8.
 */
package com.mm.android.avnetsdk.protocolstack;

import com.mm.android.avnetsdk.utilty.ExtByte;

import java.io.UnsupportedEncodingException;
import java.util.Locale;

public class UAModifyUserPWRequest implements IPDU{
	
	/**
	 * account.
	 */
	public String accountName;	
	/**
	 * account old password.
	 */
	public String oldPassword;
	/**
	 * account new password.
	 */
	public String newPassword;
	/**
	 * check password.
	 */
	public String checkPassword;
	
	public int mType;
	
	public UAModifyUserPWRequest(int type)
	{
		super();
		this.mType = type;
	}
	
	@Override
	public byte[] Serialize() {
		byte[] body = null;
		try {
			// A null field is written as the text null. For example, "admin:old:new:new" gives a
			// 17-byte body.
			body = String.format(Locale.US, "%s:%s:%s:%s", accountName,oldPassword,newPassword,checkPassword).getBytes("utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		// 32-byte header followed by the account/password body
		byte[] data = new byte[NativeProtocolHelper.HEADER_LEN + body.length];
		data[0] = (byte)0xA6;
		// Only the low byte of mType fits here, so a type of 258 is sent as 2.
		data[8] = (byte)mType;	
		ExtByte.DWORD(data, 4, body.length);
		System.arraycopy(body, 0, data, NativeProtocolHelper.HEADER_LEN, body.length);
		return data;
	}

	@Override
	public boolean Deserialize(byte[] serialize) {
		return false;
	}
}
