// Build step: puts the Android libraries (AARs) on the class path and makes R.
// Maven puts no AAR on a class path, so the classes of each AAR copied to <aars> are unpacked
// into <classes>, and its resources into <libs>; then Debian's aapt writes R for the app and for
// every library with resources, and packs the resources and assets for Robolectric.
// Debian's framework-res is API 29: the one newer framework attribute the libraries name
// (android:lStar, API 31) is dropped from their resources, and the short <id name=...> form, which
// Debian's aapt does not read, is written as <item type="id" name=...>.
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

public class AndroidLibraries {
    private static final Pattern PACKAGE = Pattern.compile("package=\"([^\"]+)\"");

    public static void main(String[] args) throws Exception {
        Path aars = Path.of(args[0]), classes = Path.of(args[1]), libs = Path.of(args[2]);
        List<String> aapt = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
            "-J", args[3], "-M", args[4], "-S", args[5], "-A", args[6], "-I", args[7], "-F", args[8]));
        List<String> packages = new ArrayList<>();
        File[] files = aars.toFile().listFiles((dir, name) -> name.endsWith(".aar"));
        java.util.Arrays.sort(files);
        for (File aar : files) {
            Path res = libs.resolve(aar.getName().replace(".aar", "")).resolve("res");
            boolean hasRes = false;
            String pkg = null;
            try (ZipFile zip = new ZipFile(aar)) {
                for (ZipEntry entry : java.util.Collections.list(zip.entries())) {
                    String name = entry.getName();
                    if (name.equals("classes.jar")) {
                        unpackJar(zip.getInputStream(entry).readAllBytes(), classes);
                    } else if (name.startsWith("res/") && !entry.isDirectory()) {
                        Path target = res.resolve(name.substring(4));
                        Files.createDirectories(target.getParent());
                        byte[] bytes = zip.getInputStream(entry).readAllBytes();
                        if (name.endsWith(".xml")) {
                            bytes = new String(bytes, "UTF-8")
                                .replaceAll("\\s*<attr name=\"android:lStar\"\\s*/>", "")
                                .replaceAll("<id name=", "<item type=\"id\" name=")
                                .getBytes("UTF-8");
                        }
                        Files.write(target, bytes);
                        hasRes = true;
                    } else if (name.equals("AndroidManifest.xml") && (entry.getSize() != 0)) {
                        Matcher m = PACKAGE.matcher(new String(zip.getInputStream(entry).readAllBytes(), "UTF-8"));
                        if (m.find()) pkg = m.group(1);
                    }
                }
            }
            if (hasRes) {
                aapt.add("-S");
                aapt.add(res.toString());
                if (pkg != null && !packages.contains(pkg)) packages.add(pkg);
            }
        }
        if (!packages.isEmpty()) {
            aapt.add("--extra-packages");
            aapt.add(String.join(":", packages));
        }
        Files.createDirectories(Path.of(args[3]));
        Process process = new ProcessBuilder(aapt).inheritIO().start();
        if (process.waitFor() != 0) throw new IOException("aapt failed");
    }

    private static void unpackJar(byte[] jar, Path into) throws IOException {
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(jar))) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                String name = entry.getName();
                if (entry.isDirectory() || !(name.endsWith(".class") || name.endsWith(".kotlin_module"))) continue;
                Path target = into.resolve(name);
                Files.createDirectories(target.getParent());
                Files.write(target, in.readAllBytes());
            }
        }
    }
}
