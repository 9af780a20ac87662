/*
 * Tab component for one report that runs the report and shows its chart. runReportAction gets an
 * engine from the report registry by the report's type id, initialises it with the report, the
 * session's current tech and the translations, and keeps the chart component it builds. A private
 * flag decides whether the chart is shown. takeValuesFromRequest clears the flag on each
 * submission, runReportAction sets it, and appendToResponse copies it into showReport for
 * rendering.
 */
package com.bravelin.whd.report;

import com.bravelin.util.LoggerUtils;
import com.bravelin.whd.Report;
import com.bravelin.whd.Session;
import com.bravelin.whd.ui.PluginTabComponent;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WORequest;
import com.brimemex.appserver.WOResponse;
import com.brimemex.foundation.NSDictionary;

import org.apache.log4j.Logger;

/**
 * Default tab component for a report.
 */
public class ReportTabComponent
    extends PluginTabComponent
{
    protected static Logger _logger = LoggerUtils.getLogger(ReportTabComponent.class);

    public boolean showReport;

    public WOComponent reportComponentInstance;
    
	/**
	 * Default constructor.
	 * @param context the context to use.
	 */
    public ReportTabComponent(WOContext context)
    {
        super(context);
    }

    @Override
    public void appendToResponse(WOResponse aResponse, WOContext aContext) {
        _logger.debug("ReportTabComponent.appendToResponse(): Component name = " + name());
    	showReport = showReportFlag();
    	super.appendToResponse(aResponse, aContext);
    }

    @Override
    public void takeValuesFromRequest(WORequest aRequest, WOContext aContext) {
        super.takeValuesFromRequest(aRequest, aContext);
		// Because actions run after values are taken, the chart stays visible after a submission
		// only if that same request runs runReportAction.
		setShowReportFlag(false);
    }

    /**
	 * Returns true if report hiding is canceled for this request/response cycle.
	 * @return true to indicate report hiding is canceled for the current request.
	 */
	private boolean isReportHidingCanceledForThisRequest() {
		NSDictionary userInfo = context().response().userInfo();
		return (userInfo != null && Boolean.TRUE.equals(userInfo.objectForKey("isReportHidingCanceled")));
	}
    
    @Override
    public void deleteObject(Object object) {
        Report report = (Report)object;
        // Sets the deleted flag to 1 instead of removing the object, and saves the report's own
        // editing context at once.
        report.setDeleted(new Integer(1));
        report.editingContext().saveChanges();
    }

    public Report report() {
    	return (Report)selectedObject();
    }

	public WOComponent runReportAction() {
	    _logger.debug("ReportTabComponent.runReportAction()...");
		ReportEngine engine = (ReportEngine)ReportRegistry.getDefaultInstance().createPluginEngine(report().reportTypeId());
		// If no engine comes back for the type id, the flag stays false and no chart component is
		// stored.
		if (engine != null) {
			setShowReportFlag(true);
			engine.init(report(), ((Session)session()).currentTech(), translationDict());
			reportComponentInstance = engine.chartComponent(context());
		}
		return null;
	}

	private boolean _showReport;
	public void setShowReportFlag(boolean value) {
		_showReport = value;
	}
	public boolean showReportFlag() {
		return _showReport;
	}

}
