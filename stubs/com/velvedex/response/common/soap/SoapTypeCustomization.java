// Stand-in for the Impact server's SoapTypeCustomization: a plain holder of the type's name.
package com.velvedex.response.common.soap;

public class SoapTypeCustomization {
    private String typeName_;

    public void setTypeName(String name) {
        typeName_ = name;
    }
}
