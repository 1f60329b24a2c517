/*
 * Checks Progresso against its raw SharedPreferences file. A saved mediaId splits into book path
 * and chapter at the last '#'. Ids without a chapter are not stored. Stored values that cannot be
 * parsed read back as null.
 */
package org.renvaren.bloom.reader.oralis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ProgressoTest {

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Opens the same preferences file Progresso uses, so the test can count and plant raw entries.
	 */
	private final SharedPreferences prefs = app.getSharedPreferences("oralis_progresso", Context.MODE_PRIVATE);

	@Test
	public void lerDevolveOQueSalvarGuardou() {
		// The book path itself contains '#', so the split happens at the last one: book
		// "/x/a#1.bloompub", chapter "c2".
		Progresso.salvar(app, "/x/a#1.bloompub#c2", 61500);
		Progresso.Ponto ponto = Progresso.ler(app, "/x/a#1.bloompub");
		assertEquals("c2", ponto.capituloId);
		assertEquals(61500, ponto.posicaoMs);

		// An id with no '#' has no chapter and is not stored, so the count stays at one.
		Progresso.salvar(app, "/x/semcapitulo", 10);
		assertTrue(prefs.getAll().size() == 1);
	}

	@Test
	public void valorInvalidoDaNull() {
		// One value has no separator and the other has a position that is not a number; both read
		// back as null.
		prefs.edit().putString("/x/a", "c2").putString("/x/b", "c2|meio").commit();
		assertNull(Progresso.ler(app, "/x/a"));
		assertNull(Progresso.ler(app, "/x/b"));
	}
}
