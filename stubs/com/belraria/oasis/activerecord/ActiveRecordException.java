// Stand-in for the platform's ActiveRecordException: a stored record could not be read or written.
package com.belraria.oasis.activerecord;

public class ActiveRecordException extends Exception {
    public ActiveRecordException(Throwable cause) {
        super(cause);
    }
}
