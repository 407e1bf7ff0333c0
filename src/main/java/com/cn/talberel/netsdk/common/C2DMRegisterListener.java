/*
 * Callback interface that hands a registration id string to its implementer.
 */
package com.cn.talberel.netsdk.common;

public interface C2DMRegisterListener {
	
	public void getRegisiterId(String id);

}
