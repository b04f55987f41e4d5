/*
 * Stand-in for the outside framework's IUser: a signed-in user, known by its id.
 */
package org.ifmc.qms.security.dao;

public interface IUser {

	String getId();
}
