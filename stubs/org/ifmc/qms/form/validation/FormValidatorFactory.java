/*
 * Stand-in for the outside framework's FormValidatorFactory: the validator of a named rule set, read from
 * /validation/<name>.xml (format described in /validation/patient.xml) and kept for later calls.
 */
package org.ifmc.qms.form.validation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.ifmc.qms.expression.engine.exception.ExpressionEngineException;
import org.ifmc.qms.resource.manager.QMSProjectResources;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class FormValidatorFactory {

	private static final Map<String, FormValidator> validators = new HashMap<String, FormValidator>();

	/** The validator of the rule set name ("patient", "branch", "agency", "user"). */
	public static synchronized FormValidator createValidator(String name) throws ExpressionEngineException {
		FormValidator validator = validators.get(name);
		if (validator == null) {
			try {
				NodeList nodes = QMSProjectResources.readXml("/validation/" + name + ".xml").getElementsByTagName("rule");
				List<FormValidator.Rule> rules = new ArrayList<FormValidator.Rule>();
				for (int i = 0; i < nodes.getLength(); i++) {
					Element e = (Element) nodes.item(i);
					rules.add(new FormValidator.Rule(e.getAttribute("code"), e.getAttribute("field"), e.getAttribute("check"),
							e.getAttribute("value"), e.getAttribute("message")));
				}
				validator = new FormValidator(rules);
			} catch (Exception e) {
				throw new ExpressionEngineException("Cannot load the validation rules " + name, e);
			}
			validators.put(name, validator);
		}
		return validator;
	}
}
