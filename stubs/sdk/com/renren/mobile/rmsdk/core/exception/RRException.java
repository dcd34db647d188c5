// Stand-in for the Renren SDK's RRException.
package com.renren.mobile.rmsdk.core.exception;

public class RRException extends Exception {

    private static final long serialVersionUID = 1L;

    public RRException(String message) {
        super(message);
    }
}
