// Stand-in for the Impact registry's DynamicBindingException: no binding of that name.
package com.velvedex.common.registry;

public class DynamicBindingException extends Exception {
    public DynamicBindingException(String message) {
        super(message);
    }
}
