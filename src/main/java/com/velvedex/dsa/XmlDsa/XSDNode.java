/*
 * Mutable schema node that starts with a null parent and empty child and attribute lists, which
 * the add and set methods then fill. Children and the parent are held as name strings, not node
 * objects.
 */
package com.velvedex.dsa.XmlDsa;

import java.util.ArrayList;
import java.util.List;

public class XSDNode implements SchemaNodeIfc
{

	private String nodeName_ ;
	private String parentNode_ ;
	private String model_ ;
	private List childList_ ;
	private ArrayList attrList_;

	XSDNode(String name)
	{
		nodeName_ = name;
		parentNode_ = null;
		childList_ = new ArrayList();
		attrList_ = new ArrayList() ;
	}

	/**
	 * Keeps the given list itself rather than a copy, so later addChild calls append to the
	 * caller's list.
	 */
	public void setChildren(List children)
	{
		childList_ = children;
	}

	public void addChild(String child)
	{
		childList_.add(child) ;
	}

	public void addAttribute(SchemaAttribute sAttr)
	{
		attrList_.add(sAttr) ;
	}

	public void setParent(String parent)
	{
		parentNode_ = parent;
	}

	public String getName()
	{
		return nodeName_;
	}

	public String getParent()
	{
		return parentNode_;
	}

	/**
	 * Returns the internal list, so changes made by callers alter this node.
	 */
	public List getAttributes()
	{
		return attrList_ ;
	}

	public List getChildren()
	{
		return childList_;
	}

}
