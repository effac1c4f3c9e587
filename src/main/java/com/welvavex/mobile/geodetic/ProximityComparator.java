package com.welvavex.mobile.geodetic;

import com.welvavex.mobile.util.Comparator;

import java.util.Hashtable;

/**
 * @class ProximityComparator
 *
 * This comparator will compare based on the distances of two objects to a given source point
 */

public class ProximityComparator implements Comparator {

        private GeodeticCoordinate source;
        /**
         * Caches each compared object's distance from source, so each object is measured only once
         * during a sort. Keys depend on the objects' equals and hashCode, and the cache is never
         * cleared.
         */
        private Hashtable distanceCache;
        
        /**
         * Constructor which accepts a point which is representative of the source from which the distances 
         * are measured.
         * @param source
         */
        public ProximityComparator(GeodeticCoordinate source){
            this.source = source;
            distanceCache = new Hashtable();
        }
        
        public int compareTo(Object arg0, Object arg1) {
            long p1Dist, p2Dist;
            
            if(distanceCache.containsKey(arg0)) p1Dist = ((Long)distanceCache.get(arg0)).longValue();
            else{
                // Throws ClassCastException for any argument that is not a GeodeticCoordinate.
                p1Dist = GeodeticUtil.getDistance(source, (GeodeticCoordinate)arg0);
                distanceCache.put(arg0, new Long(p1Dist));
            }
            if(distanceCache.containsKey(arg1)) p2Dist = ((Long)distanceCache.get(arg1)).longValue();
            else{
                p2Dist = GeodeticUtil.getDistance(source, (GeodeticCoordinate)arg1);
                distanceCache.put(arg1, new Long(p2Dist));
            }
            
            // Compares the values rather than subtracting them, so a large distance cannot
            // overflow the int result.
            if(p1Dist > p2Dist) return 1;
            if(p1Dist < p2Dist) return -1;
            return 0;
        }
    }
