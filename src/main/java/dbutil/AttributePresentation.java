package dbutil;

import java.sql.Struct;

import spatialsql.ShapeConversion;

/**
 * This interface is used to present an attribute object, e.g. as a string 
 * or by converting it into a shape object.
 */
public interface AttributePresentation
{
	/**
	 * return attribute name 
	 *  
	 * @param attr       attribute data
	 * @param position  position in attribute
	 * @return name of attribute
	 */
	public String getAttributeName(Struct attr, int position);


	/**
	 * return the type name of the attribute
	 * 
	 * @param attr       attribute data
	 * @param position  position in attribute
	 * @return name of attribute type
	 */
	public String getAttributeType(Struct attr, int position);


	/**
	 * convert a database object into a shape object
	 * 
	 * @param obj      database object to be converted
	 * @param shapeCnv  shape conversion for spatial objects
	 * @return converted object
	 */
	public Object toShape(Object obj, ShapeConversion shapeCnv);


	/**
	 * convert an object into a string
	 * 
	 * @param obj      object to be converted
	 * @param align    alignment in presentation field
	 * @return converted object
	 */
	public String toString( Object obj, String align);
}
