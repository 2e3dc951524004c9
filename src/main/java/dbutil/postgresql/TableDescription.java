package dbutil.postgresql;

import java.awt.Component;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;

/** postgresql implementation of <CODE>TableDescription</CODE>
 */

public class TableDescription
    extends dbutil.TableDescription {

  /**
   * Builds the column description of each column of the metadata. Each description registers
   * itself with this table in its constructor.
   */
  private void addColumns (ResultSetMetaData sqlDescription, Connection dbConn)
  throws SQLException {
    columns = new Vector (20);
    primaryKeys = new Vector (5);
    spatialColumns = new Vector (5);
    int columnCount = sqlDescription.getColumnCount();
    for (int i = 1; i <= columnCount; i++) {
      String datatype =
        ColumnDescription.baseTypeName(sqlDescription.getColumnTypeName(i));
      if ( datatype.equals("geometry") || datatype.equals("geography") )
        new SpatialColumnDescription(this,sqlDescription,i,dbConn);
      else
        new ColumnDescription(this,sqlDescription,i,dbConn);
    }
  }

  /**
   * Builds column descriptions from the metadata of a query that returns at most one row, and
   * marks the primary and foreign keys of a table.
   */
  protected void readColumns (Connection dbConn)
  throws SQLException {
    // A spatial statement is used when the connection offers one, so that geometry columns can be
    // mapped.
    colStmt = dbConn instanceof spatialsql.SpatialConnection ?
      ((spatialsql.SpatialConnection)dbConn).
      createSpatialStatement(
        ResultSet.TYPE_SCROLL_INSENSITIVE,
        ResultSet.CONCUR_READ_ONLY) :
      dbConn.createStatement(
        ResultSet.TYPE_SCROLL_INSENSITIVE,
        ResultSet.CONCUR_READ_ONLY);
    query = colStmt.executeQuery("SELECT * FROM "+getName()+" LIMIT 1");
    addColumns(query.getMetaData(), dbConn);

    // Keys are read only for plain tables. Views get no primary or foreign keys.
    if (getType().equals(TABLE_TYPE)) {
      // 'p' is a primary key and 'f' a foreign key of this table, with the table it references.
      PreparedStatement stmt = dbConn.prepareStatement("SELECT"+
        " c.contype, a.attname, r.relname"+
        " FROM pg_constraint c"+
        " JOIN pg_attribute a ON a.attrelid = c.conrelid"+
        " AND a.attnum = ANY (c.conkey)"+
        " LEFT JOIN pg_class r ON r.oid = c.confrelid"+
        " WHERE c.contype IN ('p', 'f') AND c.conrelid = to_regclass(?)");
      stmt.setString(1, getName());
      ResultSet rset = stmt.executeQuery();
      while (rset.next()) {
        dbutil.ColumnDescription col = getColumn(rset.getString(2));
        if ( col == null )
          continue;
        if ( rset.getString(1).equals("p") ) {
          col.setPrimaryKey(true);
          primaryKeys.add(col);
        }
        else {
          col.setForeignKey(true);
          col.setRefTableName(rset.getString(3));
        }
      }
      rset.close();
      stmt.close();
    }
  }

  protected void getColumns (ResultSet rset)
  throws SQLException {
    addColumns(rset.getMetaData(), rset.getStatement().getConnection());
  }

  public TableDescription(Connection dbConn,
    dbutil.TableCatalog cat, String name, String type, String typeName)
  throws SQLException {
    super(dbConn, cat, name, type, typeName);
  }

  public TableDescription(Connection dbConn, String name)
  throws SQLException {
    super(dbConn, name);
  }

  public TableDescription(ResultSet rset, String name)
  throws SQLException {
    super(rset, name);
  }

  private dbutil.AttributePresentation attrPres;

  { // init
    attrPres = new dbutil.postgresql.AttributePresentation();
  }

  public dbutil.AttributePresentation getAttrPres() {
    return attrPres;
  }

  /** creates a new <CODE>JFrame</CODE> showing the PostGIS raster as an image: one band in
   * grey, three or more bands as red, green and blue; returns null on failure */
  public JFrame getRasterFrame(Object attr, Component parent) {
    try {
      PreparedStatement stmt = query.getStatement().getConnection().prepareStatement(
        "SELECT valarray FROM ST_DumpValues(CAST(? AS raster)) ORDER BY nband");
      stmt.setString(1, attr.toString());
      ResultSet rset = stmt.executeQuery();
      Vector<Object[]> bands = new Vector<Object[]>();
      while (rset.next())
        bands.add((Object[]) rset.getArray(1).getArray());
      rset.close();
      stmt.close();
      BufferedImage img = toImage(bands);
      // small rasters are enlarged to a width of at least 200 pixels
      int zoom = Math.max(1, 200 / img.getWidth());
      JFrame frm = new JFrame(getName());
      frm.getContentPane().add(new JLabel(new ImageIcon(img.getScaledInstance(
        img.getWidth() * zoom, img.getHeight() * zoom, Image.SCALE_FAST))));
      frm.pack();
      frm.setLocationRelativeTo(parent);
      return frm;
    }
    catch (Exception ex) {
      System.err.println("TableDescription.getRasterFrame: "+ex);
      return null;
    }
  }

  /**
   * Makes an image of the bands, each an array of rows of pixel values. Values are scaled from
   * their range over all bands to 0..255 unless they lie in 0..255; no-data pixels are black.
   */
  static BufferedImage toImage(Vector<Object[]> bands) {
    Object[] rows = bands.elementAt(0);
    int height = rows.length;
    int width = ((Object[]) rows[0]).length;
    double min = 0, max = 255;
    for (Object[] band : bands)
      for (Object row : band)
        for (Object v : (Object[]) row)
          if ( v != null ) {
            min = Math.min(min, ((Number) v).doubleValue());
            max = Math.max(max, ((Number) v).doubleValue());
          }
    BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
    for (int y = 0; y < height; y++)
      for (int x = 0; x < width; x++) {
        int rgb = 0;
        for (int b = 0; b < 3; b++) {
          Object v = ((Object[]) bands.elementAt(bands.size() < 3 ? 0 : b)[y])[x];
          int c = v == null ? 0 :
            (int) Math.round((((Number) v).doubleValue() - min) * 255 / (max - min));
          rgb = (rgb << 8) | c;
        }
        img.setRGB(x, y, rgb);
      }
    return img;
  }

}
