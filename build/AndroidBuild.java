/*
 * Prepares Android resources and library classes before compilation. main() lists the AAR files in
 * target/aar/main and target/aar/test. unpack() extracts each AAR, rewrites its resource XML
 * through rewrite(), and copies its jars' contents into a classes directory through extract().
 * aapt then runs once over the app's resources plus each unpacked res directory. The app R that
 * aapt writes is made non-final so main() can give each library package an R that subclasses it,
 * and the Robolectric config is written last. The order matters: aapt needs the unpacked res
 * directories, and the library R files need aapt's app R.
 */
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * The Android part of the Maven build, run in generate-sources by exec-maven-plugin:
 * unpacks the AARs that maven-dependency-plugin copied to target/aar, merges their classes into
 * target/classes (test-only AARs into target/test-classes), runs Debian's aapt over the app's and
 * the AARs' resources, gives each library package an R of its own that extends the app's R, and
 * writes Robolectric's test_config.properties.
 * Usage: java build/AndroidBuild.java PROJECT_DIR FRAMEWORK_RES_APK
 */
public class AndroidBuild {
    /**
     * Package of the generated app R; a library manifest that declares this same package gets no R
     * of its own, since that file would take the app R's path.
     */
    static final String APP_PACKAGE = "net.albetix.siesta";

    public static void main(String[] args) throws Exception {
        // args[0] is made absolute so the paths passed to aapt and written into the config do not
        // depend on the working directory; args[1] is passed to aapt -I as given.
        Path project = Path.of(args[0]).toAbsolutePath();
        Path frameworkRes = Path.of(args[1]);
        Path target = project.resolve("target");
        Path unpacked = target.resolve("aar/unpacked");
        Path manifest = project.resolve("src/main/AndroidManifest.xml");
        Path generated = target.resolve("generated-sources/aapt");
        Path apk = target.resolve("resources.ap_");

        List<Path> mainAars = list(target.resolve("aar/main"));
        // File names of the main AARs, used below to skip test AARs that are also main
        // dependencies.
        Set<String> mainNames = new LinkedHashSet<>();
        for (Path aar : mainAars) mainNames.add(aar.getFileName().toString());

        List<Path> resDirs = new ArrayList<>();
        Set<String> packages = new LinkedHashSet<>();
        for (Path aar : mainAars) {
            // Main AARs go into target/classes; a res directory, when present, becomes an extra
            // aapt -S source in list order.
            Path dir = unpack(aar, unpacked, target.resolve("classes"));
            if (Files.isDirectory(dir.resolve("res"))) resDirs.add(dir.resolve("res"));
            // A missing manifest reads as an empty string, so find() fails and that AAR adds no
            // package.
            Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(read(dir.resolve("AndroidManifest.xml")));
            // The set drops duplicates, so two AARs that declare one package produce a single R.
            if (m.find() && !m.group(1).equals(APP_PACKAGE)) packages.add(m.group(1));
        }
        for (Path aar : list(target.resolve("aar/test"))) {
            // Test-only AARs are merged into target/test-classes, but their res is not passed to
            // aapt and their packages get no R.
            if (!mainNames.contains(aar.getFileName().toString())) {
                unpack(aar, unpacked, target.resolve("test-classes"));
            }
        }

        // -m with -J writes R.java into package directories, and --auto-add-overlay lets the later
        // -S directories add resources that the app's res does not have.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", manifest.toString(), "-I", frameworkRes.toString(),
                "-S", project.resolve("src/main/res").toString()));
        // aapt gives the first matching -S directory precedence, so the app's own res, listed
        // first, wins over a library resource of the same name.
        for (Path res : resDirs) {
            cmd.add("-S");
            cmd.add(res.toString());
        }
        // Assets are optional; -A is added only when the directory exists.
        Path assets = project.resolve("src/main/assets");
        if (Files.isDirectory(assets)) {
            cmd.add("-A");
            cmd.add(assets.toString());
        }
        // --output-text-symbols writes R.txt into target; -F writes the resource package that the
        // Robolectric config below points at.
        cmd.addAll(List.of("-J", generated.toString(), "--output-text-symbols", target.toString(),
                "-F", apk.toString()));
        Files.createDirectories(generated);
        // inheritIO sends aapt's output to the build log; a non-zero exit stops the build before
        // any R is rewritten.
        Process aapt = new ProcessBuilder(cmd).inheritIO().start();
        if (aapt.waitFor() != 0) throw new IllegalStateException("aapt failed");

        // The library classes read their own package's R: each gets one whose classes extend the app's.
        Path appR = generated.resolve(APP_PACKAGE.replace('.', '/')).resolve("R.java");
        // The nested classes lose final because the library R classes below extend them; aapt's
        // file is overwritten in place with the edited source.
        String rSource = read(appR).replace("public static final class ", "public static class ");
        Files.writeString(appR, rSource);
        // Only declarations that now read 'public static class' match, which gives the nested type
        // names in source order (id, layout and so on) and leaves out the top-level R.
        Matcher nested = Pattern.compile("public static class (\\w+)").matcher(rSource);
        List<String> types = new ArrayList<>();
        while (nested.find()) types.add(nested.group(1));
        for (String pkg : packages) {
            // The static fields of the app's nested classes are inherited, so a library reading
            // pkg.R.id.x gets the app's value.
            StringBuilder sb = new StringBuilder("package " + pkg + ";\n\npublic final class R {\n");
            for (String type : types) {
                sb.append("    public static class ").append(type).append(" extends ")
                        .append(APP_PACKAGE).append(".R.").append(type).append(" {}\n");
            }
            sb.append("}\n");
            Path file = generated.resolve(pkg.replace('.', '/')).resolve("R.java");
            Files.createDirectories(file.getParent());
            Files.writeString(file, sb.toString());
        }

        // Robolectric looks for this file on the test classpath under com/android/tools; it gives
        // the manifest, the resource package and the package that owns R.
        Path config = target.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "android_merged_manifest=" + manifest + "\n"
                + "android_resource_apk=" + apk + "\n"
                + "android_custom_package=" + APP_PACKAGE + "\n");
    }

    /**
     * Returns the *.aar files sorted by path, so the unpack and -S order stays the same between
     * runs; a missing directory gives an empty list.
     */
    static List<Path> list(Path dir) throws IOException {
        List<Path> out = new ArrayList<>();
        if (Files.isDirectory(dir)) {
            try (DirectoryStream<Path> s = Files.newDirectoryStream(dir, "*.aar")) {
                s.forEach(out::add);
            }
        }
        out.sort(null);
        return out;
    }

    /**
     * A missing file reads as an empty string instead of throwing.
     */
    static String read(Path file) throws IOException {
        return Files.exists(file) ? Files.readString(file, StandardCharsets.UTF_8) : "";
    }

    /** Unpacks an AAR once, rewrites its resources for aapt 1 and merges its jars into classes. */
    static Path unpack(Path aar, Path unpacked, Path classes) throws IOException {
        // For example, foo-1.0.aar unpacks into unpacked/foo-1.0.
        String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
        Path dir = unpacked.resolve(name);
        // The marker is named after the destination directory (.done-classes or
        // .done-test-classes), and it is written only after the last jar is merged, so an
        // interrupted run unpacks again.
        Path done = dir.resolve(".done-" + classes.getFileName());
        if (Files.exists(done)) return dir;
        try (InputStream in = Files.newInputStream(aar)) {
            // classesOnly is false here, so every entry of the AAR is extracted, classes.jar
            // included.
            extract(in, dir, false);
        }
        Path res = dir.resolve("res");
        if (Files.isDirectory(res)) {
            try (Stream<Path> files = Files.walk(res)) {
                // The stream is cast to Iterable so that IOException from rewrite() propagates,
                // which a forEach lambda could not do.
                for (Path file : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".xml"))::iterator) {
                    rewrite(file);
                }
            }
        }
        // classes.jar comes first, then any jars under libs; because extract overwrites, a later
        // jar replaces a same-named class from an earlier one.
        List<Path> jars = new ArrayList<>();
        jars.add(dir.resolve("classes.jar"));
        if (Files.isDirectory(dir.resolve("libs"))) {
            try (Stream<Path> libs = Files.list(dir.resolve("libs"))) {
                libs.filter(p -> p.toString().endsWith(".jar")).forEach(jars::add);
            }
        }
        for (Path jar : jars) {
            // A jar that is absent from the AAR is skipped.
            if (Files.exists(jar)) {
                try (InputStream in = Files.newInputStream(jar)) {
                    extract(in, classes, true);
                }
            }
        }
        Files.writeString(done, "");
        return dir;
    }

    /** The three aapt2 forms that aapt 1 rejects. */
    static void rewrite(Path file) throws IOException {
        String text = read(file);
        // A bare <id name="x"/> becomes <item type="id" name="x"/>, and format is dropped from an
        // <attr> that names an android: attribute, whether format comes after name or before it.
        String out = text.replaceAll("<id\\s+name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>")
                .replaceAll("(<attr\\s+name=\"android:[^\"]+\")\\s+format=\"[^\"]*\"", "$1")
                .replaceAll("<attr\\s+format=\"[^\"]*\"\\s+(name=\"android:)", "<attr $1");
        // In layout directories, including qualified ones such as layout-land, "@id/x" becomes
        // "@+id/x", which declares the id where it is used.
        if (file.getParent().getFileName().toString().startsWith("layout")) {
            out = out.replace("\"@id/", "\"@+id/");
        }
        // The file is written only when a rewrite changed it.
        if (!out.equals(text)) Files.writeString(file, out);
    }

    /**
     * With classesOnly, META-INF entries are skipped except .kotlin_module files, so jar manifests
     * and signatures stay out of the classes directory while Kotlin module metadata is kept.
     */
    static void extract(InputStream in, Path dir, boolean classesOnly) throws IOException {
        try (ZipInputStream zip = new ZipInputStream(in)) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                String n = e.getName();
                if (e.isDirectory() || (classesOnly && (n.startsWith("META-INF/") && !n.endsWith(".kotlin_module")))) {
                    continue;
                }
                // An entry that normalizes to a path outside dir, such as ../x, is skipped, so an
                // archive cannot write beyond dir.
                Path out = dir.resolve(n).normalize();
                if (!out.startsWith(dir)) continue;
                Files.createDirectories(out.getParent());
                // The copy reads only the current entry's bytes; REPLACE_EXISTING lets later jars
                // and reruns overwrite earlier files.
                Files.copy(zip, out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }
}
