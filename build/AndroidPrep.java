// Build step run by Maven in generate-sources (JDK only): does what the Android Gradle plugin would do for
// this plain-Maven build. It unpacks the AARs that maven-dependency-plugin copied to target/aar/{main,test},
// puts their classes on the class paths, merges the manifests, runs Debian's aapt (v1) over the app's and
// the libraries' res to make R and the resource apk, and writes Robolectric's test_config.properties.
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class AndroidPrep {
    /**
     * Used with getAttributeNS to read android:name. It matches only because parse turns on
     * namespace awareness.
     */
    static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";
    /**
     * Given to aapt as -I, the platform resources that app and library resources are linked
     * against.
     */
    static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";
    /**
     * copyResForAapt skips resource folders whose qualifier ends in -vN with N above this. For
     * example, values-v29 is copied and values-v30 is dropped.
     */
    static final int MAX_SDK_RES = 29;

    /**
     * args[0] is the project base directory. The steps run in a fixed order: unpack AARs, merge
     * manifests, run aapt, write the Robolectric config. aapt's -M needs the merged file, and
     * --extra-packages needs libPackages to be complete.
     */
    public static void main(String[] args) throws Exception {
        Path base = Path.of(args[0]);
        Path target = base.resolve("target");
        Path work = target.resolve("aar-unpacked");
        // unzip overwrites files but never removes them, so the unpack directory is wiped first to
        // keep an earlier run's files out.
        deleteTree(work);
        Files.createDirectories(work);

        // names returns a sorted set, so AARs, manifests and -S folders come in the same order on
        // every run.
        Set<String> mainAars = names(target.resolve("aar/main"));
        Set<String> libPackages = new LinkedHashSet<>();
        List<Path> resDirs = new ArrayList<>();
        List<Path> manifests = new ArrayList<>();

        // Only AARs found under aar/test are visited. An AAR present only under aar/main is never
        // unpacked.
        for (String aar : names(target.resolve("aar/test"))) {
            // Classes of AARs that are also in aar/main go to target/classes. Test-only AARs go to
            // target/test-classes.
            Path classesOut = target.resolve(mainAars.contains(aar) ? "classes" : "test-classes");
            Path dir = work.resolve(aar.replaceAll("\\.aar$", ""));
            unzip(target.resolve("aar/test").resolve(aar), dir);
            for (Path jar : jars(dir)) {
                unzip(jar, classesOut);
            }
            // Test-only AARs contribute classes only. Manifests and res are taken from main AARs
            // alone.
            if (!mainAars.contains(aar)) {
                continue;
            }
            Path manifest = dir.resolve("AndroidManifest.xml");
            if (Files.exists(manifest)) {
                manifests.add(manifest);
                // The set collapses duplicate packages while keeping first-seen order for
                // --extra-packages.
                libPackages.add(parse(manifest).getDocumentElement().getAttribute("package"));
            }
            Path res = dir.resolve("res");
            // A res tree holding only empty folders is skipped and is not passed to aapt.
            if (Files.isDirectory(res) && hasFiles(res)) {
                // Named after the unpack folder, for example res-foo-1.0 for foo-1.0.aar.
                Path fixed = work.resolve("res-" + dir.getFileName());
                copyResForAapt(res, fixed);
                resDirs.add(fixed);
            }
        }

        Path appManifest = base.resolve("src/main/AndroidManifest.xml");
        Path merged = target.resolve("AndroidManifest.xml");
        String appPackage = mergeManifests(appManifest, manifests, merged);
        // aapt already writes R for the merged manifest's own package, so that package is kept out
        // of the extra list.
        libPackages.remove(appPackage);

        Path gen = target.resolve("generated-sources/aapt");
        // Cleared so R classes for packages that are no longer listed do not linger among the
        // sources.
        deleteTree(gen);
        Files.createDirectories(gen);
        Path apk = target.resolve("resources.ap_");
        // -m creates package folders under -J. The app's res is the first -S, so with aapt's
        // left-to-right precedence the app's resources win over the libraries'. --auto-add-overlay
        // lets later folders add resources that earlier ones lack.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", merged.toString(), "-I", FRAMEWORK, "-J", gen.toString(), "-F", apk.toString(),
                "-S", base.resolve("src/main/res").toString()));
        for (Path res : resDirs) {
            cmd.add("-S");
            cmd.add(res.toString());
        }
        Path assets = base.resolve("src/main/assets");
        if (Files.isDirectory(assets)) {
            cmd.add("-A");
            cmd.add(assets.toString());
        }
        cmd.add("--extra-packages");
        // Colon-separated. aapt writes an R class with the same ids for each listed library
        // package. With no libraries the argument is an empty string.
        cmd.add(String.join(":", libPackages));
        // inheritIO sends aapt's output and errors to the build log.
        Process aapt = new ProcessBuilder(cmd).inheritIO().start();
        if (aapt.waitFor() != 0) {
            throw new IllegalStateException("aapt failed");
        }

        // Placed under test-classes/com/android/tools so it is on the test class path where
        // Robolectric looks for it. Absolute paths keep it independent of the working directory.
        Path config = target.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "android_merged_manifest=" + merged.toAbsolutePath() + "\n"
                + "android_resource_apk=" + apk.toAbsolutePath() + "\n"
                + "android_custom_package=" + appPackage + "\n");
    }

    /**
     * Returns bare file names ending in .aar, not paths. A missing folder gives an empty set.
     */
    static Set<String> names(Path dir) throws IOException {
        Set<String> names = new java.util.TreeSet<>();
        if (Files.isDirectory(dir)) {
            try (Stream<Path> s = Files.list(dir)) {
                s.filter(p -> p.toString().endsWith(".aar")).forEach(p -> names.add(p.getFileName().toString()));
            }
        }
        return names;
    }

    static List<Path> jars(Path dir) throws IOException {
        List<Path> jars = new ArrayList<>();
        if (Files.exists(dir.resolve("classes.jar"))) {
            jars.add(dir.resolve("classes.jar"));
        }
        Path libs = dir.resolve("libs");
        if (Files.isDirectory(libs)) {
            try (Stream<Path> s = Files.list(libs)) {
                s.filter(p -> p.toString().endsWith(".jar")).sorted().forEach(jars::add);
            }
        }
        return jars;
    }

    static boolean hasFiles(Path dir) throws IOException {
        try (Stream<Path> s = Files.walk(dir)) {
            return s.anyMatch(Files::isRegularFile);
        }
    }

    /**
     * META-INF entries and module-info.class are never extracted, so jar signatures and module
     * descriptors from many jars do not pile up in the class folders.
     */
    static void unzip(Path zip, Path out) throws IOException {
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                String name = e.getName();
                if (name.startsWith("META-INF/") || name.endsWith("module-info.class")) {
                    continue;
                }
                Path p = out.resolve(name).normalize();
                // An entry whose normalized path leaves out, such as "../x", is skipped.
                if (!p.startsWith(out)) {
                    continue;
                }
                if (e.isDirectory()) {
                    Files.createDirectories(p);
                } else {
                    // Parent folders are created per file because a zip need not contain directory
                    // entries.
                    Files.createDirectories(p.getParent());
                    Files.copy(in, p, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    // aapt v1 reads older res syntax: rewrite what the newer tools accept, drop folders for API > 29.
    static void copyResForAapt(Path res, Path out) throws IOException {
        // Matches a trailing API qualifier. "values-v21" yields 21 and is kept; "layout-v31" is
        // skipped; "values" does not match and is kept.
        Pattern version = Pattern.compile("-v(\\d+)$");
        try (Stream<Path> dirs = Files.list(res)) {
            // Only files directly inside each top-level folder are copied; deeper nesting is not
            // walked.
            for (Path dir : (Iterable<Path>) dirs.sorted()::iterator) {
                Matcher m = version.matcher(dir.getFileName().toString());
                if (m.find() && Integer.parseInt(m.group(1)) > MAX_SDK_RES) {
                    continue;
                }
                try (Stream<Path> files = Files.list(dir)) {
                    for (Path f : (Iterable<Path>) files::iterator) {
                        Path dest = out.resolve(res.relativize(f));
                        Files.createDirectories(dest.getParent());
                        // The <id name="x"/> and <id name="x"></id> forms become <item type="id"
                        // name="x"/>. The format attribute is stripped from android: attr
                        // declarations in either attribute order. "@id/ becomes "@+id/ so an id
                        // referenced before it is declared gets created. Other files, such as
                        // images, are copied byte for byte.
                        if (f.toString().endsWith(".xml")) {
                            String s = Files.readString(f, StandardCharsets.UTF_8);
                            s = s.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>")
                                 .replaceAll("<id name=\"([^\"]+)\"\\s*>\\s*</id>", "<item type=\"id\" name=\"$1\"/>")
                                 .replaceAll("(<attr name=\"android:[^\"]+\")\\s+format=\"[^\"]*\"", "$1")
                                 .replaceAll("<attr format=\"[^\"]*\"\\s+(name=\"android:)", "<attr $1")
                                 .replace("\"@id/", "\"@+id/");
                            Files.writeString(dest, s, StandardCharsets.UTF_8);
                        } else {
                            Files.copy(f, dest, StandardCopyOption.REPLACE_EXISTING);
                        }
                    }
                }
            }
        }
    }

    // The app's manifest plus each library's permissions and application children, as the Gradle merger
    // would give them; one component declared by two libraries keeps the union of its meta-data.
    static String mergeManifests(Path appManifest, List<Path> libs, Path out) throws Exception {
        // The app's manifest is the base document and is changed in place; its package attribute
        // is returned.
        Document doc = parse(appManifest);
        Element root = doc.getDocumentElement();
        String appPackage = root.getAttribute("package");
        Element application = (Element) root.getElementsByTagName("application").item(0);
        // Keys have the form "tag name", for example "activity com.app.Main". Seeding with the
        // app's entries makes a library entry with the same key merge into the app's instead of
        // being added twice.
        Map<String, Element> components = new LinkedHashMap<>();
        Set<String> permissions = new LinkedHashSet<>();
        for (Element e : children(application)) {
            components.put(e.getTagName() + " " + e.getAttributeNS(ANDROID_NS, "name"), e);
        }
        for (Element e : children(root)) {
            if (e.getTagName().equals("uses-permission")) {
                permissions.add(e.getAttributeNS(ANDROID_NS, "name"));
            }
        }
        for (Path lib : libs) {
            Document libDoc = parse(lib);
            Element libRoot = libDoc.getDocumentElement();
            String libPackage = libRoot.getAttribute("package");
            for (Element e : children(libRoot)) {
                if (e.getTagName().equals("uses-permission")) {
                    // For example, "${applicationId}.permission.C2D" becomes "<app
                    // package>.permission.C2D". The set keeps only the first declaration of each
                    // name.
                    String name = e.getAttributeNS(ANDROID_NS, "name").replace("${applicationId}", appPackage);
                    if (permissions.add(name)) {
                        Element p = (Element) doc.importNode(e, true);
                        p.setAttributeNS(ANDROID_NS, "android:name", name);
                        // Inserted before <application> so permissions stay ahead of it in the
                        // output.
                        root.insertBefore(p, application);
                    }
                } else if (e.getTagName().equals("application")) {
                    for (Element c : children(e)) {
                        Element imported = (Element) doc.importNode(c, true);
                        // Names are resolved before the key is built. That way a library's ".Svc"
                        // matches "com.lib.Svc" declared elsewhere.
                        fix(imported, appPackage, libPackage);
                        String key = imported.getTagName() + " " + imported.getAttributeNS(ANDROID_NS, "name");
                        Element existing = components.get(key);
                        if (existing == null) {
                            components.put(key, imported);
                            application.appendChild(imported);
                        } else {
                            // Children are compared by tag plus android:name. A child without
                            // android:name, such as intent-filter, keys as "intent-filter ", so a
                            // second one is dropped. The existing element's own attributes are
                            // never changed.
                            Set<String> have = new LinkedHashSet<>();
                            for (Element m : children(existing)) {
                                have.add(m.getTagName() + " " + m.getAttributeNS(ANDROID_NS, "name"));
                            }
                            for (Element m : children(imported)) {
                                if (have.add(m.getTagName() + " " + m.getAttributeNS(ANDROID_NS, "name"))) {
                                    // Cloned so the child is also left inside imported.
                                    existing.appendChild(m.cloneNode(true));
                                }
                            }
                        }
                    }
                }
            }
        }
        // The merged document is written with indentation.
        Transformer t = TransformerFactory.newInstance().newTransformer();
        t.setOutputProperty(OutputKeys.INDENT, "yes");
        t.transform(new DOMSource(doc), new StreamResult(out.toFile()));
        return appPackage;
    }

    // ${applicationId} placeholders and ".Foo" class names relative to the library's package.
    static void fix(Element e, String appPackage, String libPackage) {
        // ${applicationId} is replaced in every attribute of the subtree. Only android:name values
        // starting with "." get the library package prefixed; for example, "com.lib" plus
        // ".Receiver" gives "com.lib.Receiver".
        for (int i = 0; i < e.getAttributes().getLength(); i++) {
            Node a = e.getAttributes().item(i);
            String v = a.getNodeValue().replace("${applicationId}", appPackage);
            if (ANDROID_NS.equals(a.getNamespaceURI()) && a.getLocalName().equals("name") && v.startsWith(".")) {
                v = libPackage + v;
            }
            a.setNodeValue(v);
        }
        // Recursion reaches nested elements such as meta-data and intent-filter actions.
        for (Element c : children(e)) {
            fix(c, appPackage, libPackage);
        }
    }

    /**
     * Keeps only element nodes, dropping whitespace text and comments, so callers can safely cast
     * and compare tags.
     */
    static List<Element> children(Element e) {
        List<Element> list = new ArrayList<>();
        NodeList nodes = e.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            if (nodes.item(i) instanceof Element) {
                list.add((Element) nodes.item(i));
            }
        }
        return list;
    }

    static Document parse(Path file) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        // Required for getAttributeNS and getLocalName to see the android namespace. Without it
        // they would not match ANDROID_NS.
        f.setNamespaceAware(true);
        try (InputStream in = Files.newInputStream(file)) {
            return f.newDocumentBuilder().parse(in);
        }
    }

    static void deleteTree(Path dir) throws IOException {
        if (Files.exists(dir)) {
            try (Stream<Path> s = Files.walk(dir)) {
                // Reverse path order deletes files before the folders that hold them.
                // File.delete's result is ignored.
                s.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            }
        }
    }
}
