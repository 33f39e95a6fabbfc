// Stand-in for the Impact server's SoapDynamicTypeCustomization: a plain holder of the type's data source.
package com.velvedex.response.common.soap;

public class SoapDynamicTypeCustomization {
    private String dataSourceName_;
    private SoapTypeCustomization type_ = new SoapTypeCustomization();

    public void setDataSourceName(String name) {
        dataSourceName_ = name;
    }

    public String getDataSourceName() {
        return dataSourceName_;
    }

    public SoapTypeCustomization getSoapTypeCustomization() {
        return type_;
    }
}
