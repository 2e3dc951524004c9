/*
 * A modal Swing dialog with fixed-position fields for user, password, database, host and port,
 * whose abstract connect() a subclass implements to read those fields and fill connectString,
 * userName and password. Each widget is built lazily by its own getter and cached, so every later
 * call returns the same instance. The constructor assembles the content pane through those getters
 * and wires both buttons to one shared handler. Cancel clears the stored values and the password
 * text, then hides the dialog; because the dialog is modal, the caller of setVisible(true) waits
 * until it is hidden.
 */
package dbutil;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.UIManager;

/**
 * This class wraps a dialog, that connects to a database. The database 
 * is specified by name, server and port. The class only specifies the layout of 
 * the dialog,  the code for connecting to the appropriate database must be 
 * added from the subclass.
 */
public abstract class AbstractConnectionDialog extends JDialog 
implements ConnectionDialog
{
	/**
	 * Component fields stay null until their getter first runs; use the getters rather than these
	 * fields so the widget is always created.
	 */
	private JPanel dialogContentPane = null;
	private JButton cancelButton = null;
	private JButton connectButton = null;
	private JLabel userNameLabel = null;
	private JTextField userNameTextField = null;
	private JLabel passwordLabel = null;
	private JPasswordField passwordField = null;
	private JLabel serviceLabel = null;
	private JTextField serviceTextField = null;
	private JLabel hostLabel = null;
	private JTextField hostTextField = null;
	private JLabel portLabel = null;
	private JTextField portTextField = null;

	/**
	 * Dispatches by comparing the event source with the cached buttons; this works because each
	 * getter returns the same instance on every call.
	 */
	class EventHandler implements ActionListener
	{
		public void actionPerformed( ActionEvent e )
		{
			if (e.getSource() == AbstractConnectionDialog.this.getJCancelButton())
				cancel();
			if (e.getSource() == AbstractConnectionDialog.this.getJConnectButton())
				connect();
		}
	}


	private EventHandler eventHandler = this.new EventHandler();
	/**
	 * Stays null until a subclass's connect() assigns it, and cancel() resets it together with
	 * userName and password, so null tells the caller no connection details were accepted.
	 */
	protected String connectString = null;
	protected String userName = null;
	protected String password = null;
	/**
	 * May be null, in which case every label falls back to its English literal; when it is set, a
	 * missing key makes getString throw MissingResourceException.
	 */
	protected ResourceBundle rsc;

	{
		//Set Look & Feel
		try {
			// Runs for every new dialog before the constructor body; any failure is swallowed and
			// the current look and feel is kept.
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch(Exception e) {
		}
	}


	/**
	 * constructor
	 * 
	 * @param owner  parent frame
	 * @param rsc    resources for internationalization
	 */
	public AbstractConnectionDialog(Frame owner, ResourceBundle rsc)
	{
		super(owner);
		this.rsc = rsc;
		connectString = null;
		setName("ConnectionDialog");
		// The window's close button does nothing, so the dialog is hidden only by cancel() or by
		// code that calls setVisible(false).
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		setSize(380,270);
		// Being modal, setVisible(true) blocks the calling code until the dialog is hidden.
		setModal(true);
		setTitle(rsc != null ? 
				rsc.getString("CONNECTION_TITLE") : "Connection Dialog");
		// Building the content pane creates every button and field, so the listeners below attach
		// to the same instances that are shown.
		setContentPane(getJDialogContentPane());
		getJCancelButton().addActionListener(eventHandler);
		getJConnectButton().addActionListener(eventHandler);
		// Pressing Enter anywhere in the dialog fires the Connect button.
		getRootPane().setDefaultButton(getJConnectButton());
	}


	/**
	 * The password field is emptied as well as the stored values, so a reopened dialog does not
	 * show the old password.
	 */
	private void cancel()
	{
		connectString = null;
		userName = null;
		password = null;
		getJPasswordField().setText("");
		setVisible(false);
	}


	/**
	 * This method makes the conncection to the underlying database. 
	 * The database info is read from the this dialog.
	 */
	protected abstract void connect();


	public String getConnectString()
	{
		return connectString;
	}


	private JButton getJCancelButton()
	{
		if (cancelButton == null)
		{
			cancelButton = new JButton();
			cancelButton.setName("JCancelButton");
			cancelButton.setText(rsc != null ? 
					rsc.getString("CANCEL") : "Cancel");
			cancelButton.setBounds(205,185,100,25);
		}
		return cancelButton;
	}


	private JButton getJConnectButton()
	{
		if (connectButton == null)
		{
			connectButton= new JButton();
			connectButton.setName("JConnectButton");
			connectButton.setText(rsc != null ? 
					rsc.getString("CONNECT") : "Connect");
			connectButton.setBounds(95,185,100,25);
			connectButton.setDefaultCapable(true);
		}
		return connectButton;
	}


	private JPanel getJDialogContentPane()
	{
		if (dialogContentPane == null)
		{
			dialogContentPane = new JPanel();
			dialogContentPane.setName("JDialogContentPane");
			// With no layout manager, each component is placed only by its setBounds call, so a
			// new component needs explicit bounds that fit the 380 by 270 window.
			dialogContentPane.setLayout(null);
			dialogContentPane.add(getJCancelButton(), 
					getJCancelButton().getName());
			dialogContentPane.add(getJConnectButton(), 
					getJConnectButton().getName());
			dialogContentPane.add(getJUserNameLabel(), 
					getJUserNameLabel().getName());
			dialogContentPane.add(getJUserNameTextField(), 
					getJUserNameTextField().getName());
			dialogContentPane.add(getJPasswordLabel(), 
					getJPasswordLabel().getName());
			dialogContentPane.add(getJPasswordField(), 
					getJPasswordField().getName());
			dialogContentPane.add(getJHostLabel(), getJHostLabel().getName());
			dialogContentPane.add(getJHostTextField(), 
					getJHostTextField().getName());
			dialogContentPane.add(getJPortLabel(), getJPortLabel().getName());
			dialogContentPane.add(getJPortTextField(), 
					getJPortTextField().getName());
			dialogContentPane.add(getJServiceLabel(),
					getJServiceLabel().getName());
			dialogContentPane.add(getJServiceTextField(), 
					getJServiceTextField().getName());
		}
		return dialogContentPane;
	}


	private JLabel getJHostLabel()
	{
		if (hostLabel == null)
		{
			hostLabel = new JLabel();
			hostLabel.setName("JHostLabel");
			hostLabel.setText(rsc != null ? rsc.getString("HOST") : "Host");
			hostLabel.setBounds(10,114,80,14);
		}
		return hostLabel;
	}


	protected JTextField getJHostTextField()
	{
		if (hostTextField == null)
		{
			hostTextField = new JTextField();
			hostTextField.setName("JHostTextField");
			hostTextField.setBounds(95,114,210,20);
		}
		return hostTextField;
	}


	private JLabel getJPasswordLabel()
	{
		if (passwordLabel == null)
		{
			passwordLabel = new JLabel();
			passwordLabel.setName("JPasswordLabel");
			passwordLabel.setText(rsc != null ? 
					rsc.getString("PASSWORD") : "Password");
			passwordLabel.setBounds(10,45,80,14);
		}
		return passwordLabel;
	}


	protected JPasswordField getJPasswordField()
	{
		if (passwordField == null)
		{
			passwordField = new JPasswordField();
			passwordField.setName("JPasswordField");
			passwordField.setBounds(95,45,210,20);
		}
		return passwordField;
	}


	private JLabel getJPortLabel()
	{
		if (portLabel == null)
		{
			portLabel = new JLabel();
			portLabel.setName("JPortLabel");
			portLabel.setText(rsc != null ? rsc.getString("PORT") : "Port");
			portLabel.setBounds(10,149,80,14);
		}
		return portLabel;
	}


	protected JTextField getJPortTextField()
	{
		if (portTextField == null)
		{
			portTextField = new JTextField();
			portTextField.setName("JPortTextField");
			portTextField.setBounds(95,149,210,20);
		}
		return portTextField;
	}


	private JLabel getJServiceLabel()
	{
		if (serviceLabel == null)
		{
			serviceLabel = new JLabel();
			serviceLabel.setName("JServiceLabel");
			serviceLabel.setText(rsc != null ? 
					rsc.getString("SERVICE") : "Database");
			serviceLabel.setBounds(10,79,80,14);
		}
		return serviceLabel;
	}


	protected JTextField getJServiceTextField()
	{
		if (serviceTextField == null)
		{
			serviceTextField = new JTextField();
			serviceTextField.setName("JServiceTextField");
			serviceTextField.setBounds(95,79,210,20);
		}
		return serviceTextField;
	}


	private JLabel getJUserNameLabel()
	{
		if (userNameLabel == null)
		{
			userNameLabel = new JLabel();
			userNameLabel.setName("JUserNameLabel");
			userNameLabel.setText(rsc != null ? 
					rsc.getString("USER") : "User");
			userNameLabel.setBounds(10,12,80,14);
		}
		return userNameLabel;
	}


	protected JTextField getJUserNameTextField()
	{
		if (userNameTextField == null)
		{
			userNameTextField = new JTextField();
			userNameTextField.setName("JUserNameTextField");
			userNameTextField.setBounds(95,12,210,20);
		}
		return userNameTextField;
	}


	public String getDatabase()
	{
		// Reads the live text of the database field, whereas getUserName and getPassword return
		// only the values that connect() stored.
		return getJServiceTextField().getText();
	}


	public String getHost()
	{
		return getJHostTextField().getText();
	}


	public String getPassword()
	{
		return password;
	}


	public String getPort()
	{
		return getJPortTextField().getText();
	}


	/**
	 * Returns the stored value, not the text field, so it stays null until connect() assigns it.
	 */
	public String getUserName()
	{
		return userName;
	}


	/**
	 * A null argument leaves that field's current text unchanged.
	 */
	public void initTextFields(String host, String service, String userName)
	{
		if (host != null)
			getJHostTextField().setText(host);
		if (service != null)
			getJServiceTextField().setText(service);
		if (userName != null)
			getJUserNameTextField().setText(userName);
	}


	public void initTextFields(String host, String service, 
			String userName, String port)
	{
		initTextFields(host, service, userName);
		// A null port keeps the existing port text, just as the other fields do.
		if (port != null)
			getJPortTextField().setText(port);
	}


	public void setVisible(boolean vis)
	{
		// Focus is requested before super.setVisible because, for a modal dialog, setVisible(true)
		// does not return until the dialog is hidden again.
		if (vis)
			getJPasswordField().requestFocusInWindow();
		super.setVisible( vis);
	}

}
