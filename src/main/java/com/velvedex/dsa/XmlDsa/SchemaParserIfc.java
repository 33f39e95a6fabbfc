/*
 * Contract for a schema parser; startParse may throw any Exception, and the other methods look
 * nodes up by name or list them.
 */
package com.velvedex.dsa.XmlDsa;

import java.util.List;

public interface SchemaParserIfc
{

	void startParse() throws Exception ;

	SchemaNodeIfc getNode(String name);

	List getRootNodes();

	List getNodes();
}
