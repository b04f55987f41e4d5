package com.eldano.jhaven.app;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IPersistableElement;

/**
 * The input of an admin editor: only a name; the editor loads its own records.
 */
public class AdminEditorInput implements IEditorInput {

	private final String name;

	public AdminEditorInput(String name) {
		this.name = name;
	}

	public boolean exists() {
		return false;
	}

	public ImageDescriptor getImageDescriptor() {
		return null;
	}

	public String getName() {
		return name;
	}

	public IPersistableElement getPersistable() {
		return null;
	}

	public String getToolTipText() {
		return name;
	}

	public <T> T getAdapter(Class<T> adapter) {
		return null;
	}
}
