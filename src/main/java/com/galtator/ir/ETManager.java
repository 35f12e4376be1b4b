/*
 * Keeps the current device and saves or loads it as XML through TVXML, at xml.db in the app's
 * files directory.
 */
package com.galtator.ir;

import android.content.Context;

import java.io.File;

public class ETManager implements ISave
{
	public ETDevice mDevice;
	private String mPath;
	private TVXML mXml;

	public ETManager(Context context)
	{
		String path = context.getFilesDir().getPath();
		StringBuilder builder = new StringBuilder(path);
		builder.append(File.separator).append("xml.db");
		mPath = builder.toString();
		if (mXml == null)
			mXml = new TVXML();
	}

	/**
	 * Exceptions are printed and swallowed, so callers get no failure signal; mDevice must be set
	 * before saving.
	 */
	@Override
	public void save()
	{
		try
		{
			mXml.save(mPath, this);
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public void load()
	{
		try
		{
			mXml.load(mPath, this);
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	public void addDevice(ETDevice device)
	{
		mDevice = device;
	}
}
