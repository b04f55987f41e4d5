package com.eldano.jhaven.dao.util;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.ifmc.qms.datamodel.Answer;
import org.ifmc.qms.datamodel.Category;
import org.ifmc.qms.datamodel.Display;
import org.ifmc.qms.datamodel.Model;
import org.ifmc.qms.datamodel.Question;
import org.ifmc.qms.ui.model.attribute.editor.ChoiceLight;
import org.ifmc.qms.ui.model.attribute.editor.PropertyEditor;

import com.eldano.jhaven.app.PluginResourceManager;

/**
 * What PatientMap, BranchMap and ProviderMap share: record properties read and written by name,
 * the questions of the data models, and the conversion between a stored text value and the
 * value of a question's form editor (combo: answer name stored, answer description shown; check
 * box: its first answer name when checked, "" when not; choice lists: comma-separated answer
 * names, shown from that text and read from the editor's ChoiceLight[]).
 */
final class MapSupport {

	private static final Map<String, Model> MODELS = new HashMap<String, Model>();

	private MapSupport() {
	}

	/** The question of the data model modelName, or null. */
	static synchronized Question question(String modelName, String questionName) {
		Model model = MODELS.get(modelName);
		if (model == null) {
			model = new PluginResourceManager().loadModelResources(modelName).getModel();
			MODELS.put(modelName, model);
		}
		for (Category cat : model.getCategory()) {
			for (Question q : cat.getQuestion()) {
				if (q.getName().equals(questionName)) {
					return q;
				}
			}
		}
		return null;
	}

	/** The description of the answer named code, or code itself when no answer has that name. */
	static String answerDescription(Question q, String code) {
		for (Answer a : q.getAnswer()) {
			if (a.getName().equalsIgnoreCase(code)) {
				return a.getDescription();
			}
		}
		return code;
	}

	/** The name of the answer whose description or name is text, or text itself. */
	static String answerName(Question q, String text) {
		for (Answer a : q.getAnswer()) {
			if (a.getName().equalsIgnoreCase(text) || text.equalsIgnoreCase(a.getDescription())) {
				return a.getName();
			}
		}
		return text;
	}

	/** The value of the property (getter get + property) of bean. */
	static Object read(Object bean, String property) {
		try {
			return bean.getClass().getMethod("get" + property).invoke(bean);
		}
		catch (ReflectiveOperationException e) {
			throw new IllegalArgumentException("No readable property " + property, e);
		}
	}

	/** Sets a text or int property (setter set + property); "" is 0 for an int. */
	static void write(Object bean, String property, String text) {
		try {
			for (Method m : bean.getClass().getMethods()) {
				if (m.getName().equals("set" + property) && m.getParameterTypes().length == 1) {
					if (m.getParameterTypes()[0] == int.class) {
						m.invoke(bean, text.length() == 0 ? 0 : Integer.parseInt(text));
					}
					else {
						m.invoke(bean, text);
					}
					return;
				}
			}
			throw new IllegalArgumentException("No writable property " + property);
		}
		catch (ReflectiveOperationException e) {
			throw new IllegalArgumentException("No writable property " + property, e);
		}
	}

	/** Shows a stored value (null = none) in the editor, as the question's display needs. */
	static void show(PropertyEditor editor, Object stored) {
		Question q = editor.getQuestion();
		String text = stored == null ? "" : stored.toString();
		Display display = q.getDisplayType();
		if (display == Display.COMBO) {
			editor.setValue(text.length() == 0 ? null : answerDescription(q, text));
		}
		else if (display == Display.CHECKBOX) {
			String checked = q.getAnswer().get(0).getName();
			editor.setValue(checked.equalsIgnoreCase(text) ? checked : "");
		}
		else if (display == Display.MULTI_CHOICE || display == Display.MULTI_CHOICE_2D) {
			editor.setValue(text);
		}
		else {
			editor.setValue(stored == null ? null : text);
		}
	}

	/** The stored text of the editor's value; "" when empty, never null. */
	static String entered(PropertyEditor editor) {
		Question q = editor.getQuestion();
		Object value = editor.getValue();
		Display display = q.getDisplayType();
		if (display == Display.MULTI_CHOICE || display == Display.MULTI_CHOICE_2D) {
			List<String> names = new ArrayList<String>();
			for (ChoiceLight choice : (ChoiceLight[]) value) {
				if (!choice.isNotAssessed()) {
					names.add(choice.getName());
				}
			}
			return String.join(",", names);
		}
		String text = value == null ? "" : value.toString().trim();
		if (text.length() == 0) {
			return "";
		}
		if (display == Display.CHECKBOX) {
			return q.getAnswer().get(0).getName();
		}
		if (display == Display.COMBO) {
			return answerName(q, text);
		}
		return text;
	}
}
