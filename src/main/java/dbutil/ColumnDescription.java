package dbutil;

/**
 * This interface describes columns, e.g. by returning its name and type.
 */
public interface ColumnDescription
{
	/**
	 * Return the database specific datatype of this column 
	 * 
	 * @return the database specific datatype of this column
	 */
	public String getDatatype();


	/**
	 * Return the number of the datatype ID, as defined in 
	 * java.sql.Types
	 * 
	 * @return the number of the datatype ID
	 */
	public int getDatatypeId();


	/**
	 * Return the precision of this column e.g. 25 for a column of datatype VARCHAR(25).
	 * 
	 *  @return the precision of this column
	 */
	public int getDigits();


	/**
	 * Return the number of fractional digits of these values
	 * 
	 * @return the number of fractional digits of these values
	 */
	public int getFractionalDigits();


	/**
	 * return the name of this column
	 * 
	 * @return the name of this column
	 */
	public String getName();


	/**
	 * Return the column position of this column in the underlying table
	 * 
	 * @return the column position of this column in the underlying table
	 */
	public int getPosition();


	/**
	 * return the presentation width of this column
	 * 
	 * @return the presentation width of this column
	 */
	public int getPresentationWidth();


	/**
	 * return the referenced table, if this column is a foreign key
	 * 
	 *  @return the referenced table
	 */
	public TableDescription getRefTable();


	/**
	 * return the name of the referenced table, if this column is a foreign key
	 * 
	 *  @return the name of the referenced table
	 */
	public String getRefTableName();


	/**
	 * record name of the table that is referenced by this column
	 * 
	 * @param refTableName   name of a table being referenced
	 */
	public void setRefTableName( String refTableName);


	/**
	 * return the table that owns this column
	 * 
	 * @return the table that owns this column
	 */
	public TableDescription getTable();


	/**
	 * return true, when values are collected in an array
	 * 
	 * @return true, when values are collected in an array
	 */
	public boolean isArray();


	/**
	 * return true, when this column is a foreign key
	 * 
	 * @return true, when this column is a foreign key
	 */
	public boolean isForeignKey();


	/**
	 * set attribute that indicates whether values are foreign keys
	 * 
	 * @param isForeignKey  if set to true values become foreign keys
	 */
	public void setForeignKey( boolean isForeignKey);

	
	/**
	 * return true, when this column is nullable
	 * 
	 * @return true, when this column is nullable, i.e. it can contain no value
	 */
	public boolean isNullable();


	/**
	 * return true, when content should be presented to the user, else false
	 * 
	 * @return true, when content is presentable, else false
	 */
	public boolean isPresentable();


	/**
	 * return true, when this column is a primary key
	 * 
	 * @return true, when this column is a primary key
	 */
	public boolean isPrimaryKey();


	/**
	 * set attribute that indicates whether values are primary keys
	 * 
	 * @param isPrimaryKey  if set to true values become primary keys
	 */
	public void setPrimaryKey( boolean isPrimaryKey);

	
	/**
	 * return true, when this column is a raster (spatial_raster)
	 * 
	 * @return true, when this column is a raster (spatial_raster)
	 */
	public boolean isRaster();


	/**
	 * return true, when values are references
	 * 
	 * @return true, when values are references
	 */
	public boolean isRef();


	/**
	 * return true, when this column is a geometry, geography or a topology
	 * 
	 * @return true, when this column is a geometry, geography or a topology
	 */
	public boolean isSpatial();


	/**
	 * return true, when values are structures
	 * 
	 * @return true, when values are structures
	 */
	public boolean isStruct();


	/**
	 * return true, when values are text
	 * 
	 * @return true, when values are text
	 */
	public boolean isText();


	/**
	 * return true, when this column is a topology
	 * 
	 * @return true, when this column is a topology
	 */
	public boolean isTopo();


	/**
	 * return true, when this column is a xml
	 * 
	 * @return true, when this column is a xml
	 */
	public boolean isXML();


	/**
	 * return true, when this column is a bfile
	 * 
	 * @return true, when this column is a bfile
	 */
	public boolean isBFile();


	/**
	 * return true, when this column is a blob type
	 * 
	 * @return true, when this column is a blob type
	 */
	public boolean isBLOB();


	/**
	 * return true, when this column is a clob type
	 * 
	 * @return true, when this column is a clob type
	 */
	public boolean isCLOB();


	/**
	 * return true, when this column is the rowid type
	 * 
	 * @return true, when this column is the rowid type
	 */
	public boolean isRowId();


}
