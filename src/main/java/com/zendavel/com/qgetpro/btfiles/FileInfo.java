package com.zendavel.com.qgetpro.btfiles;

/**
 * A folder or .torrent file of the BT upload list. Category is "folder" or "file"; size and time
 * are File.length() and File.lastModified() as strings.
 */
public class FileInfo {
	private String name = "";
	private String path = "";
	private String size = "";
	private String time = "";
	private String category = "";

	public void setName(String m_name) {
		name = m_name;
	}

	public String getName() {
		return name;
	}

	public void setPath(String m_path) {
		path = m_path;
	}

	public String getPath() {
		return path;
	}

	public void setSize(String m_size) {
		size = m_size;
	}

	public String getSize() {
		return size;
	}

	public void setTime(String m_time) {
		time = m_time;
	}

	public String getTime() {
		return time;
	}

	public void setCategory(String m_category) {
		category = m_category;
	}

	public String getCategory() {
		return category;
	}
}
