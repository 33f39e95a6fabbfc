// Stand-in for the Impact platform's SearchConstraint: one "Name = value" term of a filter.
package com.velvedex.response.dsamediator;

public class SearchConstraint {
    private String variable_;
    private String value_;

    public SearchConstraint(String variable, String value) {
        variable_ = variable;
        value_ = value;
    }

    public String getVariable() {
        return variable_;
    }

    public Object getValue() {
        return value_;
    }
}
