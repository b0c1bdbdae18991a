/*
 * Declares one method that returns each implementing object's string identity.
 */
package com.sytetix.library.persistence.bean;

public interface Bean {

	String getIdentity();

}
