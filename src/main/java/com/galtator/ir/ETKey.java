/*
 * Describes one key: a key code, an id, the learned byte value, a text name or image resource,
 * screen position, size, grid cell and a used flag.
 */
package com.galtator.ir;

public class ETKey
{
	private byte[] mKeyValue;
	private int mKey;
	/**
	 * key name or res id
	 */
	private String mName;
	private int mResId;
	/**
	 * pos on screen
	 */
	private float mX, mY;
	/**
	 * size
	 */
	private int mHeight, mWidth;
	/**
	 * the location of key in the grid
	 */
	private int mCol = 0;
	private int mRow = 0;
	/**
	 * Set by whichever of SetKeyName or SetKeyRes ran last; TVXML writes res when true and name
	 * otherwise.
	 */
	private boolean mIsImage = false;
	private boolean mIsUsed = false;
	/**
	 * Id matched by ETDevice.FoundById, separate from the key code that Found and matchKey
	 * compare.
	 */
	private long mID;

	public boolean isImage()
	{
		return mIsImage;
	}

	public boolean isUsed()
	{
		return mIsUsed;
	}

	public void SetUse()
	{
		mIsUsed = true;
	}

	public void SetNotUse()
	{
		mIsUsed = false;
	}

	public void SetKeyId(long id)
	{
		mID = id;
	}

	public long GetKeyId()
	{
		return mID;
	}

	public void SetKeyName(String name)
	{
		mIsImage = false;
		mName = name;
	}

	public String GetKeyName()
	{
		return mName;
	}

	public void SetKeyRes(int resId)
	{
		mIsImage = true;
		mResId = resId;
	}

	public int GetKeyRes()
	{
		return mResId;
	}

	public void SetX(float x)
	{
		mX = x;
	}

	public void SetY(float y)
	{
		mY = y;
	}

	public void SetPos(float x, float y)
	{
		mX = x;
		mY = y;
	}

	public float GetX()
	{
		return mX;
	}

	public float GetY()
	{
		return mY;
	}

	public void SetKey(int key)
	{
		mKey = key;
	}

	public int GetKey()
	{
		return mKey;
	}

	/**
	 * Stores the array reference itself, so later changes to the caller's array show through here.
	 */
	public void SetKeyValue(byte[] keyValue)
	{
		mKeyValue = keyValue;
	}

	public byte[] GetKeyValue()
	{
		return mKeyValue;
	}

	public void SetCol(int col)
	{
		mCol = col;
	}

	public void SetRow(int row)
	{
		mRow = row;
	}

	public int GetCol()
	{
		return mCol;
	}

	public int GetRow()
	{
		return mRow;
	}

	public int GetWidth()
	{
		return mWidth;
	}

	public int GetHeight()
	{
		return mHeight;
	}

	public void SetWidth(int width)
	{
		mWidth = width;
	}

	public void SetHeight(int height)
	{
		mHeight = height;
	}

}
