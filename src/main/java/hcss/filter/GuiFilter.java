/*
 * Runs every configured item filter over each install item, then shows the items in a table inside
 * a dialog, with columns for the enabled flag, dist, type, id, downloaded flag and size in MB.
 * Before display, the columns are sized to fit their header and cell contents. The calling thread
 * is held until the dialog is no longer visible. setEnabled has no effect, so this filter runs
 * whenever it is called.
 */
package hcss.filter;

import hcss.common.InstallFilter;
import hcss.common.InstallItem;
import hcss.common.InstallItemFilter;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.WindowConstants;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

@Deprecated
public class GuiFilter implements InstallFilter
{
	private InstallItemFilter[] _filters;

	/**
	 * Sets each column's preferred width to the widest preferred width among its header component
	 * and all of its cell components, plus the column margin and 10 pixels. Columns are walked
	 * from last to first. The view index i is used for renderers, and the model index is used to
	 * read values. Example: a 40 px header, a widest cell of 55 px and a margin of 1 give 55 + 11
	 * = 66.
	 */
	private void resizeColumns(JTable table) {

	    final TableCellRenderer defaultHeaderRenderer = table.getTableHeader().getDefaultRenderer();

	    TableColumnModel columns = table.getColumnModel();

	    TableModel model = table.getModel();
	    int margin = columns.getColumnMargin() + 10;

	    int rowCount = model.getRowCount();
	    int totalWidth = 0;

	    for (int i = columns.getColumnCount() - 1; i >= 0; --i) {
	        TableColumn column = columns.getColumn(i);

	        int columnModelIndex = column.getModelIndex();
	        // Width stays -1 only when there is no header renderer and there are no rows; the
	        // column then keeps its current preferred width.
	        int width = -1;

	        TableCellRenderer headerRenderer = column.getHeaderRenderer();

	        if (headerRenderer == null) {
	            headerRenderer = defaultHeaderRenderer;
	        }

	        if (headerRenderer != null) {
	            // Row -1 tells the renderer that it is drawing a header cell, not a data cell.
	            Component comp =
	                headerRenderer.getTableCellRendererComponent(
	                    table, column.getHeaderValue(), false, false, -1, i);
	            width = comp.getPreferredSize().width;
	        }

	        for (int r = rowCount - 1; r >= 0; --r) {
	            TableCellRenderer renderer = table.getCellRenderer(r, i);
	            Component comp =
	                renderer.getTableCellRendererComponent(
	                    table, model.getValueAt(r, columnModelIndex), false, false, r, i);
	            width = Math.max(width, comp.getPreferredSize().width);
	        }

	        // Add margin
	        if (width >= 0) {
	            column.setPreferredWidth(width + margin);
	        }

	        // Update total width
	        totalWidth += column.getPreferredWidth();
	    }
	}

	/**
	 * Read-only table model with one row per list item. Values are read from the item on every
	 * call, so later changes to an item appear when the table repaints.
	 */
	private static class ItemModel extends AbstractTableModel {

		private static final long serialVersionUID = 1L;

		private final List<InstallItem> _items;

		public ItemModel(List<InstallItem> items) {
			_items=items;
		}

		@Override
		public int getColumnCount() {
			// Must match the cases in getValueAt and the header values set in filter.
			return 6;
		}

		@Override
		public int getRowCount() {
			return _items.size();
		}

		@Override
		public Object getValueAt(int row, int col) {

			InstallItem item=_items.get(row);

			switch(col) {
				// Column 0 shows whether the item is enabled; filter gives it no header text.
				case 0: return item.getEnabled();
				case 1: return item.getDist();
				case 2: return item.getType();
				case 3: return item.getId();
				case 4: return item.isDownloaded();
				// Column 5 and any higher index show size in whole MB, truncated, as
				// CmdLineReportFilter does.
				default: return item.getSize()/(1024*1024);
			}
		}
	}

	@Override
	public void setInstallItemFilters(InstallItemFilter ...filters) {
		_filters=filters;
	}

	@Override
	public void filter(List<InstallItem> items) {
		// Filters run before the table is built, so the table shows each item's enabled state
		// after every filter has applied.
		for(InstallItem item:items)
			for(InstallItemFilter f: _filters)
				f.filter(item);

		final JDialog dialog=new JDialog();

		JTable table=new JTable(new ItemModel(items));

		// Indices 1 to 5 here are view indices; they match model columns because no columns have
		// been moved yet.
		TableColumnModel cm=table.getTableHeader().getColumnModel();
		cm.getColumn(1).setHeaderValue("Dist");
		cm.getColumn(2).setHeaderValue("Type");
		cm.getColumn(3).setHeaderValue("Name");
		cm.getColumn(4).setHeaderValue("Local");
		cm.getColumn(5).setHeaderValue("MB");

		// Must run after the header values are set, because it measures the header text.
		resizeColumns(table);

		JScrollPane scrollPane = new JScrollPane(table);

		JButton ok=new JButton("OK");
		ok.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				dialog.setVisible(false);
				dialog.dispose();
			}
		});

		JPanel controls= new JPanel();
		controls.setLayout(new BoxLayout(controls, BoxLayout.LINE_AXIS));
		controls.add(Box.createHorizontalGlue());
		controls.add(ok);
		controls.setBorder(BorderFactory.createEmptyBorder(0, 0,5, 5));

		JPanel  contentPane= new JPanel(new BorderLayout());
		contentPane.add(scrollPane, BorderLayout.CENTER);
		contentPane.add(controls, BorderLayout.PAGE_END);
		contentPane.setOpaque(true); //content panes must be opaque
		dialog.setContentPane(contentPane);
		dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		dialog.setSize(dialog.getPreferredSize());
		dialog.setVisible(true);

		// Polls visibility once a second. Either the OK button (hide and dispose) or closing the
		// window (dispose) ends the loop. An interrupt also ends the wait, even while the dialog
		// is still open.
		try {
			while(dialog.isVisible()) { Thread.sleep(1000); }
		} catch(InterruptedException ex) {}
	}

	@Override
	public void setEnabled(boolean value) {
	}
}
