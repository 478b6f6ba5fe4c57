/*
 * Checked exception that carries only a message, visible in this package.
 */
package com.meltedex.worker;

class RegistrationException extends Exception {
	RegistrationException(String message) {
		super(message);
	}
}
