package dbutil.postgresql;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.text.DateFormat;

import org.postgresql.util.PGobject;

import spatialsql.ShapeConversion;

/** class implementing AttributePresentation interface
 * for PostgreSQL with PostGIS.
 */
public class AttributePresentation
implements dbutil.AttributePresentation {

  /**
   * Both formats use the default locale and are shared by all instances.
   */
  private static DateFormat dateFormat;
  private static DateFormat datetimeFormat;
  static {
    dateFormat = DateFormat.getDateInstance();
    datetimeFormat = DateFormat.getDateTimeInstance();
  }

  /**
   * The PostgreSQL driver hands composite values on as text, never as a Struct, so there are no
   * attributes to name.
   */
  public String getAttributeName (java.sql.Struct struct, int position) {
    return "";
  }

  public String getAttributeType (java.sql.Struct struct, int position) {
    return "";
  }

  /**
   * A null value gives an empty string, a PostGIS value (geometry, geography, raster,
   * topogeometry) and an unknown type give the datatype name, and any SQLException gives "???".
   */
  public String toString (Object attr, String datatype) {
    try {
      if ( attr == null )
        return "";
      if ( attr instanceof PGobject ) {
        String type = ColumnDescription.baseTypeName(((PGobject) attr).getType());
        if ( type.equals("geometry") || type.equals("geography") ||
             type.equals("raster") || type.equals("topogeometry") )
          return datatype;
        return ((PGobject) attr).getValue();
      }

      if ( attr instanceof String ||
           attr instanceof Number && !(attr instanceof BigDecimal) ||
           attr instanceof Boolean ||
           attr instanceof java.util.UUID ||
           attr instanceof java.sql.Array
         )
        return attr.toString();
      else if ( attr instanceof BigDecimal ) {
        String ret = ((BigDecimal) attr).toPlainString();
        // Long decimal text is cut to its first 20 characters.
        if ( ret.length() > 20 )
          ret = ret.substring(0,20);
        return ret;
      }
      else if ( attr instanceof java.sql.Timestamp ) {
        java.sql.Timestamp d = (java.sql.Timestamp) attr;
        int nanos = d.getNanos();
        String mils;
        if ( nanos == 0 )
          mils = "";
        else
          mils = "."+String.format("%09d", d.getNanos());
        // Nanoseconds are padded to nine digits, and only the dot and the first three digits are
        // kept, e.g. 5000000 nanos give ".005".
        if ( mils.length() > 4 )
          mils = mils.substring(0,4);
        return datetimeFormat.format(d)+mils;
      }
      else if ( attr instanceof java.sql.Date ) {
        return dateFormat.format((java.sql.Date) attr);
      }
      else if ( attr instanceof java.sql.Time ) {
        return attr.toString();
      }
      else if ( attr instanceof java.sql.SQLXML ) {
        return ((java.sql.SQLXML) attr).getString();
      }
      else
        return datatype;
    }
    catch ( SQLException ex ) {
      return "???";
    }
  }

  public Object toShape (Object attr,
      ShapeConversion converter) {
    return converter.toShape(attr);
  }
}
