package dbutil;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * A file filter of a file chooser that accepts directories and files
 * ending in one of the given extensions (case ignored).
 */
public class StandardFileFilter extends FileFilter
{
  private String[] extensions;
  private String description;

  /**
   * @param extensions file extensions without the dot, e.g. "sql".
   * @param description text shown in the chooser.
   */
  public StandardFileFilter(String[] extensions, String description)
  {
    this.extensions = extensions;
    this.description = description;
  }

  public boolean accept(File f)
  {
    if (f.isDirectory()) return true;
    String name = f.getName().toLowerCase();
    for (int i = 0; i < extensions.length; i++)
      if (name.endsWith("." + extensions[i].toLowerCase())) return true;
    return false;
  }

  public String getDescription()
  {
    return description;
  }
}
