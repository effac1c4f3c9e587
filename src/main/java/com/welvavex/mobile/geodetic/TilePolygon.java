/*
 * Converts a pixel polygon or a circle into the map tiles it covers at one zoom level. Coverage is
 * stored per tile row as sorted, inclusive [left, right] column pairs. Edges are rasterized into
 * tile cells through setPoint, which only widens a row's single pair, so each row spans from its
 * leftmost to its rightmost recorded tile. antimeridianWrap then folds columns outside the map
 * back onto it. getParent derives the next coarser level, mergePolygons unions two polygons row by
 * row through mergeEndPoints, and size and tiles count or list the covered tiles.
 */
package com.welvavex.mobile.geodetic;

import com.welvavex.mobile.ui.Pixel;

import java.util.Enumeration;
import java.util.NoSuchElementException;

public final class TilePolygon {
    private static final int LEFT = 0;
    private static final int RIGHT = 1;
    /**
     * Indexed by tile row minus yMin. A row with no tiles is null, otherwise it holds an
     * even-length array of column pairs sorted left to right. The whole array is null for an empty
     * polygon.
     */
    private final int[][] horizontalExtents;
    private final int yMin;
    /**
     * Tiles per side at this level, set to 1 << levelOfDetail by the public constructors; for
     * example level 3 gives 8.
     */
    private final int maxTiles;
    private final int levelOfDetail;
    private static final int SIZE = RIGHT + 1;
    /**
     * Tiles are 256 pixels wide, so shifting a pixel coordinate right by 8 gives its tile index;
     * for example pixel 600 falls in tile 2.
     */
    private static final int tileSizeShift = 8;

    public TilePolygon(Pixel[] pixelPolygon, int levelOfDetail) {
        this.levelOfDetail = levelOfDetail;
        maxTiles = 1 << levelOfDetail;
        if (pixelPolygon == null || pixelPolygon.length == 0) {
            this.horizontalExtents = null;
            yMin = 0;
        } else {
            Pixel previous = pixelPolygon[0];
            int y;
            int yMinTemp = Integer.MAX_VALUE;
            int yMax = Integer.MIN_VALUE;
            int i;
            for (i = 0; i < pixelPolygon.length; i++) {
                y = pixelPolygon[i].y;
                if (y < yMinTemp) {
                    yMinTemp = y;
                }
                if (y > yMax) {
                    yMax = y;
                }
            }
            // The row span is clamped to the map, and setPoint drops any cell whose row falls
            // outside it.
            yMin = clip(yMinTemp >> tileSizeShift);
            yMax = clip(yMax >> tileSizeShift);
            horizontalExtents = new int[yMax - yMin + 1][];
            // A single pixel covers only its own tile, clamped onto the map in both directions.
            if (pixelPolygon.length == 1) {
                int x = clip(previous.x >> tileSizeShift);
                y = clip(previous.y >> tileSizeShift);
                setPoint(x, y);
            } else {
                for (i = 1; i < pixelPolygon.length; i++) {
                    Pixel current = pixelPolygon[i];
                    lineRecordHorizontalExtents(previous, current);
                    previous = current;
                }
                // Endpoints are compared by reference, so a ring whose last entry is the same
                // Pixel object as the first is not closed twice.
                if (previous != pixelPolygon[0]) {
                    lineRecordHorizontalExtents(previous, pixelPolygon[0]);
                }
                // Runs only after every edge is recorded, because setPoint handles just one pair
                // per row and wrapping may split a row into two.
                antimeridianWrap();
            }
        }
    }

    /**
     * 
     * @param      center        	the center of the circle in pixels
     * @param 		radiusPixels	radius in pixels
     * @param 		levelOfDetail	zoom level
     */
    public TilePolygon(Pixel center, int radiusPixels, int levelOfDetail) {
    	final int xC = center.x >> tileSizeShift;
        final int yC = center.y >> tileSizeShift;
        // Rounds the radius to the nearest whole tile: 300 pixels gives (300 + 128) >> 8 = 1,
        // while 100 pixels gives 0, which records only the centre tile.
        final int radius = (radiusPixels + 128) >> tileSizeShift;
        this.levelOfDetail = levelOfDetail;
        maxTiles = 1 << levelOfDetail;
        yMin = clip(yC - radius);
        final int yMax = clip(yC + radius);
        horizontalExtents = new int[yMax - yMin + 1][];
        // Midpoint circle walk over one octant, mirrored eight ways. Because setPoint widens rows
        // to their extreme columns, each row ends up covering its full chord.
        int f = 1 - radius;
        int ddF_x = 1;
        int ddF_y = -2 * radius;
        int y, x = 0;
        y = radius;
        setPoint(xC, yC + radius);
        setPoint(xC, yC - radius);
        setPoint(xC + radius, yC);
        setPoint(xC - radius, yC);
        while(x < y)
        {
          // ddF_x == 2 * x + 1;
          // ddF_y == -2 * y;
          // f == x*x + y*y - radius*radius + 2*x - y + 1;
          if(f >= 0) 
          {
            // A non-negative f puts the midpoint on or outside the circle, so the walk moves one
            // tile inward.
            y--;
            ddF_y += 2;
            f += ddF_y;
          }
          x++;
          ddF_x += 2;
          f += ddF_x;    
          setPoint(xC + x, yC + y);
          setPoint(xC - x, yC + y);
          setPoint(xC + x, yC - y);
          setPoint(xC - x, yC - y);
          setPoint(xC + y, yC + x);
          setPoint(xC - y, yC + x);
          setPoint(xC + y, yC - x);
          setPoint(xC - y, yC - x);
        }
    }
    
    /**
     * Returns the same area one zoom level coarser, where each parent tile covers a 2 by 2 block
     * of child tiles.
     */
    public TilePolygon getParent() {
    	return new TilePolygon(this);
    }
    
    private TilePolygon(TilePolygon childPolygon) {
    	this.yMin = childPolygon.yMin >> 1;
    	if (childPolygon.horizontalExtents == null) {
    		this.horizontalExtents = null;
    		this.levelOfDetail = childPolygon.levelOfDetail - 1;
    		this.maxTiles = childPolygon.maxTiles << 1;
    		return;
    	}
    	// Child rows 2y and 2y + 1 fold into parent row y; for example child rows 4 to 9 give
    	// parent rows 2 to 4.
    	final int yMax = childPolygon.yMax() >> 1;
    	this.horizontalExtents = new int[yMax - this.yMin + 1][];
    	this.levelOfDetail = childPolygon.levelOfDetail - 1;
    	this.maxTiles = childPolygon.maxTiles << 1;
        for (int y = yMin; y <= yMax(); y++){
        	int yChild = y<<1;
        	int[] endPointsA = childPolygon.getLine(yChild);
        	int[] endPointsB = childPolygon.getLine(yChild + 1);
        	int[] endPoints = mergeEndPoints(endPointsA, endPointsB);
        	if (endPoints != null){
        		int[] newEndPoints = new int[endPoints.length];
        		int j = 0;
        		for (int i = 0; i < endPoints.length;) {
        			final int left = endPoints[i++] >> 1;
                    final int right = endPoints[i++] >> 1;
                    // Merged ranges leave at least one free column between them, so after halving
                    // a left is at least the previous right plus one. Equality means the two
                    // ranges now touch and are joined: [0,2] and [4,6] halve to [0,1] and [2,3],
                    // which merge into [0,3].
                    if ( j > 0 && newEndPoints[j - 1] + 1 == left ){
                    	//merge with previous range
                    	newEndPoints[j - 1] = right;
                    } else {
                    	newEndPoints[j++] = left;
                    	newEndPoints[j++] = right; 
                    }
                }
        		if ( j != endPoints.length ){
            		newEndPoints = fixEndPointsArraySize(newEndPoints, j);
            	}
        		putLine(y, newEndPoints);
        	}
        } 
    }
    
    /**
     * Returns the union of two polygons; either one may be null or empty.
     */
    public static TilePolygon mergePolygons(TilePolygon polygonA, TilePolygon polygonB) {
    	return new TilePolygon(polygonA, polygonB);
    }
    
    private TilePolygon(TilePolygon polygonA, TilePolygon polygonB) {
    	int[] endPoints0, endPoints1, endPoints;
    	// When both inputs are empty, the result is empty with level 0 and maxTiles 0.
    	if ((polygonA == null || polygonA.horizontalExtents == null)
    			&& (polygonB == null || polygonB.horizontalExtents == null)) {
    		this.horizontalExtents = null;
    		this.yMin = 0;
    		this.levelOfDetail = 0;
    		this.maxTiles = 0;
    	} else if (polygonA == null || polygonA.horizontalExtents == null) {
    		// With one side empty, the result shares the other polygon's row array instead of
    		// copying it.
    		this.yMin = polygonB.yMin;
    		this.horizontalExtents = polygonB.horizontalExtents;
    		this.levelOfDetail = polygonB.levelOfDetail;
    		this.maxTiles = polygonB.maxTiles;
    	} else if (polygonB == null || polygonB.horizontalExtents == null) {
    		this.yMin = polygonA.yMin;
    		this.horizontalExtents = polygonA.horizontalExtents;
    		this.levelOfDetail = polygonA.levelOfDetail;
    		this.maxTiles = polygonA.maxTiles;
    	} else {
    		// Level and maxTiles come only from polygonA, and the columns of both inputs are
    		// combined as they are, without rescaling.
    		this.levelOfDetail = polygonA.levelOfDetail;
    		this.maxTiles = polygonA.maxTiles;
    		this.yMin = Math.min(polygonA.yMin, polygonB.yMin);
    		final int yMax = Math.max(polygonA.yMax(), polygonB.yMax());
    		this.horizontalExtents = new int[yMax - this.yMin + 1][];
            for (int y = yMin; y <= yMax; y++){
            	endPoints0 = polygonA.getLine(y);
            	endPoints1 = polygonB.getLine(y);
            	endPoints = mergeEndPoints(endPoints0, endPoints1);
            	this.putLine(y, endPoints);
            } 
    	}
    }
    
    /**
     * Sums right - left + 1 over every pair; for example a row [0,1],[6,7] adds 4. A long holds
     * the up to 4 to the power level tiles.
     */
    public long size() {
        long size = 0;
        if (this.horizontalExtents == null) {
        	//do nothing
        } else {
	        for (int y = yMin; y <= yMax(); y++) {
	            final int[] endPoints = getLine(y);
	            if (endPoints != null) {
	                for (int i = 0; i < endPoints.length; i += SIZE) {
	                    final int left = endPoints[i + LEFT];
	                    final int right = endPoints[i + RIGHT];
	                    size += right - left + 1;
	                }
	            }
	        }
        }
        return size;
    }

    public Enumeration tiles() {
        return new TileEnumeration();
    }


    private void putLine(int y, int[] endPoints) {
        horizontalExtents[y - yMin] = endPoints;
    }

    /**
     * Returns null for rows outside the stored span and for an empty polygon, so callers can probe
     * any row without their own bounds checks.
     */
    private int[] getLine(int y) {
        if ((this.horizontalExtents == null) || y < yMin || y > yMax()) {
           return null;
        } else {
        	return this.horizontalExtents[y - yMin];
        }
    }
    
    private int yMax() {
        return yMin + horizontalExtents.length - 1;
    }

    /**
     * Clamps a tile index into 0 to maxTiles - 1; at maxTiles 8, -3 becomes 0 and 10 becomes 7.
     */
    private int clip(int n) {
        if (n < 0) {
            n = 0;
        } else if (n > maxTiles - 1) {
            n = maxTiles - 1;
        }
        return n;
    }

    /**
     * Widens the row's first pair to include column x, or creates a one-tile pair for an empty
     * row. Rows off the map are ignored, but columns are kept even when outside it so
     * antimeridianWrap can fold them later.
     */
    private void setPoint(int x, int y) {
            int[] endPoints = getLine(y);
            if (endPoints == null) {
                if (y >= 0 && y < maxTiles) {
                    endPoints = new int[SIZE];
                    putLine(y, endPoints);
                    endPoints[LEFT] = x;
                    endPoints[RIGHT] = x;
                }
            } 
            else if (x < endPoints[LEFT]) {
                endPoints[LEFT] = x;
            } 
            else if (x > endPoints[RIGHT]) {
                endPoints[RIGHT] = x;
            }
    }

    /**
     * Records each tile cell the segment passes through. It steps one column at a time along the
     * major axis and advances the row when an error term shows a tile boundary has been crossed.
     */
    private void lineRecordHorizontalExtents(Pixel p0, Pixel p1) {
        int xp0 = p0.x;
        int yp0 = p0.y;
        int xp1 = p1.x;
        int yp1 = p1.y;
        // Deltas are scaled by 256 because the error term changes by 256 times a pixel delta when
        // its reference corner moves one tile. Long arithmetic keeps the products from
        // overflowing.
        long dx = ((long) Math.abs(xp0 - xp1)) << tileSizeShift;
        long dy = ((long) Math.abs(yp0 - yp1)) << tileSizeShift;
        final boolean steep = dy > dx;
        if (steep) {
            // Rotate the line so it is shallow; points are rotated back when recorded
            int tmp = xp0;
            // -y - 1 equals ~y, and an arithmetic shift commutes with ~. So pixel row 300 becomes
            // column -301 >> 8 = -2, and setPoint's -x0 - 1 maps that back to 1, which is 300 >>
            // 8.
            xp0 = -yp0 - 1;
            yp0 = tmp;
            tmp = xp1;
            xp1 = -yp1 - 1;
            yp1 = tmp;
            long ltmp = dx;
            dx = dy;
            dy = ltmp;
        }
        int xBaseOffset = 0;
        int yBaseOffset = 0;
        int xStep;
        if (xp0 < xp1) {
            xStep = 1;
        } else {
            xStep = -1;
            // For a negative step the next boundary reached is the tile's higher edge, so the
            // reference corner uses tile index plus one.
            xBaseOffset = 1;
        }
        int yStep;
        if (yp0 < yp1) {
            yStep = 1;
        } else {
            yStep = -1;
            yBaseOffset = 1;
        }
        // Reversing the segment covers the same cells from the other end; the corner offsets swap
        // with it and the error sign is flipped below.
        if (xStep != yStep) {
            // Swap the end points
            int tmp = xp0;
            xp0 = xp1;
            xp1 = tmp;
            tmp = yp0;
            yp0 = yp1;
            yp1 = tmp;
            yStep = -yStep;
            xStep = -xStep;
            tmp = xBaseOffset;
            xBaseOffset = yBaseOffset;
            yBaseOffset = tmp;
        }
        int x0 = xp0 >> tileSizeShift;
        int y0 = yp0 >> tileSizeShift;
        final int x1 = xp1 >> tileSizeShift;
        final int y1 = yp1 >> tileSizeShift;
        final int xBase = (x0 + xBaseOffset) << tileSizeShift;
        final int yBase = (y0 + yBaseOffset) << tileSizeShift;
        final int xb0 = xp0 - xBase;
        final int yb0 = yp0 - yBase;
        final int xb1 = xp1 - xBase;
        final int yb1 = yp1 - yBase;
        // Cross product of the endpoints taken relative to the reference corner. This is twice the
        // signed area of the corner and the segment, which tells which side of the line the corner
        // lies on.
        long e = ((long) xb1 * yb0) - ((long) xb0 * yb1);
        if (xStep != yStep) {
            e = -e;
        }
        int pointCount = 0;
        // Each pass records the current cell, then moves one column. It also moves one row when e
        // exceeds dx, subtracting dx because the corner moves one tile on the minor axis.
        while (true) {
            pointCount++;
            if (steep) {
                setPoint(y0, -x0 - 1);
            } else {
                setPoint(x0, y0);
            }
            // At the last column the end cell is also recorded if it lies in another row, because
            // the walk changes rows only together with columns.
            if (x0 == x1) {
                if (y0 != y1) {
                    pointCount++;
                    if (steep) {
                        setPoint(y1, -x1 - 1);
                    } else {
                        setPoint(x1, y1);
                    }
                }
                return;
            }
            x0 += xStep;
            e += dy;
            if (e > dx) {
                e -= dx;
                y0 += yStep;
            }
        }
    }

    /**
     * Folds column ranges lying left of 0 or right of the map back onto it. For example, with
     * maxTiles 8 a row [-2,1] becomes [6,9], and since 9 - 8 = 1 is below 6 - 1, it splits into
     * [0,1] and [6,7].
     */
    private void antimeridianWrap() {
        for (int y = yMin; y <= yMax(); y++) {
            final int[] endPoints = getLine(y);
            if (endPoints != null) {
            	if (endPoints[LEFT] < 0 || endPoints[LEFT] >= maxTiles) {
            		int oldLeft = endPoints[LEFT];
            		// maxTiles is a power of two, so masking with maxTiles - 1 acts as a modulo
            		// that also maps negatives into range. The right end shifts by the same
            		// amount, keeping the width.
            		endPoints[LEFT] = endPoints[LEFT] & (maxTiles - 1);
            		endPoints[RIGHT] -= oldLeft - endPoints[LEFT];
            	}
            	int newRight = endPoints[RIGHT] - maxTiles;
            	if (newRight >= 0) {
            		// If the wrapped part reaches left - 1 or beyond, it meets the rest of the
            		// row, so the row becomes the full map width.
            		if (newRight < endPoints[LEFT] - 1) {
            			int [] newEndPoints = new int[4];
            			newEndPoints[0] = 0;
            			newEndPoints[1] = newRight;
            			newEndPoints[2] = endPoints[LEFT];
            			newEndPoints[3] = maxTiles - 1;
            			putLine(y, newEndPoints);
            		} else {
            			endPoints[LEFT] = 0;
            			endPoints[RIGHT] = maxTiles - 1;
            		}
            	}
            }
        }
    }

    /**
     * Unions two sorted lists of disjoint column pairs into one sorted list, joining pairs that
     * overlap or touch; [0,2] and [3,5] give [0,5]. If one side is null, the other array itself is
     * returned.
     */
    public static int[] mergeEndPoints(int[] endPointsA, int[] endPointsB) {
        int[] endPoints;
        if (endPointsA == null && endPointsB == null) {
            endPoints = null;
        } else if (endPointsA == null) {
            endPoints = endPointsB;
        } else if (endPointsB == null) {
            endPoints = endPointsA;
        } else {
            endPoints = new int[endPointsA.length + endPointsB.length];
            int j = 0;
            int left0 = -1;
            int right0 = -1;
            int left1 = -1;
            int right1 = -1;
            boolean acquireNewRange0 = true;
            boolean acquireNewRange1 = true;
            boolean ended0 = false;
            boolean ended1 = false;
            int i0 = 0, i1 = 0;
            // Holds one current pair from each input. A pair lying wholly before the other with a
            // gap is emitted, and a contained pair is dropped. On partial overlap, the
            // later-starting pair takes the earlier left and keeps absorbing pairs until it is
            // emitted.
            do {
                if (acquireNewRange0) {
                    acquireNewRange0 = false;
                    if (i0 < endPointsA.length) {
                        left0 = endPointsA[i0++];
                        right0 = endPointsA[i0++];
                    } else {
                        ended0 = true;
                    }
                }
                if (acquireNewRange1) {
                    acquireNewRange1 = false;
                    if (i1 < endPointsB.length) {
                        left1 = endPointsB[i1++];
                        right1 = endPointsB[i1++];
                    } else {
                        ended1 = true;
                    }
                }
                if (ended0 && ended1) {
                    break;
                } else if (ended0) {
                    endPoints[j++] = left1;
                    endPoints[j++] = right1;
                    acquireNewRange1 = true;
                } else if (ended1) {
                    endPoints[j++] = left0;
                    endPoints[j++] = right0;
                    acquireNewRange0 = true;
                } else if (right0 < left1 - 1) {
                    endPoints[j++] = left0;
                    endPoints[j++] = right0;
                    acquireNewRange0 = true;
                } else if (left0 > right1 + 1) {
                    endPoints[j++] = left1;
                    endPoints[j++] = right1;
                    acquireNewRange1 = true;
                } else if (left0 <= left1 && right0 >= right1) {
                	acquireNewRange1 = true;
                } else if (left0 >= left1 && right0 <= right1) {
                	acquireNewRange0 = true;
                } else if (left0 < left1 && right0 >= left1 - 1) {
                    left1 = left0;
                    acquireNewRange0 = true;
                } else if (left0 <= right1 + 1 && right0 > right1) {
                    left0 = left1;
                    acquireNewRange1 = true;
                } else {
                    throw new RuntimeException("imposible");
                }
            } while (true);
            // The output can hold at most every input pair, so it is sized for that and trimmed
            // here.
            if ( j != endPoints.length ){
        		endPoints = fixEndPointsArraySize(endPoints, j);
        	}
        }
    	return endPoints;
	}

    static int[] fixEndPointsArraySize(int[] endPoints, int j) {
		int [] endPointsCopy = new int[j];
		System.arraycopy(endPoints, 0, endPointsCopy, 0, j);
		endPoints = endPointsCopy;
		return endPoints;
	}

	/**
	 * Reads one element ahead, so hasMoreElements only tests next. endPointIndex -1 means the
	 * current row has not been started.
	 */
	private class TileEnumeration implements Enumeration {
        private int currentY = yMin;
        private int currentX;
        private int endPointIndex = -1;
        /**
         * Must stay after the other field initializers, which run in textual order, because
         * getNext reads currentY and endPointIndex.
         */
        private Object next = getNext();

        public boolean hasMoreElements() {
            return next != null;
        }

        public Object nextElement() {
            if (next == null) {
                throw new NoSuchElementException();
            } else {
                Object current = next;
                next = getNext();
                return current;
            }
        }

        /**
         * Skips rows with no tiles, returns the current tile's quad key, then moves to the next
         * column, the next pair's left or the next row. A row [0,1],[6,7] yields columns 0, 1, 6,
         * 7, and null is returned after the last row.
         */
        private Object getNext() {
            Object next = null;
            if (TilePolygon.this.horizontalExtents != null) {
            	lll:while(currentY <= yMax()){
            		final int[] endPoints = getLine(currentY);
            		if ( endPoints!=null ){
            			if (endPointIndex == -1) {
            				endPointIndex = 0;
            				if (endPoints != null) {
            					currentX = endPoints[LEFT];
            				}
            			}
            			next = new Tile(currentX, currentY, levelOfDetail).getQuadKey();
            			if(endPoints != null && (currentX == endPoints[endPointIndex + RIGHT])){
            				endPointIndex += SIZE;
            				if (endPointIndex >= endPoints.length) {
            					currentY = currentY + 1;
            					endPointIndex = -1;
            					break lll;
            				} 
            				else {
            					currentX = endPoints[endPointIndex];
            					break lll;
            				}
            			} else {
            				currentX = currentX + 1;
            				break lll;
            			}
            		}
            		currentY += 1;
            	}
            }
            return next;
        }
    }
}
