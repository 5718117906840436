/*
 * Keeps the started plugin instance in a static field and opens error dialogs on the active shell
 * of the workbench display for the rest of the plugin.
 */
package org.alvinex.irop.plugin;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

public class IROPPlugin extends AbstractUIPlugin {

	/**
	 * The plugin ID.
	 */
	public static final String PLUGIN_ID = "org.alvinex.irop";

	// singleton
	private static IROPPlugin plugin;

	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		// Set only after super.start returns and cleared in stop before super.stop, so getDefault
		// returns null outside that window.
		plugin = this;
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		plugin = null;
		super.stop(context);
	}

	public static IROPPlugin getDefault() {
		return plugin;
	}

	public static void displayErrorMessage(String msg) {
		displayErrorMessage(msg, null);
	}

	/**
	 * displays an error-dialog with the given message and status
	 *
	 * @param msg
	 * @param status
	 */
	public static void displayErrorMessage(String msg, IStatus status) {
		if (status == null)
			status = new Status(IStatus.ERROR, PLUGIN_ID, msg);

		// Goes through getDefault, so it only works while the bundle is started; a null status has
		// already been replaced by an ERROR status carrying msg.
		ErrorDialog.openError(getDefault().getWorkbench().getDisplay().getActiveShell(),
				"Introduce Role Object Error", msg, status);
	}

}
