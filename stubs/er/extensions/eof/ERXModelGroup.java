/* Stand-in for Project Wonder's ERXModelGroup (er.extensions.eof), written for this project from its callers. */
package er.extensions.eof;

import com.brimemex.eoaccess.EOModel;
import com.brimemex.eoaccess.EOModelGroup;
import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation.NSMutableDictionary;

import er.extensions.foundation.ERXProperties;

/**
 * The model group that takes each model's connection from the settings:
 * <code>&lt;model&gt;.URL</code>, <code>.DBUser</code>, <code>.DBPassword</code>,
 * <code>.DBDriver</code>, <code>.DBPlugin</code> (the prototypes come from
 * <code>&lt;model&gt;.EOPrototypesEntity</code>, which the model reads).
 */
public class ERXModelGroup extends EOModelGroup {

	public ERXModelGroup() {
		super();
	}

	/** The default model group, made an ERXModelGroup (holding the same models) on first use. */
	public static synchronized EOModelGroup defaultGroup() {
		EOModelGroup group = EOModelGroup.defaultGroup();
		if (!(group instanceof ERXModelGroup)) {
			ERXModelGroup erxGroup = new ERXModelGroup();
			for (EOModel model : group.models().immutableClone()) {
				group.removeModel(model);
				erxGroup.addModel(model);
			}
			EOModelGroup.setDefaultGroup(erxGroup);
			group = erxGroup;
		}
		return group;
	}

	/** Sets the model's connection entries from the settings named after the model (those set). */
	public void resetConnectionDictionaryInModel(EOModel model) {
		String name = model.name();
		NSDictionary<String, Object> old = model.connectionDictionary();
		NSMutableDictionary<String, Object> connection = old == null ? new NSMutableDictionary<String, Object>() : old.mutableClone();
		String[][] keys = { { "URL", "URL" }, { "DBUser", "username" }, { "DBPassword", "password" }, { "DBDriver", "driver" }, { "DBPlugin", "plugin" } };
		for (String[] key : keys) {
			String value = ERXProperties.stringForKey(name + "." + key[0]);
			if (value != null) {
				connection.setObjectForKey(value, key[1]);
			}
		}
		model.setConnectionDictionary(connection);
		// The model resolves prototypes by the setting <model>.EOPrototypesEntity itself.
	}
}
