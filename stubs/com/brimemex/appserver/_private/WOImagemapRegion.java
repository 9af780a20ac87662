/* Stand-in for WebObjects' WOImagemapRegion (com.brimemex.appserver._private), written for this project from its callers. */
package com.brimemex.appserver._private;

import com.brimemex.appserver.WOAssociation;
import com.brimemex.foundation.NSMutableArray;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * A region of an image-map file. Lines read "rect action x1,y1 x2,y2", "circle action cx,cy r" or
 * "poly action x1,y1 x2,y2 ..."; the action is a key path of the component, or
 * "Class/action" in quotes for a direct action.
 */
public class WOImagemapRegion {
	private final String _shape;
	private final int[] _coords;
	private final WOAssociation _action;

	WOImagemapRegion(String shape, WOAssociation action, int[] coords) {
		_shape = shape;
		_action = action;
		_coords = coords;
	}

	public static NSMutableArray imagemapRegionsWithPathURL(URL url) {
		NSMutableArray regions = new NSMutableArray();
		try (BufferedReader r = new BufferedReader(new InputStreamReader(url.openStream(), StandardCharsets.UTF_8))) {
			String line;
			while ((line = r.readLine()) != null) {
				line = line.trim();
				if (line.length() == 0 || line.startsWith("#"))
					continue;
				String[] parts = line.split("\\s+");
				if (parts.length < 3)
					continue;
				String a = parts[1];
				WOAssociation action = a.startsWith("\"") ? WOAssociation.associationWithValue(a.replace("\"", ""))
						: WOAssociation.associationWithKeyPath(a);
				java.util.List<Integer> coords = new java.util.ArrayList<Integer>();
				for (int i = 2; i < parts.length; i++)
					for (String c : parts[i].split(","))
						if (c.length() > 0)
							coords.add(Integer.valueOf(c.trim()));
				int[] cs = new int[coords.size()];
				for (int i = 0; i < cs.length; i++)
					cs[i] = coords.get(i);
				regions.addObject(new WOImagemapRegion(parts[0].toLowerCase(), action, cs));
			}
		} catch (Exception e) {
			throw new IllegalStateException("Cannot read image map " + url + ": " + e, e);
		}
		return regions;
	}

	/** The region's action if the point lies in it, else null. */
	public WOAssociation hitTest(WOPoint p) {
		if (_shape.startsWith("rect") && _coords.length >= 4) {
			return p.x >= Math.min(_coords[0], _coords[2]) && p.x <= Math.max(_coords[0], _coords[2])
					&& p.y >= Math.min(_coords[1], _coords[3]) && p.y <= Math.max(_coords[1], _coords[3]) ? _action : null;
		}
		if (_shape.startsWith("circ") && _coords.length >= 3) {
			long dx = p.x - _coords[0], dy = p.y - _coords[1];
			return dx * dx + dy * dy <= (long) _coords[2] * _coords[2] ? _action : null;
		}
		if (_shape.startsWith("poly") && _coords.length >= 6) {
			java.awt.Polygon poly = new java.awt.Polygon();
			for (int i = 0; i + 1 < _coords.length; i += 2)
				poly.addPoint(_coords[i], _coords[i + 1]);
			return poly.contains(p.x, p.y) ? _action : null;
		}
		return null;
	}
}
