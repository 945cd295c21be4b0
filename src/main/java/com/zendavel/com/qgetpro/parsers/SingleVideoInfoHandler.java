package com.zendavel.com.qgetpro.parsers;

import com.zendavel.com.qgetpro.datatype.YoutubeVideoData;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads the first <entry> of a YouTube gdata v2 video reply (Atom):
 * <ul>
 * <li>the entry's own <title> (a direct child of <entry>) gives the title;</li>
 * <li>the first <media:thumbnail url="..."> in the entry gives the thumbnail, and the one with
 * the largest width x height (attributes width and height) the largest thumbnail.</li>
 * </ul>
 * Works with and without namespace processing. getVideo() is null when no entry was read.
 */
public class SingleVideoInfoHandler extends DefaultHandler {
	private YoutubeVideoData video = null;
	private int depth = 0;
	/** Depth of the entry being read, -1 outside it. */
	private int entryDepth = -1;
	private StringBuilder titleText = null;
	private boolean hasThumbnail = false;
	private long largestArea = -1;

	public YoutubeVideoData getVideo() {
		return video;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		depth++;
		String name = localName(localName, qName);
		if (video == null && name.equals("entry")) {
			video = new YoutubeVideoData();
			entryDepth = depth;
		} else if (entryDepth != -1 && depth == entryDepth + 1 && name.equals("title")) {
			titleText = new StringBuilder();
		} else if (entryDepth != -1 && name.equals("thumbnail")) {
			String url = attributes.getValue("url");
			if (url == null) {
				return;
			}
			if (!hasThumbnail) {
				video.setThumbnail(url);
				hasThumbnail = true;
			}
			long area = (long) toInt(attributes.getValue("width")) * toInt(attributes.getValue("height"));
			if (area > largestArea) {
				video.setlargestThumbnail(url);
				largestArea = area;
			}
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		if (titleText != null) {
			titleText.append(ch, start, length);
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		if (titleText != null && depth == entryDepth + 1) {
			video.setTitle(titleText.toString().trim());
			titleText = null;
		} else if (depth == entryDepth) {
			entryDepth = -1;
		}
		depth--;
	}

	private static String localName(String localName, String qName) {
		if (localName != null && localName.length() > 0) {
			return localName;
		}
		return qName.substring(qName.indexOf(':') + 1);
	}

	private static int toInt(String value) {
		try {
			return Integer.parseInt(value);
		} catch (Exception e) {
			return 0;
		}
	}
}
