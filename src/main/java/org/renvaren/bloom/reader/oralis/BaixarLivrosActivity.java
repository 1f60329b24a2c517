/*
 * Fetches the remote catalogue on a background thread, lists each entry, and on tap downloads that
 * book into the shared books folder on another thread. Both threads report back only by posting to
 * the main-thread handler, which updates the views. A single status line shows catalogue errors,
 * download progress, success or failure, and whichever message was posted last stays on screen.
 */
package org.renvaren.bloom.reader.oralis;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.List;

import org.conplei.oralisbible.R;
import org.renvaren.bloom.reader.models.BookCollection;

/**
 * Tela que lista o catálogo e baixa o livro tocado para a pasta de livros do aparelho.
 */
public class BaixarLivrosActivity extends AppCompatActivity {

	/**
	 * Bound to the main looper: views may only be touched on the main thread, so every worker
	 * thread posts its updates through this handler.
	 */
	private final Handler pintar = new Handler(Looper.getMainLooper());
	/**
	 * One status line shared by the catalogue load and by every download, so its text is whatever
	 * was posted most recently.
	 */
	private TextView estado;

	public static void abrir(Context c) {
		c.startActivity(new Intent(c, BaixarLivrosActivity.class));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.oralis_baixar);
		estado = findViewById(R.id.estado);

		// O catálogo vem da rede; fica fora da thread da tela.
		new Thread(() -> {
			try {
				List<Catalogo.Livro> livros = Catalogo.buscar();
				// Posted rather than called directly, because mostrar inflates and adds views.
				pintar.post(() -> mostrar(livros));
			} catch (Exception e) {
				// Shows the exception's own message inside the localized template, so the user
				// sees the cause, whether network, parse or other.
				pintar.post(() -> estado.setText(getString(R.string.oralis_sem_catalogo, e.getMessage())));
			}
		}).start();
	}

	private void mostrar(List<Catalogo.Livro> livros) {
		// Clears the status line once the list arrives, because only failures and downloads write
		// to it.
		estado.setText("");
		LinearLayout lista = findViewById(R.id.livros);
		LayoutInflater inflater = LayoutInflater.from(this);
		for (Catalogo.Livro livro : livros) {
			View item = inflater.inflate(R.layout.oralis_livro_item, lista, false);
			// Catalogue entries carry no cover here, so the shared row layout hides its image
			// view.
			item.findViewById(R.id.capa).setVisibility(View.GONE);
			((TextView) item.findViewById(R.id.titulo)).setText(livro.titulo);
			((TextView) item.findViewById(R.id.detalhe)).setText(
					livro.lingua + " · " + Formatter.formatShortFileSize(this, livro.tamanho));
			// Each tap starts its own download thread for that entry.
			item.setOnClickListener(v -> baixar(livro));
			lista.addView(item);
		}
	}

	private void baixar(Catalogo.Livro livro) {
		new Thread(() -> {
			try {
				// The progress callback runs on the download thread, so it only computes text and
				// posts it.
				Catalogo.baixar(livro, BookCollection.getLocalBooksDirectory(), (feito, total) -> {
					// Total 0: o tamanho é desconhecido, então mostra o que já chegou.
					String quanto = total > 0 ? feito * 100 / total + "%"
							: Formatter.formatShortFileSize(this, feito);
					pintar.post(() -> estado.setText(getString(R.string.oralis_baixando, livro.titulo, quanto)));
				});
				// Reached only when baixar returns without throwing, so the "saved" message means
				// the file is in place.
				pintar.post(() -> estado.setText(getString(R.string.oralis_guardado, livro.titulo)));
			} catch (Exception e) {
				pintar.post(() -> estado.setText(getString(R.string.oralis_falhou, e.getMessage())));
			}
		}).start();
	}
}
