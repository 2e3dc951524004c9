/*
 * Tests the tree model of tables and columns over a schema built just for it. Setup makes du_cat
 * with one plain and one spatial table and sets the session's search path, so every catalog read
 * through the shared connection finds them. Each test builds a catalog through the PostgreSQL
 * subclass and walks it only through the TreeModel calls a JTree uses: root, children, indexes and
 * leaves. The last test also attaches a JTree and a listener, and checks that clear and reset fire
 * structure events the tree follows. Teardown drops the schema and closes the connection.
 */
package dbutil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.Statement;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.JTree;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import spatialsql.SpatialDriverManager;

/**
 * The catalog as the PostgreSQL viewer builds it, over its own schema of
 * the local database, shown by a tree as the viewer shows it.
 */
public class TableCatalogTest
{
  /**
   * One session for all tests; the search_path set in setup lives only on this session, so
   * catalogs read through another connection would not see du_cat first.
   */
  private static Connection conn;

  @BeforeClass
  public static void createSchema() throws Exception
  {
    conn = SpatialDriverManager.getConnection(
        "jdbc:postgresql://localhost:5432/spatialdb", "viewer", "viewer");
    Statement stmt = conn.createStatement();
    // Dropping with CASCADE before creating lets setup run again when an earlier run left the
    // schema and its tables behind.
    stmt.execute("DROP SCHEMA IF EXISTS du_cat CASCADE");
    stmt.execute("CREATE SCHEMA du_cat");
    stmt.execute("CREATE TABLE du_cat.du_plain (id int PRIMARY KEY, name text)");
    stmt.execute("CREATE TABLE du_cat.du_geo"
        + " (id int PRIMARY KEY, geom geometry(Point, 4326), label text)");
    // the viewer reads the tables of the schema it has set as current
    stmt.execute("SET search_path TO du_cat, public");
    stmt.close();
  }

  @AfterClass
  public static void dropSchema() throws Exception
  {
    Statement stmt = conn.createStatement();
    stmt.execute("DROP SCHEMA du_cat CASCADE");
    stmt.close();
    conn.close();
  }

  /**
   * The same flag goes into both trailing arguments: true is expected to drop the tables without
   * spatial columns and the non-spatial columns of the others.
   */
  private static TableCatalog read(boolean onlySpatial) throws Exception
  {
    return new dbutil.postgresql.TableCatalog(conn, "spatialdb", "du_cat",
        onlySpatial, onlySpatial);
  }

  @Test
  public void rootHoldsTablesAndTablesHoldColumns() throws Exception
  {
    TableCatalog cat = read(false);
    assertSame(cat, cat.getRoot());
    // The asserts expect du_geo at index 0 and du_plain at index 1, and getIndexOfChild to give
    // back the position getChild used.
    assertEquals(2, cat.getChildCount(cat));
    TableDescription geo = (TableDescription)cat.getChild(cat, 0);
    assertEquals("du_geo", geo.getName());
    assertSame(geo, cat.getTableByName("du_geo"));
    assertEquals(1, cat.getIndexOfChild(cat, cat.getTableByName("du_plain")));
    assertFalse(cat.isLeaf(cat));
    assertFalse(cat.isLeaf(geo));

    // Columns come in declaration order: id 0, geom 1, label 2; a column is a leaf with no
    // children.
    assertEquals(3, cat.getChildCount(geo));
    ColumnDescription geom = (ColumnDescription)cat.getChild(geo, 1);
    assertEquals("geom", geom.getName());
    assertEquals(1, cat.getIndexOfChild(geo, geom));
    assertTrue(cat.isLeaf(geom));
    assertEquals(0, cat.getChildCount(geom));
  }

  @Test
  public void onlySpatialKeepsSpatialTablesAndColumns() throws Exception
  {
    TableCatalog cat = read(true);
    // With the filter du_plain is gone and du_geo keeps only geom, so geom moves from index 1 to
    // index 0.
    assertEquals(1, cat.getChildCount(cat));
    TableDescription geo = (TableDescription)cat.getChild(cat, 0);
    assertEquals("du_geo", geo.getName());
    assertEquals(1, cat.getChildCount(geo));
    ColumnDescription geom = (ColumnDescription)cat.getChild(geo, 0);
    assertTrue(geom.isSpatial());
    assertEquals(0, cat.getIndexOfChild(geo, geom));
  }

  @Test
  public void clearAndResetTellTheTree() throws Exception
  {
    TableCatalog cat = read(false);
    JTree tree = new JTree(cat);
    AtomicInteger events = new AtomicInteger();
    cat.addTreeModelListener(new TreeModelListener()
    {
      public void treeStructureChanged(TreeModelEvent e)
      {
        // Each structure event must be rooted at the catalog itself, meaning the whole tree is to
        // be rebuilt.
        assertSame(cat, e.getTreePath().getLastPathComponent());
        events.incrementAndGet();
      }
      public void treeNodesChanged(TreeModelEvent e) {}
      public void treeNodesInserted(TreeModelEvent e) {}
      public void treeNodesRemoved(TreeModelEvent e) {}
    });
    // Three rows: the root plus its two collapsed tables.
    assertEquals(3, tree.getRowCount());

    cat.clear();
    assertEquals(0, cat.getChildCount(cat));
    // Only the root row is left, which shows the JTree heard the event and reread the empty model.
    assertEquals(1, tree.getRowCount());
    assertTrue(events.get() > 0);

    // reset reads again with the arguments of the last read and finds a new table
    Statement stmt = conn.createStatement();
    stmt.execute("CREATE TABLE du_cat.du_new (id int)");
    stmt.close();
    events.set(0);
    cat.reset();
    assertTrue(events.get() > 0);
    assertEquals(3, cat.getChildCount(cat));
    // du_new is listed between du_geo and du_plain, so the tree has root plus three tables, four
    // rows.
    assertEquals(4, tree.getRowCount());
    assertEquals("du_new", cat.getChild(cat, 1).toString());

    // reset drops the tables read before, so none is listed twice
    cat.reset();
    // A second reset still gives three tables, not six.
    assertEquals(3, cat.getChildCount(cat));
  }
}
