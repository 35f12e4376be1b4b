/*
 * Finds a UsbDevice and builds ITg handles for it, either set up with a manager, callback and
 * server, or bare.
 */
package com.galtator.ir;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.galtator.android.AdotServer;

public interface IUsbHelper {
	UsbDevice getUsbDevice(Context context);
	ITg initETUSB(Context context,UsbDevice device,UsbManager manager,ICallBack callback,AdotServer server);
	ITg newInstanceETUSB(Context context,UsbDevice device);
}
