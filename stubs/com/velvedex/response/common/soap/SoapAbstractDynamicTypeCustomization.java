// Stand-in for the Impact server's SoapAbstractDynamicTypeCustomization: a plain holder.
package com.velvedex.response.common.soap;

public class SoapAbstractDynamicTypeCustomization {
    private SoapDynamicTypeCustomization dynamic_ = new SoapDynamicTypeCustomization();

    public SoapDynamicTypeCustomization getSoapDynamicTypeCustomization() {
        return dynamic_;
    }
}
