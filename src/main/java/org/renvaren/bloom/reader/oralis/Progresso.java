package org.renvaren.bloom.reader.oralis;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Onde a pessoa parou em cada livro. Fica guardado somente neste aparelho.
 */
public abstract class Progresso {

	/** No meio do último capítulo: que capítulo e em que ponto. */
	public static class Ponto {
		public final String capituloId;
		public final long posicaoMs;

		Ponto(String capituloId, long posicaoMs) {
			this.capituloId = capituloId;
			this.posicaoMs = posicaoMs;
		}
	}

	public static void salvar(Context c, String mediaId, long posicaoMs) {
		// Example: "/x/a.bloompub#3" at 61500 ms stores key "/x/a.bloompub" with value "3|61500".
		// An id without '#' saves nothing.
		int i = mediaId == null ? -1 : mediaId.lastIndexOf('#');
		if (i < 0) return;
		prefs(c).edit().putString(mediaId.substring(0, i),
				mediaId.substring(i + 1) + "|" + posicaoMs).apply();
	}

	/** Onde este livro foi parado, ou null se não há registro válido. */
	public static Ponto ler(Context c, String caminhoDoLivro) {
		String bruto = prefs(c).getString(caminhoDoLivro, null);
		// The value must be "chapterId|ms"; a position that is not a number gives null.
		if (bruto == null || !bruto.contains("|")) return null;
		String[] partes = bruto.split("\\|");
		try {
			return new Ponto(partes[0], Long.parseLong(partes[1]));
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/** Caminho do livro a partir do id da mídia. */
	public static String livroDoMediaId(String mediaId) {
		// Same split as salvar: everything before the last '#'.
		int i = mediaId == null ? -1 : mediaId.lastIndexOf('#');
		return i < 0 ? null : mediaId.substring(0, i);
	}

	private static SharedPreferences prefs(Context c) {
		return c.getSharedPreferences("oralis_progresso", Context.MODE_PRIVATE);
	}
}
