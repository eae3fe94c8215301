package com.mm.android.avnetsdk.param;

public class AV_IN_Talk {
	public int nTranfer;
	public int nChannelNum;
	/** 1 PCM16, 2 G711A, 4 G711U */
	public int nEncodeType = 1;
	public int nChannelID;
	/** device audio goes here when set, else to the player */
	public DataListener dataListener;
	public Object pUserParam;
	public ConnectStatusListener netWorkListener;
	public TalkStatusListener talkStatusListener;
	public PlayerEventListener playerEventListener;
}
