/*
 * Declares a class that has no fields or methods.
 */
package com.eldano.jhaven.admin.ui.state;

public class AdminStateEngine{
	
}
