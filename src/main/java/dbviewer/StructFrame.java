package dbviewer;

import dbutil.AttributePresentation;
import dbutil.TableDescription;

import java.awt.Component;
import java.sql.SQLException;
import java.sql.Struct;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

/**
 * Frame listing the attributes of a structured value (name, type, value), presented through the
 * attribute presentation of the table the value comes from.
 */
public class StructFrame extends JFrame {

	private static final long serialVersionUID = 3719524860365203497L;

	private TableDescription table;

	private DefaultTableModel model = new DefaultTableModel(new Object[] {
			"Name", "Type", "Value" }, 0) {
		private static final long serialVersionUID = 1L;

		@Override
		public boolean isCellEditable(int row, int column) {
			return false;
		}
	};

	/**
	 * Creates the frame for a value of the column name with the given datatype.
	 */
	public StructFrame(String name, String datatype, TableDescription table,
			Component parent) {
		super(name + " : " + datatype);
		this.table = table;
		setContentPane(new JScrollPane(new JTable(model)));
		setSize(460, 200);
		setLocationRelativeTo(parent);
	}

	/**
	 * Lists the attributes of the struct and shows the frame.
	 */
	public void showData(Struct struct) throws SQLException {
		AttributePresentation attrPres = table.getAttrPres();
		Object[] attrs = struct.getAttributes();
		model.setRowCount(0);
		for (int i = 0; i < attrs.length; i++) {
			// attribute positions count from 1, as JDBC columns do
			String type = attrPres.getAttributeType(struct, i + 1);
			model.addRow(new Object[] { attrPres.getAttributeName(struct, i + 1),
					type, attrPres.toString(attrs[i], type) });
		}
		setVisible(true);
	}
}
