/*
 * Declares an empty interface: implementing it requires no methods.
 */
package com.galtator.ir;

public interface ICallBack {
}
