/*
 * Builds an "Assessment Information" group holding a four-column table of TopicLT rows for one
 * patient. createClientArea builds the viewer and wires its providers. initialize later sets a
 * PatientModel's patient as input, which makes the content provider query the DAO for that
 * patient's rows and the label provider format each column. A resize listener splits the table's
 * usable width among the columns by fixed fractions.
 */
package com.eldano.jhaven.admin.ui.wizard;

import com.eldano.jhaven.app.exception.ExceptionHandler;
import com.eldano.jhaven.dao.TopicLTDAO;
import com.eldano.jhaven.dao.dt.Patient;
import com.eldano.jhaven.dao.dt.Topic;
import com.eldano.jhaven.dao.dt.TopicLT;
import com.eldano.jhaven.search.engine.AbstractionQueryBuilder;

import java.util.Date;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.TableColumn;
import org.ifmc.qms.hibernate.dao.IQuery;
import org.ifmc.qms.ui.forms.DefaultForm;
import org.ifmc.qms.ui.util.WidgetToolkit;
import org.ifmc.qms.ui.widget.IWidgetSettings;
import org.ifmc.qms.util.DateUtils;

public class AbstractionBranchTableForm extends DefaultForm {

    private TableViewer tv;

    /**
     * The model must be a PatientModel, and createClientArea must already have run because tv is
     * assigned there. Columns are refitted after the rows are loaded.
     */
    @Override
    public void initialize(Object model) {
        super.initialize(model);

        tv.setInput(((PatientModel) model).getPatient());

        WidgetToolkit.resizeColumnsToData(tv);
    }

    @Override
    protected Control createClientArea(Composite parent,
            IWidgetSettings settings) {

        // Build failures go to ExceptionHandler with true. The parent is returned either way, so a
        // failed build leaves tv unset for initialize.
        try {
            createTable(parent, settings);
        } catch (Exception e) {
            ExceptionHandler.handleException(e, true);
        }

        return parent;
    }

    private void createTable(Composite parent, IWidgetSettings settings) {
        Composite comp = WidgetToolkit.createGroup(parent, "Assessment Information", 1, SWT.FILL);

        settings.setupControl(comp);

        // The cast relies on the group's layout data being a GridData. The flags let the group
        // take spare space in both directions.
        GridData gd = (GridData) comp.getLayoutData();

        gd.verticalAlignment = GridData.FILL;
        gd.grabExcessVerticalSpace = true;
        gd.grabExcessHorizontalSpace = true;

        String[] columns = new String[] { "Reason for Assessment", "Correction Number", "Status", "Effective Date" };
        int style = SWT.BORDER;

        tv = WidgetToolkit.createTableViewer(comp, columns, style, -1, false);

        settings.setupControl(tv.getTable());



        final TableColumn colRFA = tv.getTable().getColumn(0);
        final TableColumn colCor = tv.getTable().getColumn(1);
        final TableColumn colStatus = tv.getTable().getColumn(2);
        final TableColumn colEffDate = tv.getTable().getColumn(3);

        // Usable width is the client width minus both borders, less the vertical scrollbar when
        // the preferred height exceeds the visible height plus the header. Example: client width
        // 600, border 1 and scrollbar 17 give 581, split 35/20/25/20 percent into 203, 116, 145
        // and 116 pixels. Truncation leaves a pixel or so unused.
        tv.getTable().addControlListener(new ControlAdapter() {
            @Override
            public void controlResized(ControlEvent e) {
               Rectangle area = tv.getTable().getClientArea();
               Point preferredSize = tv.getTable().computeSize(SWT.DEFAULT,
                         SWT.DEFAULT);
               int width = area.width - 2 * tv.getTable().getBorderWidth();
               if (preferredSize.y > area.height + tv.getTable().getHeaderHeight()) {
                  // Subtract the scrollbar width from the total column width
                  // if a vertical scrollbar will be required
                  Point vBarSize = tv.getTable().getVerticalBar().getSize();
                  width -= vBarSize.x;
               }
               Point oldSize = tv.getTable().getSize();
               // Widths are reapplied only when the table's outer width differs from its
               // client-area width.
               if (oldSize.x != area.width) {
                  colRFA.setWidth((int) (width*0.35));
                  colCor.setWidth((int) (width*0.2));
                  colStatus.setWidth((int) (width*0.25));
                  colEffDate.setWidth((int) (width*0.2));
               }

            }
         });



         GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, true);

         tv.getTable().setLayoutData(gridData);

        // Any input that is not a Patient, including null, yields no rows.
        tv.setContentProvider(new IStructuredContentProvider() {

            public Object[] getElements(Object inputElement) {
                if (inputElement instanceof Patient) {
                    Patient patient = (Patient) inputElement;

                    // Each call builds a new existingAbs query with a null second argument and
                    // returns the TopicLT rows the DAO finds. On failure the error is reported
                    // with false and the table shows no rows.
                    try {
                        AbstractionQueryBuilder qb = new AbstractionQueryBuilder();
                        IQuery query = qb.existingAbs(patient, null);

                        TopicLTDAO tltdao = new TopicLTDAO();
                        return tltdao.find(query).toArray();
                    } catch (Exception e) {
                        ExceptionHandler.handleException(e, false);
                    }
                }

                return new Object[0];
            }

            public void dispose() {
            }

            public void inputChanged(Viewer viewer, Object oldInput,
                    Object newInput) {
            }

        });

        tv
                .setLabelProvider(new AbstractionTableLabelProvider());

        // Column widths are set here once the label provider exists; initialize refits them after
        // data arrives.
        WidgetToolkit.setTableColumnWidth(tv);

    }

    @Override
    public void dispose() {
        tv = null;
        super.dispose();
    }

    /**
     * Maps a TopicLT row to text by column: 0 is the short description derived from the topic
     * name, 1 the correction number, 2 the status and 3 the effective date.
     */
    private class AbstractionTableLabelProvider extends LabelProvider implements
            ITableLabelProvider {

        public Image getColumnImage(Object element, int columnIndex) {
            return null;
        }

        public String getColumnText(Object element, int columnIndex) {
            String result = null;

            // Every element is cast to TopicLT, matching what the content provider returns.
            TopicLT topic = (TopicLT) element;

            switch (columnIndex) {
            case (0): {
                result = Topic.getShortDescWithNumberFromLongDesc(topic.getName());
                break;
            }

            case (1): {
                result = topic.getCorrectionNumber();
                break;
            }

            case (2): {
                result = topic.getStatus();
                break;
            }

            case (3): {
                result = getFormattedDate(topic.getEffectiveDate());
                break;
            }

            }

            // Null from a getter, from the date helper or from an index past 3 becomes empty text.
            if (result == null)
                result = "";

            return result;
        }

        /**
         * A null date returns null, which getColumnText turns into empty text. Other dates are
         * formatted as month-day-year joined by dashes.
         */
        private String getFormattedDate(Date date) {
            if (date != null)
               return DateUtils.getDate(date, "MM-dd-yyyy");
            else
               return null;
        }

    }

}
