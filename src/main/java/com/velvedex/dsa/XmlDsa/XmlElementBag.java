/*
 * Mediator bag for one XML element type. It passes schema questions to its XmlSuperBag and reads
 * element data from whichever super bag a key names. A key encodes a super bag name, a cache id
 * and a node id. getAllWrappers builds keys with makeKeyFromFields and getWrapperFromKey splits
 * them again, so each wrapper returned by the first can later be found by key. Attribute names are
 * exposed with colons replaced by underscores.
 */
package com.velvedex.dsa.XmlDsa;

import com.velvedex.response.corbadsa.FieldConstraints;
import com.velvedex.response.dsamediator.AbstractMediatorBag;
import com.velvedex.response.dsamediator.AbstractMediatorWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class XmlElementBag extends AbstractMediatorBag
{

    private String typeName_;
    private XmlSuperBag superBag_;
    private HashMap attrNameMapList_;

    XmlElementBag(XmlMediator sourceMediator, String mediatorBagname, XmlSuperBag superBag) {
	super(sourceMediator);
	typeName_ = mediatorBagname;
	superBag_ = superBag;
    }

    public String[] getPotentialLinkTypes() {
	return superBag_.getPotentialLinkTypesForNode(typeName_);
    }

    /**
     * Each name is rewritten in place in the array returned by the super bag, so "xml:lang"
     * becomes "xml_lang".
     */
    public String[] getAvailableFields() {
	String[] tempAttrList = superBag_.getAttributeList(typeName_);
	for (int i = 0;i < tempAttrList.length ;i++) {
	    tempAttrList[i] = getAttributeAliasName(tempAttrList[i]);
	}
	return tempAttrList;
    }

    public String getCorbaTypeName() {
	return this.typeName_;
    }

    public XmlConnection getConnection() throws Exception {
	return superBag_.getConnection();
    }

    /**
     * Only colons change: "a:b:c" gives "a_b_c", and a name without colons comes back unchanged.
     */
    public static String getAttributeAliasName(String attName) {
	return attName.replace(':','_');
    }

    private String  getOriginalName(String alias) {
	return null;
    }


/**
 * The super bag is found by name through the mediator rather than through superBag_, so a key can
 * point at data held by another super bag. Returns null when that bag has no content for the node
 * in the given cache.
 */
public AbstractMediatorWrapper getWrapperFromKey(String key ,FieldConstraints fieldConstraints ) throws Exception {
	XmlDsaDebug.println("XmlElementBag.getWrapperFromKey(): Key is " + key);
	String superBagName = XmlSuperBag.getSuperBagFromKey(key);
	String nodeId = XmlSuperBag.getNodeIdFromKey(key);
	String cacheId = XmlSuperBag.getCacheIdFromKey(key);

	XmlSuperBag queryBag = (XmlSuperBag)this.getMediator().getMediatorBag(superBagName);
	Map attValList = queryBag.getXmlNodeContent(getCorbaTypeName(),nodeId,cacheId);
	XmlElementWrapper returnWrapper = null;
	if (attValList != null) {
	    returnWrapper = new XmlElementWrapper(this,getCorbaTypeName(),key,fieldConstraints,attValList);
	} else {
	XmlDsaDebug.println("XmlElementBag.getWrapperFromKey: No matching node for  " + nodeId + " in bag " + superBagName);
	}
	return returnWrapper;
    }

public AbstractMediatorWrapper[] getWrappersFromFilter(String filter ,FieldConstraints unused) throws Exception {
	XmlDsaDebug.println("XmlElementBag.getWrappersFromFilter(): Filter is" + filter);
	return new AbstractMediatorWrapper[]{};
    }

    /**
     * Builds one wrapper for each node id the super bag lists for this type and cache, and gives
     * each wrapper no field constraints. An empty node list gives an empty array.
     */
    public AbstractMediatorWrapper[] getAllWrappers(String superBagName, String cacheId) throws Exception {

	List retObjs = new ArrayList();

	Map attValList = null;
	XmlSuperBag queryBag = (XmlSuperBag)this.getMediator().getMediatorBag(superBagName);
	Iterator nodeValues = queryBag.getXmlNodes(getCorbaTypeName(),cacheId).iterator();
	String xmlNodeKey = null;
	XmlElementWrapper wrap = null;
	while (nodeValues.hasNext()) {
	    xmlNodeKey = (String)nodeValues.next();
	    attValList = queryBag.getXmlNodeContent(getCorbaTypeName(),xmlNodeKey,cacheId);
	    wrap = new  XmlElementWrapper(this, getCorbaTypeName(), XmlSuperBag.makeKeyFromFields(superBagName,cacheId,xmlNodeKey), null, attValList);
	    retObjs.add(wrap);
	}

	return (AbstractMediatorWrapper[]) retObjs.toArray(new AbstractMediatorWrapper[0]);
    }

}
