/*
 * Lists the languages found in books downloaded to this device so the user can pick which one the
 * library shows. Every onResume rescans the book folder on a background thread and hands the
 * result to mostrar on the main thread. mostrar rebuilds the rows. Tapping a row, or "all", stores
 * the choice through Povo.escolher and closes the screen.
 */
package org.renvaren.bloom.reader.oralis;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import java.util.Map;

import org.conplei.oralisbible.R;
import org.renvaren.bloom.reader.models.BookCollection;

/**
 * Tela de escolha do povo (língua) cujos livros aparecem na biblioteca.
 */
public class PovosActivity extends AppCompatActivity {

	/**
	 * Badge colours assigned in turn: rows 0, 1 and 2 get one each, and row 3 wraps back to the
	 * first.
	 */
	private static final int[] FUNDOS = {R.color.colorPrimary, R.color.oralisBarro, R.color.colorBloomRed};

	public static void abrir(Context c) {
		c.startActivity(new Intent(c, PovosActivity.class));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.oralis_povos);

		SpannableString marca = new SpannableString("Oralis Bible");
		// Characters 7 to 11 are the word "Bible", which gets the accent colour.
		marca.setSpan(new ForegroundColorSpan(
				ContextCompat.getColor(this, R.color.colorAccent)), 7, 12, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		((TextView) findViewById(R.id.marca)).setText(marca);

		findViewById(R.id.todos).setOnClickListener(v -> escolher(Povo.TODOS));

		// Não tem o livro no aparelho? Baixar pela internet.
		findViewById(R.id.baixarPelaInternet).setOnClickListener(v -> BaixarLivrosActivity.abrir(this));
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Abrir ZIP é trabalho; fica fora da thread da tela.
		Handler pintar = new Handler(Looper.getMainLooper());
		// The scan runs on every resume, so books downloaded in the meantime appear when the user
		// returns.
		new Thread(() -> {
			Map<String, Integer> povos = Povo.povosNoAparelho(BookCollection.getLocalBooksDirectory());
			pintar.post(() -> mostrar(povos));
		}).start();
	}

	/** Pinta a lista de povos encontrados. */
	private void mostrar(Map<String, Integer> povos) {
		LinearLayout lista = findViewById(R.id.povos);
		// Clears the previous rows, since this runs again on each resume.
		lista.removeAllViews();

		// Aviso quando não há livro no aparelho.
		findViewById(R.id.semLivros).setVisibility(povos.isEmpty() ? View.VISIBLE : View.GONE);

		LayoutInflater inflater = LayoutInflater.from(this);
		int i = 0;
		// The map is a case-insensitive TreeMap, so rows come out in alphabetical order.
		for (Map.Entry<String, Integer> povo : povos.entrySet()) {
			View item = inflater.inflate(R.layout.oralis_povo_item, lista, false);

			TextView inicial = item.findViewById(R.id.inicial);
			// Shows the first two characters of the name, or a one-character name as is.
			inicial.setText(povo.getKey().substring(0, Math.min(2, povo.getKey().length())));
			inicial.setBackgroundTintList(ContextCompat.getColorStateList(this, FUNDOS[i++ % FUNDOS.length]));

			((TextView) item.findViewById(R.id.nome)).setText(povo.getKey());
			((TextView) item.findViewById(R.id.quantos)).setText(
					getResources().getQuantityString(R.plurals.oralis_n_livros, povo.getValue(), povo.getValue()));

			// Each row stores its own language name as the choice.
			item.setOnClickListener(v -> escolher(povo.getKey()));
			lista.addView(item);
		}
	}

	private void escolher(String povo) {
		Povo.escolher(this, povo);
		finish();
	}
}
