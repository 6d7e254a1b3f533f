/*
 * Fetches an XML document and handles its elements as the SAX parser reports them. parse opens the
 * URL and streams it into the parser, with this object as the handler. Client and app elements are
 * written to the settings, and the engine's IP location is set, the moment each element is read.
 * Server elements are gathered in mServers and stored only in endDocument, so a document that
 * fails part-way never reaches the stored server list. Set the three flags before calling parse,
 * because startElement and endDocument read them while parsing.
 */
package com.dranenor.speedtestengine;

import android.content.Context;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import javax.xml.parsers.SAXParserFactory;

/**
 * Parses the server's config and server list into the stores. A client feed has
 * &lt;client ip lat lon/&gt; and &lt;app latestversion/&gt;; a server list has
 * &lt;server id name sponsor url lat lon/&gt; entries.
 */
public class XmlConfigHandler extends DefaultHandler {
	public static final String SETTING_MY_IP = "MyIp";
	public static final String SETTING_LATEST_VERSION = "LatestVersion";

	/** Whether the stored servers are dropped before the parsed ones are stored. */
	protected boolean mRemoveAllServersFirst = true;
	private boolean mIgnoreServers = false;
	private boolean mCustomClientFeed = false;
	private boolean mParseLocation = true;

	private Context mContext = null;
	private final ArrayList<ServerConfig> mServers = new ArrayList<ServerConfig>();

	public void setIgnoreServers(boolean ignoreServers) {
		mIgnoreServers = ignoreServers;
	}

	public void setCustomClientFeed(boolean customClientFeed) {
		mCustomClientFeed = customClientFeed;
	}

	public void setParseLocation(boolean parseLocation) {
		mParseLocation = parseLocation;
	}

	public void parse(Context context, URL url) throws Exception {
		mContext = context;
		URLConnection connection = url.openConnection();
		// Each timeout is 10000 ms: one covers connecting and the other covers each read.
		connection.setConnectTimeout(10000);
		connection.setReadTimeout(10000);
		InputStream in = connection.getInputStream();
		try {
			SAXParserFactory.newInstance().newSAXParser().parse(in, this);
		} finally {
			// The stream is closed whether parsing finishes or throws.
			in.close();
		}
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		// localName is empty unless the parser is namespace-aware, so qName is used in that case.
		String name = localName != null && localName.length() > 0 ? localName : qName;
		if ("client".equals(name) && mCustomClientFeed) {
			SettingsDb.setSettingString(mContext, SETTING_MY_IP, attributes.getValue("ip"));
			// Only the presence of lat is checked; if lon is absent, parseDouble throws and the
			// parse ends.
			if (mParseLocation && attributes.getValue("lat") != null) {
				SpeedTestEngine.getInstance().setIpLocation(new LatLon(LatLon.Source.IP,
						Double.parseDouble(attributes.getValue("lat")), Double.parseDouble(attributes.getValue("lon"))));
			}
		} else if ("app".equals(name) && mCustomClientFeed) {
			SettingsDb.setSettingString(mContext, SETTING_LATEST_VERSION, attributes.getValue("latestversion"));
		} else if ("server".equals(name) && !mIgnoreServers) {
			// A missing or non-numeric id, lat or lon throws here, which ends the parse before
			// endDocument, so the stored servers stay as they were.
			mServers.add(new ServerConfig(Long.parseLong(attributes.getValue("id")),
					attributes.getValue("name"), attributes.getValue("sponsor"), attributes.getValue("url"),
					Double.parseDouble(attributes.getValue("lat")), Double.parseDouble(attributes.getValue("lon"))));
		}
	}

	@Override
	public void endDocument() {
		// When servers are ignored, the stored list is left untouched.
		if (mIgnoreServers) {
			return;
		}
		// When this flag is false, the parsed servers are added after the servers already stored.
		if (mRemoveAllServersFirst) {
			SpeedTestDB.removeAllServers();
		}
		for (ServerConfig server : mServers) {
			SpeedTestDB.addServer(server);
		}
	}
}
