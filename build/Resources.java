/*
 * Build step run by Maven (exec-maven-plugin) before compiling: Android's own build tools don't run here,
 * so this does their part for a Maven class path and Robolectric.
 *
 *  1. Unpacks each AAR in target/aars: its classes.jar into target/classes, its res/ for linking.
 *  2. Makes a placeholder drawable (one solid shape) for each drawable that R.java names and that
 *     src/main/res holds no file for (the lc_* icons).
 *  3. Links one resource table, target/resources.ap_, with aapt2: the libraries' res, the placeholders
 *     and src/main/res, with every id of R.java pinned (--stable-ids), against the framework table
 *     of the android-all jar given as the second argument.
 *  4. Checks that every (type, name, id) of R.java stands in the linked R.txt.
 *  5. Writes one R class per AAR package (names from the AAR's R.txt, ids from the linked table)
 *     into target/generated-sources/r.
 *
 * Usage: java build/Resources.java <target dir> <android-all jar>
 */

import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;

/**
 * The static target is set once in main and read by every later step.
 */
public class Resources {
    static Path target;

    public static void main(String[] args) throws Exception {
        target = Paths.get(args[0]);
        Path res = Paths.get("src/main/res"), manifest = Paths.get("src/main/AndroidManifest.xml");
        Path rJava = Paths.get("src/main/java/com/quadatra/widgets/R.java");
        Path table = target.resolve("resources.ap_");
        // The run is skipped only when the table and the unpacked androidx classes both exist, and
        // every file under the listed inputs is older than the table. For example, a table at 1000
        // ms and a res file at 1200 ms trigger a full rebuild.
        if (Files.exists(table) && Files.exists(target.resolve("classes/androidx"))
                && newest(res, manifest, rJava, Paths.get("pom.xml"), Paths.get("build/Resources.java"))
                    < Files.getLastModifiedTime(table).toMillis()) {
            return; // up to date
        }
        Path work = target.resolve("res-work");
        // The work directory is wiped each run, so placeholders and unpacked res from earlier runs
        // are never compiled again.
        deleteTree(work);
        Files.createDirectories(work);

        // 1. AARs
        List<Path> flats = new ArrayList<>();
        // Keyed by package, so AARs that share a package merge their symbols, and R classes are
        // written in sorted order.
        Map<String, List<String>> libSymbols = new TreeMap<>();
        List<Path> aars = new ArrayList<>();
        try (DirectoryStream<Path> ds = Files.newDirectoryStream(target.resolve("aars"), "*.aar")) {
            ds.forEach(aars::add);
        }
        // Sorting fixes which AAR's class wins when two jars hold the same file, and fixes the
        // order of the -R overlays.
        Collections.sort(aars);
        for (Path aar : aars) {
            String name = aar.getFileName().toString().replace(".aar", "");
            Path libRes = work.resolve("aar/" + name);
            String pkg = null;
            List<String> symbols = new ArrayList<>();
            try (ZipFile zip = new ZipFile(aar.toFile())) {
                for (ZipEntry e : Collections.list(zip.entries())) {
                    String n = e.getName();
                    if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                        unzipClasses(zip.getInputStream(e), target.resolve("classes"));
                    } else if (n.startsWith("res/") && !e.isDirectory()) {
                        // Entries keep their "res/" prefix, so they land under libRes/res, the
                        // directory compiled below.
                        copy(zip.getInputStream(e), libRes.resolve(n));
                    } else if (n.equals("AndroidManifest.xml")) {
                        Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(text(zip.getInputStream(e)));
                        // Without a package attribute, pkg stays null and the AAR gets no R class,
                        // though its res are still linked.
                        if (m.find()) pkg = m.group(1);
                    } else if (n.equals("R.txt")) {
                        symbols.addAll(Arrays.asList(text(zip.getInputStream(e)).split("\n")));
                    }
                }
            }
            // Both a package and R.txt lines are needed for an R class.
            if (pkg != null && !symbols.isEmpty()) libSymbols.computeIfAbsent(pkg, k -> new ArrayList<>()).addAll(symbols);
            // An AAR without res contributes classes only.
            if (Files.isDirectory(libRes.resolve("res"))) flats.add(compile(libRes.resolve("res"), work.resolve("flat/" + name + ".zip")));
        }

        // 2. R.java's ids, and placeholders for the drawables that have no file
        Map<String, String> pinned = new LinkedHashMap<>();   // "type/name" -> 0x7f...
        // The current nested class of R; each field line is keyed under the last class line seen.
        String type = null;
        for (String line : Files.readAllLines(rJava)) {
            Matcher c = Pattern.compile("class (\\w+) \\{").matcher(line);
            Matcher f = Pattern.compile("int (\\w+) = (0x[0-9a-f]+);").matcher(line);
            // The outer class R is skipped. int[] fields never match f, because '[' follows "int",
            // so only plain ints are pinned.
            if (c.find() && !c.group(1).equals("R")) type = c.group(1);
            else if (f.find()) pinned.put(type + "/" + f.group(1), f.group(2));
        }
        Set<String> present = new HashSet<>();
        try (DirectoryStream<Path> ds = Files.newDirectoryStream(res)) {
            for (Path dir : ds) {
                // The type is the directory name before its first '-': "drawable-night" gives
                // "drawable".
                String t = dir.getFileName().toString().split("-")[0];
                try (DirectoryStream<Path> files = Files.newDirectoryStream(dir)) {
                    // Everything from the first dot is dropped: "icon.9.png" gives "icon".
                    for (Path f : files) present.add(t + "/" + f.getFileName().toString().replaceAll("\\..*", ""));
                }
            }
        }
        Path placeholders = work.resolve("placeholders/res/drawable");
        Files.createDirectories(placeholders);
        for (String key : pinned.keySet()) {
            if (key.startsWith("drawable/") && !present.contains(key)) {
                // substring(9) strips "drawable/".
                Files.writeString(placeholders.resolve(key.substring(9) + ".xml"), ICON);
            }
        }
        // The parent, placeholders/res, holds drawable/ as aapt2 compile --dir expects; it is
        // compiled even when empty.
        flats.add(compile(placeholders.getParent(), work.resolve("flat/placeholders.zip")));
        // App res are added last, so on linking they override placeholders and libraries of the
        // same name.
        flats.add(compile(res, work.resolve("flat/app.zip")));

        // 3. link
        StringBuilder ids = new StringBuilder();
        // Each line reads "package:type/name = 0x7f…", under the package of R.java's directory.
        pinned.forEach((k, v) -> ids.append("com.quadatra.widgets:").append(k).append(" = ").append(v).append('\n'));
        Files.writeString(work.resolve("stable-ids.txt"), ids);
        Path framework = frameworkTable(Paths.get(args[1]), work.resolve("framework.apk"));
        // --auto-add-overlay lets a later -R add resources that earlier ones lack, instead of
        // failing.
        List<String> link = new ArrayList<>(List.of("aapt2", "link", "-o", table.toString(),
            "-I", framework.toString(), "--manifest", manifest.toString(), "--auto-add-overlay",
            "--stable-ids", work.resolve("stable-ids.txt").toString(),
            "--output-text-symbols", target.resolve("R.txt").toString()));
        for (Path f : flats) { link.add("-R"); link.add(f.toString()); }
        // A nonzero exit throws with aapt2's output, stopping the build here.
        run(link);

        // 4. every pinned id as R.java gives it
        Map<String, String> linked = new HashMap<>();
        for (String line : Files.readAllLines(target.resolve("R.txt"))) {
            // R.txt lines read "int drawable name 0x7f…". The limit of 4 keeps an int[] value such
            // as "{ 0x1, 0x2 }" whole.
            String[] p = line.split(" ", 4);
            if (p.length == 4) linked.put(p[1] + "/" + p[2], p[3]);
        }
        pinned.forEach((k, v) -> {
            // A missing id gives null, which never equals v, so it also throws before any source
            // is written.
            if (!v.equals(linked.get(k))) throw new IllegalStateException(k + " is " + linked.get(k) + ", R.java says " + v);
        });

        // 5. library R classes
        Path gen = target.resolve("generated-sources/r");
        // Wiped so that R classes of removed AARs disappear.
        deleteTree(gen);
        for (Map.Entry<String, List<String>> lib : libSymbols.entrySet()) {
            Map<String, Set<String>> byType = new TreeMap<>();
            for (String line : lib.getValue()) {
                String[] p = line.split(" ", 4);
                // Short lines, such as a trailing empty one, and symbols absent from the linked
                // table are skipped.
                if (p.length < 3 || !linked.containsKey(p[1] + "/" + p[2])) continue;
                String value = linked.get(p[1] + "/" + p[2]);
                // Arrays become final with their braces tightened, "{ 0x1, 0x2 }" to "{0x1, 0x2}";
                // ints stay non-final.
                String decl = p[0].equals("int[]")
                    ? "public static final int[] " + p[2] + " = " + value.replace("{ ", "{").replace(" }", "}") + ";"
                    : "public static int " + p[2] + " = " + value + ";";
                // The TreeSet sorts and drops identical declarations from AARs that share a
                // package.
                byType.computeIfAbsent(p[1], k -> new TreeSet<>()).add(decl);
            }
            StringBuilder src = new StringBuilder("package " + lib.getKey() + ";\n\npublic final class R {\n");
            byType.forEach((t, decls) -> {
                src.append("  public static final class ").append(t).append(" {\n");
                decls.forEach(d -> src.append("    ").append(d).append('\n'));
                src.append("  }\n");
            });
            // com.example.lib becomes com/example/lib/R.java.
            Path out = gen.resolve(lib.getKey().replace('.', '/') + "/R.java");
            Files.createDirectories(out.getParent());
            Files.writeString(out, src.append("}\n"));
        }
    }

    /** A placeholder icon: one solid disc, tinted by the widget like any icon. */
    static final String ICON = "<vector xmlns:android=\"http://schemas.android.com/apk/res/android\"\n"
        + "    android:width=\"24dp\" android:height=\"24dp\" android:viewportWidth=\"24\" android:viewportHeight=\"24\">\n"
        + "  <path android:fillColor=\"#FF000000\" android:pathData=\"M12,3a9,9 0 1,0 0.01,0z\"/>\n"
        + "</vector>\n";

    /** The framework's AndroidManifest.xml and resources.arsc, zipped STORED, as aapt2 -I reads them. */
    static Path frameworkTable(Path jar, Path out) throws IOException {
        try (ZipFile zip = new ZipFile(jar.toFile()); ZipOutputStream z = new ZipOutputStream(Files.newOutputStream(out))) {
            for (String n : List.of("AndroidManifest.xml", "resources.arsc")) {
                byte[] data = zip.getInputStream(zip.getEntry(n)).readAllBytes();
                ZipEntry e = new ZipEntry(n);
                CRC32 crc = new CRC32();
                crc.update(data);
                // A STORED entry needs its size and CRC set before putNextEntry, or
                // ZipOutputStream throws.
                e.setMethod(ZipEntry.STORED);
                e.setSize(data.length);
                e.setCrc(crc.getValue());
                z.putNextEntry(e);
                z.write(data);
                z.closeEntry();
            }
        }
        return out;
    }

    static Path compile(Path resDir, Path out) throws Exception {
        Files.createDirectories(out.getParent());
        run(List.of("aapt2", "compile", "--dir", resDir.toString(), "-o", out.toString()));
        return out;
    }

    static void run(List<String> cmd) throws Exception {
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        // Output is read to the end before waitFor, so a full pipe cannot block the process.
        String out = text(p.getInputStream());
        if (p.waitFor() != 0) throw new IllegalStateException(String.join(" ", cmd) + "\n" + out);
    }

    static void unzipClasses(InputStream jar, Path dir) throws IOException {
        ZipInputStream z = new ZipInputStream(jar);
        for (ZipEntry e; (e = z.getNextEntry()) != null; ) {
            // Classes and META-INF's Kotlin module files (top-level functions are found through them).
            if (!e.isDirectory() && !e.getName().equals("META-INF/MANIFEST.MF") && !e.getName().endsWith("module-info.class")) {
                copy(z, dir.resolve(e.getName()));
            }
        }
    }

    static void copy(InputStream in, Path to) throws IOException {
        Files.createDirectories(to.getParent());
        // A later jar's file replaces an earlier one at the same path.
        Files.copy(in, to, StandardCopyOption.REPLACE_EXISTING);
    }

    static String text(InputStream in) throws IOException {
        return new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
    }

    static long newest(Path... paths) throws IOException {
        // Returns 0 when none of the paths exist.
        long t = 0;
        for (Path p : paths) {
            if (!Files.exists(p)) continue;
            try (var walk = Files.walk(p)) {
                for (Path f : (Iterable<Path>) walk::iterator) t = Math.max(t, Files.getLastModifiedTime(f).toMillis());
            }
        }
        return t;
    }

    static void deleteTree(Path p) throws IOException {
        if (!Files.exists(p)) return;
        try (var walk = Files.walk(p)) {
            // Reverse order deletes children before their directories; failed deletes are ignored.
            walk.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
        }
    }
}
