/*
 * main builds one aapt command step by step: the app's manifest, framework resources and res come
 * first, and each unpacked AAR with a res folder adds another -S. The packages of AARs with a
 * non-empty R.txt become --extra-packages. Test-only AARs contribute classes but no resources or
 * packages. unzip does all extraction, both of whole AARs and, through unpackClasses, of their
 * jars, and a failed aapt run ends the process with status 1 so the build step fails.
 */
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Build step (run by exec-maven-plugin at generate-sources): Maven puts no AAR on a class path and
 * an AAR ships no R class. Unzips the classes of each AAR in target/aars into target/classes (of
 * target/test-aars into target/test-classes), then runs Debian's aapt over the app's resources and
 * the AARs' resources, writing R for the app and each AAR package, and target/resources.ap_.
 * Arguments: the project folder and the build folder.
 */
public class UnpackAars {

    public static void main(String[] args) throws Exception {
        Path base = Path.of(args[0]);
        Path target = Path.of(args[1]);
        List<String> command = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", base.resolve("src/main/AndroidManifest.xml").toString(),
                "-I", "/usr/share/android-framework-res/framework-res.apk",
                "-S", base.resolve("src/main/res").toString()));
        List<String> packages = new ArrayList<>();
        // A missing aars folder gives an empty array, so the loop simply does nothing.
        for (File aar : list(target.resolve("aars"))) {
            Path dir = target.resolve("aar").resolve(aar.getName());
            unzip(Files.newInputStream(aar.toPath()), dir, null);
            unpackClasses(dir, target.resolve("classes"));
            Path rTxt = dir.resolve("R.txt");
            if (Files.isDirectory(dir.resolve("res"))) {
                command.add("-S");
                command.add(dir.resolve("res").toString());
            }
            // An empty or absent R.txt means the AAR declares no resources, so no R is generated
            // for it; the package is the first package attribute in its manifest.
            if (Files.exists(rTxt) && Files.size(rTxt) > 0) {
                Matcher m = Pattern.compile("package=\"([^\"]+)\"")
                        .matcher(Files.readString(dir.resolve("AndroidManifest.xml")));
                if (m.find()) {
                    packages.add(m.group(1));
                }
            }
        }
        for (File aar : list(target.resolve("test-aars"))) {
            // An AAR in both folders is skipped here because its classes already went to
            // target/classes, which Maven also puts on the test class path.
            if (Files.exists(target.resolve("aars").resolve(aar.getName()))) {
                continue;
            }
            Path dir = target.resolve("aar").resolve(aar.getName());
            unzip(Files.newInputStream(aar.toPath()), dir, null);
            unpackClasses(dir, target.resolve("test-classes"));
        }
        Path r = target.resolve("generated-sources/r");
        Files.createDirectories(r);
        command.addAll(List.of("--extra-packages", String.join(":", packages), "-J", r.toString(),
                "-F", target.resolve("resources.ap_").toString()));
        Process aapt = new ProcessBuilder(command).inheritIO().start();
        // A non-zero aapt exit code is passed on as exit status 1 so the build fails.
        if (aapt.waitFor() != 0) {
            System.exit(1);
        }
    }

    private static File[] list(Path dir) {
        // listFiles returns null when the folder does not exist, turned here into an empty array.
        File[] files = dir.toFile().listFiles((d, name) -> name.endsWith(".aar"));
        return files == null ? new File[0] : files;
    }

    private static void unpackClasses(Path aarDir, Path classes) throws IOException {
        List<Path> jars = new ArrayList<>();
        jars.add(aarDir.resolve("classes.jar"));
        // Besides classes.jar, any jars under libs are unpacked too; an AAR without a libs folder
        // leaves libs null.
        File[] libs = aarDir.resolve("libs").toFile().listFiles((d, name) -> name.endsWith(".jar"));
        if (libs != null) {
            for (File lib : libs) {
                jars.add(lib.toPath());
            }
        }
        for (Path jar : jars) {
            // An AAR may lack classes.jar, and such a path is just skipped.
            if (Files.exists(jar)) {
                unzip(Files.newInputStream(jar), classes, "META-INF/");
            }
        }
    }

    private static void unzip(InputStream in, Path dir, String skipPrefix) throws IOException {
        try (ZipInputStream zip = new ZipInputStream(in)) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                Path out = dir.resolve(entry.getName()).normalize();
                // Entries whose name, through .. parts, resolves outside dir are skipped, as are
                // META-INF/ entries of jars, which keeps library manifests and signature files out
                // of the classes folder.
                if (!out.startsWith(dir) || (skipPrefix != null && entry.getName().startsWith(skipPrefix))) {
                    continue;
                }
                if (entry.isDirectory()) {
                    Files.createDirectories(out);
                } else {
                    // Zips may carry no entries for their folders, so the parent is created for
                    // each file.
                    Files.createDirectories(out.getParent());
                    // Files.copy reads only the current entry from the zip stream, and
                    // REPLACE_EXISTING lets a later jar overwrite a class of the same name.
                    Files.copy(zip, out, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }
}
