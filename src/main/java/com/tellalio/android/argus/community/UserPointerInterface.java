/*
 * Contract for a listed user: an id, a name and a changeable visibility flag.
 */
package com.tellalio.android.argus.community;

public interface UserPointerInterface {
	
	String getPointerId();
	
	String getPointerName();
	
	boolean isVisible();
	
	void setVisible(boolean visible);

}
