import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * Build helper, run with `java AndroidResources.java` (JDK 11+ source launcher) from Maven.
 *  1. unpacks each AAR listed in the aar class path file: classes.jar + libs/*.jar go into the
 *     classes dir (so javac and surefire see them), res/ + AndroidManifest.xml into work/aars/NAME/;
 *  2. copies the app's res/ and writes values/public.xml from the committed R.java (pins its ids);
 *  3. runs aapt (1) to build the resource apk (ids in work/R.txt), then writes each library's R class
 *     (names from the AAR's R.txt, values from the final table) into the gen dir;
 *  4. writes com/android/tools/test_config.properties for Robolectric.
 * Arguments are key=value pairs, see main().
 */
public class AndroidResources {
  public static void main(String[] args) throws Exception {
    java.util.Map<String, String> o = new java.util.HashMap<>();
    for (String a : args) { int i = a.indexOf('='); o.put(a.substring(0, i), a.substring(i + 1)); }
    Path work = Path.of(o.get("work"));
    Path classes = Path.of(o.get("classes"));
    Path aars = work.resolve("aars");
    Path appRes = work.resolve("app-res");
    Path gen = Path.of(o.get("gen"));
    Path apk = work.resolve("resources.ap_");
    deleteTree(aars); deleteTree(appRes); deleteTree(gen); deleteTree(work.resolve("aapt-r"));
    Files.createDirectories(work.resolve("aapt-r"));
    Files.createDirectories(classes); Files.createDirectories(gen);

    // 1. AARs, in Maven's dependency order (direct dependencies first)
    List<String> resDirs = new ArrayList<>();
    List<String> assetDirs = new ArrayList<>();
    Set<String> packages = new LinkedHashSet<>();
    java.util.Map<String, List<Path>> packageDirs = new java.util.HashMap<>();
    for (String f : Files.readString(Path.of(o.get("aarClasspath"))).trim().split(Pattern.quote(File.pathSeparator))) {
      if (f.isBlank()) continue;
      Path aar = Path.of(f);
      Path dir = aars.resolve(aar.getFileName().toString().replaceAll("\\.aar$", ""));
      try (ZipFile z = new ZipFile(aar.toFile())) {
        for (ZipEntry e : Collections.list(z.entries())) {
          String n = e.getName();
          if (e.isDirectory()) continue;
          if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
            try (InputStream in = z.getInputStream(e)) { unjar(in, classes); }
          } else if (n.startsWith("res/") && newerThanFramework(n)) {
            continue; // e.g. values-v31 naming @android:color/system_* that API 29 framework-res lacks
          } else if (n.startsWith("res/") || n.startsWith("assets/") || n.equals("AndroidManifest.xml") || n.equals("R.txt")) {
            Path out = dir.resolve(n);
            Files.createDirectories(out.getParent());
            try (InputStream in = z.getInputStream(e)) { Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING); }
            if (n.startsWith("res/values") && n.endsWith(".xml")) aapt1Compat(out);
          }
        }
      }
      if (Files.isDirectory(dir.resolve("res"))) {
        expandMacros(dir.resolve("res"));
        resDirs.add(dir.resolve("res").toString());
      }
      if (Files.isDirectory(dir.resolve("assets"))) assetDirs.add(dir.resolve("assets").toString());
      Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(dir.resolve("AndroidManifest.xml")));
      if (m.find()) {
        packages.add(m.group(1));
        packageDirs.computeIfAbsent(m.group(1), k -> new ArrayList<>()).add(dir);
      }
    }
    packages.remove(o.get("package"));

    // 2. app res + public.xml generated from the committed R.java
    Path srcRes = Path.of(o.get("res"));
    try (Stream<Path> s = Files.walk(srcRes)) {
      for (Path p : (Iterable<Path>) s::iterator) {
        Path t = appRes.resolve(srcRes.relativize(p).toString());
        if (Files.isDirectory(p)) Files.createDirectories(t); else Files.copy(p, t);
      }
    }
    Files.createDirectories(appRes.resolve("values"));
    String rJava = Files.readString(Path.of(o.get("rJava")));
    String publicXml = publicXml(rJava, null);
    Files.writeString(appRes.resolve("values/public.xml"), publicXml);
    // aapt 1 rejects forward references to ids (@id/x before @+id/x), which AAR layouts use:
    // declare every @+id/ of every res dir up front.
    Set<String> ids = new java.util.TreeSet<>();
    List<String> allRes = new ArrayList<>(resDirs);
    allRes.add(appRes.toString());
    Pattern plusId = Pattern.compile("@\\+id/([A-Za-z0-9_.]+)");
    for (String r : allRes) {
      try (Stream<Path> s = Files.walk(Path.of(r))) {
        for (Path x : (Iterable<Path>) s.filter(x -> x.toString().endsWith(".xml")
            && !x.getParent().getFileName().toString().startsWith("values"))::iterator) {
          Matcher m = plusId.matcher(Files.readString(x));
          while (m.find()) ids.add(m.group(1));
        }
      }
    }
    StringBuilder idsXml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
    for (String id : ids) {
      if (!publicXml.contains("<item type=\"id\" name=\"" + id + "\"/>")) idsXml.append("  <item type=\"id\" name=\"").append(id).append("\"/>\n");
    }
    Files.writeString(appRes.resolve("values/aapt1-ids.xml"), idsXml.append("</resources>\n"));

    // 3. aapt
    List<String> cmd = new ArrayList<>(List.of(o.getOrDefault("aapt", "aapt"), "package", "-f", "-m",
        "--auto-add-overlay", "--no-version-vectors",
        "-M", o.get("manifest"), "-I", o.get("framework"), "-S", appRes.toString()));
    for (String r : resDirs) { cmd.add("-S"); cmd.add(r); }
    Path appAssets = Path.of(o.get("assets"));
    if (Files.isDirectory(appAssets)) { cmd.add("-A"); cmd.add(appAssets.toString()); }
    for (String a : assetDirs) { cmd.add("-A"); cmd.add(a); }
    // -J is needed for --output-text-symbols; the app R.java it writes there is ignored (committed R wins)
    cmd.addAll(List.of("-J", work.resolve("aapt-r").toString(), "--output-text-symbols", work.toString(),
        "-F", apk.toString()));
    Files.writeString(work.resolve("aapt-command.txt"), String.join(" ", cmd) + "\n");
    // first pass pins only ids; the second pins every R.java name that the first table defines
    runAapt(cmd, work);
    Set<String> defined = new java.util.HashSet<>();
    for (String line : Files.readAllLines(work.resolve("R.txt"))) {
      String[] f = line.split(" ", 4);
      if (f.length == 4) defined.add(f[1] + "/" + f[2]);
    }
    Files.writeString(appRes.resolve("values/public.xml"), publicXml(rJava, defined));
    runAapt(cmd, work);
    // Library R classes: each AAR's own R.txt names, with the ids of the final table (work/R.txt).
    // (aapt's own --extra-packages would write the whole table into every package: ~45k lines each.)
    java.util.Map<String, String[]> table = new java.util.HashMap<>();
    for (String line : Files.readAllLines(work.resolve("R.txt"))) {
      String[] f = line.split(" ", 4); // int|int[] type name value
      if (f.length == 4) table.put(f[1] + " " + f[2], f);
    }
    for (String pkg : packages) {
      List<String[]> wanted = new ArrayList<>();
      Set<String> seen = new java.util.HashSet<>();
      List<Path> rtxts = new ArrayList<>();
      for (Path d : packageDirs.get(pkg)) if (Files.exists(d.resolve("R.txt"))) rtxts.add(d.resolve("R.txt"));
      if (!rtxts.isEmpty()) {
        for (Path rtxt : rtxts) for (String line : Files.readAllLines(rtxt)) {
          String[] f = line.split(" ", 4);
          if (f.length < 3 || !seen.add(f[1] + " " + f[2])) continue;
          String[] fin = table.get(f[1] + " " + f[2]);
          wanted.add(fin != null ? fin : new String[] {f[0], f[1], f[2], f[0].equals("int") ? "0" : "{ }"});
        }
      } else {
        wanted.addAll(table.values());
      }
      writeRJava(gen, pkg, wanted);
    }

    // 4. Robolectric build-system config
    Path cfg = Path.of(o.get("testClasses")).resolve("com/android/tools/test_config.properties");
    Files.createDirectories(cfg.getParent());
    Files.writeString(cfg, "android_merged_manifest=" + Path.of(o.get("manifest")).toAbsolutePath() + "\n"
        + "android_resource_apk=" + apk.toAbsolutePath() + "\n"
        + "android_custom_package=" + o.get("package") + "\n");
  }

  static void writeRJava(Path gen, String pkg, List<String[]> symbols) throws IOException {
    java.util.TreeMap<String, StringBuilder> types = new java.util.TreeMap<>();
    for (String[] s : symbols) {
      types.computeIfAbsent(s[1], k -> new StringBuilder()).append("    public static ").append(s[0]).append(' ')
          .append(s[2]).append(" = ").append(s[3]).append(";\n");
    }
    StringBuilder j = new StringBuilder("/* generated by build/AndroidResources.java */\npackage ").append(pkg)
        .append(";\n\npublic final class R {\n");
    for (java.util.Map.Entry<String, StringBuilder> e : types.entrySet()) {
      j.append("  public static final class ").append(e.getKey()).append(" {\n").append(e.getValue()).append("  }\n");
    }
    Path out = gen.resolve(pkg.replace('.', '/')).resolve("R.java");
    Files.createDirectories(out.getParent());
    Files.writeString(out, j.append("}\n"));
  }

  /** Runs aapt; a failure names the file holding the command line. */
  static void runAapt(List<String> cmd, Path work) throws Exception {
    Process p = new ProcessBuilder(cmd).inheritIO().start();
    if (p.waitFor() != 0) throw new IllegalStateException("aapt failed, command in " + work.resolve("aapt-command.txt"));
  }

  /**
   * public.xml pinning the ids of the committed R.java; style field names map '_' back to '.'.
   * With defined == null only ids are pinned; else every entry whose type/name is in defined.
   */
  static String publicXml(String rJava, Set<String> defined) {
    StringBuilder out = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
    Matcher cls = Pattern.compile("static\\s+final\\s+class\\s+(\\w+)\\s*\\{([^}]*)\\}").matcher(rJava);
    Pattern field = Pattern.compile("static\\s+(?:final\\s+)?int\\s+(\\w+)\\s*=\\s*(0[xX][0-9a-fA-F]+|\\d+)\\s*;");
    while (cls.find()) {
      String type = cls.group(1);
      if (type.equals("styleable")) continue;
      Matcher f = field.matcher(cls.group(2));
      while (f.find()) {
        String name = type.equals("style") ? f.group(1).replace('_', '.') : f.group(1);
        String v = f.group(2);
        long id = v.startsWith("0x") || v.startsWith("0X") ? Long.parseLong(v.substring(2), 16) : Long.parseLong(v);
        if (((id >> 16) & 0xff) == 0x01) { // aapt 1 aborts unless attr is type 0x01 ("First type is not attr!")
          if (defined != null) System.err.printf("AndroidResources: cannot pin %s/%s=0x%08x (type 0x01 is reserved for attr by aapt 1)%n", type, name, id);
          continue;
        }
        if (type.equals("id")) out.append(String.format("  <item type=\"id\" name=\"%s\"/>%n", name)); // @+id/ in layouts comes too late for aapt 1
        if (!type.equals("id") && (defined == null || !defined.contains(type + "/" + f.group(1)))) continue;
        out.append(String.format("  <public type=\"%s\" name=\"%s\" id=\"0x%08x\"/>%n", type, name, id));
      }
    }
    return out.append("</resources>\n").toString();
  }

  /** aapt2's <macro name="m">v</macro> / @macro/m (material >= 1.7): inline the values for aapt 1. */
  static void expandMacros(Path res) throws IOException {
    java.util.Map<String, String> macros = new java.util.HashMap<>();
    Pattern def = Pattern.compile("\\s*<macro\\s+name=\"([^\"]+)\"\\s*>([^<]*)</macro>");
    List<Path> xmls;
    try (Stream<Path> s = Files.walk(res)) { xmls = s.filter(x -> x.toString().endsWith(".xml")).collect(java.util.stream.Collectors.toList()); }
    for (Path x : xmls) {
      String s = Files.readString(x);
      Matcher m = def.matcher(s);
      boolean found = false;
      while (m.find()) { macros.put(m.group(1), m.group(2).trim()); found = true; }
      if (found) Files.writeString(x, def.matcher(s).replaceAll(""));
    }
    if (macros.isEmpty()) return;
    Pattern use = Pattern.compile("@macro/([A-Za-z0-9_.]+)");
    for (Path x : xmls) {
      String s = Files.readString(x), t = s;
      for (int i = 0; i < 5 && t.contains("@macro/"); i++) {
        t = use.matcher(t).replaceAll(r -> Matcher.quoteReplacement(macros.getOrDefault(r.group(1), r.group())));
      }
      if (!t.equals(s)) Files.writeString(x, t);
    }
  }

  /** True for res/<type>-...-vNN/ folders with NN above the framework-res that aapt links against (API 29). */
  static boolean newerThanFramework(String entry) {
    Matcher m = Pattern.compile("^res/[^/]*-v(\\d+)(?:-[^/]*)?/").matcher(entry);
    return m.find() && Integer.parseInt(m.group(1)) > 29;
  }

  /** Rewrites aapt2-only syntax found in AAR values files into what aapt 1 accepts. */
  static void aapt1Compat(Path values) throws IOException {
    String s = Files.readString(values);
    String t = s.replaceAll("<id\\s+name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>")
        .replaceAll("<attr\\s+format=\"[^\"]*\"\\s+name=\"android:([^\"]+)\"", "<attr name=\"android:$1\"")
        .replaceAll("<attr\\s+name=\"android:([^\"]+)\"\\s+format=\"[^\"]*\"", "<attr name=\"android:$1\"")
        // android:lStar is API 31: keep the R field name (ColorStateListItem_android_lStar) with a local attr
        .replaceAll("<attr\\s+name=\"android:lStar\"\\s*/>", "<attr name=\"android_lStar\" format=\"float\"/>")
        .replaceAll("<dimen\\s+name=\"([^\"]+)\">\\s*([-0-9.]+%p?)\\s*</dimen>", "<item name=\"$1\" type=\"dimen\" format=\"fraction\">$2</item>");
    if (!t.equals(s)) Files.writeString(values, t);
  }

  static void unjar(InputStream in, Path dest) throws IOException {
    ZipInputStream z = new ZipInputStream(in);
    for (ZipEntry e; (e = z.getNextEntry()) != null; ) {
      if (e.isDirectory() || e.getName().startsWith("META-INF/") && !e.getName().startsWith("META-INF/services/")) continue;
      Path out = dest.resolve(e.getName()).normalize();
      if (!out.startsWith(dest)) continue;
      Files.createDirectories(out.getParent());
      Files.copy(z, out, StandardCopyOption.REPLACE_EXISTING);
    }
  }

  static void deleteTree(Path p) throws IOException {
    if (!Files.exists(p)) return;
    try (Stream<Path> s = Files.walk(p)) {
      s.sorted(java.util.Comparator.reverseOrder()).forEach(x -> x.toFile().delete());
    }
  }
}
