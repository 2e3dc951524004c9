package dbutil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ResourceBundle;

import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * The modal dialog is shown from its own thread, as the viewer does, and
 * driven from the test on the event thread; every wait is bounded.
 */
public class ChangePasswordDialogTest
{
  private ChangePasswordDialog dialog = new ChangePasswordDialog(null,
      ResourceBundle.getBundle("spatialdbviewer_messages"));

  private Thread show() throws Exception
  {
    Thread shower = new Thread(() -> dialog.setVisible(true));
    shower.start();
    for (int i = 0; i < 100 && !dialog.isShowing(); i++)
      Thread.sleep(50);
    assertTrue(dialog.isShowing());
    return shower;
  }

  private void type(String newPw, String repeated, boolean ok) throws Exception
  {
    SwingUtilities.invokeAndWait(() -> {
      dialog.getJNewPasswordField().setText(newPw);
      dialog.getJRepeatPasswordField().setText(repeated);
      (ok ? dialog.getJOkButton() : dialog.getJCancelButton()).doClick();
    });
  }

  @Test
  public void newPasswordOnlyWhenBothFieldsMatch() throws Exception
  {
    Thread shower = show();
    type("secret", "secreT", true);
    // a mismatch keeps the dialog open, says so and gives no password
    assertTrue(dialog.isVisible());
    assertNull(dialog.getPassword());
    assertEquals("The passwords do not match", dialog.getJMessageLabel().getText());

    type("secret", "secret", true);
    shower.join(5000);
    assertFalse(shower.isAlive());
    assertEquals("secret", dialog.getPassword());

    // shown again and cancelled: no password, though the fields match
    shower = show();
    assertEquals("", dialog.getJMessageLabel().getText());
    type("other", "other", false);
    shower.join(5000);
    assertFalse(shower.isAlive());
    assertNull(dialog.getPassword());
  }
}
