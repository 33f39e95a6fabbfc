package com.velvedex.dsa.XmlDsa;

import com.velvedex.common.util.Debug;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Per-bag cache of data maps keyed by slot index as a decimal string. A slot value of 0 means
 * free; any other value is that entry's last-use time in millis.
 */
public class XmlDataCacheHandler {
    /**
     * Registry of all handlers, swept by askToCleanCache.
     */
    private static ArrayList cacheHandlerList_ = new ArrayList();

    //Map<String cacheId,Map dataMap>
    private Map cacheIdMapList_;

    //Map<String cacheId,String rootNodeId>
    private Map cacheIdRootNodeMap_;

    //Stores the last use time of each cache entry.The index of the array will
    //be cache id for easy reference.Will grow dynamically but will never reduce in size
    private long[] cacheSlots_;

    private String bagName_;

    public XmlDataCacheHandler(String bagName) {
        bagName_ = bagName;
        cacheIdMapList_ = Collections.synchronizedMap(new HashMap());
        cacheIdRootNodeMap_ = Collections.synchronizedMap(new HashMap());
        // The system property XmlDsa.MaxCacheSlots sets only the starting size, since the array
        // doubles whenever it is full.
        int maxSlots = Integer.getInteger("XmlDsa.MaxCacheSlots").intValue();
        cacheSlots_ = new long[maxSlots];
        for (int i = 0; i < maxSlots; i++) {
            cacheSlots_[i] = 0;
        }
    }

    public String getBagName() {
        return bagName_;
    }

    public String updateXmlDataCache(String rootNodeId,
                                                  Map newDataList) {
        //Clean every bag's cache before taking this one's lock: a thread that
        //held it while waiting for another bag's could deadlock with that bag's
        askToCleanCache();
        synchronized (this) {
            int tempCacheId = -1;
            //Find out a free slot in the cache

            for (int i = 0; i < cacheSlots_.length && tempCacheId == -1; i++) {
                if (cacheSlots_[i] == 0) {
                    tempCacheId = i;
                }
            }
            //Grow if it is not possible to find free slots.

            if (tempCacheId == -1) {
                // Doubling example: with 8 slots all in use the array becomes 16, and the new id
                // is 8, the first slot of the new half.
                long[] temp = new long[2 * cacheSlots_.length];
                Debug.println("XmlDsa: data cache grows to " + temp.length);
                for (int i = 0; i < cacheSlots_.length; i++) {
                    temp[i] = cacheSlots_[i];
                    temp[cacheSlots_.length + i] = 0;
                }
                tempCacheId = cacheSlots_.length;
                cacheSlots_ = temp;
            }

            // The returned id is the slot index, which getData and getRootNode parse back to an
            // int.
            cacheIdMapList_.put(String.valueOf(tempCacheId), newDataList);
            cacheIdRootNodeMap_.put(String.valueOf(tempCacheId), rootNodeId);
            cacheSlots_[tempCacheId] = System.currentTimeMillis();
            return String.valueOf(tempCacheId);
        }
    }

    /**
     * A non-numeric or out-of-range id gives an empty map instead of throwing, and so does an id
     * with no stored map. Each read refreshes the last-use time, so an entry that keeps being read
     * never times out.
     */
    synchronized public Map getData(String cacheId) {
	int cacheId_i = -1;
	try {
	    cacheId_i = Integer.parseInt(cacheId);
	    //Update the last access time if the cacheId is valid and still in use
	    if (cacheSlots_[cacheId_i] != 0)
		cacheSlots_[cacheId_i] = System.currentTimeMillis();
	} catch (Exception e) {
	    Debug.println("XmlDataCacheHandler.getData: Invalid cacheId " + cacheId);
		Debug.printStackTrace(e);
        return new HashMap();
        }
        Map data = (Map)cacheIdMapList_.get(cacheId);
        return data == null ? new HashMap() : data;
    }


    /**
     * Same id handling as getData, but invalid or unknown ids give null.
     */
    synchronized public String getRootNode(String cacheId) {
	int cacheId_i = -1;
	try {
	    cacheId_i = Integer.parseInt(cacheId);
	    if (cacheSlots_[cacheId_i] != 0)
		cacheSlots_[cacheId_i] = System.currentTimeMillis();
	} catch (Exception e) {
	    Debug.println("XmlDataCacheHandler.getRootNode Invalid cacheId " + cacheId);
		Debug.printStackTrace(e);
        return null;
        }
        return (String)cacheIdRootNodeMap_.get(cacheId);
    }

    /**
     * An entry is purged once its last use plus XmlDsa.CacheTimeout millis is before now. For
     * example, last use 1000 and timeout 500 means it goes once now passes 1500.
     */
    synchronized public void purgeTimedoutData() {
        for (int i = 0; i < cacheSlots_.length; i++) {
            if (cacheSlots_[i] != 0 &&
                (cacheSlots_[i] + Long.getLong("XmlDsa.CacheTimeout"). longValue() <
                 System.currentTimeMillis())) {
                //Clean up the records which are older than the timeout.
		XmlDsaDebug.println("Cleaning the cache with id " + i + " in the bag " + bagName_ + " as it timed out");
                cacheIdMapList_.remove(String.valueOf(i));
                cacheIdRootNodeMap_.remove(String.valueOf(i));
                //Remove the record only after using it in the above statements.
                cacheSlots_[i] = 0;
            }
        }
    }

    public static void addCacheHandler(XmlDataCacheHandler cacheHandler) {
        cacheHandlerList_.add(cacheHandler);
    }


    /**
     * Each handler's purge takes that handler's own lock, one handler at a time.
     */
    public static void askToCleanCache() {
	for (Iterator i = cacheHandlerList_.iterator();i.hasNext();
	     ) {
	    ((XmlDataCacheHandler)i.next()).purgeTimedoutData();
	}
    }

}
