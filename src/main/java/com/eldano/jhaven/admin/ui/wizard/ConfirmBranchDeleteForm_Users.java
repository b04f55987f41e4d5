/*
 * Lists the users held by a DeleteBranchModel in a seven-column table inside a "User Information"
 * group. createClientArea builds the viewer with a list content provider and a label provider.
 * initialize then sets the model's user list as input and fits the columns. Dates pass through a
 * helper that maps null to empty text, and the agency and branch columns read through the user's
 * related objects.
 */
package com.eldano.jhaven.admin.ui.wizard;

import com.eldano.jhaven.app.exception.ExceptionHandler;
import com.eldano.jhaven.dao.dt.User;

import java.util.Date;
import java.util.List;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.ifmc.qms.ui.forms.DefaultForm;
import org.ifmc.qms.ui.util.WidgetToolkit;
import org.ifmc.qms.ui.widget.IWidgetSettings;
import org.ifmc.qms.util.DateUtils;

public class ConfirmBranchDeleteForm_Users extends DefaultForm {

    private TableViewer tv;

    @Override
    public void initialize(Object model) {
        // Needs tv from createClientArea, and the model must be a DeleteBranchModel.
        super.initialize(model);

        tv.setInput(((DeleteBranchModel) model).getUsers());

        WidgetToolkit.resizeColumnsToData(tv);
    }

    @Override
    protected Control createClientArea(Composite parent,
            IWidgetSettings settings) {

        // Failures are reported with true, and the parent comes back either way.
        try {
            createTable(parent, settings);
        } catch (Exception e) {
            ExceptionHandler.handleException(e, true);
        }

        return parent;
    }

    private void createTable(Composite parent, IWidgetSettings settings) {
        Composite comp = WidgetToolkit.createGroup(parent, "User Information", 1, SWT.FILL);

        settings.setupControl(comp);

        // Assumes GridData layout data on the group. Filling and grabbing let it take the
        // remaining space.
        GridData gd = (GridData) comp.getLayoutData();

        gd.verticalAlignment = GridData.FILL;
        gd.grabExcessVerticalSpace = true;
        gd.grabExcessHorizontalSpace = true;

        String[] columns = new String[] { "Username", "First Name",
                "Last Name", "Activation Date", "Termination Date", "Agency",
                "Branch" };
        int style = SWT.BORDER;

        tv = WidgetToolkit.createTableViewer(comp, columns, style, -1, false);

        settings.setupControl(tv.getTable());

        GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, true);

        tv.getTable().setLayoutData(gridData);

        tv.setContentProvider(new IStructuredContentProvider() {

            // A List input is shown in its own order. Anything else, including null, shows no
            // rows.
            public Object[] getElements(Object inputElement) {
                if (inputElement instanceof List) {
                    return ((List) inputElement).toArray();
                }

                return new Object[0];
            }

            public void inputChanged(Viewer viewer, Object oldInput,
                    Object newInput) {
            }

            public void dispose() {
            }
        });

        tv.setLabelProvider(new AbstractionTableLabelProvider());

        // Widths are set once the label provider is attached, and are refitted after initialize
        // loads the users.
        WidgetToolkit.setTableColumnWidth(tv);
    }

    @Override
    public void dispose() {
        tv = null;
        super.dispose();
    }

    /**
     * Turns each User into text in the header's order: id as username, first name, last name,
     * activation date, termination date, provider facility id as agency, and branch id.
     */
    class AbstractionTableLabelProvider extends LabelProvider implements ITableLabelProvider {

        public Image getColumnImage(Object element, int columnIndex) {
            return null;
        }

        public String getColumnText(Object element, int columnIndex) {
            // Empty text is kept for any index outside 0 to 6.
            String result = "";

            User user = (User) element;

            switch (columnIndex) {
            case (0): {
                result = user.getId();
                break;
            }

            case (1): {
                result = user.getFirstName();
                break;
            }

            case (2): {
                result = user.getLastName();
                break;
            }

            case (3): {
                result = getFormattedDate( user.getActivationDate());
                break;
            }

            case (4): {
                result = getFormattedDate(user.getTerminationDate());
                break;
            }

            case (5): {
                // Agency and branch are read through the user's provider and branch objects.
                result = user.getProvider().getFacilityId();
                break;
            }

            case (6): {
                result = user.getBranch().getBranchId();
                break;
            }
            }

            return result;
        }

    }

    /**
     * Null dates give empty text. Others are rendered month-day-year joined by dashes.
     */
    private String getFormattedDate(Date date) {
        if (date != null)
           return DateUtils.getDate(date, "MM-dd-yyyy");
           else
           return "";
    }

}
