/*
 * Declares what the viewer needs from a spatial database: user and schema handling, queries, table
 * descriptions and property views of columns and types. MapFrame reaches the shape conversion
 * through getConnection().getShapeConversion(), so getConnection() has to give a usable
 * SpatialConnection while a map is being built.
 */
package dbviewer;

import dbutil.AttributePresentation;
import dbutil.ColumnDescription;
import dbutil.ConnectionDialog;
import dbutil.SpatialColumnDescription;
import dbutil.TableDescription;

import java.sql.ResultSet;
import java.sql.SQLException;

import spatialsql.SpatialConnection;

/** A spatial database as seen by the viewer: reached through a SpatialConnection. */
public interface SpatialDb {
  public void changePassword(String userName, String newPassword)
      throws SQLException;

  public TableDescription createTableDescription(ResultSet query, String name)
      throws SQLException;

  public String determineViewDefinition(String viewName) throws SQLException;

  public void disconnect();

  public AttributePresentation getAttrPresentation();

  public SpatialConnection getConnection();

  public ConnectionDialog getConnectionDialog();

  public String getCurrentSchema() throws SQLException;

  public String getUserName();

  public void loadScript();

  public void performQuery(String query);

  public void setCurrentSchema(String name) throws SQLException;

  public void showBaseType(String typeName);

  public void showRasterProperties(ColumnDescription col);

  public void showSpatialIndexProperties(SpatialColumnDescription col);

  public void showTopoProperties(ColumnDescription col);
}
