/*
 * Holds one schema attribute's name, type name, default value and value; of these, only the name
 * has a getter.
 */
package com.velvedex.dsa.XmlDsa;

public class SchemaAttribute
{

	private String typeName_ ;
	private String attrName_ ;
	private String defValue_ ;
	private String value_ ;

	SchemaAttribute(String name, String type, String defval, String value)
	{
		typeName_ = type;
		attrName_ = name;
		defValue_ = defval ;
		value_ = value ;
	}

	public String getName()
	{
		return attrName_ ;
	}

}
