/*
 * Open, close, offset-based byte read and write, and ioctl on a device, each returning int.
 */
package com.galtator.ir;

public interface ITg {
	   int open() throws Exception; 
       int close() throws Exception;
       int write(byte []data, int offset) throws Exception;
       int read(byte data[], int offset) throws Exception;
       int ioctl(int dev) throws Exception;
}
