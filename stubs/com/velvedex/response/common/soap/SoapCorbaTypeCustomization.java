// Stand-in for the Impact server's SoapCorbaTypeCustomization: a plain holder.
package com.velvedex.response.common.soap;

public class SoapCorbaTypeCustomization {
    private SoapAbstractDynamicTypeCustomization abstractDynamic_ = new SoapAbstractDynamicTypeCustomization();

    public SoapAbstractDynamicTypeCustomization getSoapAbstractDynamicTypeCustomization() {
        return abstractDynamic_;
    }
}
