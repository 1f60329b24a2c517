/*
 * Checks the home screen with a bound AudioService. It covers filtering by chosen people, the mini
 * player's display and play/pause, and reopening a book at its saved chapter and position. Each
 * test builds the screen, waits for the background scan, taps a row, and builds PlayerActivity
 * from the intent the tap recorded.
 */
package org.renvaren.bloom.reader.oralis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.renvaren.bloom.reader.oralis.Aparelho.esperar;
import static org.renvaren.bloom.reader.oralis.Aparelho.texto;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.media3.common.Player;

import java.io.File;

import org.conplei.oralisbible.R;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.renvaren.bloom.reader.models.BookCollection;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class BibliotecaActivityTest {

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * A field initializer, so every test gets a freshly bound service before it runs.
	 */
	private final ServiceController<AudioService> servico = Aparelho.ligarAudio();

	@After
	public void desligar() {
		// Destroying runs onDestroy, which saves and releases the player so the next test starts
		// clean.
		servico.destroy();
	}

	private static String linha(LinearLayout lista, int i, int id) {
		return ((TextView) lista.getChildAt(i).findViewById(id)).getText().toString();
	}

	/** Toca no primeiro livro da tela inicial; devolve a tela do player que ela pediu. */
	private static PlayerActivity abrirPrimeiroLivro(BibliotecaActivity tela) throws Exception {
		LinearLayout lista = tela.findViewById(R.id.livros);
		// Only one listening book is copied in the tests that use this helper.
		esperar(() -> lista.getChildCount() == 1);
		lista.getChildAt(0).performClick();
		// Robolectric records started activities instead of launching them, so the test builds
		// PlayerActivity itself from the recorded intent.
		Intent pedido = shadowOf(tela).getNextStartedActivity();
		return Robolectric.buildActivity(PlayerActivity.class, pedido).setup().get();
	}

	@Test
	public void listaOsLivrosDeEscutaDoPovoEscolhido() throws Exception {
		Aparelho.livro("estrela");
		Aparelho.livro("rio");
		Aparelho.livro("sol");
		// A zip without the listening marker in meta.json, which must not appear. Three rows come
		// from the three stub books only.
		Aparelho.zip(new File(BookCollection.getLocalBooksDirectory(), "texto.bloompub"),
				"meta.json", "{\"title\": \"Só texto\"}", "texto.htm", "<html></html>");
		ActivityController<BibliotecaActivity> controle =
				Robolectric.buildActivity(BibliotecaActivity.class).setup();
		BibliotecaActivity tela = controle.get();
		LinearLayout lista = tela.findViewById(R.id.livros);
		esperar(() -> lista.getChildCount() == 3);
		assertEquals("O Rio", linha(lista, 1, R.id.titulo));

		Povo.escolher(app, "Terena");
		// Pause then resume triggers onResume's rescan with the new choice.
		controle.pause().resume();
		esperar(() -> lista.getChildCount() == 1);
		assertEquals("O Sol", linha(lista, 0, R.id.titulo));
		// Language and total duration of the one Terena book, formatted as minutes:seconds.
		assertEquals("Terena · 0:20", linha(lista, 0, R.id.detalhe));

		tela.findViewById(R.id.povos).performClick();
		assertEquals(PovosActivity.class.getName(),
				shadowOf(tela).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void miniPlayerMostraTocaEAbreOPlayer() throws Exception {
		Aparelho.livro("estrela");
		BibliotecaActivity tela = Robolectric.buildActivity(BibliotecaActivity.class).setup().get();
		// Opening a book starts playback, after which the mini player shows the current chapter.
		abrirPrimeiroLivro(tela);
		esperar(() -> tela.findViewById(R.id.miniPlayer).getVisibility() == View.VISIBLE
				&& texto(tela, R.id.miniTitulo).equals("A criação"));
		assertEquals("A Estrela · Kaiowá", texto(tela, R.id.miniLivro));

		tela.findViewById(R.id.miniTocar).performClick();
		// onGetSession ignores its argument, so null reaches the single shared player.
		Player player = servico.get().onGetSession(null).getPlayer();
		// After tapping play/pause while playing, the player stops and the button's description
		// switches back to "Tocar".
		esperar(() -> !player.getPlayWhenReady()
				&& tela.findViewById(R.id.miniTocar).getContentDescription().equals("Tocar"));

		tela.findViewById(R.id.miniPlayer).performClick();
		assertEquals(PlayerActivity.class.getName(),
				shadowOf(tela).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void abreOLivroOndeParou() throws Exception {
		File livro = Aparelho.livro("estrela");
		// Writes the mediaId form Progresso expects, book path + "#" + chapter id, so the home
		// screen reopens at chapter c2, 12 s.
		Progresso.salvar(app, livro.getPath() + "#c2", 12000);
		PlayerActivity tela = abrirPrimeiroLivro(
				Robolectric.buildActivity(BibliotecaActivity.class).setup().get());
		Player player = servico.get().onGetSession(null).getPlayer();
		esperar(() -> texto(tela, R.id.capitulo).equals("A luz") && player.isPlaying());
		// At least 12000 because playback resumes from the saved point and only moves forward.
		assertTrue(player.getCurrentPosition() >= 12000);
	}
}
