/*
 * Home screen. Each time it resumes, it scans the books folder on a background thread, opens every
 * listening book, and keeps those whose language passes the chosen-people filter. It then rebuilds
 * the list on the main thread. Tapping a row asks Progresso for the saved chapter and position and
 * hands them to PlayerActivity. A MiniPlayer tied to onStart/onStop shows what is playing while
 * the screen is visible.
 */
package org.renvaren.bloom.reader.oralis;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.conplei.oralisbible.R;
import org.renvaren.bloom.reader.models.BookCollection;

/**
 * A tela inicial: os livros de escuta do povo escolhido e o mini player.
 */
public class BibliotecaActivity extends AppCompatActivity {

	/**
	 * Created with the activity. It is started in onStart and stopped in onStop, so it is active
	 * only while the screen is visible.
	 */
	private final MiniPlayer mini = new MiniPlayer(this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.oralis_biblioteca);
		findViewById(R.id.povos).setOnClickListener(v -> PovosActivity.abrir(this));
	}

	@Override
	protected void onStart() {
		super.onStart();
		mini.iniciar();
	}

	@Override
	protected void onStop() {
		mini.parar();
		super.onStop();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Abrir os livros extrai os audios; fica fora da thread da tela.
		Handler pintar = new Handler(Looper.getMainLooper());
		new Thread(() -> {
			List<LivroAudio> livros = new ArrayList<>();
			// listFiles returns null when the folder cannot be listed. The null case then posts an
			// empty list.
			File[] arquivos = BookCollection.getLocalBooksDirectory().listFiles();
			if (arquivos != null) {
				// File order sorts by path, so the rows come out alphabetically by file name. With
				// estrela, rio and sol, "O Rio" is the second row.
				Arrays.sort(arquivos);
				for (File f : arquivos) {
					// Cheap check first, so plain files and text-only zips are never opened.
					if (!LivroAudio.ehLivroDeEscuta(f.getPath())) continue;
					try {
						LivroAudio livro = LivroAudio.abrir(this, f.getPath());
						// LivroAudio.abrir receives the activity, and livros is filled only on
						// this worker thread before being handed off.
						if (Povo.livroPassa(this, livro.lingua)) livros.add(livro);
					} catch (IOException e) {
						// livro quebrado não entra
					}
				}
			}
			// Posted even when empty, so an empty scan still clears old rows.
			pintar.post(() -> mostrar(livros));
		}).start();
	}

	private void mostrar(List<LivroAudio> livros) {
		LinearLayout lista = findViewById(R.id.livros);
		// Needed because onResume repopulates on every return. Without it the rows would pile up.
		lista.removeAllViews();
		LayoutInflater inflater = LayoutInflater.from(this);
		for (LivroAudio livro : livros) {
			View item = inflater.inflate(R.layout.oralis_livro_item, lista, false);
			// The cover is optional. Without one, the layout's default image stays.
			if (livro.capa != null) ((ImageView) item.findViewById(R.id.capa)).setImageURI(Uri.fromFile(livro.capa));
			((TextView) item.findViewById(R.id.titulo)).setText(livro.titulo);
			((TextView) item.findViewById(R.id.detalhe)).setText(
					livro.lingua + " · " + LivroAudio.formatarTempo(livro.duracaoTotalSeg()));
			item.setOnClickListener(v -> abrirLivro(livro));
			lista.addView(item);
		}
	}

	/** Abre o livro onde a pessoa parou, ou no começo. */
	private void abrirLivro(LivroAudio livro) {
		// A null ponto means nothing was saved, and the book starts at chapter 0, position 0.
		Progresso.Ponto ponto = Progresso.ler(this, livro.caminho);
		int indice = 0;
		long posicaoMs = 0;
		// Looks for the chapter whose id equals the saved one. If the book no longer has it, the
		// start stays at 0/0. For example, a save of c2 at 12000 ms in a book whose chapters are
		// c1, c2 opens index 1 at 12000 ms.
		for (int i = 0; ponto != null && i < livro.capitulos.size(); i++) {
			if (livro.capitulos.get(i).id.equals(ponto.capituloId)) {
				indice = i;
				posicaoMs = ponto.posicaoMs;
			}
		}
		PlayerActivity.tocar(this, livro.caminho, indice, posicaoMs);
	}
}
