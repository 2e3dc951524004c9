/*
 * Chooses the icon for each database, table, view and column node in a tree. The constructor loads
 * every image once from the system class path, under a caller-given directory prefix. Each render
 * call first lets the default renderer set the text, colours and default icon, then replaces the
 * icon. The choice depends on the node's runtime class and, for tables, on the type string and the
 * expanded state. For columns it follows an ordered chain of column flags. The two-slot icon
 * arrays are indexed by the EXP/NEXP or VIS/NVIS constants.
 */
package dbutil;

import java.awt.Component;

import javax.swing.ImageIcon;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;

/**
 * Renders the icons of the database, tables and columns
 * in a tree.
 */

public class ContentMenuCellRenderer extends DefaultTreeCellRenderer
{
  private static final long serialVersionUID = 3023740431960105363L;

  /**
   * EXP and NEXP index the two-slot arrays for database, table and view icons: slot 0 holds the
   * expanded image and slot 1 the collapsed one.
   */
  private static final int EXP = 0;
  private static final int NEXP = 1;
  private ImageIcon[] dbIcon = new ImageIcon[2];
  private ImageIcon[] tableIcon = new ImageIcon[2];
  private ImageIcon[] objectTableIcon = new ImageIcon[2];
  private ImageIcon[] viewIcon = new ImageIcon[2];
  private ImageIcon[] objectViewIcon = new ImageIcon[2];
  private ImageIcon attrIcon;
  /**
   * VIS and NVIS index the spatial, point and line arrays: slot 0 is used for a visible layer and
   * slot 1 for a hidden one.
   */
  private static final int VIS = 0;
  private static final int NVIS = 1;
  private ImageIcon[] spatialIcon = new ImageIcon[2];
  private ImageIcon[] pointIcon = new ImageIcon[2];
  private ImageIcon[] lineIcon = new ImageIcon[2];
  private ImageIcon topoIcon;
  private ImageIcon rasterIcon;
  private ImageIcon xmlIcon;
  private ImageIcon keyIcon;
  private ImageIcon fkeyIcon;
  private ImageIcon structIcon;
  private ImageIcon arrayIcon;
  private ImageIcon bfileIcon;
  private ImageIcon blobIcon;
  private ImageIcon clobIcon;
  private ImageIcon rowidIcon;

  /**
   * baseDir is joined to each file name with no separator added, so it must end with one; for
   * example "icons/" gives "icons/db.png". Every image is looked up through the system class
   * loader.
   */
  public ContentMenuCellRenderer(String baseDir)
  {
    // One try block covers all loads, so an exception from any load stops the ones after it and
    // leaves those fields null; the error is only printed.
    try
    {
      dbIcon[NEXP] =
        new ImageIcon(ClassLoader.getSystemResource(baseDir + "db.png"));
      dbIcon[EXP] =
        new ImageIcon(
          ClassLoader.getSystemResource(baseDir + "dbExpanded.png"));

      tableIcon[NEXP] =
        new ImageIcon(ClassLoader.getSystemResource(baseDir + "table.png"));
      tableIcon[EXP] =
        new ImageIcon(
          ClassLoader.getSystemResource(baseDir + "tableExpanded.png"));
      objectTableIcon[NEXP] =
        new ImageIcon(
          ClassLoader.getSystemResource(baseDir + "objecttable.png"));
      objectTableIcon[EXP] =
        new ImageIcon(
          ClassLoader.getSystemResource(baseDir + "objecttableExpanded.png"));

      viewIcon[NEXP] =
        new ImageIcon(ClassLoader.getSystemResource(baseDir + "view.png"));
      viewIcon[EXP] =
        new ImageIcon(
          ClassLoader.getSystemResource(baseDir + "viewExpanded.png"));
      objectViewIcon[NEXP] =
        new ImageIcon(
          ClassLoader.getSystemResource(baseDir + "objectview.png"));
      objectViewIcon[EXP] =
        new ImageIcon(
          ClassLoader.getSystemResource(baseDir + "objectviewExpanded.png"));

      attrIcon =
        new ImageIcon(ClassLoader.getSystemResource(baseDir + "attr.png"));
      spatialIcon[VIS] =
        new ImageIcon(
          ClassLoader.getSystemResource(baseDir + "spatial.png"));
      spatialIcon[NVIS] =
        new ImageIcon(
          ClassLoader.getSystemResource(baseDir + "nonVisSpatial.png"));

      lineIcon[VIS] =
        new ImageIcon(ClassLoader.getSystemResource(baseDir + "line.png"));
      lineIcon[NVIS] =
        new ImageIcon(
          ClassLoader.getSystemResource(baseDir + "nonVisLine.png"));

      pointIcon[VIS] =
        new ImageIcon(ClassLoader.getSystemResource(baseDir + "point.png"));
      pointIcon[NVIS] =
        new ImageIcon(
          ClassLoader.getSystemResource(baseDir + "nonVisPoint.png"));

      topoIcon =
        new ImageIcon(ClassLoader.getSystemResource(baseDir + "topo.png"));
      xmlIcon =
        new ImageIcon(ClassLoader.getSystemResource(baseDir + "xml.png"));
      rasterIcon =
        new ImageIcon(ClassLoader.getSystemResource(baseDir + "raster.gif"));

      keyIcon =
        new ImageIcon(ClassLoader.getSystemResource(baseDir + "key.png"));
      fkeyIcon =
        new ImageIcon(ClassLoader.getSystemResource(baseDir + "fkey.png"));
      structIcon =
        new ImageIcon(ClassLoader.getSystemResource(baseDir + "struct.png"));
      arrayIcon =
        new ImageIcon(ClassLoader.getSystemResource(baseDir + "array.gif"));

      bfileIcon =
        new ImageIcon(ClassLoader.getSystemResource(baseDir + "bfile.png"));
      blobIcon =
        new ImageIcon(ClassLoader.getSystemResource(baseDir + "blob.png"));
      clobIcon =
        new ImageIcon(ClassLoader.getSystemResource(baseDir + "clob.png"));
      rowidIcon =
        new ImageIcon(ClassLoader.getSystemResource(baseDir + "rowid.png"));
    }
    catch (Exception ex)
    {
      System.err.println("new ContentMenuCellRenderer: " + ex);
    }
  }

  /**
   * The super call must come first, because it sets the label text and the default leaf, open or
   * closed icon that the branches below then override. The same component is returned for every
   * cell.
   */
  public Component getTreeCellRendererComponent
    (JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row,
    boolean hasFocus
    )
  {
    super.getTreeCellRendererComponent
      (tree, value, selected, expanded, leaf, row, hasFocus);
    try
    {
      // Unmatched type strings, such as TABLE, SYSTEM TABLE or QUERY, fall back to the plain table
      // icon; for example, an expanded "OBJECT VIEW" node gets objectViewIcon[0]. If getType()
      // returns null, the equals call throws, the catch below logs it, and the default icon stays.
      if (value instanceof TableDescription)
      {
        TableDescription desc = (TableDescription)value;
        int exp = expanded ? EXP : NEXP;
        if (desc.getType().equals(TableDescription.VIEW_TYPE))
          setIcon(viewIcon[exp]);
        else
        if (desc.getType().equals(TableDescription.OBJECT_TABLE_TYPE))
          setIcon(objectTableIcon[exp]);
        else
        if (desc.getType().equals(TableDescription.OBJECT_VIEW_TYPE))
          setIcon(objectViewIcon[exp]);
        else
          setIcon(tableIcon[exp]);
      }
      else
      if (value instanceof TableCatalog ||
          value instanceof TableCatalogProvider)
      {
        // Catalogs and catalog providers share the database icon, switched only by expanded state.
        int exp = expanded ? EXP : NEXP;
        setIcon(dbIcon[exp]);
      }
      else
      if (value instanceof ColumnDescription)
      {
        // The order of the checks decides the icon when a column carries several flags: topology
        // first, then spatial, raster, XML, primary key and so on. For example, a primary-key
        // column that is also spatial gets a geometry icon, not the key icon.
        ColumnDescription col = (ColumnDescription)value;
        if (col.isTopo())
          setIcon(topoIcon);
        else
        if (col.isSpatial())
        {
          // When isSpatial() is true the column is cast to SpatialColumnDescription; if it is not
          // that class, the cast throws and the catch below keeps the default icon.
          GeometryType geomType =
            ((SpatialColumnDescription)col).getGeometryType();
          // Visibility defaults to visible; only a LayerAttribute column can be drawn with the
          // hidden variant.
          int vis = VIS;
          if (col instanceof LayerAttribute)
            if (!((LayerAttribute)col).isVisible()) vis = NVIS;
          // Only POINT and LINESTRING have their own icons; POLYGON, the multi types and GEOMETRY
          // use the generic spatial icon. Comparing with == works because GeometryType only hands
          // out its shared constants.
          if (geomType == GeometryType.POINT)
            setIcon(pointIcon[vis]);
          else
          if (geomType == GeometryType.LINESTRING)
            setIcon(lineIcon[vis]);
          else
            setIcon(spatialIcon[vis]);
        }
        else
        if (col.isRaster())
          setIcon(rasterIcon);
        else
        if (col.isXML())
          setIcon(xmlIcon);
        else
        if (col.isPrimaryKey())
          setIcon(keyIcon);
        else
        if (col.isForeignKey() || col.isRef())
          setIcon(fkeyIcon);
        else
        if (col.isArray())
          setIcon(arrayIcon);
        else
        if (col.isStruct())
          setIcon(structIcon);
        else
        if (col.isBFile())
          setIcon(bfileIcon);
        else
        if (col.isBLOB())
          setIcon(blobIcon);
        else
        if (col.isCLOB())
          setIcon(clobIcon);
        else
        if (col.isRowId())
          setIcon(rowidIcon);
        else
          setIcon(attrIcon);
      }
    }
    catch (Exception ex)
    {
      // Any exception is printed, and the component is still returned with whatever icon was set
      // last.
      System.err.println("getTreeCellRendererComponent " + ex);
    }
    return this;
  }
}
