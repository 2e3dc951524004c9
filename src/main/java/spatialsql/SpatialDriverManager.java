package spatialsql;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.locationtech.jts.geom.Envelope;
import org.locationtech.jts.geom.Geometry;

/**
 * Opens spatial connections. The connection, its spatial statements and their result sets are the
 * driver's own objects behind proxies that add the spatial members and pass every other call on.
 */
public class SpatialDriverManager
{
  private static final ShapeConversion shapeConversion = new ShapeConversion();
  private static final WKTConversion wktConversion = new WKTConversion();

  private SpatialDriverManager() {}

  /**
   * Opens a connection through java.sql.DriverManager and wraps it.
   * @param url JDBC url of the database.
   * @param user user name.
   * @param password password of the user.
   * @return the spatial connection.
   * @exception SQLException if the connection cannot be opened.
   */
  public static SpatialConnection getConnection(String url, String user, String password)
    throws SQLException
  {
    Connection conn = DriverManager.getConnection(url, user, password);
    return (SpatialConnection)wrap(SpatialConnection.class, conn, conn, null);
  }

  private static Object wrap(Class<?> type, Object target, Connection conn, Object owner)
  {
    return Proxy.newProxyInstance(SpatialDriverManager.class.getClassLoader(),
      new Class<?>[] {type}, new Handler(target, conn, owner));
  }

  /**
   * Handles the spatial members and passes the rest to the driver's object.
   */
  private static class Handler implements InvocationHandler
  {
    private final Object target;
    /** the driver's connection */
    private final Connection conn;
    /** the spatial statement of a result set */
    private final Object owner;

    Handler(Object target, Connection conn, Object owner)
    {
      this.target = target;
      this.conn = conn;
      this.owner = owner;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args)
      throws Throwable
    {
      String name = method.getName();
      int argc = args == null ? 0 : args.length;
      if (name.equals("equals") && argc == 1) return proxy == args[0];
      if (name.equals("hashCode") && argc == 0) return System.identityHashCode(proxy);
      if (proxy instanceof SpatialConnection) {
        if (name.equals("createSpatialStatement"))
          return wrap(SpatialStatement.class, argc == 0 ? conn.createStatement() :
            conn.createStatement((Integer)args[0], (Integer)args[1]), conn, null);
        if (name.equals("getConnection")) return conn;
        if (name.equals("getShapeConversion")) return shapeConversion;
        if (name.equals("getWKTConversion")) return wktConversion;
      }
      else if (proxy instanceof SpatialStatement) {
        if (name.equals("executeSpatialQuery"))
          return wrap(SpatialResultSet.class,
            ((Statement)target).executeQuery((String)args[0]), conn, proxy);
        if (name.equals("getConnection")) return conn;
      }
      else {
        if (name.equals("getStatement")) return owner;
        if (name.equals("getMBR") || name.equals("getWKT")) {
          Object value = ((ResultSet)target).getObject((Integer)args[0]);
          try {
            if (name.equals("getWKT")) return wktConversion.toWKT(value);
            Geometry geom = GeometryReader.read(value);
            if (geom == null || geom.isEmpty()) return null;
            Envelope env = geom.getEnvelopeInternal();
            return new java.awt.geom.Rectangle2D.Double(env.getMinX(), env.getMinY(),
              env.getWidth(), env.getHeight());
          }
          catch (IllegalArgumentException ex) {
            throw new SQLException(ex.getMessage(), ex);
          }
        }
      }
      try {
        return method.invoke(target, args);
      }
      catch (InvocationTargetException ex) {
        throw ex.getCause();
      }
    }
  }
}
