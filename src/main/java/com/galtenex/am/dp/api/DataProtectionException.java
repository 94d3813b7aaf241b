/*
 * Defines one unchecked exception family for data protection failures: because the base extends
 * RuntimeException, callers need not declare it, yet the interface's throws clauses can list the
 * subtypes. Four static nested subclasses each repeat the base's three constructors, so a caller
 * can catch a specific failure kind first and the base type last.
 */
package com.galtenex.am.dp.api;

/**
 *
 * Base Exception Class for DataProtection classes.
 *
 *
 */
public class DataProtectionException extends RuntimeException {

	/**
	 * Fixed at 1; changing it makes previously serialized instances fail to deserialize.
	 */
	private static final long serialVersionUID = 1L;
	// base exception

	public DataProtectionException(String message) {
		super(message);
	}

	/**
	 * Per Throwable, the message then becomes the cause's toString, or null when the cause is
	 * null.
	 */
	public DataProtectionException(Throwable cause) {
		super(cause);
	}

	public DataProtectionException(String message, Throwable cause) {
		super(message, cause);
	}
	// detailed exceptions

	static public class SessionKeyException extends DataProtectionException {

		private static final long serialVersionUID = 1L;

		public SessionKeyException(String message, Throwable cause) {
			super(message, cause);
		}

		public SessionKeyException(String message) {
			super(message);
		}

		public SessionKeyException(Throwable cause) {
			super(cause);
		}
	}

	/**
	 * Subclasses add no state; they differ from the base only by type, so failures are told apart
	 * purely by catch clause.
	 */
	static public class InputException extends DataProtectionException {

		private static final long serialVersionUID = 1L;

		public InputException(String message, Throwable cause) {
			super(message, cause);
		}

		public InputException(String message) {
			super(message);
		}

		public InputException(Throwable cause) {
			super(cause);
		}
	}

	static public class OperationException extends DataProtectionException {

		private static final long serialVersionUID = 1L;

		public OperationException(String message, Throwable cause) {
			super(message, cause);
		}

		public OperationException(String message) {
			super(message);
		}

		public OperationException(Throwable cause) {
			super(cause);
		}
	}

	static public class CipherException extends DataProtectionException {

		private static final long serialVersionUID = 1L;

		public CipherException(String message, Throwable cause) {
			super(message, cause);
		}

		public CipherException(String message) {
			super(message);
		}

		public CipherException(Throwable cause) {
			super(cause);
		}
	}
}
