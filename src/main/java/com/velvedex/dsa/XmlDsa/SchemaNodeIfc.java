/*
 * Getter-only view of a schema node: its name, parent name, attribute list and child list.
 */
package com.velvedex.dsa.XmlDsa;

import java.util.List;

public interface SchemaNodeIfc
{

	public String getName();

	public String getParent();

	public List getAttributes();

	public List getChildren();
}
