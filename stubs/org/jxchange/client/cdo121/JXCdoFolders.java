/* Stand-in for the jXchange CDO 1.21 client class org.jxchange.client.cdo121.JXCdoFolders, written for this project from its callers (util/exchange/cdo). CDO over DCOM cannot be had here: the stand-in reads the same on-disk mailboxes as the jec stand-in. */
package org.jxchange.client.cdo121;

import java.io.File;
import java.util.Arrays;

import org.jinterop.dcom.core.JIVariant;

/**
 * The subfolders of a folder, by name.
 */
public class JXCdoFolders extends JXCdoObject {

	public JXCdoFolders(JXCdoSession session, JIVariant reference) throws JXCdoException {
		super(session, reference, "folders");
	}

	private File[] _folders() throws JXCdoException {
		File parent = getMySession().fileForId(key());
		File[] dirs = parent.listFiles(f -> f.isDirectory() && !f.getName().startsWith("."));
		if (dirs == null) {
			throw new JXCdoException("Folder not found: " + key());
		}
		Arrays.sort(dirs, (a, b) -> a.getName().compareToIgnoreCase(b.getName()));
		return dirs;
	}

	public JIVariant GetCount() throws JXCdoException {
		return new JIVariant(_folders().length);
	}

	/** Item 1 is the first subfolder. */
	public JIVariant Item(JIVariant index) throws JXCdoException {
		File[] folders = _folders();
		int i = index(index);
		if (i < 1 || i > folders.length) {
			throw new JXCdoException("No folder " + i);
		}
		return reference("folder", getMySession().idForFile(folders[i - 1]));
	}
}
