/*
 * Opens a frame, titled with the SQL type name of a GeoRaster struct, that lists each attribute of
 * the struct in a scrollable text area placed relative to a parent component.
 */
package dbutil.oracle;

import java.awt.Component;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Struct;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/** frame showing the content of a GeoRaster object
 */
public class RasterFrame
    extends JFrame {

  public RasterFrame(Connection dbConn, Struct georaster, Component parent)
  throws SQLException {
    super(georaster.getSQLTypeName());
    StringBuilder text = new StringBuilder();
    Object[] attrs = georaster.getAttributes();
    // Each attribute goes on its own line as its position counted from 1 and its text, e.g. "1:
    // value"; a null attribute shows as "null".
    for (int i = 0; i < attrs.length; i++)
      text.append(i + 1).append(": ").append(attrs[i]).append('\n');
    getContentPane().add(new JScrollPane(new JTextArea(text.toString())));
    setSize(500, 300);
    setLocationRelativeTo(parent);
  }

}
