/*
 * Checks ETManager saving keys to xml.db in the app's files directory and a fresh manager loading
 * them back. It also checks loading a malformed hex value and ETDevice key matching, lookup and
 * removal.
 */
package com.galtator.ir;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ETManagerTest {

	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * Sets only id, code and value, leaving other fields at their defaults.
	 */
	private static ETKey key(long id, int code, byte[] value) {
		ETKey key = new ETKey();
		key.SetKeyId(id);
		key.SetKey(code);
		key.SetKeyValue(value);
		return key;
	}

	@Test
	public void savedKeysLoadBack() {
		ETDevice device = new ETIRDevice(new TV());
		ETKey power = key(1, 0x20, new byte[] { 10, 50, -3 });
		power.SetKeyName("Power");
		power.SetPos(1.5f, 2.5f);
		power.SetRow(2);
		power.SetUse();
		device.AddKey(power);
		ETKey image = key(2, 0x21, new byte[] { 7 });
		image.SetKeyRes(42);
		device.AddKey(image);
		// A key with no name and no value, to check how nulls are written.
		device.AddKey(key(3, 0x22, null));
		ETManager manager = new ETManager(context);
		manager.addDevice(device);
		manager.save();
		assertTrue(new File(context.getFilesDir(), "xml.db").exists());

		// A separate manager reads only what the first one wrote to the file.
		ETManager loaded = new ETManager(context);
		loaded.load();

		assertEquals(3, loaded.mDevice.GetKeyCount());
		ETKey p = loaded.mDevice.FoundById(1);
		assertEquals("Power", p.GetKeyName());
		assertArrayEquals(new byte[] { 10, 50, -3 }, p.GetKeyValue());
		assertEquals(0x20, p.GetKey());
		assertEquals(2.5f, p.GetY(), 0);
		assertEquals(2, p.GetRow());
		assertTrue(p.isUsed());
		ETKey i = loaded.mDevice.FoundById(2);
		assertTrue(i.isImage());
		assertEquals(42, i.GetKeyRes());
		ETKey n = loaded.mDevice.FoundById(3);
		// A null name loads back as the text "null" and a null value as the single byte 0x30.
		assertEquals("null", n.GetKeyName());
		assertArrayEquals(new byte[] { 0x30 }, n.GetKeyValue());
	}

	@Test
	public void badHexLoadsNullValue() throws Exception {
		// The file is written by hand with value "ZZ", which is not hex.
		FileWriter writer = new FileWriter(new File(context.getFilesDir(), "xml.db"));
		writer.write("<ETDevice><ETKey id=\"5\" name=\"Mute\" x=\"0\" y=\"0\" value=\"ZZ\" key=\"9\""
				+ " row=\"0\" col=\"0\" width=\"0\" height=\"0\" isimage=\"false\" isused=\"false\"/></ETDevice>");
		writer.close();
		ETManager loaded = new ETManager(context);
		loaded.load();
		assertEquals("Mute", loaded.mDevice.FoundById(5).GetKeyName());
		// The key still loads with its other attributes, and its value becomes null.
		assertNull(loaded.mDevice.FoundById(5).GetKeyValue());
	}

	@Test
	public void matchKeyToleranceAndKeysById() {
		ETDevice device = new ETDevice();
		device.AddKey(key(1, 0x20, new byte[] { 50, 10, 100 }));
		device.AddKey(key(2, 0x21, new byte[] { 1 }));
		assertTrue(device.matchKey(0x20, new byte[] { 50, 10, 100 }));
		// Against {50,10,100}, differences of 9 and 4 in the first two bytes still match, and a
		// third byte of 0 against 100 still matches.
		assertTrue(device.matchKey(0x20, new byte[] { 59, 14, 0 }));
		// A difference of 10 in the first byte fails, so 9 is the largest gap that passes there.
		assertFalse(device.matchKey(0x20, new byte[] { 60, 10, 0 }));
		// A different key code never matches, even with identical bytes.
		assertFalse(device.matchKey(0x99, new byte[] { 50, 10, 100 }));

		assertEquals(0x21, device.FoundById(2).GetKey());
		assertNull(device.FoundById(7));
		// Removing an absent id changes nothing, and only the later removal of id 1 drops the
		// count to 1.
		device.RemoveKeyById(7);
		device.RemoveKeyById(1);
		assertEquals(1, device.GetKeyCount());
		assertNull(device.FoundById(1));
	}
}
