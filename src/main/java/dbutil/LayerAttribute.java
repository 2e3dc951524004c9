package dbutil;

/**
 * A spatial column that is drawn as a map layer, which can be hidden.
 */
public interface LayerAttribute
{
  /**
   * Returns true, when the layer of this column is shown.
   * @return true, when the layer is shown.
   */
  public boolean isVisible();
}
