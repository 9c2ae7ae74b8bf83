/*
 * Core application for Robolectric tests that skips every tech-tree step.
 */
package ata.core;

import android.content.res.Resources;

import ata.core.util.AbstractDbHelper;
import ata.core.util.AbstractTechTree;

/**
 * The core application with no tech tree, for tests of the core layer.
 */
public class TestApplication extends ATAApplication {
	/**
	 * Both factory hooks return null and ensureTechTreeDbCreated does nothing, so tests run with
	 * no tech-tree database or tech tree.
	 */
	@Override
	protected AbstractDbHelper createTechTreeDb() {
		return null;
	}

	@Override
	protected AbstractTechTree createTechTree(Resources res) {
		return null;
	}

	@Override
	public void ensureTechTreeDbCreated() {
	}
}
