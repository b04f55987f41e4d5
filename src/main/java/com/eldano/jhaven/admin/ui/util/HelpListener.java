/*
 * Opens a workbench help resource when the mouse button is released over the widget it listens to;
 * press and double-click do nothing.
 */
package com.eldano.jhaven.admin.ui.util;

import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;

class HelpListener implements MouseListener
{

	private String helpUrl;

	public HelpListener( String url )
	{
		super();
		helpUrl = url;
	}

	public void mouseDoubleClick( MouseEvent e )
	{
	}

	public void mouseDown( MouseEvent e )
	{
	}

	public void mouseUp( MouseEvent e )
	{
		// syncExec runs the help call on the UI thread before mouseUp returns.
		Display.getCurrent().syncExec( new Runnable()
		{
			public void run()
			{
				PlatformUI
						.getWorkbench()
						.getHelpSystem().displayHelpResource( helpUrl );

			}
		} );
	}
}
