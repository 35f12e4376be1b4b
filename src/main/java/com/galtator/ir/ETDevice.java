/*
 * Holds a device's settings and key list, finds keys by id or key code, and matchKey checks
 * received bytes against a key's stored value within a per-byte tolerance. TVXML writes this key
 * list to a file and rebuilds it from there.
 */
package com.galtator.ir;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class ETDevice
{
	private static final String TAG = "ETDevice";

	public static final int ETDEVICE_STATE = 0x3000000;
	public static final int ETDEVICE_STATE_STUDYING = ETDEVICE_STATE + 1;
	public static final int ETDEVICE_STATE_STUDY = ETDEVICE_STATE + 2;
	public static final int ETDEVICE_STATE_KNOWN = ETDEVICE_STATE + 3;
	public static final int ETDEVICE_STATE_NONE = ETDEVICE_STATE + 255;

	private String mName;
	private int mType;
	private int mState = ETDEVICE_STATE_NONE;
	private int mResId;
	private int mBrandPos;
	private int mBrandIndex;
	private List<ETKey> mKeyList = new ArrayList<ETKey>();

	public ETDevice()
	{

	}

	public void SetDeviceName(String name)
	{
		mName = name;
	}

	public String GetDeviceName()
	{
		return mName;
	}

	public void SetDeviceType(int type)
	{
		mType = type;
	}

	public int GetDeviceType()
	{
		return mType;
	}

	public void SetDeviceRes(int resId)
	{
		mResId = resId;
	}

	public int GetDeviceRes()
	{
		return mResId;
	}

	public void SetDeviceState(int state)
	{
		mState = state;
	}

	public int GetDeviceState()
	{
		return mState;
	}

	public void AddKey(ETKey key)
	{
		mKeyList.add(key);
	}

	public void RemoveKey(ETKey key)
	{
		mKeyList.remove(key);
	}

	/**
	 * Returns the first key with this id, or null; with duplicate ids the later keys are never
	 * found.
	 */
	public ETKey FoundById(long id)
	{
		int n = getKeyList().size();
		for (int i = 0; i < n; ++i)
		{
			ETKey k = getKeyList().get(i);
			if (k.GetKeyId() == id)
				return k;
		}
		return null;
	}

	/**
	 * Removes only the first key with this id; nothing happens when none matches.
	 */
	public void RemoveKeyById(long id)
	{
		ETKey _key = FoundById(id);
		if (_key != null)
			RemoveKey(_key);
	}

	public int GetKeyCount()
	{
		return mKeyList.size();
	}

	public void SetBrandIndex(int brandIndex)
	{
		mBrandIndex = brandIndex;
	}

	public void SetBrandPos(int brandPos)
	{
		mBrandPos = brandPos;
	}

	public int GetBrandIndex()
	{
		return mBrandIndex;
	}

	public int GetBrandPos()
	{
		return mBrandPos;
	}

	/**
	 * Returns the live list, so changes made by callers alter this device directly.
	 */
	public List<ETKey> getKeyList()
	{
		return mKeyList;
	}

	public ETKey Found(int key)
	{
		ETKey findedKey = null;
		int n = getKeyList().size();
		for (int i = 0; i < n; ++i)
		{
			ETKey k = getKeyList().get(i);
			if (k.GetKey() == key)
			{
				findedKey = k;
				break;
			}
		}
		return findedKey;
	}

	/**
	 * Uses the first key with this code, and values must be at least as long as that key's stored
	 * value.
	 */
	public boolean matchKey(int key, byte[] values)
	{
		ETKey findedKey = null;

		int n = getKeyList().size();
		for (int i = 0; i < n; ++i)
		{
			ETKey k = getKeyList().get(i);
			if (k.GetKey() == key)
			{
				findedKey = k;
				break;
			}
		}

		if (findedKey == null)
			return false;

		byte[] popKeyValue = findedKey.GetKeyValue();
		int nc = 0;

		// count the bytes that lie within the tolerance of the learned value
		for (int i = 0; i < popKeyValue.length; ++i)
		{
			byte f = popKeyValue[i];
			byte t = values[i];
			// The tolerance is the larger of 5 and a fifth of the stored byte; e.g. f=100, t=90
			// gives 10 < 20, a hit. Bytes are signed, so a negative stored byte makes the bound 5.
			if (Math.abs(f - t) < Math.max(5.0, 0.2 * f))
				nc++;
		}
		// Passes when at most one byte misses; e.g. 20 bytes with 19 hits pass and 18 fail.
		if (Math.abs(nc - popKeyValue.length) < 2)
			return true;
		Log.d(TAG, "RecvPopThread not equals");
		return false;
	}
}
