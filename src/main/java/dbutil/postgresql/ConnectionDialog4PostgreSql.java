package dbutil.postgresql;

import dbutil.AbstractConnectionDialog;

import java.awt.Frame;
import java.util.ResourceBundle;

/**
 * The dialog that asks for the parameters of a connection to a PostgreSQL database.
 */
public class ConnectionDialog4PostgreSql extends AbstractConnectionDialog
{
	public ConnectionDialog4PostgreSql(Frame owner, ResourceBundle rsc)
	{
		super(owner, rsc);
	}

	/**
	 * Takes the URL jdbc:postgresql://host:port/database, the user name and the password from
	 * the fields and hides the dialog; the viewer connects with them.
	 */
	protected void connect()
	{
		connectString = "jdbc:postgresql://" + getHost() + ":" + getPort()
				+ "/" + getDatabase();
		userName = getJUserNameTextField().getText();
		password = new String(getJPasswordField().getPassword());
		setVisible(false);
	}
}
