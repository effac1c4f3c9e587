/*
 * Ranks GPS track points for display at different zoom levels by repeatedly splitting the track at
 * its farthest point. computeDistances works through index segments held on an explicit stack and
 * records, for each point chosen as a split, its distance from the chord it split, leaving all
 * other entries 0. setZoomLevel then maps those distances to levels through zoomLevelBreaks, which
 * each constructor builds from numLevels, zoomFactor and minDistance. Latitude and longitude are
 * treated as plain planar coordinates.
 */
package com.welvavex.outdoors.gpsapp.util;

import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.util.MathUtil;
import com.welvavex.outdoors.gpsapp.tracking.GpsPosition;

import java.util.Stack;
import java.util.Vector;

public class DPPolylineReducer {

    /**
     * Field initializers run before either constructor body, so even the three-argument
     * constructor reads this setting before overwriting it.
     */
    private int numLevels = (int)ConfigurationManager.Maps.numOfLevels.get();
    private int zoomFactor = 2; //Each zoom level occupies zoomFactor times size of its surrounding one.
    private double[] zoomLevelBreaks;
    private double minDistance = 0.0000001;

    public DPPolylineReducer() {
        initZoomLevelBreaks();
    }

    public DPPolylineReducer(int numLevels, int zoomFactor, double minDistance) {
        this.numLevels = numLevels;
        this.zoomFactor = zoomFactor;
        this.minDistance = minDistance;
        initZoomLevelBreaks();
    }

    private void initZoomLevelBreaks() {
        zoomLevelBreaks = new double[numLevels];
        for (int i = 0; i < numLevels; i++) {
            // Breaks descend from the largest value to minDistance: with 3 levels, zoomFactor 2
            // and minDistance 1e-7 the array is [4e-7, 2e-7, 1e-7].
            zoomLevelBreaks[i] = minDistance * MathUtil.pow(zoomFactor, (numLevels - i - 1));
        }
    }

    /**
     * Assigns a zoom level to each track point using the Ramer-Douglas-Peucker
     * distances from computeDistances. The first and last points get level 1,
     * points that were never selected get numLevels + 1.
     *
     * @param trackPoints vector of GpsPosition objects
     */
    public void setZoomLevel(Vector trackPoints) {
        double[] dists = computeDistances(trackPoints);

        // An empty vector makes elementAt throw; with a single point the start and end are the
        // same object.
        GpsPosition startingPoint = (GpsPosition)trackPoints.elementAt(0);
        startingPoint.setZoomLevel(1);
        GpsPosition endingPoint = (GpsPosition)trackPoints.elementAt(trackPoints.size()-1);
        endingPoint.setZoomLevel(1);
        for(int i = 1; i < (trackPoints.size()-1); i++) {
            GpsPosition intermediatePoint = (GpsPosition)trackPoints.elementAt(i);
            // A split point always stored a distance above minDistance, so with a non-negative
            // minDistance a 0 marks a point no split selected.
            if(dists[i] == 0) {
                intermediatePoint.setZoomLevel(numLevels+1);
            } else {
                int zoomLevel = computeLevel(dists[i]);
                intermediatePoint.setZoomLevel(zoomLevel);
            }
        }
    }

    public double[] computeDistances(Vector vec) {
        Stack vecSegments = new Stack();
        double[] dists = new double[vec.size()];
        // maxLoc is not reset per segment, but it is only read once maxDist exceeds minDistance,
        // which means this segment's loop set it.
        int maxLoc = 0;
        if(vec.size() > 2) {
            vecSegments.push(new int[]{0, vec.size()-1});
            while(vecSegments.size() > 0) {
                int[] currentSegmentEndPoints = (int[])vecSegments.pop();
                GpsPosition pointA = (GpsPosition)vec.elementAt(currentSegmentEndPoints[0]);
                GpsPosition pointB = (GpsPosition)vec.elementAt(currentSegmentEndPoints[1]);
                double maxDist = 0;
                // Endpoints are excluded, so child segments sharing maxLoc never pick it again and
                // a segment of adjacent indices ends the splitting.
                for(int i = (currentSegmentEndPoints[0]+1); i < currentSegmentEndPoints[1]; i++) {
                    GpsPosition currentPoint = (GpsPosition)vec.elementAt(i);
                    //distance between currentPoint and the line through pointA and pointB
                    double tempDist = getDistance(currentPoint,pointA,pointB);
                    if(tempDist > maxDist) {
                        maxDist = tempDist;
                        maxLoc = i;
                    }
                }
                // A segment whose farthest point lies within minDistance is not split further,
                // leaving its interior points at 0.
                if(maxDist > minDistance) {
                    dists[maxLoc] = maxDist;
                    vecSegments.push(new int[]{currentSegmentEndPoints[0], maxLoc});
                    vecSegments.push(new int[]{maxLoc, currentSegmentEndPoints[1]});
                }
            }
        }

        return dists;
    }

    private double getDistance(GpsPosition point, GpsPosition lineStart, GpsPosition lineEnd) {
        double dist;

        // When the chord's ends coincide, the distance is measured straight to that end point,
        // avoiding a zero denominator below.
        if(lineStart.getGpsFixData().getLatitude() == lineEnd.getGpsFixData().getLatitude() && lineStart.getGpsFixData().getLongitude() == lineEnd.getGpsFixData().getLongitude()) {
            dist = Math.sqrt(MathUtil.pow(lineEnd.getGpsFixData().getLatitude()-point.getGpsFixData().getLatitude(),2) + MathUtil.pow(lineEnd.getGpsFixData().getLongitude()-point.getGpsFixData().getLongitude(),2));
        } else {    
        	final double firstDifferencePart = (lineStart.getGpsFixData().getLatitude() - point.getGpsFixData().getLatitude()); 
        	final double secondDifferencePart = (lineEnd.getGpsFixData().getLongitude() - lineStart.getGpsFixData().getLongitude());
        	final double differencePart = (firstDifferencePart * secondDifferencePart);
        	
        	final double firstDifferencePart2 = (lineStart.getGpsFixData().getLongitude() - point.getGpsFixData().getLongitude());
        	final double secondDifferencePart2 = (lineEnd.getGpsFixData().getLatitude() - lineStart.getGpsFixData().getLatitude());
        	final double differencePart2 = (firstDifferencePart2 * secondDifferencePart2);
        	
            // Absolute cross product over chord length: for chord (0,0) to (0,2) as (latitude,
            // longitude) and point (1,1), the numerator is |(-1)(2) - (-1)(0)| = 2, the
            // denominator 2, so the distance is 1.
            double numerator = Math.abs(differencePart - differencePart2);
            double pow1 = MathUtil.pow((lineEnd.getGpsFixData().getLongitude()-lineStart.getGpsFixData().getLongitude()),2);
            double pow = MathUtil.pow((lineEnd.getGpsFixData().getLatitude()-lineStart.getGpsFixData().getLatitude()),2);
            double denominator = Math.sqrt(pow1 + pow);
            dist = numerator/denominator;
        }

        return dist;
    }

    private int computeLevel(double absMaxDist) {
        int lev = 0;
        if(absMaxDist > minDistance) {
            // Counts the breaks the distance falls below: with breaks [4e-7, 2e-7, 1e-7], 3e-7
            // gives level 1. The loop stops by the last index because that break equals
            // minDistance, which the distance exceeds.
            while(absMaxDist < zoomLevelBreaks[lev]) {
                lev++;
            }
        }
        return lev;
    }
}
