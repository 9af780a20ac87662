package com.bravelin.whd.report.ticket;

import com.bravelin.whd.Report;
import com.brimemex.eocontrol.EOQualifier;

/**
 * Represents a distinct item that is selectable as part of a category.  So, for example,
 * ticket priorities are part of a category with each priority value being a particular
 * category item.
 */

public class CategoryItem {

	private String _label;
	private EOQualifier _qualifier;
	private CategoryProvider _category;
	private Report _report;
	private Object _id;
	private Object _object;
	/**
	 * Optional. When null, longLabel() falls back to the short label.
	 */
	private String _longLabel;

	/**
	 * Constructs a new category item.
	 * 
	 * @param report
	 * @param category the category to use
	 * @param object the object on which this is based, e.g., TicketPriority EO
	 * @param label shorter label to display
	 * @param qualifier category item qualifier
	 * @param id
	 */
	public CategoryItem(Report report, CategoryProvider category, Object object,
						String label, EOQualifier qualifier, Object id) {
		// A null long label makes longLabel() return the short label and tooltip() return null.
		this(report, category, object, label, qualifier, id, null);
	}

	public CategoryItem(Report report, CategoryProvider category, Object object,
						String label, EOQualifier qualifier,
						Object id, String longLabel) {
		this._category = category;
		this._object = object;
		this._label = label;
		this._qualifier = qualifier;
		this._report = report;
		this._id = id;
		this._longLabel = longLabel;
	}

	/**
	 * Equal only for the same concrete class, the same id (two null ids count as equal) and an
	 * equal category. Label, qualifier and object are ignored.
	 */
	public boolean equals(Object obj) {
		boolean equals = false;
		if(obj != null
			&& obj instanceof CategoryItem
			&& obj.getClass() == this.getClass()) {
			CategoryItem catItem = (CategoryItem)obj;
			if((id() == null ? catItem.id() == null : id().equals(catItem.id()))
				&& category().equals(catItem.category())) {
				equals = true;
			}
		}

		return equals;
	}

	public Object id() {
		return this._id;
	}

	public Object object() {
		return this._object;
	}

	public String label() {
		return this._label;
	}

	public String longLabel() {
		return (this._longLabel == null) ? this._label : this._longLabel;
	}

	public String tooltip() {
		// Unlike longLabel(), there is no fallback, so this is null when no long label was given.
		return this._longLabel;
	}

	public EOQualifier qualifier() {
		return this._qualifier;
	}

	public CategoryProvider category() {
		return this._category;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		// componentsJoinedByString in CategoryFilterSetting relies on this, so changing it changes
		// the selection text shown there.
		return label();
	}



}
