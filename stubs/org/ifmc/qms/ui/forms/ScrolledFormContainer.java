/*
 * Stand-in for the outside framework's ScrolledFormContainer: forms stacked top to bottom in one
 * scrollable area, built in the order they were added.
 */
package org.ifmc.qms.ui.forms;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Listener;
import org.ifmc.qms.ui.widget.IWidgetSettings;

public class ScrolledFormContainer implements IForm {

	private final List<IForm> forms = new ArrayList<IForm>();

	private ScrolledComposite scrolled;

	public void addForm(IForm form) {
		forms.add(form);
	}

	public Control createControl(Composite parent, IWidgetSettings settings) {
		scrolled = new ScrolledComposite(parent, SWT.V_SCROLL | SWT.H_SCROLL);
		Composite content = new Composite(scrolled, settings.getStyle("Composite.Style"));
		settings.setupControl(content);
		content.setLayout(new GridLayout());
		// The scrolled size follows the forms when one of them changes size, e.g. after a list in it
		// was filled and asked for a new layout; measured after that layout is done.
		Listener resized = e -> content.getDisplay().asyncExec(() -> {
			if (!content.isDisposed()) {
				Point size = content.computeSize(SWT.DEFAULT, SWT.DEFAULT);
				if (size.x != scrolled.getMinWidth() || size.y != scrolled.getMinHeight()) {
					scrolled.setMinSize(size);
				}
			}
		});
		for (IForm form : forms) {
			Control control = form.createControl(content, settings);
			control.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
			control.addListener(SWT.Resize, resized);
		}
		scrolled.setContent(content);
		scrolled.setExpandHorizontal(true);
		scrolled.setExpandVertical(true);
		scrolled.setMinSize(content.computeSize(SWT.DEFAULT, SWT.DEFAULT));
		return scrolled;
	}

	public void initialize(Object model) {
		for (IForm form : forms) {
			form.initialize(model);
		}
	}

	public void dispose() {
		for (IForm form : forms) {
			form.dispose();
		}
		if (scrolled != null && !scrolled.isDisposed()) {
			scrolled.dispose();
		}
	}
}
