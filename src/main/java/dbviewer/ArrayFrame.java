package dbviewer;

import dbutil.AttributePresentation;
import dbutil.TableDescription;

import java.awt.Component;
import java.sql.Array;
import java.sql.SQLException;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

/**
 * Frame listing the elements of an array value, presented through the attribute presentation of
 * the table the value comes from.
 */
public class ArrayFrame extends JFrame {

	private static final long serialVersionUID = -6084771370936245842L;

	private TableDescription table;

	private DefaultTableModel model = new DefaultTableModel(new Object[] {
			"#", "Value" }, 0) {
		private static final long serialVersionUID = 1L;

		@Override
		public boolean isCellEditable(int row, int column) {
			return false;
		}
	};

	/**
	 * Creates the frame for a value of the column name with the given datatype.
	 */
	public ArrayFrame(String name, String datatype, TableDescription table,
			Component parent) {
		super(name + " : " + datatype);
		this.table = table;
		JTable list = new JTable(model);
		list.getColumnModel().getColumn(0).setMaxWidth(60);
		setContentPane(new JScrollPane(list));
		setSize(300, 250);
		setLocationRelativeTo(parent);
	}

	/**
	 * Lists the elements of the array, counted from 1, and shows the frame.
	 */
	public void showData(Array array) throws SQLException {
		AttributePresentation attrPres = table.getAttrPres();
		String type = array.getBaseTypeName();
		// getArray may give an array of a primitive type, so it is read by reflection
		Object elems = array.getArray();
		model.setRowCount(0);
		for (int i = 0; i < java.lang.reflect.Array.getLength(elems); i++)
			model.addRow(new Object[] { i + 1,
					attrPres.toString(java.lang.reflect.Array.get(elems, i), type) });
		setVisible(true);
	}
}
