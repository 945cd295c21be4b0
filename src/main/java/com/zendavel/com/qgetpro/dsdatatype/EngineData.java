package com.zendavel.com.qgetpro.dsdatatype;

/**
 * One BT search engine of the engine list reply; btSearchEnable is the reply's top-level flag
 * ("0" = BT search disabled), copied into every entry.
 */
public class EngineData {
	public String engineName = "";
	public String version = "";
	public String checked = "";
	public String btSearchEnable = "";
}
