/*
 * Snapshots one network interface: its hardware address, its IPv4 address, whether it counts as
 * active, and a priority from its name. NetworkUtils builds these from the system interface list
 * and sorts them with compareTo so wired interfaces come first, then ppp, then wireless.
 */
package com.galtator.android.utils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;

import org.apache.http.conn.util.InetAddressUtils;

public class NetworkCardInfo implements Comparable<NetworkCardInfo> {
	private NetworkInterface networkInterface;
	private InetAddress address;
	private String mac;
	private String ip;
	private boolean active = false;
	private int priority;
	private String name = "undefined";

	public String getName() {
		return name;
	}

	public InetAddress getAddress() {
		return address;
	}

	public String getMac() {
		return mac;
	}

	public String getIp() {
		return ip;
	}

	public NetworkInterface getNetworkInterface() {
		return networkInterface;
	}

	public boolean isActive() {
		return active;
	}

	/**
	 * Reads the interface once here; later changes to the interface are not reflected.
	 */
	public NetworkCardInfo(NetworkInterface networkInterface) {
		super();
		this.networkInterface = networkInterface;
		// 硬件地址是6byte,一般是网卡自带,除非手动设定
		byte[] macBytes = null;
		try {
			macBytes = getHardwareAddr(networkInterface);
		} catch (Exception ex) {
			LogUtils.e("Network", "getMacError from " + networkInterface.getName());
		}
		// mac stays null when no hardware address could be read.
		if (macBytes != null) {
			this.mac = MD5Util.byte2hex(macBytes);
		}
		// Priority by name prefix: eth 3, ppp 2, wlan or wireless 1, anything else 0; the
		// "wireless" test is case-sensitive, the others are not.
		String name = networkInterface.getName();
		if (name != null) {
			if (name.toLowerCase().startsWith("eth")) {
				// 以太网接口
				priority = 3;
			} else if (name.toLowerCase().startsWith("ppp")) {
				// wap接口
				priority = 2;
			} else if (name.toLowerCase().startsWith("wlan") || name.startsWith("wireless")) {
				// wifi接口
				priority = 1;
			}
			this.name = name.toLowerCase();
		} else {
			this.name = "undefined";
		}

		// 每个网卡下会有多个地址,取最后一个非回环的IPv4地址
		for (Enumeration<InetAddress> enumIpAddr = networkInterface.getInetAddresses(); enumIpAddr.hasMoreElements();) {
			InetAddress inetAddress = enumIpAddr.nextElement();
			if (inetAddress != null) {
				String address = inetAddress.getHostAddress();
				boolean ipv4 = InetAddressUtils.isIPv4Address(address);
				if (ipv4 && !inetAddress.isLoopbackAddress()) {
					if (macBytes != null) {
						// 更新地址
						ip = address;
						active = true;
						this.address = inetAddress;
					}
				}
			}
		}
	}

	// 分析MAC地址
	private static final byte[] getHardwareAddr(NetworkInterface netInterface)
			throws SecurityException, NoSuchMethodException, IllegalArgumentException, IllegalAccessException,
			InvocationTargetException {
		// Calls getHardwareAddress by reflection; any failure propagates to the constructor, which
		// logs it and leaves mac null.
		Method m = netInterface.getClass().getMethod("getHardwareAddress");
		m.setAccessible(true);// 不用继承,不用破坏性检查
		return (byte[]) m.invoke(netInterface);
	}

	/**
	 * Higher priority sorts first: with this eth (3) and another wlan (1) the result is 1 - 3 =
	 * -2, so eth comes before wlan.
	 */
	@Override
	public int compareTo(NetworkCardInfo another) {
		// 大的在前
		return another.priority - priority;
	}

	@Override
	public String toString() {
		return networkInterface.getName() + "," + mac + "," + ip;
	}
}
