// Stand-in for the Impact cluster's bootstrapper: hands out the registry stand-in.
package com.velvedex.response.broker.cluster;

import com.velvedex.common.registry.DynamicBinding;

public class UddiClusterBootStrapper {
    public static DynamicBinding createDynamicBinding() {
        return new DynamicBinding();
    }
}
