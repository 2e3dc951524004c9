package dbviewer;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Font;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * A frame to show text to the user.
 *
 */
public class TextFrame
    extends JFrame
{
    /**
     * Version of serialized object.
     */
    private static final long serialVersionUID = -5633515570637867267L;

    /**
     * Content panel.
     */
    private JPanel contentPane = new JPanel();

    /**
     * The text.
     */
    private JTextArea text;

    /**
     * Frame shown and hidden together with this one.
     */
    private JFrame depFrame;

    /**
     * Scrollpane for long text.
     */
    private JScrollPane textScrollPane;

    // ***************************************************************
    // ****************** contructor *********************************
    // ***************************************************************

    /**
     * Constructs a TextFrame at a given position.
     * @param text the text to be dispalyed
     * @param par parent frame
     */
    public TextFrame(String title, String text, Component par) {
	this(title, text);
	setLocationRelativeTo(par);
    }

    /**
     * Constructs a TextFrame.
     * @param text the text to be dispalyed
     */
    public TextFrame(String title, String text) {
	super(title);
	contentPane.setLayout(new BorderLayout());

	// prepare textarea
	textScrollPane =
	    new JScrollPane(getInputTextArea(),
			    JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
			    JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
	contentPane.add(textScrollPane, BorderLayout.CENTER);
	setContentPane(contentPane);

	getInputTextArea().setText(text + "\n");
	// Scrolling back to the top-left after setting the text ensures the start of the text is shown
	// first.
	textScrollPane.getVerticalScrollBar().setValue(0);
	textScrollPane.getHorizontalScrollBar().setValue(0);
    }

    // ***************************************************************
    // ****************** public methods *****************************
    // ***************************************************************

    /**
     * Returns the text area showing the text.
     */
    public JTextArea getInputTextArea() {
	// Created lazily because the constructor needs the area before setContentPane; the same
	// instance is returned on every later call.
	if (text == null) {
	    text = new JTextArea();
	    text.setName("TextArea");
	    text.setEditable(false);
	    // need a monospace font
	    text.setFont(new Font("Lucida Sans Typewriter",
					   Font.BOLD, 15));
	}
	return text;
    }

    /**
     * Sets the textframe which is dependent.
     * @param depFrame the frame responsible for showing
     */
    public void setDependentFrame(JFrame depFrame) {
	this.depFrame = depFrame;
    }

    /**
     * Resets the scrollpane.
     * @param on on/off switch
     * @see java.awt.Component#setVisible(boolean)
     */
    public void setVisible(boolean on) {
	// The dependent frame is shown or hidden together with this one, before this frame's own
	// visibility changes.
	if (depFrame != null) {
	    depFrame.setVisible(on);
	}
	// Every show resets both scrollbars, so reopening starts at the top-left, not the last scroll
	// position.
	textScrollPane.getVerticalScrollBar().setValue(0);
	textScrollPane.getHorizontalScrollBar().setValue(0);
	super.setVisible(on);
    } //end of setVisible
} //end of class TextFrame
