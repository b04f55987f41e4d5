/*
 * Stand-in for the outside framework's AdminListModel: the rows of an admin editor's table. It
 * wraps the caller's collection (changes go to that collection) and passes every change on to the
 * table viewer showing it; a change made on a worker thread reaches the viewer on the UI thread.
 */
package org.ifmc.qms.admin.editors;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.widgets.Display;

public class AdminListModel {

	private final Collection<Object> objects;

	private TableViewer viewer;

	public AdminListModel() {
		this(new ArrayList<Object>());
	}

	@SuppressWarnings("unchecked")
	public AdminListModel(Collection<?> objects) {
		this.objects = (Collection<Object>) objects;
	}

	public void addObject(Object o) {
		objects.add(o);
		inViewer(v -> v.add(o));
	}

	public void removeObject(Object o) {
		objects.remove(o);
		inViewer(v -> v.remove(o));
	}

	/** The row equal to o now shows o (o may be another instance of the same record). */
	public void objectChanged(Object o) {
		if (objects instanceof List) {
			int i = ((List<Object>) objects).indexOf(o);
			if (i >= 0) {
				((List<Object>) objects).set(i, o);
			}
		}
		inViewer(v -> v.update(o, null));
	}

	private void inViewer(Consumer<TableViewer> change) {
		final TableViewer v = viewer;
		if (v == null) {
			return;
		}
		Display display = v.getControl().getDisplay();
		if (display.getThread() == Thread.currentThread()) {
			change.accept(v);
		} else {
			display.asyncExec(() -> {
				if (!v.getControl().isDisposed()) {
					change.accept(v);
				}
			});
		}
	}

	/** Content provider for a TableViewer whose input is an AdminListModel. */
	public static class ContentProvider implements IStructuredContentProvider {

		public Object[] getElements(Object input) {
			return input instanceof AdminListModel ? ((AdminListModel) input).objects.toArray() : new Object[0];
		}

		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
			if (oldInput instanceof AdminListModel) {
				((AdminListModel) oldInput).viewer = null;
			}
			if (newInput instanceof AdminListModel) {
				((AdminListModel) newInput).viewer = (TableViewer) viewer;
			}
		}
	}
}
