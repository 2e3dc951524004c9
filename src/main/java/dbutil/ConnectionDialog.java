package dbutil;

import java.awt.Component;

/**
 * The dialog a viewer asks for the connection parameters. After
 * <code>setVisible(true)</code> returns, a null connect string means the
 * user cancelled.
 */
public interface ConnectionDialog
{
	public String getConnectString();

	public String getUserName();

	public String getPassword();

	public String getDatabase();

	public String getHost();

	public String getPort();

	public void initTextFields(String host, String service, String userName);

	public void initTextFields(String host, String service,
			String userName, String port);

	public void setLocationRelativeTo(Component c);

	public void setVisible(boolean vis);
}
