/*
 * Robolectric test that checks MetaData reads the server, media, realm and tech-tree settings from
 * the test build's manifest.
 */
package ata.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class)
public class MetaDataTest {
	@Test
	public void readsTheSettingsOfTheManifest() {
		// The shared instance is the TestApplication that the Config annotation makes Robolectric
		// create.
		ATAApplication app = ATAApplication.sharedApplication;
		MetaData metaData = new MetaData(app);

		assertEquals("127.0.0.1", metaData.serverUrl());
		assertEquals(8443, metaData.serverPort());
		assertEquals("127.0.0.1", metaData.mediaUrl());
		assertEquals("dev", metaData.realm());
		// Compared with the resource value rather than a literal, so the test still passes after a
		// new tech-tree version.
		assertEquals(app.getString(itembox.crayfish.x.R.string.techtree_version), metaData.techtreeVersion());
		assertFalse(metaData.useTechTreeDatabase());
	}
}
