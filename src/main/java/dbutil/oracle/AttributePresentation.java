/*
 * Reads attribute names and type names from an Oracle struct's descriptor metadata, and turns
 * attribute values into short display strings. toString first unwraps the Oracle-specific DATE,
 * TIMESTAMP, BINARY_DOUBLE and BINARY_FLOAT wrappers into standard Java values, then formats by
 * runtime type. Unknown types fall back to the column's datatype name. The date branches share one
 * static Calendar and two default-locale formats. toShape passes a struct on to the caller's
 * converter.
 */
package dbutil.oracle;

import java.math.BigDecimal;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Struct;
import java.text.DateFormat;
import java.util.Calendar;

import spatialsql.ShapeConversion;

/** class implementing AttributePresentation interface
 * for oracle database.
 */
public class AttributePresentation
implements dbutil.AttributePresentation {

  /**
   * Created once in the static block below: the date-only format is used for values at midnight,
   * the date-time format for all others.
   */
  private static DateFormat dateFormat;
  private static DateFormat datetimeFormat;
  static {
    dateFormat = DateFormat.getDateInstance();
    datetimeFormat = DateFormat.getDateTimeInstance();
  }
  /**
   * Shared by the timestamp, date and time branches of toString, each of which sets its time
   * before reading hour, minute or second.
   */
  private static Calendar cal = Calendar.getInstance();

  public String getAttributeName (java.sql.Struct struct, int position) {
    try {
      // ResultSetMetaData positions are 1-based, and a metadata failure yields "" instead of an
      // exception.
      ResultSetMetaData meta =
        ((oracle.sql.STRUCT)struct).getDescriptor().getMetaData();
      return meta.getColumnName(position);
    }
    catch (SQLException ex) {
      return "";
    }
  }

  public String getAttributeType (java.sql.Struct struct, int position) {
    try {
      // Same lookup as getAttributeName, but it returns the database type name, or "" on failure.
      ResultSetMetaData meta = 
        ((oracle.sql.STRUCT)struct).getDescriptor().getMetaData();
      return meta.getColumnTypeName(position);
    }
    catch (SQLException ex) {
      return "";
    }
  }

  public String toString (Object attr, String datatype) {
    try {
      if ( attr == null )
        return "";
      // Converting the Oracle wrappers first lets the checks below handle them as Timestamp, Date
      // or BigDecimal.
      if ( attr instanceof oracle.sql.DATE )
        attr = ((oracle.sql.DATE) attr).dateValue();
      else if ( attr instanceof oracle.sql.TIMESTAMP )
        attr = ((oracle.sql.TIMESTAMP) attr).timestampValue();
      else if ( attr instanceof oracle.sql.BINARY_DOUBLE )
        attr = ((oracle.sql.BINARY_DOUBLE) attr).bigDecimalValue();
      else if ( attr instanceof oracle.sql.BINARY_FLOAT )
        attr = ((oracle.sql.BINARY_FLOAT) attr).bigDecimalValue();

      if ( attr instanceof String ||
           attr instanceof Float ||
           attr instanceof Double
         )
        return attr.toString();
      else if ( attr instanceof BigDecimal ) {
        String ret = attr.toString();
        // Long decimals are cut to 20 characters, e.g. the 21-character "1234567890.1234567890"
        // becomes "1234567890.123456789".
        if ( ret.length() > 20 )
          ret = ret.substring(0,20);
        return ret;
      }
      else if ( attr instanceof java.sql.Timestamp ) {
        java.sql.Timestamp d = (java.sql.Timestamp) attr;
        cal.setTime(d);
        // Only a DATE column holding exactly midnight is shown without a time; other timestamps
        // fall through to date-time plus fraction.
        if ( datatype.equals("DATE") &&
             cal.get (Calendar.HOUR_OF_DAY) == 0 &&
             cal.get (Calendar.MINUTE) == 0 &&
             cal.get (Calendar.SECOND) == 0 )
          return dateFormat.format(d);
        int nanos = d.getNanos();
        String mils;
        // Nanos are zero-padded to nine digits and then cut to a dot plus three digits, e.g.
        // 120000000 gives ".120" and 5000 gives ".000".
        if ( nanos == 0 )
          mils = "";
        else
          mils = "."+String.format("%09d", nanos);
        if ( mils.length() > 4 )
          mils = mils.substring(0,4);
        return datetimeFormat.format(d)+mils;
      }
      else if ( attr instanceof java.sql.Date ) {
        java.sql.Date d = (java.sql.Date) attr;
        cal.setTime(d);
        if ( cal.get (Calendar.HOUR_OF_DAY) == 0 &&
             cal.get (Calendar.MINUTE) == 0 &&
             cal.get (Calendar.SECOND) == 0 )
          return dateFormat.format(d);
        else
          return datetimeFormat.format(d);
      }
      else if ( attr instanceof java.sql.Time ) {
        java.sql.Time d = (java.sql.Time) attr;
        cal.setTime(d);
        return datetimeFormat.format(d);
      }
      else if ( attr instanceof java.sql.RowId ) {
        return attr.toString();
      }
      else if ( attr instanceof java.sql.Clob ) {
        java.sql.Clob clob = (java.sql.Clob) attr;
        // getSubString is 1-based; text over 512 characters is cut to 512 and marked with "
        // [...]".
        if ( clob.length() > 512 )
          return clob.getSubString(1, 512) + " [...]";
        else
          return clob.getSubString(1,(int)clob.length());
      }
      else if ( attr instanceof java.sql.SQLXML ) {
        return ((java.sql.SQLXML) attr).getString();
      }
      else if ( attr instanceof oracle.jdbc.OracleBfile ) {
        oracle.jdbc.OracleBfile file = (oracle.jdbc.OracleBfile) attr;
        return file.getName();
      }
      else
        return datatype;
    }
    catch ( SQLException ex ) {
      // Any SQLException raised while converting or reading a LOB, XML or file value is shown as
      // "???".
      return "???";
    }
  }

  public Object toShape (Object attr,
      ShapeConversion converter) {
    // A non-Struct attribute raises ClassCastException here.
    return converter.toShape((Struct) attr);
  }
}
