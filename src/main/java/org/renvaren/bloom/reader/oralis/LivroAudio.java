package org.renvaren.bloom.reader.oralis;

import android.content.Context;
import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Um livro de escuta ("oralisAudio": true no meta.json): capitulos com titulo
 * e audio proprio.
 *
 * <p>
 * Do bloompub, so os audios e a capa sao extraidos para o armazenamento
 * privado (o player precisa de um caminho de arquivo); o htm e lido para achar
 * as linhas audio-sentence. Os capitulos ficam em {@link #capitulos}.
 */
public class LivroAudio {

  /** Um trecho do livro: titulo (o texto da linha do htm) e o audio dele. */
  public static class Capitulo {

    /** Id da div audio-sentence. */
    public final String id;

    public final String titulo;

    public final double duracaoSeg;

    /** O audio deste trecho, ja extraido no armazenamento privado. */
    public final File audio;

    Capitulo(String id, String titulo, double duracaoSeg, File audio) {
      this.id = id;
      this.titulo = titulo;
      this.duracaoSeg = duracaoSeg;
      this.audio = audio;
    }
  }

  /** Caminho do .bloompub de origem. */
  public final String caminho;

  public final String titulo;

  /** Primeiro nome de exibicao da lingua no meta.json, ou vazio. */
  public final String lingua;

  /** Capa do livro para a lista (thumbnail.jpg), ou null. */
  public final File capa;

  public final List<Capitulo> capitulos;

  private LivroAudio(String caminho, String titulo, String lingua, File capa,
    List<Capitulo> capitulos) {
    this.caminho = caminho;
    this.titulo = titulo;
    this.lingua = lingua;
    this.capa = capa;
    this.capitulos = capitulos;
  }

  public double duracaoTotalSeg() {
    double total = 0;
    for (Capitulo c : capitulos)
      total += c.duracaoSeg;
    return total;
  }

  /** Indica se o bloompub e um livro de escuta (meta.json com oralisAudio). */
  public static boolean ehLivroDeEscuta(String caminho) {
    if (caminho == null || !new File(caminho).isFile())
      return false;
    try (ZipFile zip = new ZipFile(caminho)) {
      ZipEntry meta = zip.getEntry("meta.json");
      if (meta == null)
        return false;
      return new JSONObject(lerTexto(zip.getInputStream(meta)))
        .optBoolean("oralisAudio", false);
    } catch (Exception e) {
      return false;
    }
  }

  /**
   * Abre o livro: le o meta e o htm e guarda cada audio (mp3) num arquivo do
   * armazenamento privado, pois o player precisa de um caminho de arquivo.
   */
  public static LivroAudio abrir(Context ctx, String caminho) throws IOException {
    File origem = new File(caminho);
    // Each source path and length gets its own cache folder, for example "<hex hash>-52340" for a
    // 52340-byte file.
    File pasta = new File(new File(ctx.getFilesDir(), "oralis-audio"),
      Integer.toHexString(origem.getAbsolutePath().hashCode()) + "-" + origem.length());
    pasta.mkdirs();  // o tamanho no nome invalida o cache se o arquivo mudar

    try (ZipFile zip = new ZipFile(origem)) {
      JSONObject meta = new JSONObject(lerTexto(zip.getInputStream(zip.getEntry("meta.json"))));
      String titulo = meta.optString("title", origem.getName());
      String lingua = "";
      JSONObject nomesDeIdioma = meta.optJSONObject("language-display-names");
      if (nomesDeIdioma != null) {
        // "First" means the first key the JSON iterator returns.
        Iterator<String> it = nomesDeIdioma.keys();
        if (it.hasNext())
          lingua = nomesDeIdioma.optString(it.next());
      }
      File capa = extrair(zip, "thumbnail.jpg", pasta);

      String html = null;  // o primeiro .htm na raiz do zip
      for (Enumeration<? extends ZipEntry> en = zip.entries(); en.hasMoreElements(); ) {
        ZipEntry e = en.nextElement();
        // Entries inside subfolders are ignored. The first root .htm in zip order is used.
        if (e.getName().endsWith(".htm") && !e.getName().contains("/")) {
          html = lerTexto(zip.getInputStream(e));
          break;
        }
      }
      if (html == null)
        throw new IOException("Livro sem .htm");

      // Cada div audio-sentence com audio em audio/<id>.mp3 vira um capitulo;
      // o texto do div e o titulo e data-duration o tempo.
      List<Capitulo> capitulos = new ArrayList<>();
      // DOTALL lets the div body span lines. The reluctant .*? ends the body at the first closing
      // </div>.
      Matcher div = Pattern.compile(
        "<div([^>]*class=\"[^\"]*audio-sentence[^\"]*\"[^>]*)>(.*?)</div>",
        Pattern.DOTALL).matcher(html);
      while (div.find()) {
        String atributos = div.group(1);
        String id = atributo(atributos, "id");
        // Divs without an id or without a matching mp3 are skipped, so there can be fewer chapters
        // than divs. Chapter order follows the htm.
        if (id == null)
          continue;
        File audio = extrair(zip, "audio/" + id + ".mp3", pasta);
        if (audio == null)
          continue;
        String dur = atributo(atributos, "data-duration");
        // Tags and entities are converted to plain text, and whitespace runs collapse to one
        // space. Empty text falls back to the id.
        String texto = Html.fromHtml(div.group(2)).toString()
          .replaceAll("\\s+", " ").trim();
        capitulos.add(new Capitulo(id, texto.isEmpty() ? id : texto,
          dur == null ? 0 : Double.parseDouble(dur), audio));
      }
      return new LivroAudio(caminho, titulo, lingua, capa, capitulos);
    } catch (JSONException e) {
      throw new IOException(e);
    }
  }

  /** Formata segundos como h:mm:ss ou m:ss. */
  public static String formatarTempo(double seg) {
    // Rounds to whole seconds first: 3599.6 becomes 3600 and prints "1:00:00", while 59.4 prints
    // "0:59".
    long s = Math.round(seg);
    if (s >= 3600)
      return String.format(Locale.ROOT, "%d:%02d:%02d",
        s / 3600, (s % 3600) / 60, s % 60);
    return String.format(Locale.ROOT, "%d:%02d", s / 60, s % 60);
  }

  /** Valor de um atributo (nome="valor") dentro do trecho de um elemento. */
  private static String atributo(String trecho, String nome) {
    // nome goes into the pattern unescaped, so it must not contain regex metacharacters. The first
    // occurrence wins.
    Matcher m = Pattern.compile("\\b" + nome + "=\"([^\"]*)\"").matcher(trecho);
    return m.find() ? m.group(1) : null;
  }

  /** Extrai uma entrada do zip para a pasta privada; null se nao existe. */
  private static File extrair(ZipFile zip, String entrada, File pasta) throws IOException {
    ZipEntry e = zip.getEntry(entrada);
    if (e == null)
      return null;
    // Slashes become underscores so every entry lands flat in pasta: "audio/x.mp3" is saved as
    // "audio_x.mp3".
    File destino = new File(pasta, entrada.replace('/', '_'));
    // A file already present with the entry's size is reused without extracting it again.
    if (destino.isFile() && destino.length() == e.getSize())
      return destino;
    try (InputStream in = zip.getInputStream(e);
         OutputStream out = new FileOutputStream(destino)) {
      byte[] b = new byte[65536];
      for (int n; (n = in.read(b)) > 0; )
        out.write(b, 0, n);
    }
    return destino;
  }

  private static String lerTexto(InputStream in) throws IOException {
    // Closes the stream it was given, even when reading fails.
    try (InputStream fechar = in) {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] b = new byte[8192];
      for (int n; (n = in.read(b)) > 0; )
        out.write(b, 0, n);
      return out.toString("UTF-8");
    }
  }
}
