/*
 * Saves the key list of a manager's device to an XML file and rebuilds a device from it. write
 * turns each ETKey of manager.mDevice into the attributes of one ETKey element inside an ETDevice
 * element. read parses with SAX, and ETHandler builds a new ETIRDevice and hands it to the manager
 * when the ETDevice element closes. load and save each set the file, so read and write use the
 * path of the last such call.
 */
package com.galtator.ir;

import android.util.Xml;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;
import org.xmlpull.v1.XmlSerializer;

public class TVXML
{
	/**
	 * Set by load and save; read needs one of them to have run first.
	 */
	private File m_xml_file = null;

	public TVXML()
	{

	}

	public void load(String xml_path, ETManager manager) throws Exception
	{
		m_xml_file = new File(xml_path);
		// A missing file leaves the manager untouched, so its current device is kept.
		if (!m_xml_file.exists())
		{
			return;
		}
		read(manager);
	}

	public void save(String xml_path, ETManager manager) throws Exception
	{
		m_xml_file = new File(xml_path);
		if (!m_xml_file.exists())
		{
			m_xml_file.createNewFile();
		}

		write(manager);
	}

	/**
	 * manager.mDevice must be non-null. The FileOutputStream truncates the file, so the whole
	 * document is rewritten each time, and the loop body runs once.
	 */
	private void write(ETManager manager) throws Exception
	{
		FileOutputStream fout = null;
		do
		{
			fout = new FileOutputStream(m_xml_file);
			XmlSerializer serializer = Xml.newSerializer();
			serializer.setOutput(fout, "UTF-8");
			serializer.startDocument(null, true);
			serializer
					.setFeature(
							"http://xmlpull.org/v1/doc/features.html#indent-output",
							true);
			ETDevice device = manager.mDevice;
			serializer.startTag(null, "ETDevice");
			List<ETKey> list = device.getKeyList();
			for (ETKey key : list)
			{
				serializer.startTag(null, "ETKey");
				serializer.attribute(null, "id", String.valueOf(key
						.GetKeyId()));
				// Image keys store only res and text keys only name; read uses isimage to choose
				// which one to parse.
				if (key.isImage())
				{
					serializer.attribute(null, "res", String.valueOf(key
							.GetKeyRes()));
				} else
				{
					// A null name is written as the literal text null.
					if (key.GetKeyName() == null)
						serializer.attribute(null, "name", "null");
					else
						serializer.attribute(null, "name", key.GetKeyName());
				}
				serializer
						.attribute(null, "x", String.valueOf(key.GetX()));
				serializer
						.attribute(null, "y", String.valueOf(key.GetY()));
				// Keys with no value get a fixed one-byte value, so the attribute is always
				// present for read to parse as hex.
				if (key.GetKeyValue() != null)
				{
					serializer.attribute(null, "value", ETUtils
							.BytesToHexString(key.GetKeyValue()));
				} else
					serializer.attribute(null, "value", ETUtils
							.BytesToHexString(new byte[] { 0x30 }));
				serializer.attribute(null, "key", String.valueOf(key
						.GetKey()));
				serializer.attribute(null, "row", String.valueOf(key.GetRow()));
				serializer.attribute(null, "col", String.valueOf(key.GetCol()));
				serializer.attribute(null, "width", String.valueOf(key.GetWidth()));
				serializer.attribute(null, "height", String.valueOf(key.GetHeight()));
				serializer.attribute(null, "isimage",
						String.valueOf(key.isImage()));
				serializer.attribute(null, "isused",
						String.valueOf(key.isUsed()));
				serializer.endTag(null, "ETKey");
			}
			serializer.endTag(null, "ETDevice");
			serializer.endDocument();
			serializer.flush();

			fout.flush();
			fout.close();
			break;
		} while (true);
	}

	public void read(ETManager manager) throws Exception
	{
		SAXParserFactory factory = SAXParserFactory.newInstance();
		// Namespace awareness makes SAX fill localName, which ETHandler compares element names
		// against.
		factory.setNamespaceAware(true);
		SAXParser parser = null;
		DefaultHandler handler = null;
		do
		{
			parser = factory.newSAXParser();
			handler = new ETHandler(manager);
			FileInputStream fis = null;
			fis = new FileInputStream(m_xml_file);
			try
			{
				// The stream is closed even if parsing throws; parse errors still reach the
				// caller, and ETManager.load prints them.
				parser.parse(fis, handler);
			} finally
			{
				fis.close();
			}
			break;
		} while (true);
	}

	/**
	 * Builds one device per ETDevice element: startElement creates the device, or a key from its
	 * attributes, and endElement adds the key to the device or passes the device to the manager.
	 * ETKey elements must lie inside an ETDevice element, or mDevice is null when the key is
	 * added.
	 */
	private class ETHandler extends DefaultHandler
	{
		private ETDevice mDevice;
		private StringBuilder builder;
		private ETKey mKey;
		private ETManager mManager;

		public ETHandler(ETManager manager)
		{
			mManager = manager;
		}

		@Override
		public void startDocument() throws SAXException
		{
			super.startDocument();
			builder = new StringBuilder();
		}

		@Override
		public void startElement(String uri, String localName, String qName,
				Attributes attributes) throws SAXException
		{
			super.startElement(uri, localName, qName, attributes);
			if (localName.equals("ETDevice"))
			{
				mDevice = new ETIRDevice(new TV());
			} else if (localName.equals("ETKey"))
			{
				mKey = new ETKey();
				// A missing or malformed numeric attribute throws from these parses and aborts the
				// whole read.
				long id = Long.parseLong(attributes.getValue("id"));
				float x = Float.parseFloat(attributes.getValue("x"));
				float y = Float.parseFloat(attributes.getValue("y"));
				byte [] value = null;
				// A bad hex value is only printed, and parsing goes on with the key's value left
				// null.
				try {
					value = ETUtils.HexStringToBytes(attributes.getValue("value"));
				} catch (Exception e) {
					e.printStackTrace();
				}
				int key = Integer.parseInt(attributes.getValue("key"));
				int col = Integer.parseInt(attributes.getValue("col"));
				int row = Integer.parseInt(attributes.getValue("row"));
				int width = Integer.parseInt(attributes.getValue("width"));
				int height = Integer.parseInt(attributes.getValue("height"));
				boolean isused = Boolean.parseBoolean(attributes
						.getValue("isused"));
				boolean isimage = Boolean.parseBoolean(attributes
						.getValue("isimage"));
				mKey.SetCol(col);
				mKey.SetKey(key);
				mKey.SetKeyId(id);
				// res is parsed only for image keys, matching what write emitted.
				if (isimage)
				{
					int res = Integer.parseInt(attributes.getValue("res"));
					mKey.SetKeyRes(res);
				} else
				{
					String name = attributes.getValue("name");
					mKey.SetKeyName(name);
				}
				mKey.SetKeyValue(value);
				mKey.SetPos(x, y);
				mKey.SetRow(row);
				mKey.SetWidth(width);
				mKey.SetHeight(height);
				if (isused)
					mKey.SetUse();
				else
					mKey.SetNotUse();
			}
			builder.setLength(0);
		}

		@Override
		public void characters(char[] ch, int start, int length)
				throws SAXException
		{
			super.characters(ch, start, length);
			builder.append(ch, start, length);
		}

		@Override
		public void endElement(String uri, String localName, String qName)
				throws SAXException
		{
			super.endElement(uri, localName, qName);
			if (localName.equals("ETKey"))
			{
				mDevice.AddKey(mKey);
			} else if (localName.equals("ETDevice"))
			{
				// addDevice replaces the manager's current device with the parsed one.
				mManager.addDevice(mDevice);
			}
		}
	}
}
