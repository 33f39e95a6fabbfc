// Stand-in for the Impact platform's DataContainer: a holder of one map of values.
package com.velvedex.common.util;

import java.util.HashMap;

public class DataContainer {
    private HashMap data_ = new HashMap();

    public void setData(HashMap data) {
        data_ = data;
    }

    public HashMap getData() {
        return data_;
    }
}
