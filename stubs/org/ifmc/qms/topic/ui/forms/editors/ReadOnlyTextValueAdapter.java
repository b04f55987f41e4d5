/*
 * Stand-in for the outside framework's ReadOnlyTextValueAdapter: a value adapter that the editor
 * factory shows as read-only text (a choice list reads "1,3").
 */
package org.ifmc.qms.topic.ui.forms.editors;

import org.ifmc.qms.ui.model.attribute.adapter.DefaultValueAdapter;

public class ReadOnlyTextValueAdapter extends DefaultValueAdapter {
}
