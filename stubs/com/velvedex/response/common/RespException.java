// Stand-in for the Impact platform's RespException: the error the server's classes throw.
package com.velvedex.response.common;

public class RespException extends Exception {
    public RespException(String message) {
        super(message);
    }
}
