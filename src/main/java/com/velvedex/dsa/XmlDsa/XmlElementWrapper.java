/*
 * Holds the attribute map of one XML element; populate copies each entry into a wrapper variable
 * under its alias name. Links to other types are found by decoding the super bag, node and cache
 * ids from the wrapper's key. That super bag is then asked for the linked wrappers.
 */
package com.velvedex.dsa.XmlDsa;

import com.velvedex.response.corbadsa.FieldConstraints;
import com.velvedex.response.dsamediator.AbstractMediatorWrapper;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class XmlElementWrapper extends AbstractMediatorWrapper 
{

    private Map attrValList_;

    public XmlElementWrapper(XmlElementBag localBag, String mediatorBagName, String key, FieldConstraints fieldConstraints , Map attrValList) throws Exception {
	super(localBag, mediatorBagName, key, fieldConstraints);
	XmlDsaDebug.println("XmlElementWrapper constructor with key" + key + " typeName " + mediatorBagName);
	// The map is kept as given and is read only when populate runs.
	attrValList_ = attrValList;
	setCorbaOrgNodeIdentifier(getCorbaOrgNodeIdentifier());
    }


    public AbstractMediatorWrapper[] getWrapperLinks(String targetBagName, String targetAlias, FieldConstraints unused) {
	XmlDsaDebug.println("XmlElementWrapper.getWrapperLinks for targetType " + targetBagName);

	//The super bag, node and cache ids are all encoded in the key
	String superBagName = XmlSuperBag.getSuperBagFromKey(this.getKey());
	String nodeId = XmlSuperBag.getNodeIdFromKey(this.getKey());
	String cacheId = XmlSuperBag.getCacheIdFromKey(this.getKey());

	XmlSuperBag queryBag = (XmlSuperBag)this.getMediator().getMediatorBag(superBagName);
	return queryBag.getXmlLinkWrappers(getCorbaTypeName(),nodeId,targetBagName, cacheId);
    }

    public String getComputedDisplayName() {
	return getCorbaTypeName();
    }

    XmlConnection getConnection() throws Exception {
	return ((XmlElementBag)getMediatorBag()).getConnection();
    }

public void release() {

}

 /**
  * Keys and values are cast to String, so the map must hold only strings. For example, attribute
  * "xsi:type" is stored as variable "xsi_type".
  */
 public void populate() throws Exception
    {
	String attName = null;
	String attValue = null;
	Set attrNames = attrValList_.keySet();

	for (Iterator i = attrNames.iterator(); i.hasNext(); ) {
	    attName = (String)i.next();
	    attValue = (String)attrValList_.get(attName);
	    setVar(XmlElementBag.getAttributeAliasName(attName),attValue);
	}
    }

}
