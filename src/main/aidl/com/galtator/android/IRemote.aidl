package com.galtator.android;

interface IRemote {
	String getVideoByChannel(String cate);
	String getEpgByChannel(String cate);
}
