// Stand-in for the Impact platform's AbstractMediatorWrapper: one data item of a bag, with its fields.
package com.velvedex.response.dsamediator;

import com.velvedex.response.corbadsa.FieldConstraints;

import java.util.Map;
import java.util.TreeMap;

public abstract class AbstractMediatorWrapper {
    private AbstractMediatorBag bag_;
    private String typeName_;
    private String key_;
    private String orgNodeId_;
    private Map vars_ = new TreeMap();

    public AbstractMediatorWrapper(AbstractMediatorBag bag, String typeName, String key, FieldConstraints fc) throws Exception {
        bag_ = bag;
        typeName_ = typeName;
        key_ = key;
    }

    public String getKey() {
        return key_;
    }

    public String getCorbaTypeName() {
        return typeName_;
    }

    public AbstractMediatorBag getMediatorBag() {
        return bag_;
    }

    public AbstractMediator getMediator() {
        return bag_.getMediator();
    }

    public void setVar(String name, Object value) {
        vars_.put(name, value);
    }

    public Object getVar(String name) {
        return vars_.get(name);
    }

    public Map getVars() {
        return vars_;
    }

    public String getCorbaOrgNodeIdentifier() {
        return orgNodeId_ != null ? orgNodeId_ : typeName_ + ":" + key_;
    }

    public void setCorbaOrgNodeIdentifier(String id) {
        orgNodeId_ = id;
    }

    public abstract AbstractMediatorWrapper[] getWrapperLinks(String targetType, String targetKey, FieldConstraints fc);

    public abstract String getComputedDisplayName();

    public abstract void release();

    public abstract void populate() throws Exception;
}
