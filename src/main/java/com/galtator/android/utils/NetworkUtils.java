/*
 * Static network helpers built on NetworkCardInfo: listing active interfaces, detecting a change
 * in their MAC-to-IP pairs, checking connectivity, a device id taken from the top-priority
 * interface's MAC, and an IPv4-to-IPv6-style string. Two static caches are kept: netCards, filled
 * once by ifConfig until reIfConfig clears it, and lastNetCards, the MAC-to-IP snapshot that
 * isChange compares against and replaces.
 */
package com.galtator.android.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;

public class NetworkUtils {
	private static final String TAG = "Network";
	/**
	 * Cache of all interfaces, active or not, sorted by priority; filled only when empty.
	 */
	private static final ArrayList<NetworkCardInfo> netCards = new ArrayList<NetworkCardInfo>();
	/**
	 * MAC-to-IP snapshot from the last detected change; starts empty.
	 */
	private static final HashMap<String, String> lastNetCards = new HashMap<String, String>();
	private static final Object mutex = new Object();

	public synchronized static void refresh(ArrayList<NetworkCardInfo> lastCards) {
		lastNetCards.clear();
		for (int i = 0; i < lastCards.size(); i++) {
			NetworkCardInfo child = lastCards.get(i);
			lastNetCards.put(child.getMac(), child.getIp());
		}
	}

	/**
	 * An error while listing interfaces ends the scan and returns what was collected so far,
	 * sorted by priority.
	 */
	public static ArrayList<NetworkCardInfo> getActiveCards() {
		ArrayList<NetworkCardInfo> list = new ArrayList<NetworkCardInfo>();
		try {
			Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
			while (en.hasMoreElements()) {
				NetworkInterface intf = en.nextElement();
				NetworkCardInfo netCardInfo = new NetworkCardInfo(intf);
				if (netCardInfo.isActive()) {
					list.add(netCardInfo);
				}
			}
		} catch (Exception ex) {

		}
		Collections.sort(list);
		return list;
	}

	/**
	 * Whether the address is one of this machine's own, so that a packet from it came from this box.
	 */
	public static boolean isLocalAddress(InetAddress address) throws SocketException {
		return address.isLoopbackAddress() || NetworkInterface.getByInetAddress(address) != null;
	}

	public static boolean isChange() {
		synchronized (mutex) {

			try {
				mutex.wait(60 * 1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			ArrayList<NetworkCardInfo> netcards = getActiveCards();
			boolean change = false;
			// A different card count is a change even when every remaining MAC and IP matches.
			if (lastNetCards.values().size() != netcards.size()) {
				change = true;
			}
			for (int i = 0; i < netcards.size() && !change; i++) {
				NetworkCardInfo child = netcards.get(i);
				if (!lastNetCards.containsKey(child.getMac())) {
					change = true;
				} else if (!lastNetCards.get(child.getMac()).equals(child.getIp())) {
					change = true;
				}
			}
			if (change) {
				refresh(netcards);
			}

			return change;
		}
	}

	/**
	 * 清除缓存,重新获取网卡配置信息
	 */
	public static final void reIfConfig() {
		LogUtils.d(TAG, "re ifconifg");
		netCards.clear();
	}

	/**
	 * Any connected entry from ConnectivityManager answers true; otherwise falls back to scanning
	 * interfaces for an active one.
	 */
	public static boolean isConnected(Context mContext) {
		ConnectivityManager cManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cManager == null) {
			return false;
		}
		NetworkInfo[] infos = cManager.getAllNetworkInfo();
		if (infos != null) {
			for (int i = 0; i < infos.length; i++) {
				if (infos[i].getState() == NetworkInfo.State.CONNECTED) {
					return true;
				}
			}
		}
		try {
			return isActive();
		} catch (Exception ex) {
			LogUtils.d(TAG, "is Active Error" + ex.getMessage());
		}
		return false;
	}

	// 检测ifconfig
	private static void ifConfig() throws SocketException {
		if (netCards.size() == 0) {
			Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
			while (en.hasMoreElements()) {
				NetworkInterface intf = en.nextElement();
				NetworkCardInfo netCardInfo = new NetworkCardInfo(intf);
				netCards.add(netCardInfo);
			}
			Collections.sort(netCards);
			for (int i = 0; i < netCards.size(); i++) {
				LogUtils.d(TAG, netCards.get(i).toString());
			}
		}
	}

	// 判断是否连接网络
	private static boolean isActive() throws SocketException {
		Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
		while (en.hasMoreElements()) {
			NetworkInterface intf = en.nextElement();
			NetworkCardInfo netCardInfo = new NetworkCardInfo(intf);
			LogUtils.d(TAG, netCardInfo.toString());
			if (netCardInfo.isActive()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 获取唯一编号
	 */
	public final synchronized static String getUuid(Context mContext) {
		try {
			ifConfig();
		} catch (SocketException e) {
			e.printStackTrace();
		}
		if (netCards.size() == 0) {
			return "88888888";
		}
		return netCards.get(0).getMac();
	}

	/**
	 * 加上固定前辍,生成一个虚拟Ipv6地址
	 */
	public static final String ipv4ToIpv6(String ipv4) {
		String[] str = ipv4.split("\\.");
		StringBuffer buffer = new StringBuffer("0000:0000:0000:0000:0000:0000");
		for (int i = 0; i < str.length; i++) {
			String s = Integer.toHexString(Integer.parseInt(str[i]));
			if (s.length() < 2) {
				s = "0" + s;
			}
			if (i % 2 == 0) {
				buffer.append(":");
			}
			buffer.append(s.toUpperCase());
		}
		return buffer.toString();
	}

}
