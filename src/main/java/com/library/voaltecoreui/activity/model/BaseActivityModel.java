/*
 * Holds the default values that model subclasses use when a stored value is missing: empty string,
 * zero and false.
 */
package com.library.voaltecoreui.activity.model;

public class BaseActivityModel {
	/*-------------------
	|                   |
	|   Default values  |
	|                   |
	--------------------*/
	protected static final String NO_STRING_VALUE	=	"";
	protected static final Integer NO_INT_VALUE		=	0;
	protected static final Long NO_LONG_VALUE			=	0L;
	protected static final Boolean NO_BOOLEAN_VALUE	=	false;	
}
