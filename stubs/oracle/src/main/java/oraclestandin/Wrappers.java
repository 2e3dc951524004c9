/*
 * Stand-in for an Oracle Database server with Spatial, which cannot be had here (see StandInDriver).
 * Wrappers (java.lang.reflect.Proxy) around H2's Connection, DatabaseMetaData, Statement,
 * PreparedStatement, CallableStatement, ResultSet and ResultSetMetaData that speak Oracle to the caller:
 * SQL is passed through SqlRewriter on the way in; on the way out column types carry Oracle's names
 * (NUMBER, VARCHAR2, CHAR, DATE, TIMESTAMP, CLOB, BLOB, RAW, MDSYS.SDO_GEOMETRY, MDSYS.SDO_DIM_ARRAY)
 * and values Oracle's forms: geometries are java.sql.Struct values of type MDSYS.SDO_GEOMETRY (see Sdo),
 * whole numbers BigDecimal, DIMINFO arrays of MDSYS.SDO_DIM_ELEMENT Structs.
 * Everything else passes through unchanged. Each wrapper hands out the wrappers of the objects it
 * makes, so getConnection() and getStatement() lead back to the wrappers.
 */
package oraclestandin;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

import org.locationtech.jts.geom.Geometry;

class Wrappers implements InvocationHandler {

  private final Object target;
  /** the wrapper of the connection this object belongs to */
  private Connection conn;
  /** the wrapper of the statement a result set belongs to */
  private Object stmt;
  /** for the connection and its DatabaseMetaData: the Oracle URL and the user */
  private String url, user;

  private Wrappers(Object target) {
    this.target = target;
  }

  private static <T> T proxy(Class<T> type, Wrappers handler) {
    Object p = Proxy.newProxyInstance(Wrappers.class.getClassLoader(), new Class<?>[] { type }, handler);
    return type.cast(p);
  }

  static Connection connection(Connection h2, String url, String user) {
    Wrappers h = new Wrappers(h2);
    h.url = url;
    h.user = user;
    h.conn = proxy(Connection.class, h);
    return h.conn;
  }

  public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
    String name = method.getName();
    if (method.getDeclaringClass() == Object.class) {
      if (name.equals("equals"))
        return proxy == args[0];
      if (name.equals("hashCode"))
        return System.identityHashCode(proxy);
      if (name.equals("toString"))
        return "Oracle stand-in " + target;
    }
    Class<?> type = method.getReturnType();
    // SQL in: rewritten, or served by the stand-in itself
    if (args != null && args.length > 0 && args[0] instanceof String && target instanceof Statement
        && (name.startsWith("execute") || name.equals("addBatch"))) {
      String sql = (String) args[0];
      if (!name.equals("addBatch") && SqlRewriter.runSpecial((Connection) conn.unwrap(Connection.class), sql)) {
        if (name.equals("executeQuery"))
          throw new SQLException("ORA-24374: no result set from " + sql, "HY000", 24374);
        return type == boolean.class ? Boolean.FALSE : type == long.class ? (Object) 0L : (Object) 0;
      }
      args[0] = SqlRewriter.rewrite(sql);
    }
    else if (args != null && args.length > 0 && args[0] instanceof String && target instanceof Connection
             && (name.startsWith("prepare") || name.equals("nativeSQL"))) {
      args[0] = SqlRewriter.rewrite((String) args[0]);
    }
    // the stand-in's own answers
    if (target instanceof Connection && name.equals("unwrap") && args[0] == Connection.class)
      return target;
    if (target instanceof DatabaseMetaData) {
      if (name.equals("getURL"))
        return url;
      if (name.equals("getDatabaseProductName"))
        return "Oracle";
      if (name.equals("getConnection"))
        return conn;
    }
    if (name.equals("getConnection") && target instanceof Statement)
      return conn;
    if (name.equals("getStatement") && target instanceof ResultSet)
      return stmt;
    if (target instanceof ResultSetMetaData && args != null && args.length == 1 && args[0] instanceof Integer) {
      int column = (Integer) args[0];
      ResultSetMetaData meta = (ResultSetMetaData) target;
      if (name.equals("getColumnTypeName"))
        return typeName(meta, column);
      if (name.equals("getColumnType"))
        return typeId(meta, column);
      if (name.equals("getPrecision") || name.equals("getScale")) {
        String h2Type = meta.getColumnTypeName(column);
        boolean decfloat = h2Type.equals("DECFLOAT") || h2Type.equals("DOUBLE PRECISION") || h2Type.equals("REAL");
        boolean integer = h2Type.equals("INTEGER") || h2Type.equals("BIGINT") || h2Type.equals("SMALLINT")
          || h2Type.equals("TINYINT");
        if (name.equals("getPrecision") && (decfloat || h2Type.equals("GEOMETRY") || h2Type.startsWith("ROW")
                                            || h2Type.equals("TIMESTAMP")))
          return 0;
        if (name.equals("getScale") && decfloat)
          return -127;
        if (integer)
          return name.equals("getPrecision") ? 38 : 0;
      }
      if (name.equals("getColumnClassName") && typeId(meta, column) == Types.STRUCT)
        return java.sql.Struct.class.getName();
    }

    Object ret;
    try {
      ret = method.invoke(target, args);
    }
    catch (InvocationTargetException ex) {
      throw ex.getCause();
    }

    // values and objects out
    if (target instanceof ResultSet && (name.equals("getObject") || name.equals("getArray"))
        && (args.length == 1 || args[1] instanceof java.util.Map))
      return value(ret);
    if (ret == null || ret == proxy)
      return ret;
    if (ret instanceof ResultSet && type == ResultSet.class) {
      Wrappers h = new Wrappers(ret);
      h.conn = conn;
      h.stmt = target instanceof Statement ? proxy : null;
      return proxy(ResultSet.class, h);
    }
    if (ret instanceof ResultSetMetaData) {
      Wrappers h = new Wrappers(ret);
      h.conn = conn;
      return proxy(ResultSetMetaData.class, h);
    }
    if (ret instanceof Statement && Statement.class.isAssignableFrom(type)) {
      Wrappers h = new Wrappers(ret);
      h.conn = conn;
      Class<? extends Statement> kind = ret instanceof CallableStatement ? CallableStatement.class
        : ret instanceof PreparedStatement ? PreparedStatement.class : Statement.class;
      return proxy(kind, h);
    }
    if (ret instanceof DatabaseMetaData) {
      Wrappers h = new Wrappers(ret);
      h.conn = conn;
      h.url = url;
      h.user = user;
      return proxy(DatabaseMetaData.class, h);
    }
    return ret;
  }

  /** Oracle's type name for a column H2 describes. */
  private static String typeName(ResultSetMetaData meta, int column) throws SQLException {
    String h2Type = meta.getColumnTypeName(column);
    switch (h2Type) {
      case "GEOMETRY":
        return "MDSYS.SDO_GEOMETRY";
      case "NUMERIC": case "DECIMAL": case "DECFLOAT": case "INTEGER": case "BIGINT": case "SMALLINT":
      case "TINYINT": case "DOUBLE PRECISION": case "REAL":
        return "NUMBER";
      case "CHARACTER VARYING": case "VARCHAR_IGNORECASE":
        return "VARCHAR2";
      case "CHARACTER":
        return "CHAR";
      case "CHARACTER LARGE OBJECT":
        return "CLOB";
      case "BINARY LARGE OBJECT":
        return "BLOB";
      case "BINARY VARYING": case "BINARY":
        return "RAW";
      case "TIMESTAMP":
        // Oracle mode keeps a DATE as TIMESTAMP(0)
        return meta.getScale(column) == 0 ? "DATE" : "TIMESTAMP";
      default:
        if (h2Type.startsWith("ROW"))
          return h2Type.endsWith("ARRAY") ? "MDSYS.SDO_DIM_ARRAY" : "MDSYS.SDO_DIM_ELEMENT";
        return h2Type;
    }
  }

  private static int typeId(ResultSetMetaData meta, int column) throws SQLException {
    String name = typeName(meta, column);
    switch (name) {
      case "MDSYS.SDO_GEOMETRY": case "MDSYS.SDO_DIM_ELEMENT":
        return Types.STRUCT;
      case "MDSYS.SDO_DIM_ARRAY":
        return Types.ARRAY;
      case "NUMBER":
        return Types.NUMERIC;
      default:
        return meta.getColumnType(column);
    }
  }

  /** The value Oracle's driver would give for a value H2 gives. */
  static Object value(Object v) throws SQLException {
    if (v instanceof Geometry)
      return Sdo.toStruct((Geometry) v);
    if (v instanceof Integer || v instanceof Long || v instanceof Short || v instanceof Byte)
      return BigDecimal.valueOf(((Number) v).longValue());
    if (v instanceof ResultSet) {  // an H2 ROW: an object of type SDO_DIM_ELEMENT
      ResultSet row = (ResultSet) v;
      row.next();
      Object[] attrs = new Object[row.getMetaData().getColumnCount()];
      for (int i = 0; i < attrs.length; i++)
        attrs[i] = value(row.getObject(i + 1));
      return new Sdo.StructImpl("MDSYS.SDO_DIM_ELEMENT", attrs);
    }
    if (v instanceof java.sql.Array) {
      java.sql.Array array = (java.sql.Array) v;
      Object[] elems = (Object[]) array.getArray();
      boolean rows = false;
      for (int i = 0; i < elems.length; i++) {
        rows |= elems[i] instanceof ResultSet;
        elems[i] = value(elems[i]);
      }
      return rows ? new Sdo.ArrayImpl("MDSYS.SDO_DIM_ELEMENT", Types.STRUCT, elems)
                  : new Sdo.ArrayImpl(array.getBaseTypeName(), array.getBaseType(), elems);
    }
    return v;
  }
}
