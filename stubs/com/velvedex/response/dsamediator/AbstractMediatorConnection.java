// Stand-in for the Impact platform's AbstractMediatorConnection: the base of a mediator's connections.
package com.velvedex.response.dsamediator;

public abstract class AbstractMediatorConnection {
}
