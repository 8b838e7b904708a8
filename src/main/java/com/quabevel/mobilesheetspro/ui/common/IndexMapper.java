/*
 * Maps one integer index to another, as each implementation defines.
 */
package com.quabevel.mobilesheetspro.ui.common;

public interface IndexMapper {
	int mapIndex(int index);
}
