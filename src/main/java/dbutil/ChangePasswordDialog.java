/*
 * Collects a new password from two masked fields and keeps it in a single field that the caller
 * reads after the modal show returns. The OK and Cancel buttons share one listener that sends them
 * to ok or cancel; each of these sets that field and then hides the dialog. Each time the dialog
 * is shown, the field and the inputs are reset. Components are built lazily by their getters and
 * placed at fixed bounds on a panel with no layout manager.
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

/**
 * A modal dialog asking for a new password, typed twice. After
 * <code>setVisible(true)</code> returns, <code>getPassword</code> gives the
 * new password, or null when the dialog was cancelled or closed.
 */
public class ChangePasswordDialog extends JDialog
{
	/**
	 * Each component stays null until its getter first runs, so the code should reach components
	 * only through their getters.
	 */
	private JPanel dialogContentPane = null;
	private JLabel newPasswordLabel = null;
	private JPasswordField newPasswordField = null;
	private JLabel repeatPasswordLabel = null;
	private JPasswordField repeatPasswordField = null;
	private JLabel messageLabel = null;
	private JButton okButton = null;
	private JButton cancelButton = null;

	/**
	 * Only ok sets a value here, and only when both fields match; cancel and each show reset it to
	 * null.
	 */
	private String password = null;
	protected ResourceBundle rsc;

	/**
	 * Each getter returns its one cached button, so comparing the event source by identity is
	 * enough to tell OK from Cancel.
	 */
	class EventHandler implements ActionListener
	{
		public void actionPerformed( ActionEvent e )
		{
			if (e.getSource() == getJOkButton())
				ok();
			if (e.getSource() == getJCancelButton())
				cancel();
		}
	}

	/**
	 * constructor
	 * 
	 * @param owner  parent frame
	 * @param rsc    resources for internationalization
	 */
	public ChangePasswordDialog(Frame owner, ResourceBundle rsc)
	{
		super(owner);
		// The bundle must be stored before setTitle and setContentPane, because the label and
		// button getters read rsc when they build their components.
		this.rsc = rsc;
		setName("ChangePasswordDialog");
		setSize(380,200);
		setModal(true);
		setTitle(rsc.getString("CHANGE_PASSWORD"));
		setContentPane(getJDialogContentPane());
		EventHandler eventHandler = new EventHandler();
		getJOkButton().addActionListener(eventHandler);
		getJCancelButton().addActionListener(eventHandler);
		// With OK as the default button, pressing Enter in either password field runs ok.
		getRootPane().setDefaultButton(getJOkButton());
	}

	/**
	 * Takes the new password when both fields match; otherwise tells the
	 * user and stays open.
	 */
	void ok()
	{
		// Two empty fields are equal, so an empty password is accepted.
		String newPassword = new String(getJNewPasswordField().getPassword());
		String repeated = new String(getJRepeatPasswordField().getPassword());
		if (!newPassword.equals(repeated))
		{
			getJMessageLabel().setText(
					rsc.getString("PASSWORD_MISMATCH"));
			// On a mismatch only the repeat field is cleared, so the user retypes just the second
			// entry.
			getJRepeatPasswordField().setText("");
			getJRepeatPasswordField().requestFocusInWindow();
			return;
		}
		password = newPassword;
		setVisible(false);
	}

	private void cancel()
	{
		password = null;
		setVisible(false);
	}

	/**
	 * Returns the new password, null when the dialog was cancelled.
	 */
	public String getPassword()
	{
		return password;
	}

	/**
	 * Showing the dialog empties it, so closing it by the window's close
	 * button gives no password. For this modal dialog the call does not
	 * return until the dialog is hidden.
	 */
	public void setVisible(boolean vis)
	{
		if (vis)
		{
			// The reset has to come before super.setVisible, because for a modal dialog that call
			// blocks until the dialog is hidden. Hiding leaves password as it is, so getPassword
			// can still read it afterwards.
			password = null;
			getJNewPasswordField().setText("");
			getJRepeatPasswordField().setText("");
			getJMessageLabel().setText("");
			getJNewPasswordField().requestFocusInWindow();
		}
		super.setVisible(vis);
	}

	private JPanel getJDialogContentPane()
	{
		if (dialogContentPane == null)
		{
			dialogContentPane = new JPanel();
			dialogContentPane.setName("JDialogContentPane");
			// With no layout manager, every position comes from the setBounds calls in the
			// getters. For example, the fields start at x 135 and are 210 wide, so they end at
			// 345, inside the 380-pixel dialog.
			dialogContentPane.setLayout(null);
			dialogContentPane.add(getJNewPasswordLabel());
			dialogContentPane.add(getJNewPasswordField());
			dialogContentPane.add(getJRepeatPasswordLabel());
			dialogContentPane.add(getJRepeatPasswordField());
			dialogContentPane.add(getJMessageLabel());
			dialogContentPane.add(getJOkButton());
			dialogContentPane.add(getJCancelButton());
		}
		return dialogContentPane;
	}

	private JLabel getJNewPasswordLabel()
	{
		if (newPasswordLabel == null)
		{
			newPasswordLabel = new JLabel(rsc.getString("NEW_PASSWORD"));
			newPasswordLabel.setBounds(10,12,120,14);
		}
		return newPasswordLabel;
	}

	JPasswordField getJNewPasswordField()
	{
		if (newPasswordField == null)
		{
			newPasswordField = new JPasswordField();
			newPasswordField.setName("JNewPasswordField");
			newPasswordField.setBounds(135,12,210,20);
		}
		return newPasswordField;
	}

	private JLabel getJRepeatPasswordLabel()
	{
		if (repeatPasswordLabel == null)
		{
			repeatPasswordLabel = new JLabel(
					rsc.getString("REPEAT_PASSWORD"));
			repeatPasswordLabel.setBounds(10,45,120,14);
		}
		return repeatPasswordLabel;
	}

	JPasswordField getJRepeatPasswordField()
	{
		if (repeatPasswordField == null)
		{
			repeatPasswordField = new JPasswordField();
			repeatPasswordField.setName("JRepeatPasswordField");
			repeatPasswordField.setBounds(135,45,210,20);
		}
		return repeatPasswordField;
	}

	JLabel getJMessageLabel()
	{
		if (messageLabel == null)
		{
			messageLabel = new JLabel("");
			messageLabel.setName("JMessageLabel");
			// The label spans x 10 to 345, which is the same right edge as the fields.
			messageLabel.setBounds(10,78,335,14);
		}
		return messageLabel;
	}

	JButton getJOkButton()
	{
		if (okButton == null)
		{
			okButton = new JButton(rsc.getString("OK"));
			okButton.setName("JOkButton");
			// OK covers x 95 to 195 and Cancel x 205 to 305, which leaves a 10-pixel gap between
			// them.
			okButton.setBounds(95,115,100,25);
			okButton.setDefaultCapable(true);
		}
		return okButton;
	}

	JButton getJCancelButton()
	{
		if (cancelButton == null)
		{
			cancelButton = new JButton(rsc.getString("CANCEL"));
			cancelButton.setName("JCancelButton");
			cancelButton.setBounds(205,115,100,25);
		}
		return cancelButton;
	}
}
