import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * The Android build steps Maven lacks, run in generate-sources: unpacks the AARs that
 * dependency:copy-dependencies left in target/aars and target/test-aars onto the class paths,
 * links the app's, Capacitor's and the AARs' resources with Debian's aapt (the generated R classes
 * go to target/generated-sources/r), writes Robolectric's test_config.properties, and makes the
 * stubs/ server's certificate and the trust store that the tests use.
 */
public class AndroidBuild {
    /**
     * Passed to aapt with -I as the base android resources that the app and library resources
     * build on.
     */
    static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";
    // Committed R classes: aapt must not write them again.
    static final Set<String> OWN_R = Set.of("com.lorvibex.app", "androidx.viewpager", "com.getcapacitor.android");

    /**
     * Matches internal class names as they appear in class file bytes, with or without the
     * descriptor's leading L. For example, "Landroidx/appcompat/R$styleable;" gives group 1
     * "androidx/appcompat", which is recorded as androidx.appcompat.
     */
    static final Pattern R_CLASS = Pattern.compile("L?([a-z][A-Za-z0-9_]*(?:/[A-Za-z0-9_]+)*)/R\\$");

    public static void main(String[] args) throws Exception {
        // args[0] is the project folder. Every output goes under its target folder.
        Path base = Path.of(args[0]).toAbsolutePath(), target = base.resolve("target");
        Path capacitor = base.resolve("node_modules/@capacitor/android/capacitor/src/main");
        Files.createDirectories(target.resolve("tmp"));
        List<String> resources = new ArrayList<>();
        Set<String> packages = new TreeSet<>(), readR = new TreeSet<>();
        Set<String> runtime = new TreeSet<>();
        // Runtime AARs are unpacked first, and their file names are remembered so that a test AAR
        // with the same name is not unpacked a second time.
        for (Path aar : list(target.resolve("aars"))) {
            runtime.add(aar.getFileName().toString());
            unpack(aar, target.resolve("classes"), target.resolve("aar-res"), resources, packages, readR);
        }
        for (Path aar : list(target.resolve("test-aars"))) {
            // Test AARs pass null for the res root, resources and packages, and a throwaway readR
            // set. Only their classes reach test-classes, and none of them gets resources or an R
            // class.
            if (!runtime.contains(aar.getFileName().toString())) unpack(aar, target.resolve("test-classes"), null, null, null, new TreeSet<>());
        }
        // Only libraries whose classes read their own R get one.
        packages.retainAll(readR);
        packages.removeAll(OWN_R);

        Path assets = target.resolve("assets");
        copyTree(base.resolve("src/main/assets"), assets);
        // Capacitor's bridge script is copied after the app's assets, so it replaces any file of
        // the same name there.
        Files.copy(capacitor.resolve("assets/native-bridge.js"), assets.resolve("native-bridge.js"), StandardCopyOption.REPLACE_EXISTING);

        Path generated = target.resolve("generated-sources/r"), apk = target.resolve("resources.ap_");
        Files.createDirectories(generated);
        // -m puts the R sources in package folders under -J. --auto-add-overlay lets later -S
        // folders add resources that earlier ones lack. When a resource appears in more than one
        // -S folder, aapt takes the leftmost, so the app's res wins over Capacitor's, and
        // Capacitor's wins over the AARs'.
        List<String> aapt = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", base.resolve("src/main/AndroidManifest.xml").toString(), "-I", FRAMEWORK,
                "-S", base.resolve("src/main/res").toString(), "-S", capacitor.resolve("res").toString()));
        for (String res : resources) aapt.addAll(List.of("-S", res));
        // --extra-packages takes a colon-separated list, and aapt writes an R class with the same
        // ids for each package in it.
        aapt.addAll(List.of("-A", assets.toString(), "-F", apk.toString(), "-J", generated.toString(),
                "--custom-package", "com.getcapacitor.android", "--extra-packages", String.join(":", packages)));
        run(aapt);

        // Robolectric reads this file from the test class path to find the resource package,
        // manifest and assets, and the package whose R class it uses.
        Path config = target.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "android_resource_apk=" + apk + "\nandroid_merged_manifest=" + base.resolve("src/main/AndroidManifest.xml")
                + "\nandroid_merged_assets=" + assets + "\nandroid_custom_package=com.lorvibex.app\n");

        // The stand-in servers' certificate names the hosts that stubs/hosts points at this machine.
        Path stubs = target.resolve("stubs");
        // The trust store works as a marker, so the key and certificate are made only once.
        // Deleting target/stubs makes them again. The changeit password is the one PortalServer
        // uses to open server.p12.
        if (!Files.exists(stubs.resolve("truststore.p12"))) {
            Files.createDirectories(stubs);
            run(List.of("keytool", "-genkeypair", "-alias", "stubs", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=portal.example", "-ext", "SAN=dns:portal.example,dns:www.portal.example,dns:app-host.example,dns:www.app-host.example",
                    "-keystore", stubs.resolve("server.p12").toString(), "-storetype", "PKCS12", "-storepass", "changeit"));
            // The server's public certificate is exported and then imported into a separate trust
            // store, so the tests trust the server without holding its private key.
            run(List.of("keytool", "-exportcert", "-alias", "stubs", "-keystore", stubs.resolve("server.p12").toString(),
                    "-storepass", "changeit", "-file", stubs.resolve("server.cer").toString()));
            run(List.of("keytool", "-importcert", "-noprompt", "-alias", "stubs", "-file", stubs.resolve("server.cer").toString(),
                    "-keystore", stubs.resolve("truststore.p12").toString(), "-storetype", "PKCS12", "-storepass", "changeit"));
        }
    }

    /**
     * A missing folder gives an empty list. Sorting fixes the unpack order, so when two AARs hold
     * the same class file, the later one always overwrites the earlier one.
     */
    static List<Path> list(Path folder) throws IOException {
        if (!Files.isDirectory(folder)) return List.of();
        try (Stream<Path> files = Files.list(folder)) {
            return files.filter(file -> file.toString().endsWith(".aar")).sorted().toList();
        }
    }

    /** Puts an AAR's classes on a class path and, for runtime AARs, its fixed-up res/ beside the others. */
    static void unpack(Path aar, Path classes, Path resRoot, List<String> resources, Set<String> packages, Set<String> readR) throws IOException {
        // Each AAR's res goes into its own folder under the res root, named after the file without
        // .aar.
        String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
        Path res = resRoot == null ? null : resRoot.resolve(name);
        try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(aar))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                String path = entry.getName();
                if (entry.isDirectory()) continue;
                // Only classes.jar and jars directly under libs/ are unpacked, and jars in deeper
                // folders are skipped.
                if (path.equals("classes.jar") || path.matches("libs/[^/]+\\.jar")) {
                    unzipJar(zip.readAllBytes(), classes, readR);
                } else if (path.equals("AndroidManifest.xml")) {
                    // A manifest package is recorded only for runtime AARs, whose packages set is
                    // not null.
                    Matcher matcher = Pattern.compile("package=\"([^\"]+)\"").matcher(new String(zip.readAllBytes(), StandardCharsets.UTF_8));
                    if (matcher.find() && packages != null) packages.add(matcher.group(1));
                } else if (res != null && path.startsWith("res/") && keep(path)) {
                    Path out = res.resolve(path.substring(4));
                    Files.createDirectories(out.getParent());
                    byte[] data = zip.readAllBytes();
                    // Every values folder, qualified ones such as values-v21 included, goes
                    // through fixValues before it is written.
                    if (path.startsWith("res/values")) data = fixValues(new String(data, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
                    Files.write(out, data);
                }
            }
        }
        // A folder is added only if some resource was extracted, so an AAR with no kept res gives
        // aapt no -S entry.
        if (res != null && Files.isDirectory(res)) resources.add(res.toString());
    }

    /** aapt 1 (API 29) can't read the folders for API 31 and later. */
    static boolean keep(String path) {
        // res/values-v31/values-v31.xml gives 31, which is above 30, so it is dropped.
        // res/drawable-v21/x.xml is kept, and so is res/layout/x.xml, since it has no version
        // qualifier.
        Matcher version = Pattern.compile("^res/[^/]*-v(\\d+)/").matcher(path);
        return !version.find() || Integer.parseInt(version.group(1)) <= 30;
    }

    /** The two values forms that aapt 1 refuses: bare id elements and the API 31 attribute lStar. */
    static String fixValues(String xml) {
        // Only exact text matches are rewritten. For example, <id name="foo"/> becomes <item
        // type="id" name="foo"/>, and the lStar declaration becomes a local float attribute named
        // android_lStar.
        return xml.replaceAll("<id\\s+name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>")
                .replace("<attr name=\"android:lStar\"/>", "<attr name=\"android_lStar\" format=\"float\"/>");
    }

    /** Unzips a jar's classes and notes the packages whose R classes they read. */
    static void unzipJar(byte[] jar, Path classes, Set<String> readR) throws IOException {
        // The nested jar was read into memory from the AAR stream, so it is unzipped from those
        // bytes.
        try (ZipInputStream zip = new ZipInputStream(new java.io.ByteArrayInputStream(jar))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                // META-INF entries such as manifests and signature files are left out of the class
                // path folder.
                if (entry.isDirectory() || entry.getName().startsWith("META-INF/")) continue;
                Path out = classes.resolve(entry.getName());
                Files.createDirectories(out.getParent());
                byte[] data = zip.readAllBytes();
                if (entry.getName().endsWith(".class")) {
                    // ISO-8859-1 maps each byte to exactly one char, so the class names in a class
                    // file's constant pool can be searched as text.
                    Matcher matcher = R_CLASS.matcher(new String(data, StandardCharsets.ISO_8859_1));
                    while (matcher.find()) readR.add(matcher.group(1).replace('/', '.'));
                }
                // Files already there are overwritten, so in a later run the newest AAR's copy
                // wins.
                Files.write(out, data);
            }
        }
    }

    /**
     * Files.walk visits a folder before its contents, so each folder exists before its files are
     * copied into it. Files in to that have no match in from are kept.
     */
    static void copyTree(Path from, Path to) throws IOException {
        try (Stream<Path> files = Files.walk(from)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                Path out = to.resolve(from.relativize(file).toString());
                if (Files.isDirectory(file)) Files.createDirectories(out);
                else Files.copy(file, out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    static void run(List<String> command) throws IOException, InterruptedException {
        // The tool's output goes to the build's own console. A nonzero exit stops the build with
        // the full command line in the error.
        Process process = new ProcessBuilder(command).inheritIO().start();
        if (process.waitFor() != 0) throw new IllegalStateException("Failed: " + String.join(" ", command));
    }
}
