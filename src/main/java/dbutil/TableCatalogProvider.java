package dbutil;

/**
 * Marks a tree node that stands for a database catalog; the tree shows it
 * with the database icon, as it does a <code>TableCatalog</code>.
 */
public interface TableCatalogProvider
{
}
