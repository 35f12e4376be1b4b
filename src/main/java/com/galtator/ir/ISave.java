/*
 * Persistence pair, implemented by ETManager to write and reread its device.
 */
package com.galtator.ir;

public interface ISave
{
	void save();
	void load();
}
