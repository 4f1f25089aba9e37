import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

/**
 * Android build step for Maven without Gradle or an Android SDK; a single-file program run by exec-maven-plugin:
 *   java tools/PrepareAndroid.java AAR_LIST CLASSES_DIR WORK_DIR MANIFEST APP_RES FRAMEWORK_APK [PACKAGES]
 * AAR_LIST: file with the AAR paths, one path-separated line (dependency:build-classpath -DincludeTypes=aar).
 * PACKAGES: colon-separated packages of the in-house libraries whose R is made from APP_RES too.
 *
 * 1. Expands classes.jar and libs/*.jar of every AAR into CLASSES_DIR, so they are on every class path.
 * 2. Copies APP_RES and each AAR's res/ to WORK_DIR/res/NAME, rewritten for Debian's aapt (v1), which predates
 *    aapt2: <id> -> <item type="id">, <macro> expanded, percent <dimen> -> <item type="dimen">, forward @id refs
 *    -> @+id, no format= on android: attrs, duplicate <attr> in a styleable dropped, android:lStar (API 31) turned
 *    into a local attr with the same R field name, folders qualified -v30 and up skipped (framework-res is API 29).
 * 3. Runs aapt once: WORK_DIR/app.ap_ (the resources Robolectric loads) and R.java for the app package and for
 *    every AAR package that has an R (non-empty R.txt); compiles the R classes into CLASSES_DIR.
 * Skips all of it when the AAR list, the manifest and APP_RES are unchanged since the last run.
 */
public class PrepareAndroid {
    static final Pattern PACKAGE = Pattern.compile("\\spackage=\"([^\"]+)\"");
    static final Pattern MACRO = Pattern.compile("<macro name=\"([^\"]+)\">([^<]*)</macro>");
    static final Pattern MACRO_REF = Pattern.compile("@macro/([A-Za-z0-9_.]+)");
    static final Pattern STYLEABLE = Pattern.compile("(?s)<declare-styleable\\b.*?</declare-styleable>");
    static final Pattern ATTR = Pattern.compile("(?s)\\s*<attr\\s[^>]*?name=\"([^\"]+)\"[^>]*?(/>|>.*?</attr>)");
    static final Pattern ANDROID_ATTR_FORMAT =
            Pattern.compile("<attr (?:format=\"[^\"]*\" )?(name=\"android:[^\"]+\")(?: format=\"[^\"]*\")?");
    static final Pattern API_QUALIFIER = Pattern.compile(".*-v(\\d+)$");
    static final int FRAMEWORK_API = 29; // Debian's android-framework-res

    public static void main(String[] args) throws Exception {
        Path aarList = Path.of(args[0]), classes = Path.of(args[1]), work = Path.of(args[2]);
        Path manifest = Path.of(args[3]), appRes = Path.of(args[4]), framework = Path.of(args[5]);
        String aarLine = Files.readString(aarList).trim();
        Path stamp = classes.resolve(".prepare-android");
        if (Files.exists(stamp) && Files.readString(stamp).equals(aarLine)
                && newest(manifest, appRes) < Files.getLastModifiedTime(stamp).toMillis()) {
            System.out.println("PrepareAndroid: up to date");
            return;
        }
        Path resRoot = work.resolve("res"), rDir = work.resolve("r");
        deleteTree(resRoot);
        deleteTree(rDir);
        Files.createDirectories(classes);
        Files.createDirectories(rDir);

        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", manifest.toString(), "-I", framework.toString()));
        if (Files.isDirectory(appRes)) {
            cmd.addAll(List.of("-S", copyRes(new DirRes(appRes), resRoot.resolve("app")).toString()));
        }
        List<String> packages = new ArrayList<>(args.length > 6 ? List.of(args[6].split(":")) : List.of());
        List<String> aars = aarLine.isEmpty() ? List.of() : List.of(aarLine.split(File.pathSeparator));
        for (String aar : aars) {
            try (ZipFile zip = new ZipFile(aar)) {
                for (ZipEntry e : Collections.list(zip.entries())) {
                    String n = e.getName();
                    if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                        try (InputStream in = zip.getInputStream(e)) {
                            expandJar(in, classes);
                        }
                    }
                }
                ZipEntry rTxt = zip.getEntry("R.txt");
                if (rTxt != null && rTxt.getSize() != 0) {
                    Matcher m = PACKAGE.matcher(read(zip, zip.getEntry("AndroidManifest.xml")));
                    if (m.find()) packages.add(m.group(1));
                }
                String name = Path.of(aar).getFileName().toString().replaceFirst("\\.aar$", "");
                Path res = copyRes(new ZipRes(zip), resRoot.resolve(name));
                if (res != null) cmd.addAll(List.of("-S", res.toString()));
            }
        }
        if (!packages.isEmpty()) cmd.addAll(List.of("--extra-packages", String.join(":", packages)));
        cmd.addAll(List.of("-J", rDir.toString(), "-F", work.resolve("app.ap_").toString()));
        Process aapt = new ProcessBuilder(cmd).inheritIO().start();
        if (aapt.waitFor() != 0) throw new IllegalStateException("aapt failed: " + String.join(" ", cmd));

        List<String> javac = new ArrayList<>(List.of("-d", classes.toString(), "-nowarn", "-implicit:none"));
        try (Stream<Path> s = Files.walk(rDir)) {
            s.filter(p -> p.toString().endsWith(".java")).forEach(p -> javac.add(p.toString()));
        }
        if (javax.tools.ToolProvider.getSystemJavaCompiler().run(null, null, null, javac.toArray(new String[0])) != 0) {
            throw new IllegalStateException("javac failed on the R classes");
        }
        Files.writeString(stamp, aarLine);
        System.out.println("PrepareAndroid: " + aars.size() + " AARs, R for " + (packages.size() + 1) + " packages");
    }

    /** Resource files of an AAR (res/TYPE/FILE entries) or of the app's res folder. */
    interface Res {
        List<String> files() throws IOException; // "res/TYPE/FILE"
        byte[] read(String file) throws IOException;
    }

    record ZipRes(ZipFile zip) implements Res {
        public List<String> files() {
            return zip.stream().map(ZipEntry::getName).filter(n -> n.startsWith("res/") && n.split("/").length == 3
                    && !n.endsWith("/")).collect(Collectors.toList());
        }
        public byte[] read(String file) throws IOException {
            try (InputStream in = zip.getInputStream(zip.getEntry(file))) {
                return in.readAllBytes();
            }
        }
    }

    record DirRes(Path dir) implements Res {
        public List<String> files() throws IOException {
            try (Stream<Path> s = Files.walk(dir)) {
                return s.filter(Files::isRegularFile).map(p -> "res/" + dir.relativize(p).toString().replace('\\', '/'))
                        .filter(n -> n.split("/").length == 3).collect(Collectors.toList());
            }
        }
        public byte[] read(String file) throws IOException {
            return Files.readAllBytes(dir.resolve(file.substring(4)));
        }
    }

    /** Writes the resources rewritten for aapt v1 to DEST/res; returns that folder, or null if there are none. */
    static Path copyRes(Res res, Path dest) throws IOException {
        List<String> files = new ArrayList<>();
        Map<String, String> macros = new HashMap<>();
        for (String f : res.files()) {
            Matcher q = API_QUALIFIER.matcher(f.split("/")[1]);
            if (q.matches() && Integer.parseInt(q.group(1)) > FRAMEWORK_API) continue;
            files.add(f);
            if (f.startsWith("res/values")) {
                Matcher m = MACRO.matcher(new String(res.read(f), StandardCharsets.UTF_8));
                while (m.find()) macros.put(m.group(1), m.group(2));
            }
        }
        if (files.isEmpty()) return null;
        for (String f : files) {
            byte[] bytes = res.read(f);
            if (f.endsWith(".xml")) {
                String xml = new String(bytes, StandardCharsets.UTF_8);
                xml = MACRO.matcher(xml).replaceAll("");
                xml = MACRO_REF.matcher(xml).replaceAll(m -> Matcher.quoteReplacement(macros.get(m.group(1))));
                xml = xml.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
                xml = xml.replaceAll("<dimen name=\"([^\"]+)\">([^<]*%)</dimen>", "<item name=\"$1\" type=\"dimen\">$2</item>");
                xml = xml.replace("<attr name=\"android:lStar\"/>", "<attr name=\"android_lStar\" format=\"float\"/>");
                xml = ANDROID_ATTR_FORMAT.matcher(xml).replaceAll("<attr $1");
                if (!f.startsWith("res/values")) xml = xml.replace("\"@id/", "\"@+id/");
                xml = STYLEABLE.matcher(xml).replaceAll(m -> Matcher.quoteReplacement(dedupeAttrs(m.group())));
                bytes = xml.getBytes(StandardCharsets.UTF_8);
            }
            Path out = dest.resolve(f);
            Files.createDirectories(out.getParent());
            Files.write(out, bytes);
        }
        return dest.resolve("res");
    }

    static String dedupeAttrs(String styleable) {
        Set<String> seen = new HashSet<>();
        Matcher m = ATTR.matcher(styleable);
        StringBuilder sb = new StringBuilder();
        while (m.find()) m.appendReplacement(sb, seen.add(m.group(1)) ? Matcher.quoteReplacement(m.group()) : "");
        return m.appendTail(sb).toString();
    }

    static void expandJar(InputStream in, Path dest) throws IOException {
        ZipInputStream jar = new ZipInputStream(in);
        for (ZipEntry e; (e = jar.getNextEntry()) != null; ) {
            if (e.isDirectory() || e.getName().equals("META-INF/MANIFEST.MF")) continue;
            Path out = dest.resolve(e.getName()).normalize();
            if (!out.startsWith(dest)) continue;
            Files.createDirectories(out.getParent());
            Files.copy(jar, out, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    static String read(ZipFile zip, ZipEntry e) throws IOException {
        try (InputStream in = zip.getInputStream(e)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    static long newest(Path... roots) throws IOException {
        long t = 0;
        for (Path root : roots) {
            if (!Files.exists(root)) continue;
            try (Stream<Path> s = Files.walk(root)) {
                for (Path p : (Iterable<Path>) s::iterator) t = Math.max(t, Files.getLastModifiedTime(p).toMillis());
            }
        }
        return t;
    }

    static void deleteTree(Path p) throws IOException {
        if (!Files.exists(p)) return;
        try (Stream<Path> s = Files.walk(p)) {
            for (Path x : (Iterable<Path>) s.sorted(Comparator.reverseOrder())::iterator) Files.delete(x);
        }
    }
}
