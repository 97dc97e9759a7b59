/*
 * Static helpers that show a JOptionPane in an always-on-top modal dialog, block until the user
 * dismisses it, and return the option chosen.
 */
package sole.client.transport.smartcard;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

public final class JDialogFactory {

	private JDialogFactory() {
		super();
	}

	public static int build_ERROR_MESSAGE(final Object message, final String title) {
		// Uses the pane's default options, so the only button is OK.
		return setup(new JOptionPane(message, JOptionPane.ERROR_MESSAGE), title);
	}

	public static int build_OK_CANCEL(final Object message, final String title, final int messageType) {
		return setup(new JOptionPane(message, messageType, JOptionPane.OK_CANCEL_OPTION, null, null, null), title);
	}

	/**
	 * Returns the selected option, or CLOSED_OPTION (-1) when the dialog is closed without a choice.
	 */
	private static int setup(final JOptionPane pane, final String title) {
		final JDialog dialog = pane.createDialog(null, title);
		dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		// The front and on-top calls run before showing and again after it returns.
		dialog.toFront();
		dialog.setAlwaysOnTop(true);
		dialog.setIgnoreRepaint(false);
		// The dialog from createDialog is modal, so this call blocks until it is dismissed; the
		// lines after it run only after that.
		dialog.setVisible(true);
		dialog.toFront();
		dialog.setAlwaysOnTop(true);
		dialog.dispose();

		final Object value = pane.getValue();
		if (value instanceof Integer) {
			return ((Integer) value).intValue();
		} else {
			return JOptionPane.CLOSED_OPTION;
		}

	}
}
