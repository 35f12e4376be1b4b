/*
 * Checks how DeviceUtils derives the box id and box name, including the channel metadata case, and
 * NetworkUtils.ipv4ToIpv6.
 */
package com.galtator.android.utils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceManager;

import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeviceUtilsTest {

	@Test
	public void boxIdIsFirstCardMacAndKept() throws Exception {
		// Rebuilds the expected id the way the test expects DeviceUtils to do it. Network cards
		// are sorted and the first card's MAC is hex-encoded. The result is "88888888" when there
		// is no card and null when the first card has no MAC.
		ArrayList<NetworkCardInfo> cards = new ArrayList<NetworkCardInfo>();
		Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
		while (en.hasMoreElements()) {
			cards.add(new NetworkCardInfo(en.nextElement()));
		}
		Collections.sort(cards);
		String expected = "88888888";
		if (!cards.isEmpty()) {
			byte[] mac = cards.get(0).getNetworkInterface().getHardwareAddress();
			expected = mac == null ? null : MD5Util.byte2hex(mac);
		}
		Context context = RuntimeEnvironment.getApplication();

		String uuid = DeviceUtils.getUuid(context);

		assertEquals(expected, uuid);
		// A real id must also be stored under TVID in the default preferences.
		if (uuid != null && !"88888888".equals(uuid)) {
			assertEquals(uuid, PreferenceManager.getDefaultSharedPreferences(context).getString("TVID", ""));
		}
		String boxName = DeviceUtils.getBoxName(context);
		// The suffix is "_" plus the id's last four characters, only for ids of length 6 or more.
		String suffix = uuid != null && uuid.length() >= 6 ? "_" + uuid.substring(uuid.length() - 4) : "";
		assertEquals("TV" + suffix, boxName);
	}

	@Test
	public void boxNameSuffixAndIpv6() {
		Context context = RuntimeEnvironment.getApplication();
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("TVID", "0A1B2C3D4E5F").commit();
		// "0A1B2C3D4E5F" has 12 characters, so the name gets the suffix "_4E5F".
		assertEquals("TV_4E5F", DeviceUtils.getBoxName(context));
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("TVID", "12345").commit();
		// "12345" has 5 characters, too short for a suffix.
		assertEquals("TV", DeviceUtils.getBoxName(context));
		// Each octet becomes two hex digits after six zero groups: 192, 168 gives C0A8, and 1, 2
		// gives 0102.
		assertEquals("0000:0000:0000:0000:0000:0000:C0A8:0102", NetworkUtils.ipv4ToIpv6("192.168.1.2"));
		assertEquals("0000:0000:0000:0000:0000:0000:7F00:0001", NetworkUtils.ipv4ToIpv6("127.0.0.1"));

		// With "channel" metadata "shop" and the "prd" preference set, the test expects the name
		// to be the prd text's first word and the key to be 4128.
		Bundle metaData = new Bundle();
		metaData.putString("channel", "shop");
		shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).applicationInfo.metaData = metaData;
		context.getSharedPreferences("prd", Context.MODE_PRIVATE).edit().putString("prd", "Skyworth E6").commit();
		assertEquals("Skyworth", DeviceUtils.getBoxName(context));
		assertEquals(4128, DeviceUtils.getAdotKey(context));
	}
}
