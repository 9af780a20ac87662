/*
 * Lists a manufacturer's models in a batched, filterable display group and edits one model at a
 * time in a panel shown while showEditor is true. listDG() rebuilds the list from the
 * manufacturer's sorted models only when the cached _models is null, and awake, appendToResponse
 * and a successful save clear it so the list is rebuilt. Edits go to aModelToEdit in the
 * component's editing context: editModel and newModel first revert pending changes, and save
 * checks the required fields and name uniqueness before saving. Save and delete both clear the
 * session's model array and update the subscriber's refresh flag.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.AssetType;
import com.bravelin.whd.GenericAttachment;
import com.bravelin.whd.Model;
import com.bravelin.whd.RefreshFlagHandler;
import com.bravelin.whd.Session;
import com.bravelin.whd.WarrantyType;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WODisplayGroup;
import com.brimemex.appserver.WOResponse;
import com.brimemex.eoaccess.EOObjectNotAvailableException;
import com.brimemex.eocontrol.EOQualifier;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSMutableArray;
import com.brimemex.foundation.NSMutableDictionary;

import er.extensions.eof.ERXQ;
import er.extensions.qualifiers.ERXAndQualifier;

import org.apache.log4j.Logger;

public class ModelEditor extends ManufacturerContainer {
	protected static Logger _logger = LoggerUtils.getLogger(ModelEditor.class);

	

	public ModelEditor(WOContext context) {
		super(context);
		// The list shows 25 models per batch.
		listDG.setNumberOfObjectsPerBatch(25);
	}	
	


	public Model aModel;
	public Model aModelToEdit;
	public AssetType aAssetType;
	public WarrantyType aWarrantyType;
	public boolean showEditor;
	public NSArray aModelArray;
	public GenericAttachment aGenericAttachment;
	public String modelNameFilter;
	public String assetTypeFilter;
	private NSArray<Model> _models;



	public void appendToResponse(WOResponse res, WOContext context){
		if (listPanel == null) 
			listPanel = new ListPanel("ModelEditor", currentTech(), listDG, ((Session)session()));

		// Hide the editor
		if (resetEditor) {
			showEditor = false;
			resetEditor = false;
		}

		// Clearing the cache just before rendering makes listDG() refetch and refilter during this
		// render, so changes made in the action phase appear.
		_models = null;
		super.appendToResponse(res, context);
	}



	public void awake() {
		_models = null;
		super.awake();
	}
	


	public WODisplayGroup listDG() {
		if (_models == null) {
			_models = aManufacturer().sortedModels();
			
			// Both filters are substring matches joined with AND, so setting both keeps only the
			// models that match both.
			if (modelNameFilter != null || assetTypeFilter != null) {
				NSArray<EOQualifier> quals = new NSMutableArray();
				
				if (modelNameFilter != null)
					quals.add(ERXQ.contains("modelName", modelNameFilter));
				
				if (assetTypeFilter != null)
					quals.add(ERXQ.contains("assettype.assetType", assetTypeFilter));
				
				ERXAndQualifier qualifier = ERXQ.and(quals);
				_models = ERXQ.filtered(_models, qualifier);
			}
			
			// The display group gets a new object array only on a rebuild; otherwise the same
			// group is returned unchanged.
			listDG.setObjectArray(_models);
		} 
		
		return listDG;
	}
	
	

	public WOComponent save() {
		if (aModelToEdit.modelName() == null) {
			dialogMessageObject().displayErrorMessage("You must provide a model name.");	
			return null;
		}
		
		if (aModelToEdit.assettype() == null) {
			dialogMessageObject().displayErrorMessage("You must provide an asset type.");	
			return null;
		}
		
		try {
			NSMutableDictionary bindings = new NSMutableDictionary();
			bindings.setObjectForKey(((Session)session()).subscriber().id(), "subscriberId");
			bindings.setObjectForKey(aModelToEdit.manufacturer(), "manufacturer");
			bindings.setObjectForKey(aModelToEdit.modelName(), "modelName");
			// Looks for a model of this subscriber and manufacturer with the same name through the
			// named fetch specification; finding the edited model itself is allowed, so saving a
			// model under its unchanged name still succeeds.
			Model tempModel = (Model)MDSDatabaseUtils.objectWithFetchSpecificationAndBindings(ec(), "Model", "Models", bindings);

			if (tempModel != null && !MDSUtils.eoEqualsEo(tempModel, aModelToEdit)) {
				dialogMessageObject().displayErrorMessage("This model name is already in use.");	
				return null;
			}
		} catch (EOObjectNotAvailableException e) {
			// No model has this name, so the save goes ahead.
			setShowMessage(false);
		} catch (Exception e) {
			// If the lookup throws otherwise, an error is shown and the save does not go ahead.
			_logger.error("Problem checking model name " + e);
			dialogMessageObject().displayErrorMessage("The model name could not be checked.");
			return null;
		}
		
		try {
			ec().saveChanges();
		} catch (Exception ex) {
			_logger.error("Problem inserting model " + ex);
			dialogMessageObject().displayErrorMessage("The model could not be saved.");
			return null;
		}
		((Session)session())._modelArray = null;
		// Clearing the session's model array and updating the refresh flag happen only after the
		// save succeeds.
		RefreshFlagHandler.updateRefreshFlagForSubscriber(subscriber(), false);
		showEditor = false;
		_models = null;
		
		return null;
	}
	
	

	public WOComponent saveAndNew() {
		save();
		// save() returns null in every case, so the dialog's error state is the only signal that
		// the save failed and the fresh model should not be opened.
		if (!dialogMessageObject().isShowingErrorMessage())
			newModel();

		return null;
	}
	


	public WOComponent cancelModel() {
		// Reverting discards every unsaved change in the editing context, not only the edited
		// model's.
		ec().revert();
		showEditor = false;

		return null;
	}
	
	
	
	public WOComponent deleteModel() {
		// The model is flagged as deleted and saved rather than removed.
		aModelToEdit.setDeleted(new Integer(1));
		ec().saveChanges();
		((Session)session())._modelArray = null;
		RefreshFlagHandler.updateRefreshFlagForSubscriber(subscriber(), false);
		showEditor = false;

		return null;
	}
	

	public WOComponent editModel() {
		// Reverting first stops unsaved edits to a previously edited model from being saved along
		// with this one.
		ec().revert();
		aModelToEdit = aModel;
		showEditor = true;

		return null;
	}
	
	
	
	public WOComponent newModel() {
		ec().revert();
		aModelToEdit = new Model();
		ec().insertObject(aModelToEdit);
		// The new model is inserted into the editing context before its relationship is set, and
		// it is tied to the current manufacturer and subscriber.
		aModelToEdit.addObjectToBothSidesOfRelationshipWithKey(aManufacturer(), "manufacturer");
		aModelToEdit.setSubscriber(subscriber());
		showEditor = true;
		
		return null;
	}
	
	
	
	public WOComponent showAttchmentWindow() {
		ModelAttachmentUpload nextPage = (ModelAttachmentUpload)pageWithName("ModelAttachmentUpload");		
		nextPage.setAModel(aModelToEdit);
		// The upload page works in this editing context, so an attachment added there is saved or
		// reverted together with the model.
		nextPage.setEc(ec());
		nextPage.setUploadComplete(false);
		nextPage.setDefaultAction(true);

		return nextPage;
	}
	
	
	
	public WOComponent deleteAttachment() {
		// The attachment's deletion stays pending in the editing context until save; cancelModel
		// reverts it.
		aModelToEdit.removeObjectFromBothSidesOfRelationshipWithKey(aGenericAttachment, "genericAttachments");
		ec().deleteObject(aGenericAttachment);
		
		return null;
	}
}
