/*
 * Holds a favorite's title, URL and thumbnail bytes, trimming one trailing slash from the URL.
 */
package com.zendavel.com.qgetpro.fdatatype;

public class FavoriteTaskInfo {
	private String title = "";
	private String url = "";
	private byte[] thumb = null;

	public void setTitle(String m_title) {
		title = m_title;
	}

	public void setUrl(String m_url) {
		// For example, "a/b/" becomes "a/b" and "a/b//" becomes "a/b/". An empty string throws
		// StringIndexOutOfBoundsException.
		if(m_url.charAt(m_url.length()-1) == '/')
			url = String.copyValueOf(m_url.toCharArray(), 0, m_url.length()-1);
		else
			url = m_url;
	}

	public void setThumbnail(byte[] m_thumb) {
		thumb = m_thumb;
	}
	
	public String getTitle() {
		return title;
	}

	public String getUrl() {
		return url;
	}

	public byte[] getThumb() {
		return thumb;
	}
}
