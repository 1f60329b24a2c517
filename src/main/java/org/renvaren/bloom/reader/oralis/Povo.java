package org.renvaren.bloom.reader.oralis;

import android.content.Context;

import java.io.File;
import java.util.Iterator;
import java.util.Map;
import java.util.Scanner;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONObject;

/**
 * Qual povo/língua o usuário escolheu aparecer na biblioteca.
 * O escolhido fica só neste aparelho (SharedPreferences).
 */
public abstract class Povo {

	private static final String CHAVE = "povo";
	/**
	 * "*" makes every book pass livroPassa.
	 */
	static final String TODOS = "*";

	/** O que o usuário escolheu, ou null se ainda não escolheu. */
	public static String escolhido(Context contexto) {
		return contexto.getSharedPreferences("oralis", Context.MODE_PRIVATE)
				.getString(CHAVE, null);
	}

	/** Usado pela tela de escolha (e, com {@link #TODOS}, por "Todos"). */
	public static void escolher(Context contexto, String povo) {
		contexto.getSharedPreferences("oralis", Context.MODE_PRIVATE)
				.edit().putString(CHAVE, povo).apply();
	}

	/**
	 * Olha a chave "language-display-names" do meta.json e devolve o primeiro
	 * valor. A chave é um código de idioma ("ar": "العربية"); o nome é o que
	 * o usuário lê. Devolve null se o livro não tem nada ali.
	 */
	public static String linguaDoMeta(JSONObject meta) {
		JSONObject nomes = meta.optJSONObject("language-display-names");
		if (nomes == null) return null;
		Iterator<String> it = nomes.keys();
		if (!it.hasNext()) return null;
		// With several languages, only the first key's name is used.
		return nomes.optString(it.next(), null);
	}

	/** Este livro entra na biblioteca do povo escolhido? */
	public static boolean livroPassa(Context contexto, String povoDoLivro) {
		String escolhido = escolhido(contexto);
		// No choice yet behaves like "*".
		return escolhido == null || TODOS.equals(escolhido) || escolhido.equals(povoDoLivro);
	}

	/**
	 * Quais povos (linguas) estao baixados neste aparelho, com quantos livros
	 * cada um — para a tela de escolha. Le o meta.json dentro de cada .bloompub/
	 * .bloomd da pasta local. Um livro sem meta (ou ilegivel) e simplesmente
	 * ignorado. Chamar fora da thread da tela: abrir um ZIP leva tempo.
	 */
	public static Map<String, Integer> povosNoAparelho(File pastaLocal) {
		// Nome que o usuário lê -> quantos livros dele temos aqui.
		Map<String, Integer> povos =
				new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		File[] arquivos = pastaLocal.listFiles();
		// listFiles gives null if the folder is missing or unreadable; then the map is empty.
		if (arquivos == null) return povos;

		for (File f : arquivos) {
			if (!f.getName().endsWith(".bloompub") && !f.getName().endsWith(".bloomd")) continue;
			try (ZipFile zip = new ZipFile(f)) {
				ZipEntry meta = zip.getEntry("meta.json");
				if (meta == null) continue;
				// "\A" makes the whole entry one token. An empty entry becomes "{}", has no
				// language, and is skipped.
				Scanner s = new Scanner(zip.getInputStream(meta), "UTF-8")
						.useDelimiter("\\A");
				JSONObject json = new JSONObject(s.hasNext() ? s.next() : "{}");

				String povo = linguaDoMeta(json);
				// Books without a language name are not counted.
				if (povo == null || povo.isEmpty()) continue;

				Integer atual = povos.get(povo);
				povos.put(povo, atual == null ? 1 : atual + 1);
			} catch (Exception e) {
				// livro quebrado não conta
			}
		}
		return povos;
	}
}
