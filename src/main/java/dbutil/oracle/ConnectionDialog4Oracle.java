package dbutil.oracle;

import java.awt.Frame;
import java.util.ResourceBundle;

import dbutil.AbstractConnectionDialog;

/** connection dialog for an oracle database: builds the
 * thin driver's URL from host, port and service name
 */
public class ConnectionDialog4Oracle
    extends AbstractConnectionDialog {

  public ConnectionDialog4Oracle(Frame owner, ResourceBundle rsc) {
    super(owner, rsc);
  }

  /** sets connect string, user name and password from the
   * dialog's fields and hides the dialog */
  protected void connect() {
    connectString = "jdbc:oracle:thin:@//" + getHost().trim() + ":" +
      getPort().trim() + "/" + getDatabase().trim();
    userName = getJUserNameTextField().getText().trim();
    password = new String(getJPasswordField().getPassword());
    setVisible(false);
  }

}
