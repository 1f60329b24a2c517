/*
 * Drives the people-choice screen. It counts books per people from the books folder, ignoring
 * unreadable files. Choosing a row saves that people and closes the screen. An empty folder shows
 * a notice with links to download or to pick all.
 */
package org.renvaren.bloom.reader.oralis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.renvaren.bloom.reader.oralis.Aparelho.esperar;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.conplei.oralisbible.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.renvaren.bloom.reader.models.BookCollection;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PovosActivityTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void listaOsPovosComQuantosLivrosEEscolheUm() throws Exception {
		Aparelho.livro("estrela");
		Aparelho.livro("rio");
		Aparelho.livro("sol");
		// A non-zip file in the folder must not add a people or change the counts.
		Files.write(new File(BookCollection.getLocalBooksDirectory(), "quebrado.bloompub").toPath(),
				new byte[] {1, 2, 3});
		PovosActivity tela = Robolectric.buildActivity(PovosActivity.class).setup().get();
		LinearLayout lista = tela.findViewById(R.id.povos);
		// Two rows: Kaiowá with two books, estrela and rio, and Terena with one, sol.
		esperar(() -> lista.getChildCount() == 2);
		assertEquals("Kaiowá", ((TextView) lista.getChildAt(0).findViewById(R.id.nome)).getText().toString());
		assertEquals("2 livros", ((TextView) lista.getChildAt(0).findViewById(R.id.quantos)).getText().toString());
		assertEquals("1 livro", ((TextView) lista.getChildAt(1).findViewById(R.id.quantos)).getText().toString());

		// Choosing a row stores its name and finishes the screen, returning to the home list.
		lista.getChildAt(1).performClick();
		assertEquals("Terena", Povo.escolhido(app));
		assertTrue(tela.isFinishing());
	}

	@Test
	public void semLivrosAvisaETodosOuBaixar() throws Exception {
		PovosActivity tela = Robolectric.buildActivity(PovosActivity.class).setup().get();
		// With no books, the notice becomes visible once the background scan finishes.
		esperar(() -> tela.findViewById(R.id.semLivros).getVisibility() == View.VISIBLE);

		tela.findViewById(R.id.baixarPelaInternet).performClick();
		assertEquals(BaixarLivrosActivity.class.getName(),
				shadowOf(tela).getNextStartedActivity().getComponent().getClassName());

		tela.findViewById(R.id.todos).performClick();
		// "All" is stored as "*", the value livroPassa treats as matching every language.
		assertEquals("*", Povo.escolhido(app));
		assertTrue(tela.isFinishing());
	}
}
