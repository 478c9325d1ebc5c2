package com.symerix.geozones;

/**
 * GeozonesFragment's host activity must implement this; onAttach enforces it. Called only after
 * the new geozone is stored in the session.
 */
public interface OnGeozoneSelectedListener {

	/**
	 * Called once the selected geozone has been saved.
	 */
	public void onGeozoneSelected();
}
