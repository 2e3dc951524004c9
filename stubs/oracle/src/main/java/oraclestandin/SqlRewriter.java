/*
 * Stand-in for an Oracle Database server with Spatial, which cannot be had here (see StandInDriver).
 * The SQL the Oracle viewer sends that Oracle accepts and H2 (in Oracle mode) does not:
 * - rewrite(): ALTER USER u IDENTIFIED BY p; ROLLBACK TO sp (without SAVEPOINT);
 *   CREATE INDEX i ON t(c) INDEXTYPE IS MDSYS.SPATIAL_INDEX[_V2] [PARAMETERS(...)] (an H2 spatial index);
 *   the type SDO_GEOMETRY / MDSYS.SDO_GEOMETRY in DDL (an H2 GEOMETRY); SDO_DIM_ARRAY(...) and
 *   SDO_DIM_ELEMENT(...) (ARRAY[...] and ROW(...)). String literals are left alone. A ';' outside
 *   string literals is refused as Oracle does (H2 would run several statements in one call).
 * - runSpecial(): statements the stand-in serves itself. Stored code (CREATE [OR REPLACE]
 *   PROCEDURE/FUNCTION/PACKAGE [BODY]/TYPE [BODY]/TRIGGER, CREATE ... JAVA SOURCE NAMED) is not compiled:
 *   its text is kept line by line in SYS.SOURCE$ (USER_SOURCE, ALL_SOURCE), DROP removes it. An anonymous
 *   block BEGIN s1; s2; ... END; runs its plain SQL statements one after the other (NULL; is skipped,
 *   EXECUTE IMMEDIATE 'sql' runs sql); anything else in a block (DECLARE, IF, loops) answers with H2's
 *   error. ALTER SESSION is accepted and ignored.
 */
package oraclestandin;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class SqlRewriter {

  private static final String KIND =
    "(PROCEDURE|FUNCTION|PACKAGE\\s+BODY|PACKAGE|TYPE\\s+BODY|TYPE|TRIGGER|JAVA\\s+SOURCE)";
  private static final String NAME = "(\"[^\"]+\"|[\\w$#.]+)";
  private static final Pattern CREATE_CODE = Pattern.compile(
    "CREATE\\s+(OR\\s+REPLACE\\s+)?(?:AND\\s+(?:RESOLVE|COMPILE)\\s+)?(?:NOFORCE\\s+|FORCE\\s+)?"
    + "(?:EDITIONABLE\\s+|NONEDITIONABLE\\s+)?" + KIND + "\\s+(?:NAMED\\s+)?" + NAME + "(.*)",
    Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
  private static final Pattern DROP_CODE = Pattern.compile(
    "DROP\\s+" + KIND + "\\s+" + NAME + "[^;]*;?", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
  private static final Pattern BLOCK = Pattern.compile(
    "(DECLARE\\s.*|BEGIN\\s(.*)\\sEND\\s*;?)", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
  private static final Pattern JAVA_BODY = Pattern.compile("\\s*(?:USING\\s+\\S+\\s+)?AS\\s*\\n?(.*)",
    Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
  private static final Pattern LITERAL = Pattern.compile("'(?:[^']|'')*'");

  /** Serves the statements the stand-in runs itself; false for all others. */
  static boolean runSpecial(Connection h2, String sql) throws SQLException {
    sql = sql.trim();
    if (sql.regionMatches(true, 0, "ALTER SESSION ", 0, 14))
      return true;
    Matcher m = CREATE_CODE.matcher(sql);
    if (m.matches()) {
      storeCode(h2, sql, m);
      return true;
    }
    m = DROP_CODE.matcher(sql);
    if (m.matches()) {
      String type = kind(m.group(1));
      int n = deleteCode(h2, name(m.group(2)), type, type.equals("PACKAGE") || type.equals("TYPE"));
      if (n == 0)
        throw new SQLException("ORA-04043: object " + name(m.group(2)) + " does not exist", "42000", 4043);
      return true;
    }
    m = BLOCK.matcher(sql);
    if (m.matches()) {
      if (m.group(2) == null)
        throw new SQLException("ORA-06550: PLS-00103: the stand-in runs no DECLARE section, only "
          + "BEGIN statement; ... END;", "65000", 6550);
      try (Statement stmt = h2.createStatement()) {
        for (String s : split(m.group(2))) {
          if (s.equalsIgnoreCase("NULL"))
            continue;
          Matcher e = Pattern.compile("EXECUTE\\s+IMMEDIATE\\s+'((?:[^']|'')*)'", Pattern.CASE_INSENSITIVE
            | Pattern.DOTALL).matcher(s);
          if (e.matches())
            s = e.group(1).replace("''", "'");
          if (!runSpecial(h2, s))
            stmt.execute(rewrite(s));
        }
      }
      return true;
    }
    return false;
  }

  /** The statements of a block body, split at semicolons outside string literals. */
  private static List<String> split(String body) {
    List<String> ret = new ArrayList<>();
    boolean quoted = false;
    int start = 0;
    for (int i = 0; i < body.length(); i++) {
      char c = body.charAt(i);
      if (c == '\'')
        quoted = !quoted;
      else if (c == ';' && !quoted) {
        ret.add(body.substring(start, i).trim());
        start = i + 1;
      }
    }
    if (!body.substring(start).trim().isEmpty())
      ret.add(body.substring(start).trim());
    ret.removeIf(String::isEmpty);
    return ret;
  }

  private static void storeCode(Connection h2, String sql, Matcher m) throws SQLException {
    String type = kind(m.group(2));
    String name = name(m.group(3));
    String text;
    if (type.equals("JAVA SOURCE")) {
      Matcher body = JAVA_BODY.matcher(m.group(4));
      text = body.matches() ? body.group(1) : m.group(4);
    }
    else
      text = sql.substring(m.start(2));
    if (deleteCode(h2, name, type, false) > 0 && m.group(1) == null)
      throw new SQLException("ORA-00955: name is already used by an existing object", "42000", 955);
    String[] lines = text.split("\r?\n", -1);
    try (PreparedStatement ins = h2.prepareStatement(
           "INSERT INTO SYS.SOURCE$ (OWNER, NAME, TYPE, LINE, TEXT) VALUES (?, ?, ?, ?, ?)")) {
      for (int i = 0; i < lines.length; i++) {
        ins.setString(1, h2.getSchema());
        ins.setString(2, name);
        ins.setString(3, type);
        ins.setInt(4, i + 1);
        boolean last = i == lines.length - 1;
        ins.setString(5, lines[i] + (last || type.equals("JAVA SOURCE") ? "" : "\n"));
        ins.executeUpdate();
      }
    }
    h2.commit();  // DDL commits in Oracle
  }

  /** Deletes the text and errors of a stored object (with its body if withBody); the number of lines. */
  private static int deleteCode(Connection h2, String name, String type, boolean withBody) throws SQLException {
    int n = 0;
    for (String table : new String[] { "SYS.USER_ERRORS", "SYS.SOURCE$" }) {
      try (PreparedStatement del = h2.prepareStatement("DELETE FROM " + table + " WHERE NAME = ? AND (TYPE = ? OR TYPE = ?)"
             + (table.equals("SYS.SOURCE$") ? " AND OWNER = ?" : ""))) {
        del.setString(1, name);
        del.setString(2, type);
        del.setString(3, withBody ? type + " BODY" : type);
        if (table.equals("SYS.SOURCE$"))
          del.setString(4, h2.getSchema());
        n = del.executeUpdate();
      }
    }
    return n;
  }

  private static String kind(String kind) {
    return kind.toUpperCase().replaceAll("\\s+", " ");
  }

  /** An object's name: quoted as written, else upper case; without a schema. */
  private static String name(String name) {
    if (name.startsWith("\""))
      return name.substring(1, name.length() - 1);
    name = name.toUpperCase();
    return name.substring(name.lastIndexOf('.') + 1);
  }

  /** Oracle SQL in, H2 SQL out. */
  static String rewrite(String sql) throws SQLException {
    Matcher m = Pattern.compile("\\s*ALTER\\s+USER\\s+(\\S+)\\s+IDENTIFIED\\s+BY\\s+(\"[^\"]*\"|\\S+)\\s*",
      Pattern.CASE_INSENSITIVE).matcher(sql);
    if (m.matches()) {
      String password = m.group(2).startsWith("\"") ? m.group(2).substring(1, m.group(2).length() - 1) : m.group(2);
      return "ALTER USER " + m.group(1) + " SET PASSWORD '" + password.replace("'", "''") + "'";
    }
    // string literals are set aside while the rest is rewritten
    List<String> literals = new ArrayList<>();
    m = LITERAL.matcher(sql);
    StringBuilder masked = new StringBuilder();
    while (m.find()) {
      literals.add(m.group());
      m.appendReplacement(masked, "\u0001" + (literals.size() - 1) + "\u0001");
    }
    m.appendTail(masked);
    String s = masked.toString();
    // Oracle takes one statement at a time, without a closing semicolon (H2 would run them all)
    if (s.indexOf(';') >= 0)
      throw new SQLException("ORA-00911: invalid character ';' (one statement at a time): " + sql, "42000", 911);
    s = s.replaceAll("(?i)^(\\s*ROLLBACK\\s+(?:WORK\\s+)?TO\\s+)(?!SAVEPOINT\\b)", "$1SAVEPOINT ");
    s = s.replaceAll("(?is)^(\\s*CREATE\\s+)(INDEX\\s+\\S+\\s+ON\\s+[^(]+\\([^)]*\\))\\s*INDEXTYPE\\s+IS\\s+"
      + "(?:MDSYS\\.)?SPATIAL_INDEX(?:_V2)?(?:\\s+PARAMETERS\\s*\\([^)]*\\))?", "$1SPATIAL $2");
    s = s.replaceAll("(?i)\\bMDSYS\\.", "");
    s = s.replaceAll("(?i)\\bSDO_GEOMETRY\\b(?!\\s*\\()", "GEOMETRY");
    s = s.replaceAll("(?i)\\bSDO_DIM_ELEMENT\\s*\\(", "ROW(");
    Matcher a = Pattern.compile("(?i)\\bSDO_DIM_ARRAY\\s*\\(").matcher(s);
    while (a.find()) {
      int depth = 1, i = a.end();
      for (; i < s.length() && depth > 0; i++)
        depth += s.charAt(i) == '(' ? 1 : s.charAt(i) == ')' ? -1 : 0;
      if (depth > 0)
        break;
      s = s.substring(0, a.start()) + "ARRAY[" + s.substring(a.end(), i - 1) + "]" + s.substring(i);
      a = a.pattern().matcher(s);
    }
    for (int i = 0; i < literals.size(); i++)
      s = s.replace("\u0001" + i + "\u0001", literals.get(i));
    return s;
  }
}
