package dbviewer;

import static org.junit.Assert.assertFalse;

import dbutil.ConnectionDialog;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;
import javax.swing.tree.TreePath;

/** Drives the viewers' windows and dialogs in the tests, never waiting on a modal dialog. */
class ViewerTestSupport {
  static final String PG_URL = "jdbc:postgresql://localhost:5432/spatialdb";
  /** the entries of the last input dialog closed by dialog() */
  static String entries;

  /** Answers at once with the local database, instead of the modal dialog. */
  static class LocalDialog implements ConnectionDialog {
    public String getConnectString() { return PG_URL; }
    public String getUserName() { return "viewer"; }
    public String getPassword() { return "viewer"; }
    public String getDatabase() { return "spatialdb"; }
    public String getHost() { return "localhost"; }
    public String getPort() { return "5432"; }
    public void initTextFields(String host, String service, String user) {}
    public void initTextFields(String host, String service, String user, String port) {}
    public void setLocationRelativeTo(Component c) {}
    public void setVisible(boolean vis) {}
  }

  interface Step { void run() throws Exception; }

  static void onEdt(Step step) throws Exception {
    Throwable[] err = { null };
    SwingUtilities.invokeAndWait(() -> {
      try { step.run(); } catch (Throwable t) { err[0] = t; }
    });
    if (err[0] instanceof Error) throw (Error) err[0];
    if (err[0] != null) throw (Exception) err[0];
  }

  /** the viewer in a frame, as main makes it, init()'ed but not started */
  static <V extends AbstractSpatialDbViewer> V newViewer(V viewer) {
    viewer.init();
    JFrame frame = new JFrame("test");
    frame.getContentPane().add("Center", viewer);
    frame.setSize(700, 700);
    frame.setVisible(true);
    return viewer;
  }

  /** connects through the viewer's own dialog, made non-modal; returns the error shown, if any */
  static String connect(AbstractSpatialDbViewer viewer, String password) throws Exception {
    JDialog dlg = (JDialog) viewer.connDialog;
    dlg.setModal(false);
    SwingUtilities.invokeAndWait(() -> {
      ((JTextComponent) find(dlg, "JPasswordField")).setText(password);
      ((AbstractButton) find(dlg, "JConnectButton")).doClick();
    });
    try {
      return dialog(viewer::connect, null);
    }
    finally {
      dlg.setVisible(false);
    }
  }

  static void select(AbstractSpatialDbViewer viewer, Object... path) throws Exception {
    Object[] full = new Object[path.length + 1];
    full[0] = viewer.tables;
    System.arraycopy(path, 0, full, 1, path.length);
    SwingUtilities.invokeAndWait(() -> viewer.getJTableOverviewTree().setSelectionPath(new TreePath(full)));
  }

  static Component find(Container c, String name) {
    for (Component child : c.getComponents()) {
      Component found = name.equals(child.getName()) ? child
        : child instanceof Container ? find((Container) child, name) : null;
      if (found != null) return found;
    }
    return null;
  }

  static JOptionPane pane(Container c) {
    for (Component child : c.getComponents()) {
      JOptionPane found = child instanceof JOptionPane ? (JOptionPane) child
        : child instanceof Container ? pane((Container) child) : null;
      if (found != null) return found;
    }
    return null;
  }

  /** the first shown window of the type passing the test, waited for at most 10 s */
  static <T extends Window> T window(Class<T> type, Predicate<T> test) throws Exception {
    for (int i = 0; i < 200; i++, Thread.sleep(50))
      for (Window w : Window.getWindows())
        if (w.isShowing() && type.isInstance(w) && test.test(type.cast(w))) return type.cast(w);
    throw new AssertionError("no " + type.getSimpleName() + " shown");
  }

  static <T extends Window> T window(Class<T> type) throws Exception {
    return window(type, w -> true);
  }

  /**
   * Runs the action on the event thread, as a click does; closes each message or input dialog it shows (choosing
   * the entry starting with choice, if given, or typing choice where there are no entries) and returns their
   * messages, null when none.
   */
  static String dialog(Runnable action, String choice) throws Exception {
    List<String> messages = new ArrayList<>();
    Set<Window> seen = new HashSet<>();
    entries = null;
    Thread t = edt(action);
    long end = System.currentTimeMillis() + 30000;
    while (t.isAlive() && System.currentTimeMillis() < end) {
      Thread.sleep(100);
      for (Window w : Window.getWindows()) {
        JOptionPane pane = w instanceof JDialog && w.isShowing() ? pane((Container) w) : null;
        if (pane != null && seen.add(w)) {
          messages.add(String.valueOf(pane.getMessage()));
          Object[] values = pane.getSelectionValues();
          if (values != null) entries = Arrays.toString(values);
          if (choice != null && values != null)
            for (Object value : values)
              if (value.toString().startsWith(choice)) pane.setInputValue(value);
          if (choice != null && values == null && pane.getWantsInput()) pane.setInputValue(choice);
        }
        if (seen.contains(w) && w.isShowing())
          SwingUtilities.invokeAndWait(() -> w.setVisible(false));
      }
    }
    t.join(5000);
    assertFalse("action blocked", t.isAlive());
    return messages.isEmpty() ? null : String.join("\n", messages);
  }

  /** runs the action on the event thread, called from a new thread, which is returned */
  static Thread edt(Runnable action) {
    Thread t = new Thread(() -> {
      try {
        SwingUtilities.invokeAndWait(action);
      }
      catch (Exception ex) {
        throw new RuntimeException(ex);
      }
    });
    t.start();
    return t;
  }
}
