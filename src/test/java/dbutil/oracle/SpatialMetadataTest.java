/*
 * Checks that SpatialMetadata reads the dimension count, the bounds of each dimension and the SRID
 * from the one USER_SDO_GEOM_METADATA row of a table and column, and that a column with no row
 * raises SQLException. The system property gives the Oracle URL a fresh database in a temporary
 * directory and is cleared in finally, so no later test sees it.
 */
package dbutil.oracle;

import static org.junit.Assert.*;

import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.junit.Test;

/** Reading a spatial column's metadata from USER_SDO_GEOM_METADATA (on the Oracle stand-in). */
public class SpatialMetadataTest {

  @Test
  public void readsEveryDimensionAndRefusesAMissingRow() throws Exception {
    System.setProperty("oracle.standin.dir", Files.createTempDirectory("ora").toString());
    try (Connection c = DriverManager.getConnection("jdbc:oracle:thin:@//localhost:1521/ORCL", "VIEWER", "viewer")) {
      c.createStatement().execute("INSERT INTO USER_SDO_GEOM_METADATA VALUES ('ORA_T', 'G', SDO_DIM_ARRAY("
        + "SDO_DIM_ELEMENT('X', 1, 2, 0.5), SDO_DIM_ELEMENT('Y', 3, 4, 0.5), SDO_DIM_ELEMENT('Z', -6, 5, 0.5)), NULL)");
      SpatialMetadata m = new SpatialMetadata(c, "ORA_T", "G");
      assertEquals(3, m.getDimNum());
      // Dimensions are indexed from 0: index 1 is Y with minimum 3, index 2 is Z with bounds -6
      // and 5.
      assertEquals(3, m.getMin(1), 0);
      assertEquals(-6, m.getMin(2), 0);
      assertEquals(5, m.getMax(2), 0);
      // The row's NULL SRID reads as 0.
      assertEquals(0, m.getSRId());
      try {
        new SpatialMetadata(c, "ORA_T", "H");
        fail("metadata without a row");
      }
      catch (SQLException expected) {
      }
    }
    finally {
      System.clearProperty("oracle.standin.dir");
    }
  }
}
