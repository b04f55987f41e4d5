/*
 * Stand-in for the outside framework's QMSProjectResources: the resources of one data model, read from an
 * XML file on the class path (format described in /models/Patient.xml). Also reads the other XML
 * resources of the program (readXml).
 */
package org.ifmc.qms.resource.manager;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.ifmc.qms.datamodel.Answer;
import org.ifmc.qms.datamodel.Category;
import org.ifmc.qms.datamodel.Decision;
import org.ifmc.qms.datamodel.Display;
import org.ifmc.qms.datamodel.Model;
import org.ifmc.qms.datamodel.Question;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class QMSProjectResources {

	private final Model model;

	/**
	 * Reads the data model at path (e.g. "/models/Patient.xml"); throws IllegalStateException when it is
	 * missing or unreadable.
	 */
	public QMSProjectResources(String path) {
		try {
			Element root = readXml(path);
			model = new Model(root.getAttribute("name"));
			NodeList categories = root.getElementsByTagName("category");
			for (int c = 0; c < categories.getLength(); c++) {
				Element categoryElement = (Element) categories.item(c);
				Category category = new Category(categoryElement.getAttribute("description"));
				NodeList questions = categoryElement.getElementsByTagName("question");
				for (int q = 0; q < questions.getLength(); q++) {
					category.getQuestion().add(readQuestion((Element) questions.item(q), path));
				}
				model.getCategory().add(category);
			}
		} catch (Exception e) {
			throw new IllegalStateException("Cannot read the data model " + path, e);
		}
	}

	public Model getModel() {
		return model;
	}

	/**
	 * A question; answers="X" takes the answers of the file X.xml next to the model file.
	 */
	private static Question readQuestion(Element e, String path) throws Exception {
		String display = e.getAttribute("display");
		String maxLength = e.getAttribute("maxLength");
		Question question = new Question(e.getAttribute("name"), e.getAttribute("description"),
				display.isEmpty() ? null : Display.valueOf(display),
				"true".equals(e.getAttribute("required")) ? Decision.TRUE : Decision.FALSE,
				"false".equals(e.getAttribute("enable")) ? Decision.FALSE : Decision.TRUE,
				maxLength.isEmpty() ? null : maxLength);
		Element answerSource = e;
		if (!e.getAttribute("answers").isEmpty()) {
			answerSource = readXml(path.substring(0, path.lastIndexOf('/') + 1) + e.getAttribute("answers") + ".xml");
		}
		NodeList answers = answerSource.getElementsByTagName("answer");
		for (int a = 0; a < answers.getLength(); a++) {
			Element answer = (Element) answers.item(a);
			question.getAnswer().add(new Answer(answer.getAttribute("name"), answer.getAttribute("description")));
		}
		return question;
	}

	/**
	 * The root element of the XML resource at path (read with getResourceAsStream, so it works in the
	 * bundle and on a plain class path).
	 */
	public static Element readXml(String path) throws Exception {
		try (InputStream in = QMSProjectResources.class.getResourceAsStream(path)) {
			if (in == null) {
				throw new IOException("Resource not found: " + path);
			}
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
		}
	}
}
