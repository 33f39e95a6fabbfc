// Stand-in for the Impact platform's AbstractMediatorBag: a data type of a mediator.
package com.velvedex.response.dsamediator;

import com.velvedex.response.corbadsa.FieldConstraints;

public abstract class AbstractMediatorBag {
    private AbstractMediator mediator_;

    public AbstractMediatorBag(AbstractMediator mediator) {
        mediator_ = mediator;
    }

    public AbstractMediator getMediator() {
        return mediator_;
    }

    public abstract String getCorbaTypeName();

    public abstract String[] getPotentialLinkTypes();

    public abstract String[] getAvailableFields();

    public abstract AbstractMediatorWrapper getWrapperFromKey(String key, FieldConstraints fc) throws Exception;

    public abstract AbstractMediatorWrapper[] getWrappersFromFilter(String filter, FieldConstraints fc) throws Exception;
}
