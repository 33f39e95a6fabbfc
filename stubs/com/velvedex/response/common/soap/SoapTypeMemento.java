// Stand-in for the Impact server's SoapTypeMemento: a plain holder of a new data type's settings.
package com.velvedex.response.common.soap;

public class SoapTypeMemento {
    private String typeSummaryClassName_;
    private String createOrgNodeClassName_;
    private String name_;
    private String imageName_;
    private SoapCorbaTypeCustomization customization_;

    public void setTypeSummaryClassName(String name) {
        typeSummaryClassName_ = name;
    }

    public void setCreateOrgNodeClassName(String name) {
        createOrgNodeClassName_ = name;
    }

    public void setName(String name) {
        name_ = name;
    }

    public String getName() {
        return name_;
    }

    public void setImageName(String name) {
        imageName_ = name;
    }

    public void setSoapCorbaTypeCustomization(SoapCorbaTypeCustomization customization) {
        customization_ = customization;
    }

    public SoapCorbaTypeCustomization getSoapCorbaTypeCustomization() {
        return customization_;
    }
}
