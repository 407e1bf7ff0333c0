/*
 * Holds one permission name as a string constant for use in code.
 */
package com.cn.selnerix;

public final class Manifest {
	public static final class permission {
		public static final String C2D_MESSAGE = "com.cn.talberel.netsdk.permission.C2D_MESSAGE";
	}
}
