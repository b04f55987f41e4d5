/*
 * Holds the state behind a provider preferences screen: the current project's time periods, the
 * topic-to-measure map for one chosen period, and the provider's saved measure selections. Time
 * periods are loaded at construction and turned into newest-first combo box labels.
 * getTopicMeasuresMap must run before getTopicRule, getParent or getMeasures, since those read the
 * map it rebuilds and throw a NullPointerException if it has never run. initializeSelectedMeasures
 * replaces the selection list from stored preferences and merges entries by topic and version
 * through addSelectedMeasures.
 */
package com.eldano.jhaven.admin.ui.model;

import com.eldano.jhaven.admin.impl.PreferencesManager;
import com.eldano.jhaven.app.APPPlugin;
import com.eldano.jhaven.app.exception.ExceptionHandler;
import com.eldano.jhaven.dao.dt.Preference;
import com.eldano.jhaven.dao.dt.SelectedMeasure;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;

import org.apache.commons.lang.StringUtils;
import org.eclipse.emf.ecore.xml.type.internal.XMLCalendar;
import org.ifmc.qms.hibernate.HibernateException;
import org.ifmc.qms.module.util.MeasureUtil;
import org.ifmc.qms.module.util.TopicRule;
import org.ifmc.qms.project.TimePeriod;
import org.ifmc.qms.project.Topic;
import org.ifmc.qms.util.DateUtils;
import org.ifmc.qms.util.LogUtils;
import org.ifmc.qms.util.PerspectiveUtils;
import org.ifmc.qms.util.ProjectUtils;

public class ProviderPreferencesModel {	

	/**
	 * Maps each topic name to its measure rules for the last time period passed to
	 * getTopicMeasuresMap; being a TreeMap, it keeps topics in name order, so getParent checks
	 * them alphabetically.
	 */
	private TreeMap<String,List<TopicRule>> topicMeasuresMap;
	/**
	 * Null until initializeSelectedMeasures runs, and addSelectedMeasures iterates it, so that
	 * call must come first.
	 */
	private List<SelectedMeasures> selectedMeasures;
	private Collection<TimePeriod> nTimePeriods = new ArrayList<TimePeriod>();
	private List<String> timePeriodDisplay = new ArrayList<String>();

	
	public ProviderPreferencesModel() {
	    super();
	    nTimePeriods = ProjectUtils.getTimePeriodsForCurrentProject(APPPlugin.appName());
	}
	
  public TopicRule getTopicRule( String topicName, String measureCode ) {
    
    // Reads the map built by the last getTopicMeasuresMap call, so that call must come first.
    // Matching is on the exact rule name. A topic that is not in the map has no rules.
    List<TopicRule> rules = getMeasures( topicName );
    if( rules == null ) {
      return null;
    }
    for( TopicRule rule : rules ) {
      if( rule.getName().equals( measureCode ) ) {
        return rule;
      }
    }
    
    return null;
  }
  
  /**
   * Returns a new list, so sorting or editing it leaves nTimePeriods unchanged. With sort true,
   * periods are ordered by start date with the latest first, and null entries go to the end.
   */
  public Collection<TimePeriod> getNTimePeriods(boolean sort) {
	ArrayList<TimePeriod> temp = new ArrayList<TimePeriod>();
	temp.addAll(nTimePeriods);
	if (!sort) return temp;
	Collections.sort(temp, new Comparator<TimePeriod>() {
		@Override
		public int compare(TimePeriod o1, TimePeriod o2) {
			if (o1 == null) return 1;
	    	if (o2 == null) return -1;
		    Date value1 = o1.getStartDate().getDate();
	    	Date value2 = o2.getStartDate().getDate();
			int rc = -1;		
    		rc = value1.compareTo(value2);
    		// Negating the natural date order turns the ascending comparison into a descending
    		// one.
    		rc = -rc;
			return rc;
		}
	});
	return temp;
}

  public List<String> getTimePeriodDisplay() {
	// Built only once: on the first call, while the list is empty, the periods are reloaded and
	// each one is formatted. Later calls return this same list object, so a caller that edits it
	// changes the cache. setTimePeriodDisplay can replace it.
	if (timePeriodDisplay.isEmpty()) {
	  nTimePeriods = ProjectUtils.getTimePeriodsForCurrentProject(APPPlugin.appName());
      for (TimePeriod tp : getNTimePeriods(true)) {
    	  timePeriodDisplay.add(comboBoxDisplayValue(tp));
      }
    }
    return timePeriodDisplay;
  }
  	
  /**
   * Gives the start and end dates in month/day/four-digit-year form joined by " - ", followed by
   * the period's version in parentheses.
   */
  public String comboBoxDisplayValue(TimePeriod tp){
	  XMLCalendar startDate = tp.getStartDate();
      XMLCalendar endDate = tp.getEndDate();
      return DateUtils.getDate(startDate.getDate(), "MM/dd/yyyy") + " - " + DateUtils.getDate(endDate.getDate(), "MM/dd/yyyy") +
    		  " (" + tp.getVersion().toString() + ")";  	   
  }
  
	/**
	 * Discards the previous map and builds a new one with an entry per topic of tp. Each entry
	 * holds the measures for tp's start and end dates, that topic, the current perspective and the
	 * app. If two topics share a name, only the later list is kept.
	 */
	public TreeMap<String,List<TopicRule>> getTopicMeasuresMap(TimePeriod tp) {	
		topicMeasuresMap = new TreeMap<String,List<TopicRule>>();
		Collection<Topic> nTopicPerTimePer = tp.getTopic();
		for(Topic topic: nTopicPerTimePer){
			LogUtils.log("getTopicMeasuresMap(): " + topic.getName(), "KH");
			List<TopicRule> measureList = MeasureUtil.getMeasureList(tp.getStartDate().getDate(), 
		    					tp.getEndDate().getDate(), topic.getName(), 
		    						PerspectiveUtils.getCurrentPerspectiveId(), APPPlugin.appName());
			topicMeasuresMap.put(topic.getName(), measureList);
		}
		return topicMeasuresMap;
	}
	
	/**
	 * Returns the first topic, in name order, whose list contains obj by equals, or null if no
	 * list does.
	 */
	public String getParent(TopicRule obj) {
		Iterator<String> iterator = topicMeasuresMap.keySet().iterator();
		while (iterator.hasNext()) {
			String key = iterator.next();
			List<TopicRule> measureList = topicMeasuresMap.get(key);
			if (measureList.contains(obj)) return key; 
		}
		return null;
	}	
	
	public List<TopicRule> getMeasures(String topic) {
		return topicMeasuresMap.get(topic);
	}

	/**
	 * One saved selection: a topic, the codes of its chosen measures and the version they apply
	 * to. As a non-static inner class, each instance is tied to a model instance.
	 */
	public class SelectedMeasures {
		private String topic;
		private List<String> topicRules;
		private String version;
		
		public SelectedMeasures(String topic, List<String> topicRules, String version) {
			this.topic = topic;
			this.topicRules = topicRules;
			this.version = version;
		}

		public String getTopic() {
			return topic;
		}

		public void setTopic(String topic) {
			this.topic = topic;
		}

		public List<String> getTopicRules() {
			return topicRules;
		}

		public void setTopicRules(List<String> topicRules) {
			this.topicRules = topicRules;
		}

		public String getVersion() {
			return version;
		}

		public void setVersion(String version) {
			this.version = version;
		}		
	}

    public List<SelectedMeasures> getSelectedMeasures() {
		return selectedMeasures;
	}

	/**
	 * Initialize the model's fields (TopicRules) based on the given
	 * Providers's selected measures.
	 */
	public void initializeSelectedMeasures(String providerID) {
		// A fresh list is started even when providerID is empty or loading fails, so earlier
		// selections never carry over.
		this.selectedMeasures = new ArrayList<SelectedMeasures>();
		if (StringUtils.isNotEmpty(providerID)) {
			try {	
				Collection<Preference> preferenceList = PreferencesManager.getPreferences(providerID);
				
			    if (preferenceList != null) {
				    for (Preference preference: preferenceList) {
				    	String topicName = preference.getTopicName();
				    	Collection<SelectedMeasure> measureList = preference.getSelectedMeasures();
				    	List<String> savedList = new ArrayList<String>();
				    	for (SelectedMeasure selMeas: measureList) {
				    		// Only the measure codes are kept, not the SelectedMeasure objects.
				    		savedList.add(selMeas.getCode());
				    	}
				    	SelectedMeasures selectedMeasure = new SelectedMeasures(topicName, savedList, preference.getVersion());
				    	addSelectedMeasures(selectedMeasure);
				    }			    
			    }
	        } catch (HibernateException he) {
	            // A database failure is reported, and the list keeps the preferences that were
	            // added before it.
	            ExceptionHandler.handleException(he, true);
			}
		}		
	}

	/**
	 * Add a selected measure, or fill the rules of an existing entry
	 * with the same topic and version if it has none.
	 * @param selMeasures
	 */
	public void addSelectedMeasures(SelectedMeasures selMeasures) {
		// Topic and version are compared with equals, so a null topic or version on an existing
		// entry throws. Only the first match is touched. If that match already has rules, the new
		// ones are dropped: existing (T, v1, [A]) plus (T, v1, [B]) keeps [A]. Filling writes into
		// the existing entry's own list object.
		boolean isExist = false;
		for (SelectedMeasures sm: selectedMeasures) {
			if (sm.getTopic().equals(selMeasures.getTopic()) && sm.getVersion().equals(selMeasures.getVersion())) {
				if (sm.getTopicRules().isEmpty()) {
					sm.getTopicRules().addAll(selMeasures.getTopicRules());
				}
				isExist = true;
			    break;
			}
		}
		
		if (!isExist) {
			selectedMeasures.add(selMeasures);
		}		
	}

	public void setTimePeriodDisplay(List<String> timePeriodDisplay) {
		this.timePeriodDisplay = timePeriodDisplay;
	}

}
