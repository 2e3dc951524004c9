/*
 * Defines a fixed set of shared geometry kinds, like an enum: the constructor is private, so the
 * only instances are the eight constants. find maps a name to one of these case-insensitively,
 * which lets callers compare results with ==. Each kind records the range of shape dimensions it
 * may hold: 0 for points, 1 for lines and 2 for areas.
 */
package dbutil;

/**
 * Basic type of geometry.
 */

public class GeometryType
{
  public static final GeometryType GEOMETRY = new GeometryType("GEOMETRY");
  public static final GeometryType POINT = new GeometryType("POINT");
  public static final GeometryType LINESTRING = new GeometryType("LINESTRING");
  public static final GeometryType POLYGON = new GeometryType("POLYGON");
  public static final GeometryType MULTIPOINT = new GeometryType("MULTIPOINT");
  public static final GeometryType MULTILINESTRING =
    new GeometryType("MULTILINESTRING");
  public static final GeometryType MULTIPOLYGON = new GeometryType("MULTIPOLYGON");
  public static final GeometryType GEOMETRYCOLLECTION =
    new GeometryType("GEOMETRYCOLLECTION");

  /**
   * The name is stored upper-cased and is what toString returns.
   */
  private String typeName;
  /**
   * minDim and maxDim bound the dimension of the shapes this kind may contain, within 0 to 2.
   */
  private int minDim;
  private int maxDim;

  /**
   * A name that matches none of the branches would leave both dimensions at their default of 0.
   */
  private GeometryType(String type)
  {
    typeName = type.toUpperCase();
    // GEOMETRY and GEOMETRYCOLLECTION may hold any shape, so their range is 0 to 2. Each multi
    // type shares the single dimension of its single counterpart.
    if (typeName.equals("GEOMETRY"))
    {
      minDim = 0;
      maxDim = 2;
    }
    else
    if (typeName.equals("GEOMETRYCOLLECTION"))
    {
      minDim = 0;
      maxDim = 2;
    }
    else
    if (typeName.equals("POINT"))
    {
      minDim = 0;
      maxDim = 0;
    }
    else
    if (typeName.equals("LINESTRING"))
    {
      minDim = 1;
      maxDim = 1;
    }
    else
    if (typeName.equals("POLYGON"))
    {
      minDim = 2;
      maxDim = 2;
    }
    else
    if (typeName.equals("MULTIPOINT"))
    {
      minDim = 0;
      maxDim = 0;
    }
    else
    if (typeName.equals("MULTILINESTRING"))
    {
      minDim = 1;
      maxDim = 1;
    }
    else
    if (typeName.equals("MULTIPOLYGON"))
    {
      minDim = 2;
      maxDim = 2;
    }
  }

  public static GeometryType find(String type)
  {
    // Null and unrecognised names both yield GEOMETRY. For example, find("multipoint") is
    // upper-cased and returns the shared MULTIPOINT, while find("CIRCLE") returns GEOMETRY.
    if (type == null) return GeometryType.GEOMETRY;
    type = type.toUpperCase();
    if (type.equals("GEOMETRY")) return GeometryType.GEOMETRY;
    if (type.equals("POINT")) return GeometryType.POINT;
    if (type.equals("LINESTRING")) return GeometryType.LINESTRING;
    if (type.equals("POLYGON")) return GeometryType.POLYGON;
    if (type.equals("MULTIPOINT")) return GeometryType.MULTIPOINT;
    if (type.equals("MULTILINESTRING")) return GeometryType.MULTILINESTRING;
    if (type.equals("MULTIPOLYGON")) return GeometryType.MULTIPOLYGON;
    if (type.equals("GEOMETRYCOLLECTION")) return GeometryType.GEOMETRYCOLLECTION;
    return GeometryType.GEOMETRY;
  }

  public int getMaxDimension()
  {
    return maxDim;
  }

  public int getMinDimension()
  {
    return minDim;
  }

  public String toString()
  {
    return typeName;
  }
}
