package dbutil;

import java.sql.Connection;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;

/**
 * This class represents columns in table descriptions, i.e. their name, data 
 * type etc. It is an abstract superclass that derives type flags from the 
 * meta data of a result set.<br>
 * <br>
 * For example these methods indicate the datatype of a column:<br>
 *    isArray,<br>
 *    isRef,<br>
 *    isStruct and<br>
 *    isSpatial.<br>
 */
public abstract class AbstractColumnDescription implements ColumnDescription
{
	protected TableDescription table; // table containing column
	protected String name;            // name of column
	protected int datatypeId;         // data type id (SQL standard)
	protected String datatype;        // name of data type (mostly implementation specific)
	protected String presDatatype;    // data type for presentation
	protected int presWidth;          // presentation width for output
	protected int digits = 0;         // precision of column
	protected int scale = 0;          // number of fractional digits of column
	protected int position;           // position of column in table
	protected boolean isNullable;

	protected boolean isPresentable;
	protected boolean isPrimaryKey = false;
	protected boolean isForeignKey = false;
	protected String refTableName;
	protected TableDescription refTable;

	protected boolean isArray;
	protected boolean isRef;
	protected boolean isRaster;
	protected boolean isSpatial = false;
	protected boolean isStruct;
	protected boolean isText;
	protected boolean isTopo;
	protected boolean isXML;
	protected boolean isBFile;
	protected boolean isBLOB;
	protected boolean isCLOB;
	protected boolean isRowId;


	/**
	 * Constructor
	 * 
	 * @param table   table containing this column
	 * @param meta     meta data of the result set
	 * @param column  column number in result set
	 */
	public AbstractColumnDescription(TableDescription table,
			ResultSetMetaData meta, int column, Connection dbConn)
	throws SQLException
	{
		this.table = table;
		name = meta.getColumnName(column);
		position = column;
		// Only columnNullable counts as nullable. columnNoNulls and columnNullableUnknown both
		// give false.
		isNullable = meta.isNullable(column) == ResultSetMetaData.columnNullable;
		datatype = meta.getColumnTypeName(column);

		if (datatype == null)	
			datatype = "***"; // placeholder for an unknown type name

		// id as defined in java.sql.Types
		datatypeId = meta.getColumnType(column);
		// Prefix tests below run on the upper-cased name so they ignore case. The "***"
		// placeholder above keeps this call from failing when the driver reports no type name.
		String upType = datatype.toUpperCase();
		
		// some type flags are set for convienience
		isArray = (datatypeId == Types.ARRAY);
		isStruct = (datatypeId == Types.STRUCT);
		isRef = (datatypeId == Types.REF);
		isBLOB = (datatypeId == Types.BLOB);
		isCLOB = (datatypeId == Types.CLOB);
		isRowId = (datatypeId == Types.ROWID);
		// BFILE has no java.sql.Types constant, so it is recognised by its type name only.
		isBFile = upType.equals("BFILE");

		isText = isXML
			|| (upType.startsWith("VARCHAR")) ||(upType.startsWith("CHAR")) ||
		(upType.startsWith("NCHAR")) || (upType.startsWith("NVARCHAR"))
		|| (upType.startsWith("TEXT")) || isCLOB || (upType.startsWith("BPCHAR"));

		// Prefix matching covers families of names, e.g. "NUM" matches NUMBER and NUMERIC, and
		// "TIME" matches TIMESTAMP.
		isPresentable = isText
		|| (upType.startsWith("NUM")) || (upType.startsWith("TIME")) 
		|| (upType.startsWith("DATE")) || (upType.startsWith("ROWID"));

		// The "REF " prefix is added after upType was taken, so the prefix tests above saw the
		// plain type name.
		if (isRef)
			datatype = "REF " + datatype;		
		presDatatype = datatype;
		// LOB columns keep precision and scale at 0, so toString prints no size for them.
		if (isBLOB || isCLOB || isXML)
			digits = scale = 0;
		else
		{
			digits = meta.getPrecision( column);
			scale = meta.getScale( column);
		}
		// Integer.MAX_VALUE is treated as "no limit" and reset to 0, so it neither sets the width
		// nor appears in toString.
		if (digits == Integer.MAX_VALUE)
			digits = 0;

		// Width starts from the display size, a fixed 22 for date/time, or the precision. Large
		// values are then compressed: 100 gives 40 + 7 + 1 = 48, 20 gives 15, and 10 or less stays
		// as is.
		presWidth = 25; // default
		if (isText)   
			presWidth = meta.getColumnDisplaySize( column);
		else if ((upType.startsWith("TIME")) || (upType.startsWith("DATE")))
			presWidth = 22;
		else if (digits > 0)
			presWidth = digits;
				
		// scale presentation width down when it is too large
		if (presWidth > 40)
			presWidth = 40 + (int)Math.sqrt(presWidth-40) + 1;
		else if (presWidth > 10)
			presWidth = (presWidth + 10) / 2;
		// Caps the result, e.g. a display size of 2000 gives 85 and ends as 50.
		if (presWidth > 50)
			presWidth = 50;
		// A zero or negative display size falls back to the default, so the width always lies
		// between 1 and 50.
		if (presWidth <= 0)
			presWidth = 25;
	}


	public String getDatatype()
	{
		return presDatatype;
	}


	public int getDatatypeId()
	{
		return datatypeId;
	}


	public int getDigits()
	{
		return digits;
	}


	public int getFractionalDigits()
	{
		return scale;
	}


	public String getName()
	{
		return name;
	}


	public int getPosition()
	{
		return position;
	}


	public int getPresentationWidth()
	{
		return presWidth;
	}


	/**
	 * return the referenced table, if this column is a foreign key
	 * 
	 *  @return the referenced table
	 */
	public TableDescription getRefTable()
	{
		// Looks up the referenced table once and caches it. If the table is not found, or has
		// other than exactly one primary key column, the name is cleared, so later calls return
		// null without searching again.
		if (!isForeignKey)
			return null;

		if (refTable != null)
			return refTable;

		if (refTableName == null)
			return null;

		TableCatalog catalog = table.getCatalog();
		
		// A missing catalog leaves refTableName set, so a later call tries the lookup again.
		if (catalog == null)
			return null;
		
		refTable = catalog.getTableByName(refTableName);

		if (refTable == null)
			refTableName = null;

		else if (refTable.getNumOfPrimaryKeyColumns() != 1)
		{
			refTable = null;
			refTableName = null;
		}

		return refTable;
	}


	/**
	 * return the name of the referenced table, if this column is a foreign key
	 * 
	 *  @return the name of the referenced table
	 */
	public String getRefTableName()
	{
		return refTableName;
	}


	/**
	 * return the table that owns this column
	 * 
	 * @return the table that owns this column
	 */
	public TableDescription getTable()
	{
		return table;
	}


	/**
	 * return true, when values are collected in an array
	 * 
	 * @return true, when values are collected in an array
	 */
	public boolean isArray()
	{
		return isArray;
	}


	/**
	 * return true, when this column is a foreign key
	 * 
	 * @return true, when this column is a foreign key
	 */
	public boolean isForeignKey()
	{
		return isForeignKey;
	}


	/**
	 * return true, when this column is nullable
	 * 
	 * @return true, when this column is nullable, i.e. it can contain no value
	 */
	public boolean isNullable()
	{
		return isNullable;
	}


	/**
	 * return true, when content should be presented to the user, else false
	 * 
	 * @return true, when content is presentable, else false
	 */
	public boolean isPresentable()
	{
		return isPresentable;
	}


	/**
	 * return true, when this column is a primary key
	 * 
	 * @return true, when this column is a primary key
	 */
	public boolean isPrimaryKey()
	{
		return isPrimaryKey;
	}


	/**
	 * return true, when this column is a raster (spatial_raster)
	 * 
	 * @return true, when this column is a raster (spatial_raster)
	 */
	public boolean isRaster()
	{
		return isRaster;
	}


	/**
	 * return true, when values are references
	 * 
	 * @return true, when values are references
	 */
	public boolean isRef()
	{
		return isRef;
	}


	/**
	 * return true, when this column is spatial
	 * 
	 * @return true, when this column is spatial
	 */
	public boolean isSpatial()
	{
		return isSpatial;
	}


	/**
	 * return true, when values are structures
	 * 
	 * @return true, when values are structures
	 */
	public boolean isStruct()
	{
		return isStruct;
	}


	/**
	 * return true, when values are text
	 * 
	 * @return true, when values are text
	 */
	public boolean isText()
	{
		return isText;
	}


	/**
	 * return true, when this column is a topology
	 * 
	 * @return true, when this column is a topology
	 */
	public boolean isTopo()
	{
		return isTopo;
	}


	public boolean isXML()
	{
		return isXML;
	}


	public boolean isBFile()
	{
		return isBFile;
	}


	public boolean isBLOB()
	{
		return isBLOB;
	}


	public boolean isCLOB()
	{
		return isCLOB;
	}


	public boolean isRowId()
	{
		return isRowId;
	}


	/**
	 * set attribute that indicates whether values are primary keys
	 * 
	 * @param isPrimaryKey  if set to true values become primary keys
	 */
	public void setPrimaryKey( boolean isPrimaryKey)
	{
		this.isPrimaryKey = isPrimaryKey;
	}

	
	/**
	 * record name of the table that is referenced by this column
	 * 
	 * @param refTableName   name of a table being referenced
	 */
	public void setRefTableName( String refTableName)
	{
		this.refTableName = refTableName;
	}

	
	/**
	 * set attribute that indicates whether values are foreign keys
	 * 
	 * @param isForeignKey  if set to true values become foreign keys
	 */
	public void setForeignKey( boolean isForeignKey)
	{
		this.isForeignKey = isForeignKey;
	}


	/**
	 * For example "price : NUMBER(10,2)". A scale of 0 drops ",scale", and digits of 0 drops the
	 * parentheses.
	 */
	public String toString()
	{
		return name + " : " + presDatatype +
		(digits > 0 ? "(" + digits + 
				(scale == 0 ? "" : ("," + scale))+ ")" : "");
	}

}
