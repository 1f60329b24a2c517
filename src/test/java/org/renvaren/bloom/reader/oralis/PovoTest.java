/*
 * Checks two edge cases of Povo: the "*" choice lets any language through, and a missing books
 * folder gives no peoples.
 */
package org.renvaren.bloom.reader.oralis;

import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PovoTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void todosDeixaPassarQualquerLivro() {
		Povo.escolher(app, "*");
		assertTrue(Povo.livroPassa(app, "Kaiowá"));
	}

	@Test
	public void pastaQueFaltaNaoTemPovos() {
		// A folder that does not exist gives an empty result, not an error.
		assertTrue(Povo.povosNoAparelho(new File(app.getCacheDir(), "falta")).isEmpty());
	}
}
