/*
 * Stand-in for an Oracle Database server with Spatial, which cannot be had here. It is built with the
 * tests only (stubs/oracle); the program's own code never names it and reaches it through
 * java.sql.DriverManager with an Oracle thin URL, as it would reach Oracle.
 *
 * A java.sql.Driver for the URLs
 *   jdbc:oracle:thin:@host:port/service, jdbc:oracle:thin:@//host:port/service, jdbc:oracle:thin:@host:port:sid
 * (also with "user/password" before the '@'). Host and port are ignored: the service (or SID) names an H2
 * file database in Oracle mode, <dir>/<SERVICE> with <dir> = the system property oracle.standin.dir, else
 * ~/.oracle-standin, so work persists between runs. AUTO_SERVER lets several processes share it.
 *
 * A new database gets the user VIEWER with the password viewer and the schema VIEWER, and the data
 * dictionary of oraclestandin/dictionary.sql (in the schema SYS). User names are case-insensitive,
 * passwords are not; a wrong one is refused with ORA-01017. Each session works in the schema named like
 * its user (if there is one) with SYS on its search path. Statements, results and values are passed
 * through the wrappers of the class Wrappers, which speak Oracle to the caller.
 *
 * Oracle's own driver (ojdbc) is on the class path too and takes the same URLs. So that the stand-in
 * serves them, loading this class registers it and deregisters every other registered driver that
 * accepts jdbc:oracle:thin: (ojdbc's driver is loaded first for that, so it cannot register later).
 */
package oraclestandin;

import java.io.File;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.Collections;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StandInDriver implements Driver {

  static final String PREFIX = "jdbc:oracle:thin:";
  static final String FIRST_USER = "VIEWER";
  static final String FIRST_PASSWORD = "viewer";

  /** [user/password]@[//]host[:port](/service|:sid) */
  private static final Pattern URL = Pattern.compile(
    "(?:([^/@]*)/([^@]*))?@(?://)?([^:/]+)(?::(\\d+))?[:/]([A-Za-z0-9_$#.]+)");

  private static final StandInDriver INSTANCE = new StandInDriver();
  /** Databases whose dictionary script ran in this process. */
  private static final Set<String> prepared = new HashSet<>();

  static {
    try {
      try {
        Class.forName("oracle.jdbc.OracleDriver");
      }
      catch (ClassNotFoundException ex) {
        // not on the class path: nothing to take over from
      }
      DriverManager.registerDriver(INSTANCE);
      for (Driver driver : Collections.list(DriverManager.getDrivers()))
        if (!(driver instanceof StandInDriver) && driver.acceptsURL(PREFIX + "@localhost:1521/ORCL"))
          DriverManager.deregisterDriver(driver);
    }
    catch (SQLException ex) {
      throw new ExceptionInInitializerError(ex);
    }
  }

  public boolean acceptsURL(String url) {
    return url != null && url.startsWith(PREFIX);
  }

  public Connection connect(String url, Properties info) throws SQLException {
    if (!acceptsURL(url))
      return null;
    Matcher m = URL.matcher(url.substring(PREFIX.length()));
    if (!m.matches())
      throw new SQLException("ORA-12262: the stand-in takes " + PREFIX
        + "@host:port/service or @host:port:sid, not " + url, "08001", 12262);
    String user = m.group(1) != null ? m.group(1) : info.getProperty("user");
    String password = m.group(2) != null ? m.group(2) : info.getProperty("password");
    if (user == null || user.isEmpty() || password == null)
      throw new SQLException("ORA-01005: null password given; logon denied", "28000", 1005);
    user = user.toUpperCase();
    String service = m.group(5).toUpperCase();
    File dir = new File(System.getProperty("oracle.standin.dir",
      System.getProperty("user.home") + File.separator + ".oracle-standin"));
    File file = new File(dir, service);
    String h2Url = "jdbc:h2:file:" + file.getAbsolutePath() + ";MODE=Oracle;AUTO_SERVER=TRUE";

    synchronized (prepared) {
      if (!new File(file.getPath() + ".mv.db").exists()) {
        dir.mkdirs();
        prepared.remove(h2Url);
        // The first connection creates the database, and its user becomes the administrator.
        try (Connection conn = h2(h2Url, FIRST_USER, FIRST_PASSWORD);
             Statement stmt = conn.createStatement()) {
          stmt.execute("CREATE SCHEMA IF NOT EXISTS " + FIRST_USER + " AUTHORIZATION " + FIRST_USER);
        }
      }
    }
    Connection conn;
    try {
      conn = h2(h2Url, user, password);
    }
    catch (SQLException ex) {
      if ("28000".equals(ex.getSQLState()))
        throw new SQLException("ORA-01017: invalid username/password; logon denied", "28000", 1017);
      throw ex;
    }
    try (Statement stmt = conn.createStatement()) {
      synchronized (prepared) {
        if (!prepared.contains(h2Url) && isAdmin(stmt)) {
          stmt.execute("RUNSCRIPT FROM 'classpath:/oraclestandin/dictionary.sql'");
          prepared.add(h2Url);
        }
      }
      if (stmt.executeQuery("SELECT 1 FROM INFORMATION_SCHEMA.SCHEMATA WHERE SCHEMA_NAME = '"
                            + user.replace("'", "''") + "'").next())
        stmt.execute("SET SCHEMA \"" + user + "\"");
      stmt.execute("SET SCHEMA_SEARCH_PATH \"" + conn.getSchema() + "\", SYS");
    }
    catch (SQLException ex) {
      conn.close();
      throw ex;
    }
    return Wrappers.connection(conn, url, user);
  }

  private static Connection h2(String url, String user, String password) throws SQLException {
    Properties props = new Properties();
    props.setProperty("user", user);
    props.setProperty("password", password);
    return new org.h2.Driver().connect(url, props);
  }

  private static boolean isAdmin(Statement stmt) throws SQLException {
    java.sql.ResultSet rs = stmt.executeQuery(
      "SELECT IS_ADMIN FROM INFORMATION_SCHEMA.USERS WHERE USER_NAME = CURRENT_USER");
    return rs.next() && rs.getBoolean(1);
  }

  public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
    return new DriverPropertyInfo[0];
  }

  public int getMajorVersion() {
    return 23;
  }

  public int getMinorVersion() {
    return 0;
  }

  public boolean jdbcCompliant() {
    return false;
  }

  public Logger getParentLogger() throws SQLFeatureNotSupportedException {
    throw new SQLFeatureNotSupportedException("getParentLogger");
  }
}
