/*
 * Keeps the points of one drawn shape and turns them into an SWT `Path` according to its type.
 * While a shape is being drawn, `addPoint` drops points too close to the previous one and extends
 * the path as a plain polyline. `setPointList` instead simplifies a whole list, adopts the
 * simplified list and rebuilds the path for the type. The path and the two bounding boxes are
 * built lazily and cached. `clearPath` and `clearBoundingBox` discard them whenever the points
 * change, disposing the native path.
 */
package com.ibm.rtc.meetings.documents.tools.ui;

import com.ibm.rtc.meetings.core.util.Point;
import com.ibm.rtc.meetings.core.util.Rectangle;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Path;
import org.eclipse.swt.widgets.Display;

/**
 * The geometry of a shape (line, rectangle, oval or curved path) built from a list of points.
 * Provides the drawing path, bounding boxes and hit testing, and reduces the number of points
 * with the Douglas-Peucker algorithm when a point list is set or optimization is requested.
 */
public class ShapeGeometry {

    public static final String GEOMETRY_TYPE_LINE = "line";
    public static final String GEOMETRY_TYPE_RECT = "rect";
    public static final String GEOMETRY_TYPE_OVAL = "oval";
    public static final String GEOMETRY_TYPE_PATH = "path";

    /**
     * A new point within this distance of the last kept point is dropped by `addPoint` unless
     * forced.
     */
    private static final double MINIMUM_POINT_DISTANCE = 2.0D;
    /**
     * A point whose distance from the chord of its segment is no more than this may be removed by
     * simplification.
     */
    private static final double DOUGLAS_PEUCKER_EPSILON = 3.0D;
    /**
     * Fraction of the neighbour-to-neighbour vector used to place the curve control points.
     */
    private static final double CONTROL_POINT_SCALE = 0.1D;

    private String type = GEOMETRY_TYPE_PATH;
    private Display display = null;

    /**
     * `requestedPointCount` counts every `addPoint` call, including dropped points;
     * `effectivePointCount` counts points kept or, after `optimize`, the simplified count.
     */
    private int requestedPointCount = 0;
    private int effectivePointCount = 0;
    private List<Point> pointList = null;
    /**
     * Result of the last simplification; it replaces `pointList` only when `commitOptimization`
     * runs.
     */
    private List<Point> optimizedPointList = null;
    /**
     * Native SWT resource, created on demand by `getPath` and disposed in `clearPath`.
     */
    private Path path = null;
    private Rectangle boundingBox = null;
    private Rectangle scaledBoundingBox = null;
    /**
     * Scale the cached `scaledBoundingBox` was computed for.
     */
    private double scaleFactor = 1.0D;

    public static ShapeGeometry createGeometryForType(String type)
    {
        return new ShapeGeometry(type);
    }

    public ShapeGeometry(String type)
    {
        super();
        this.type = type;
        this.display = Display.getDefault();
    }

    /**
     * Drops points, the simplified list, the path and the cached boxes; `requestedPointCount` is
     * kept.
     */
    public void clear()
    {
        pointList = null;
        optimizedPointList = null;
        effectivePointCount = 0;
        clearPath();
    }

    public void clearOptimizedPointList()
    {
        optimizedPointList = null;
    }

    public void rebuild()
    {
        clearPath();
        createPath();
    }

    /**
     * Needs a non-null `pointList`; it updates the effective count but leaves `pointList` itself
     * unchanged until `commitOptimization`.
     */
    public void optimize()
    {
        optimizeDouglasPeucker();
        effectivePointCount = (optimizedPointList.size());
    }

    /**
     * Does nothing when no simplified list exists, for example right after `addPoint` or
     * `clearOptimizedPointList`.
     */
    protected void commitOptimization()
    {
        if (optimizedPointList != null)
        {
            pointList = optimizedPointList;
            effectivePointCount = (optimizedPointList.size());
        }
    }

    public int getPointCount()
    {
        int count = 0;
        if (pointList != null) {
            count = pointList.size();
        }
        return count;
    }

    public int getEffectivePointCount()
    {
        return effectivePointCount;
    }

    public List<Point> getPointList()
    {
        return pointList;
    }

    public Path getPath()
    {
        if (path == null) {
            path = new Path(display);
        }

        return path;
    }

    /**
     * Computed from the current path's bounds, so it reflects whatever the path holds, including
     * one grown point by point in `addPoint`; it is cached until the path or points change.
     */
    public Rectangle getBoundingBox()
    {
        if (boundingBox == null)
        {
            Path path = getPath();
            float[] bounds = new float[4];
            path.getBounds(bounds);
            boundingBox = new Rectangle(bounds);
        }

        return (this.boundingBox);
    }

    /**
     * The scaled copy is rebuilt only when the scale differs from the last call; calling with 2.0
     * twice reuses it, while a following 1.5 recomputes it.
     */
    public Rectangle getScaledBoundingBox(double scaleFactor)
    {
        if (this.scaleFactor != scaleFactor) {
            this.scaleFactor = scaleFactor;
            scaledBoundingBox = null;
        }
        if (scaledBoundingBox == null)
        {
            scaledBoundingBox = new Rectangle(getBoundingBox());
            scaledBoundingBox.scale(scaleFactor);
        }
        return (this.scaledBoundingBox);
    }

    /**
     * The order matters: `optimize` simplifies the new list, commit adopts it, and `rebuild` draws
     * the path from it. For example, ten collinear points become two before the path is built.
     */
    public void setPointList(List<Point> pointList)
    {
        this.pointList = pointList;
        optimize();
        commitOptimization();
        rebuild();
    }

    /**
     * Each call invalidates the cached boxes and simplified list even when the point ends up
     * dropped.
     */
    public void addPoint(Point point, boolean force)
    {
        requestedPointCount += 1;
        clearBoundingBox();
        clearOptimizedPointList();
        
        if (pointList == null) {
            pointList = new ArrayList<Point>();
        }

        boolean addPoint = false;
        int pointCount = pointList.size();
        if (pointCount > 0)
        {
            // With last kept point (10,10), a new point (11,10) is within 2 and is dropped unless
            // `force` is true.
            if (force || (!point.withinDistance(pointList.get(pointCount - 1), MINIMUM_POINT_DISTANCE))) {
                addPoint = true;
            }
        } else {
            addPoint = true;
        }

        if (addPoint)
        {
            pointList.add(point);
            effectivePointCount += 1;

            // The first point starts the path with a zero-length segment there, so later `lineTo`
            // calls continue from it; points are joined as straight segments whatever the type
            // until a `rebuild`.
            if (path == null)
            {
                getPath().moveTo(point.getX(), point.getY());
                getPath().lineTo(point.getX(), point.getY());
            } else {
                getPath().lineTo(point.getX(), point.getY());
            }
        }
    }

    public void setLocation(Point point)
    {
        // The given point is not used; the path is rebuilt from the point list
        rebuild();
    }

    public Point getLocation()
    {
        return getBoundingBox().getLocation();
    }

    public boolean hitCheck(Point point, boolean fill, GC gc)
    {
        return getPath().contains(point.getX(), point.getY(), gc, fill);
    }

    protected void clearPath()
    {
        if ((path != null) && !path.isDisposed()) {
            path.dispose();
        }
        path = null;
        clearBoundingBox();
    }

    protected void clearBoundingBox()
    {
        boundingBox = null;
        scaledBoundingBox = null;
    }

    /**
     * A type matching none of the four constants gets no geometry, leaving any path empty.
     */
    protected void createPath()
    {
        if (this.type.equals(GEOMETRY_TYPE_LINE)) {
            createLineWithPoints(pointList);
        } else if (this.type.equals(GEOMETRY_TYPE_OVAL)) {
            createOvalWithPoints(pointList);
        } else if (this.type.equals(GEOMETRY_TYPE_PATH)) {
            createCurveWithPoints(pointList);
        } else if (this.type.equals(GEOMETRY_TYPE_RECT)) {
            createRectWithPoints(pointList);
        }
    }

    /****************************************************************************
     *
     * Path generation
     *
     ****************************************************************************/

    protected void createLineWithPoints(List<Point> pointList)
    {
        // Only the first two points are used; with fewer the path stays empty.
        Path path = getPath();
        if (pointList.size() >= 2)
        {
            Point point1 = pointList.get(0);
            Point point2 = pointList.get(1);
            
            path.moveTo((float) point1.getX(), (float) point1.getY());
            path.lineTo((float) point2.getX(), (float) point2.getY());
        }
    }

    protected void createOvalWithPoints(List<Point> pointList)
    {
        Path path = getPath();
        if (pointList.size() >= 2) {
            // The first point gives the position, the second one the width and height of the arc bounds
            path.addArc(pointList.get(0).getX(),pointList.get(0).getY(), pointList.get(1).getX(), pointList.get(1).getY(), 0, 360);
        }
    }

    protected void createPolyLineWithPoints(List<Point> pointList)
    {
        if (pointList.size() >= 2)
        {
            Path path = getPath();
            path.moveTo((float)pointList.get(0).getX(), (float)pointList.get(0).getY());
            path.lineTo((float)pointList.get(0).getX(), (float)pointList.get(0).getY());
            int count = pointList.size();
            for (int i = 1; i < count; i++) {
                path.lineTo((float)pointList.get(i).getX(), (float)pointList.get(i).getY());
            }
        }
    }

    /**
     * Returns C + (B − A) × scale; with A=(20,0), B=(0,0), C=(10,5) and 0.1 it gives (8,5).
     */
    protected Point createControlPoint(Point pointA, Point pointB, Point pointC, double scaleFactor)
    {
        Point controlPoint = new Point(pointB);
        controlPoint.subtract(pointA);
        controlPoint.scale(scaleFactor);
        controlPoint.translate(pointC);
        return controlPoint;
    }

    /**
     * Expects at least two points. Endpoints get no control points; each interior point gets a
     * pair along the direction between its neighbours.
     */
    protected List<CurvePoint> createCurvePointList(List<Point> pointList)
    {
        List<CurvePoint> curvePointList = new ArrayList<CurvePoint>();
        curvePointList.add(new CurvePoint(pointList.get(0)));
        
        int pointCount = pointList.size();
        for (int i = 1; i < pointCount - 1; i++)
        {
            Point previousPoint = pointList.get(i - 1);
            Point currentPoint = pointList.get(i);
            Point nextPoint = pointList.get(i + 1);
            
            // With previous (0,0), current (10,5) and next (20,0), leading is (8,5) and trailing
            // is (12,5), so the curve passes through the current point parallel to its neighbours'
            // chord.
            Point leadingControlPoint = createControlPoint(nextPoint, previousPoint, currentPoint, CONTROL_POINT_SCALE);
            Point trailingControlPoint = createControlPoint(previousPoint, nextPoint, currentPoint, CONTROL_POINT_SCALE);
            
            CurvePoint pathPoint = new CurvePoint(currentPoint);
            pathPoint.setLeadingControlPoint(leadingControlPoint);
            pathPoint.setTrailingControlPoint(trailingControlPoint);
            curvePointList.add(pathPoint);
        }
        curvePointList.add(new CurvePoint(pointList.get(pointCount - 1)));
        return curvePointList;
    }

    protected void createCurveWithPoints(List<Point> pointList)
    {
        if (pointList.size() >= 3)
        {
            List<CurvePoint> curvePointList = createCurvePointList(pointList);
            Path path = getPath();
            
            path.moveTo((float) curvePointList.get(0).getLocation().getX(), (float) curvePointList.get(0).getLocation().getY());

            int count = (curvePointList.size());
            // Each segment is a cubic Bézier from the previous point's trailing control to this
            // point's leading control.
            for (int i = 1; i < count; i++)
            {
                Point startControl = (curvePointList.get(i - 1)).getTrailingControlPoint();
                Point endControl = (curvePointList.get(i)).getLeadingControlPoint();
                Point endPoint = (curvePointList.get(i)).getLocation();
                path.cubicTo((float) startControl.getX(), (float) startControl.getY(),
                             (float) endControl.getX(), (float) endControl.getY(),
                             (float) endPoint.getX(), (float) endPoint.getY());
            }
        } else {
            // With fewer than three points there is no interior point to curve around, so a
            // straight line is drawn.
            createLineWithPoints(pointList);
        }
    }

    protected void createRectWithPoints(List<Point> pointList)
    {
        Path path = getPath();
        if (pointList.size() >= 2) {
            // As for the oval, the second point gives width and height, not a corner.
            path.addRectangle(pointList.get(0).getX(), pointList.get(0).getY(), pointList.get(1).getX(), pointList.get(1).getY()); 
        }
    }

    /* Shape optimization using the Douglas-Peucker algorithm.
     */

    protected int findMostDistantPointIndexFromLine(List<Point> pointList,
                                                    int startIndex,
                                                    int endIndex,
                                                    double distance)
    {
        // Returns the interior index farthest from the start–end chord, only when its distance is
        // strictly greater than `distance`. It returns 0 when no point qualifies or there is no
        // interior point, and 0 can never be an interior index.
        Double maximumDistance = distance;
        int distantPointIndex = 0;
        
        if ((endIndex - startIndex) > 1)
        {
            for (int i = (startIndex + 1); i < endIndex; i++)
            {
                Point point = pointList.get(i);
                double currentDistance = distanceFromPointToLine(point, pointList.get(startIndex), pointList.get(endIndex));
                if (currentDistance > maximumDistance)
                {
                    distantPointIndex = i;
                    maximumDistance = currentDistance;
                }
            }
        }
        return distantPointIndex;
    }

    /**
     * Splits at the farthest point, simplifies both halves and joins them, skipping the second
     * half's first point because it repeats the split point. For (0,0),(5,10),(10,0) the middle is
     * 10 away and is kept; with (5,1) it is 1 away and only the two ends remain.
     */
    protected List<Point> douglasPeucker(List<Point> pointList, int startIndex, int endIndex) {
        int index = findMostDistantPointIndexFromLine(pointList, startIndex, endIndex, DOUGLAS_PEUCKER_EPSILON);
        List<Point> optimizedPointList = new ArrayList<Point>();
        if (index != 0) {
            List<Point> points1 = douglasPeucker(pointList, startIndex, index);
            List<Point> points2 = douglasPeucker(pointList, index, endIndex);
            optimizedPointList.addAll(points1);
            
            for (int i = 1; i < points2.size(); i++) {
                optimizedPointList.add(points2.get(i));
            }
        } else {
            optimizedPointList.add(pointList.get(startIndex));
            optimizedPointList.add(pointList.get(endIndex));
        }
        return optimizedPointList;
    }

    protected void optimizeDouglasPeucker()
    {
        optimizedPointList = new ArrayList<Point>();
        // Lists of fewer than three points have nothing to remove and are copied unchanged.
        if ((pointList.size()) < 3) {
            optimizedPointList.addAll(pointList);
        } else {
            optimizedPointList = douglasPeucker(pointList, 0, (pointList.size() - 1));
        }
    }

    /**
     * Returns the shortest distance from the point to the segment. For (5,3) against (0,0)–(10,0):
     * u=50/100=0.5 lies within the segment, the cross product is 30, k=−0.3 and r=0.3×10=3.
     */
    protected double distanceFromPointToLine(Point point, Point linePoint1, Point linePoint2)
    {
        double u = (((point.getX() - linePoint1.getX()) * (linePoint2.getX() - linePoint1.getX()))
                + ((point.getY() - linePoint1.getY()) * (linePoint2.getY() - linePoint1.getY())));
        
        double d = ((linePoint2.getX() - linePoint1.getX()) * (linePoint2.getX() - linePoint1.getX()))
                + (linePoint2.getY() - linePoint1.getY()) * (linePoint2.getY() - linePoint1.getY());
        
        double k = ((linePoint2.getX() - linePoint1.getX()) * (point.getY() - linePoint1.getY())) 
                - ((point.getX() - linePoint1.getX()) * (linePoint2.getY() - linePoint1.getY()));
        
        u = u / d;
        k = -k / d;
        // `r` equals |cross product| / segment length, the perpendicular distance to the infinite
        // line.
        double r = Math.abs(k) * Math.sqrt(d);
        
        double result = 0.0D;
        // If the projection falls outside the segment, or both ends coincide so d is 0 and u is
        // NaN, the distance to the nearer endpoint is used.
        if (!((u >= 0.0D) && (u <= 1.0D)))
        {
            // `distanceX` holds the squared distance to `linePoint1` and `distanceY` the squared
            // distance to `linePoint2`.
            double distanceX = ((point.getX() - linePoint1.getX()) * (point.getX() - linePoint1.getX()))
                    + ((point.getY() - linePoint1.getY()) * (point.getY() - linePoint1.getY()));
            double distanceY = ((point.getX() - linePoint2.getX()) * (point.getX() - linePoint2.getX()))
                    + ((point.getY() - linePoint2.getY()) * (point.getY() - linePoint2.getY()));
            if (distanceX < distanceY) {
                result = Math.sqrt(distanceX);
            } else {
                result = Math.sqrt(distanceY);
            }
        } else {
            result = r;
        }
        return result;
    }
}
