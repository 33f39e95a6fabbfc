// Stand-in for the Impact registry's DynamicBinding: a binding is the value of
// <product>.<service> in etc/bindings.props.
package com.velvedex.common.registry;

import com.velvedex.response.dblayer.ConfigRepository;

public class DynamicBinding {
    public String getBinding(String product, String service) throws DynamicBindingException {
        String value = ConfigRepository.getProperty("bindings.props", product + "." + service, null);
        if (value == null)
            throw new DynamicBindingException("No binding for " + product + "." + service);
        return value.trim();
    }
}
