// Stand-in for the Impact platform's AbstractMediator: holds the mediator's bags by their type names.
package com.velvedex.response.dsamediator;

import java.util.HashMap;
import java.util.Map;

public abstract class AbstractMediator {
    private Map bags_ = new HashMap();

    public abstract void initializeMediatorBags();

    public abstract AbstractMediatorConnection getNewConnection() throws Exception;

    public abstract String getFeatureCode();

    public abstract String getVersion();

    public void bindMediatorBag(AbstractMediatorBag bag) {
        bags_.put(bag.getCorbaTypeName(), bag);
    }

    public AbstractMediatorBag getMediatorBag(String name) {
        return (AbstractMediatorBag)bags_.get(name);
    }
}
