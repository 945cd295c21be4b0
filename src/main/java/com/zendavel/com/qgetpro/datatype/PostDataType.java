/*
 * Holds one form field name and value, sent as a pair.
 */
package com.zendavel.com.qgetpro.datatype;

public class PostDataType {
	public String name = null;
	public String value = null;
	
	public PostDataType(String postName, String postValue) {
		this.name = postName;
		this.value = postValue;
	}
}
