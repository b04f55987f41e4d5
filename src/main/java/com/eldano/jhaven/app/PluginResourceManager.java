package com.eldano.jhaven.app;

import org.ifmc.qms.datamodel.Model;
import org.ifmc.qms.resource.manager.QMSProjectResources;

/**
 * Loads the plug-in's data models: the model named "Patient" is read from /models/Patient.xml.
 */
public class PluginResourceManager {

	/** The resources of the data model with that name; IllegalStateException when it cannot be read. */
	public QMSProjectResources loadModelResources(String modelName) {
		return new QMSProjectResources("/models/" + modelName + ".xml");
	}

	/** The data model of a model of the project definition. */
	public Model loadModel(org.ifmc.qms.project.Model model) {
		return loadModelResources(model.getName()).getModel();
	}
}
