package dbutil;

/**
 * Metadata stored for a spatial column: number of dimensions, the bounds
 * of each dimension and the spatial reference id. A minimum of
 * <code>Double.MIN_VALUE</code> means that no bounds are stored.
 */
public class SpatialMetadata
{
  /** number of dimensions */
  protected int dimNum;
  /** lower bound of each dimension */
  protected double[] min;
  /** upper bound of each dimension */
  protected double[] max;
  /** spatial reference id */
  protected int srid;

  /**
   * Creates empty metadata; a subclass fills the fields.
   */
  protected SpatialMetadata()
  {
    this(0, 0);
  }

  /**
   * Creates metadata without bounds.
   * @param dimNum number of dimensions.
   * @param srid spatial reference id.
   */
  public SpatialMetadata(int dimNum, int srid)
  {
    this.dimNum = dimNum;
    this.srid = srid;
    // at least x and y, so getMin(0) and getMin(1) can always be asked
    int n = Math.max(dimNum, 2);
    min = new double[n];
    max = new double[n];
    java.util.Arrays.fill(min, Double.MIN_VALUE);
    java.util.Arrays.fill(max, Double.MIN_VALUE);
  }

  public int getDimNum()
  {
    return dimNum;
  }

  /**
   * Returns the lower bound of a dimension.
   * @param dim dimension, 0 for x.
   * @return lower bound, <code>Double.MIN_VALUE</code> when none is stored.
   */
  public double getMin(int dim)
  {
    return min[dim];
  }

  /**
   * Returns the upper bound of a dimension.
   * @param dim dimension, 0 for x.
   * @return upper bound.
   */
  public double getMax(int dim)
  {
    return max[dim];
  }

  public int getSRId()
  {
    return srid;
  }
}
