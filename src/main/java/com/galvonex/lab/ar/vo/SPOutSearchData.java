/*
 * Value search item that also stores a method string, empty by default.
 */
package com.galvonex.lab.ar.vo;

public class SPOutSearchData extends SPValueData {

	private String mMethod="";

	public void setMethod(String method) {
		this.mMethod = method;
	}
	
	public String getMethod() {
		return mMethod;
	}
	

}
