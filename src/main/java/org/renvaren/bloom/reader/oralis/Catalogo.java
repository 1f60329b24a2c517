package org.renvaren.bloom.reader.oralis;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Le o catalogo de livros e baixa um livro, com conferencia de integridade
 * (sha-256) e progresso.
 *
 * <p>
 * O catalogo descreve titulo, lingua, tamanho e o sha-256 do arquivo do livro.
 */
public abstract class Catalogo {

  /**
   * Book files are fetched from the folder that holds this catalogue, so the path up to the last
   * '/' also serves as the base for downloads.
   */
  private static final String URL = System.getProperty("oralis.catalogo",
    "https://biblioteca.example/livros/catalogo.json");

  /** Um livro do catalogo. */
  public static class Livro {

    public final String titulo;

    public final String lingua;

    /** Caminho relativo a pasta de livros no servidor. */
    public final String arquivo;

    public final String sha256;

    public final long tamanho;

    Livro(JSONObject j) {
      titulo = j.optString("titulo");
      lingua = j.optString("lingua");
      arquivo = j.optString("arquivo");
      sha256 = j.optString("sha256");
      tamanho = j.optLong("tamanho");
    }
  }

  /** Progresso do download. {@code totalBytes} pode ser 0 quando o servidor nao informa. */
  public interface Progresso {
    void em(long percorridoBytes, long totalBytes);
  }

  /** Le o catalogo da rede. Lanca IOException sem internet (chame fora da thread de UI). */
  public static List<Livro> buscar() throws IOException, JSONException {
    HttpURLConnection c = abrir(URL);
    try (InputStream in = c.getInputStream()) {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      // With a null Progresso there is no callback, so the total passed here is never used.
      copiar(in, out, null, 0);
      JSONArray livros = new JSONObject(out.toString("UTF-8")).optJSONArray("livros");
      List<Livro> lista = new ArrayList<>();
      // A catalogue without a "livros" array gives an empty list, not an error.
      for (int i = 0; livros != null && i < livros.length(); i++)
        lista.add(new Livro(livros.getJSONObject(i)));
      return lista;
    } finally {
      c.disconnect();
    }
  }

  /**
   * Baixa o livro na pasta dada e devolve o arquivo guardado. Grava primeiro em
   * "&lt;nome&gt;.baixando" e so renomeia apos conferir o sha-256: um download
   * interrompido nunca deixa um .bloompub pela metade no lugar certo.
   *
   * @throws IOException se a rede cair, o sha-256 nao bater ou a pasta for
   *         inacessivel.
   */
  public static File baixar(Livro livro, File pasta, Progresso progresso)
    throws IOException, NoSuchAlgorithmException {
    // Only the last path component is kept: "pasta/x.bloompub" is saved as "x.bloompub".
    String nome = new File(livro.arquivo).getName();
    if (!nome.endsWith(".bloompub"))
      throw new IOException("Arquivo que nao e livro: " + nome);
    File parcial = new File(pasta, nome + ".baixando");
    // Keeps the catalogue URL up to and including its last '/', then adds the relative path with
    // spaces written as %20.
    HttpURLConnection c = abrir(URL.substring(0, URL.lastIndexOf('/') + 1)
      + livro.arquivo.replace(" ", "%20"));
    MessageDigest md = MessageDigest.getInstance("SHA-256");
    try (InputStream in = c.getInputStream();
         OutputStream out = new FileOutputStream(parcial)) {
      // getContentLength is -1 when the server omits the length, so the catalogue's tamanho is
      // used instead; if that is 0 as well, Progresso receives 0 as the total.
      long total = c.getContentLength() > 0 ? c.getContentLength() : livro.tamanho;
      // The hash is computed while copying, so the file is read only once.
      copiar(new DigestInputStream(in, md), out, progresso, total);
    } finally {
      c.disconnect();
    }

    StringBuilder hash = new StringBuilder();
    for (byte b : md.digest())
      hash.append(String.format("%02x", b));
    // An empty sha256 in the catalogue skips the check. The comparison ignores case because the
    // computed hex is lowercase.
    if (!livro.sha256.isEmpty() && !livro.sha256.equalsIgnoreCase(hash.toString())) {
      parcial.delete();
      throw new IOException("O arquivo chegou diferente do original. Tente de novo.");
    }
    File destino = new File(pasta, nome);
    if (!parcial.renameTo(destino))
      throw new IOException("Nao consegui guardar o livro.");
    return destino;
  }

  private static HttpURLConnection abrir(String url) throws IOException {
    HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
    c.setConnectTimeout(15000);
    c.setReadTimeout(30000);
    // Any status other than 200, including redirects, is treated as a failure.
    if (c.getResponseCode() != HttpURLConnection.HTTP_OK) {
      c.disconnect();
      throw new IOException("Resposta " + c.getResponseCode());
    }
    return c;
  }

  private static void copiar(InputStream in, OutputStream out, Progresso progresso,
    long total) throws IOException {
    byte[] b = new byte[65536];
    long percorrido = 0;
    for (int n; (n = in.read(b)) > 0; ) {
      out.write(b, 0, n);
      percorrido += n;
      if (progresso != null)
        progresso.em(percorrido, total);
    }
  }
}
