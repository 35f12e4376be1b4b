/*
 * Extends ETDevice with an IR source fixed at construction and three int settings, each starting
 * at 0xFF until set.
 */
package com.galtator.ir;

public class ETIRDevice extends ETDevice {

	private int m20 = 0xFF;
	private int m08 = 0xFF;
	private int m10 = 0xFF;
	
	private IR  mIR;
	
	public ETIRDevice(IR ir)
	{
		mIR = ir;
	}
	
	public IR GetIR()
	{
		return mIR;
	}
	
	public void Set20(int value)
	{
		m20 = value;
	    
	}

	public int Get20()
	{
		return m20;
	}

	public void Set08(int value)
	{
		m08 = value;
	}

	public int Get08()
	{
		return m08;
	}

	public void Set10(int value)
	{
		m10 = value;
	}

	public int Get10()
	{
		return m10;
	}
}
