package com.galtenex.am.xmlrpc.clientcore;

/**
 * Hands out the URLs of the data protection server's hosts.
 */
public interface IHostUrlFactory {

    /** Thrown when no host of the data protection server can be reached. */
    class NoAvailableHostUrlException extends RuntimeException {

        /**
         * Unchecked, so it passes through calls that declare nothing. It carries no message.
         */
        private static final long serialVersionUID = 1L;
    }
}
