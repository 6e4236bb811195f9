/*
 * Turns the project's resources into a packaged resource apk and generated R sources while keeping
 * the ids of a hand-written R.java. main first compares modification times through newest and
 * returns early when the apk is newer than every input. Otherwise it runs the steps in a fixed
 * order, because each needs the previous step's output. unpackAars fills the res-directory and
 * package lists passed to aapt, and writeIdFiles writes the pinning XML and reports whether anim
 * was parked; that flag alone decides whether swapInJava and swapInApk run. The static project and
 * target paths are set by main before any helper reads them.
 */
import java.io.*;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

/**
 * Build step run by Maven (antrun, generate-sources) with the JDK's source launcher:
 * java ResTool.java <project dir> <target dir> <framework-res.apk>
 *
 * 1. Unpacks the AARs that the dependency plugin copied to target/aars/{main,test}: their classes go to
 *    target/classes (test ones to target/test-classes), their res/ (with the few lines Debian's aapt 1 rejects
 *    rewritten) to target/aar-res.
 * 2. Pins the hand-kept R.java's numbers: writes public.xml and ids.xml for the resources that exist in src/main/res.
 * 3. Runs aapt into target/busbuddy.apk and writes the library R classes to target/generated-sources/aapt
 *    (aapt's own app R is dropped: R.java stays the compiled one).
 * 4. aapt 1 always puts type attr at type id 0x01, where R.java has anim: anim is parked at 0x02 and the two type
 *    ids are swapped afterwards, in the apk (resources.arsc and every compiled XML) and in the library R classes.
 */
public class ResTool {
    /**
     * Used only to find and delete the R.java that aapt writes for the app itself, under the
     * package's directory path.
     */
    static final String APP_PACKAGE = "com.velvetor.busbuddy";
    /**
     * Set once at the start of main; unpackAars resolves its aar-res output against target, so it
     * must not run before main assigns it.
     */
    static Path project, target;

    public static void main(String[] args) throws Exception {
        project = Paths.get(args[0]);
        target = Paths.get(args[1]);
        Path frameworkRes = Paths.get(args[2]);
        Path apk = target.resolve("busbuddy.apk");
        Path genSrc = target.resolve("generated-sources/aapt");
        // The build is skipped only when both outputs exist and the latest modification time of
        // every input, walked recursively, is strictly older than the apk. Inputs that do not
        // exist are ignored. For example, a layout saved at 1000 ms against an apk written at 900
        // ms makes newest return 1000, so everything is rebuilt. The tool's own source is listed
        // so that editing it also forces a rebuild.
        if (Files.exists(apk) && Files.exists(genSrc) && newest(project.resolve("src/main/res"), project.resolve("src/main/assets"),
                project.resolve("src/main/AndroidManifest.xml"), project.resolve("src/main/java/com/velvetor/busbuddy/R.java"),
                project.resolve("src/build/ResTool.java"), target.resolve("aars")) < Files.getLastModifiedTime(apk).toMillis()) {
            System.out.println("ResTool: resources up to date");
            return;
        }
        // Filled in parallel by unpackAars: entry i of packages is the manifest package of the AAR
        // whose res directory is entry i of resDirs.
        List<String> resDirs = new ArrayList<>();
        List<String> packages = new ArrayList<>();
        unpackAars(target.resolve("aars/main"), target.resolve("classes"), resDirs, packages);
        // Null lists make unpackAars extract only jar classes from test AARs, so their resources
        // never reach aapt.
        unpackAars(target.resolve("aars/test"), target.resolve("test-classes"), null, null);

        Path genRes = target.resolve("gen-res");
        // Cleared each run so that a public.xml or ids.xml written from an earlier R.java cannot
        // survive.
        deleteTree(genRes);
        Files.createDirectories(genRes.resolve("values"));
        boolean animParked = writeIdFiles(project.resolve("src/main/java/com/velvetor/busbuddy/R.java"), project.resolve("src/main/res"), genRes.resolve("values"));

        Path aaptOut = target.resolve("aapt-gen");
        deleteTree(aaptOut);
        Files.createDirectories(aaptOut);
        // -m writes each R.java under its package directory, -J and -F name the source and apk
        // outputs, and --auto-add-overlay lets the later -S directories add resources that the
        // first one does not define.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", project.resolve("src/main/AndroidManifest.xml").toString(), "-I", frameworkRes.toString(),
                "-S", project.resolve("src/main/res").toString(), "-S", genRes.toString()));
        for (String dir : resDirs) {
            cmd.add("-S");
            cmd.add(dir);
        }
        if (Files.isDirectory(project.resolve("src/main/assets"))) {
            cmd.add("-A");
            cmd.add(project.resolve("src/main/assets").toString());
        }
        // aapt takes the extra packages as one colon-separated argument and writes an R class for
        // each of them.
        if (!packages.isEmpty()) {
            cmd.add("--extra-packages");
            cmd.add(String.join(":", packages));
        }
        cmd.addAll(List.of("-J", aaptOut.toString(), "-F", apk.toString()));
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        // A failed run removes the apk, so the up-to-date check at the next build cannot accept a
        // stale package.
        if (p.waitFor() != 0) {
            Files.deleteIfExists(apk);
            throw new IllegalStateException("aapt failed");
        }

        // Files.delete throws if aapt wrote no app R, which stops the build here.
        Files.delete(aaptOut.resolve(APP_PACKAGE.replace('.', '/') + "/R.java"));
        deleteTree(genSrc);
        Files.createDirectories(genSrc);
        // Each generated file keeps its path relative to aapt-gen, so the package directories are
        // preserved under generated-sources.
        try (Stream<Path> files = Files.walk(aaptOut)) {
            for (Path f : files.filter(Files::isRegularFile).collect(Collectors.toList())) {
                Path dest = genSrc.resolve(aaptOut.relativize(f).toString());
                Files.createDirectories(dest.getParent());
                Files.writeString(dest, animParked ? swapInJava(Files.readString(f)) : Files.readString(f));
            }
        }
        // Without a parked anim, aapt's type ids already match R.java and the apk is left as aapt
        // wrote it.
        if (animParked) swapInApk(apk);
        System.out.println("ResTool: wrote " + apk);
    }

    /**
     * Returns the largest modification time in milliseconds over every path below the given roots,
     * the roots included, or 0 when none of them exist.
     */
    static long newest(Path... paths) throws IOException {
        long newest = 0;
        for (Path path : paths) {
            if (!Files.exists(path)) continue;
            try (Stream<Path> files = Files.walk(path)) {
                for (Path f : files.collect(Collectors.toList())) newest = Math.max(newest, Files.getLastModifiedTime(f).toMillis());
            }
        }
        return newest;
    }

    static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (Stream<Path> files = Files.walk(dir)) {
            // Reverse lexical order puts each child path before its parent directory, so every
            // directory is empty when it is deleted; the root itself goes last.
            for (Path f : files.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(f);
        }
    }

    // ---- 1. AARs ----

    static void unpackAars(Path aarDir, Path classesDir, List<String> resDirs, List<String> packages) throws IOException {
        // A missing directory leaves the lists untouched and creates no output.
        if (!Files.isDirectory(aarDir)) return;
        List<Path> aars;
        try (Stream<Path> files = Files.list(aarDir)) {
            // Sorting fixes the order of the -S arguments and of the extra packages. It also
            // decides which AAR's class wins when two jars hold the same path, since later copies
            // replace earlier ones.
            aars = files.filter(f -> f.toString().endsWith(".aar")).sorted().collect(Collectors.toList());
        }
        Files.createDirectories(classesDir);
        for (Path aar : aars) {
            String name = aar.getFileName().toString().replace(".aar", "");
            Path resOut = target.resolve("aar-res/" + name + "/res");
            // Only this AAR's aar-res directory is cleared, and it is cleared before extraction,
            // so resources removed from the AAR do not linger.
            deleteTree(resOut.getParent());
            String pkg = null;
            try (ZipFile zip = new ZipFile(aar.toFile())) {
                for (ZipEntry e : Collections.list(zip.entries())) {
                    if (e.isDirectory()) continue;
                    String n = e.getName();
                    // classes.jar and any jar under libs/ are unpacked into the same classes
                    // directory.
                    if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                        unpackJar(zip.getInputStream(e), classesDir);
                    } else if (resDirs != null && n.startsWith("res/")) {
                        // Dropping the four characters of res/ maps, for example,
                        // res/values/values.xml to aar-res/<name>/res/values/values.xml.
                        Path dest = resOut.resolve(n.substring(4));
                        Files.createDirectories(dest.getParent());
                        byte[] bytes = zip.getInputStream(e).readAllBytes();
                        // Only .xml entries are rewritten, read and written as UTF-8; images and
                        // other files are copied byte for byte.
                        if (n.endsWith(".xml")) bytes = filterAarXml(new String(bytes, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
                        Files.write(dest, bytes);
                    } else if (packages != null && n.equals("AndroidManifest.xml")) {
                        // The first package attribute in the plain-text manifest is taken; pkg
                        // stays null when none matches.
                        Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(new String(zip.getInputStream(e).readAllBytes(), StandardCharsets.UTF_8));
                        if (m.find()) pkg = m.group(1);
                    }
                }
            }
            if (resDirs != null && Files.isDirectory(resOut)) {   // an R class for each AAR with res
                resDirs.add(resOut.toString());
                packages.add(pkg);
            }
        }
    }

    /**
     * Files.copy reads the ZipInputStream only to the end of the current entry, so each loop step
     * writes exactly one file.
     */
    static void unpackJar(InputStream in, Path dir) throws IOException {
        ZipInputStream jar = new ZipInputStream(in);
        for (ZipEntry e; (e = jar.getNextEntry()) != null; ) {
            // META-INF entries of library jars are not copied into the classes directory.
            if (e.isDirectory() || e.getName().startsWith("META-INF/")) continue;
            Path dest = dir.resolve(e.getName());
            Files.createDirectories(dest.getParent());
            Files.copy(jar, dest, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /** The lines of AAR resources that aapt 1 rejects. */
    static String filterAarXml(String xml) {
        // Rewrites a self-closing <id name="x"/> into the equivalent <item type="id" name="x"/>.
        xml = xml.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
        // Drops the format attribute from declarations of android:translationX, Y or Z and keeps
        // only the name.
        xml = xml.replaceAll("<attr format=\"[^\"]*\" name=\"(android:translation[XYZ])\"\\s*/>", "<attr name=\"$1\"/>");
        // Every line that mentions android:lStar is removed whole. The -1 limit keeps trailing
        // empty pieces, so the file's final newline survives the rejoin.
        return Arrays.stream(xml.split("\n", -1)).filter(line -> !line.contains("android:lStar")).collect(Collectors.joining("\n"));
    }

    // ---- 2. public.xml / ids.xml from R.java ----

    /** Returns whether anim was parked at type id 0x02 (it is when res/ holds an anim of R.java). */
    static boolean writeIdFiles(Path rJava, Path res, Path out) throws IOException {
        Map<String, String> existing = new HashMap<>();   // "type/r_name" -> resource name
        if (Files.isDirectory(res)) {
            try (Stream<Path> dirs = Files.list(res)) {
                for (Path dir : dirs.collect(Collectors.toList())) {
                    // Qualifiers after the first hyphen are dropped, so drawable-hdpi and
                    // drawable-v21 both count as drawable.
                    String type = dir.getFileName().toString().split("-")[0];
                    try (Stream<Path> files = Files.list(dir)) {
                        for (Path f : files.collect(Collectors.toList())) {
                            if (type.equals("values")) {
                                readValues(Files.readString(f), existing);
                            } else {
                                // Strips the extension and any nine-patch .9, so button.9.png and
                                // button.png both give button.
                                String name = f.getFileName().toString().replaceAll("(\\.9)?\\.[^.]+$", "");
                                existing.put(type + "/" + name, name);
                            }
                        }
                    }
                }
            }
        }
        StringBuilder pub = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
        StringBuilder ids = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
        // Holds the most recent inner class name; each field that follows is taken to belong to
        // that resource type.
        String type = null;
        boolean animParked = false;
        Pattern cls = Pattern.compile("static final class (\\w+)");
        // Accepts decimal, negative decimal or lowercase 0x hex values, with or without final.
        Pattern field = Pattern.compile("public static (?:final )?int (\\w+) = (-?\\d+|0x[0-9a-fA-F]+);");
        for (String line : Files.readAllLines(rJava)) {
            Matcher c = cls.matcher(line);
            if (c.find()) type = c.group(1);
            Matcher f = field.matcher(line);
            if (!f.find()) continue;
            // Masking to 32 bits turns a negative decimal into its unsigned form, e.g. -1 becomes
            // 0xffffffff, so %08x prints eight hex digits.
            long id = Long.decode(f.group(2)) & 0xffffffffL;
            // Only the type byte changes: 0x7f010005 becomes 0x7f020005, with package and entry
            // kept.
            if (type.equals("anim")) id = (id & 0xff00ffffL) | 0x00020000L;   // parked, swapped back after aapt
            // Ids need no file, so their field name is used directly. Other fields whose resource
            // is not in res/ are skipped and get no public entry.
            String name = type.equals("id") ? f.group(1) : existing.get(type + "/" + f.group(1));
            if (name == null) continue;
            // Set only when an anim field matched an existing resource, so anims of R.java that
            // are absent from res/ do not trigger the swap.
            animParked |= type.equals("anim");
            // Each id pinned in public.xml is also declared in ids.xml.
            if (type.equals("id")) ids.append("  <item type=\"id\" name=\"").append(name).append("\"/>\n");
            pub.append(String.format("  <public type=\"%s\" name=\"%s\" id=\"0x%08x\"/>%n", type, name, id));
        }
        Files.writeString(out.resolve("public.xml"), pub.append("</resources>\n"));
        Files.writeString(out.resolve("ids.xml"), ids.append("</resources>\n"));
        return animParked;
    }

    static void readValues(String xml, Map<String, String> existing) {
        // string-array and integer-array come before string and integer in the alternation,
        // because \b also matches before a hyphen and the shorter names would otherwise claim
        // those tags.
        Matcher m = Pattern.compile("<(string-array|integer-array|array|string|color|dimen|style|bool|integer|plurals|item)\\b([^>]*)>").matcher(xml);
        while (m.find()) {
            Matcher name = Pattern.compile("\\bname=\"([^\"]+)\"").matcher(m.group(2));
            if (!name.find()) continue;
            String type = m.group(1);
            // An item counts only when it has its own type attribute, as in <item type="id"
            // name="x"/>.
            if (type.equals("item")) {
                Matcher t = Pattern.compile("\\btype=\"([^\"]+)\"").matcher(m.group(2));
                if (!t.find()) continue;   // an item inside a style or array
                type = t.group(1);
            }
            // array, string-array and integer-array all share R's array class.
            if (type.endsWith("array")) type = "array";
            // The key uses R's field spelling, with dots turned into underscores, while the value
            // keeps the resource name: style Theme.App is stored as style/Theme_App -> Theme.App.
            existing.put(type + "/" + name.group(1).replace('.', '_'), name.group(1));
        }
    }

    // ---- 4. the anim / attr type swap ----

    static int swapId(int id) {
        // Ids outside package 0x7f, such as framework ids, are returned unchanged.
        if ((id >>> 24) != 0x7f) return id;
        int t = (id >> 16) & 0xff;
        // Type bytes 1 and 2 trade places, e.g. 0x7f010003 becomes 0x7f020003 and back; all other
        // types pass through.
        if (t == 1) return (id & 0xff00ffff) | 0x00020000;
        if (t == 2) return (id & 0xff00ffff) | 0x00010000;
        return id;
    }

    static String swapInJava(String java) {
        // Matches only literals written as lowercase 0x7f0 followed by type digit 1 or 2 and four
        // entry digits, e.g. 0x7f010004 becomes 0x7f020004; decimal ids are not changed.
        Matcher m = Pattern.compile("0x7f0([12])([0-9a-fA-F]{4})").matcher(java);
        StringBuilder sb = new StringBuilder();
        while (m.find()) m.appendReplacement(sb, "0x7f0" + (m.group(1).equals("1") ? "2" : "1") + m.group(2));
        return m.appendTail(sb).toString();
    }

    static void swapInApk(Path apk) throws IOException {
        // The rewritten archive goes to a sibling file and replaces the apk only after every entry
        // has been written.
        Path tmp = apk.resolveSibling("busbuddy.apk.tmp");
        try (ZipFile in = new ZipFile(apk.toFile()); ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(tmp))) {
            for (ZipEntry e : Collections.list(in.entries())) {
                byte[] bytes = in.getInputStream(e).readAllBytes();
                ByteBuffer b = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
                // Other entries are taken as compiled XML when their first 16-bit value is 0x0003,
                // the binary XML chunk type; the length check keeps the header reads in bounds.
                if (e.getName().equals("resources.arsc")) swapInTable(b);
                else if (bytes.length > 8 && b.getShort(0) == 0x0003) swapInXml(b);
                // Each entry is recreated from its name and method alone, so its sizes and CRC
                // come from the rewritten bytes.
                ZipEntry n = new ZipEntry(e.getName());
                n.setMethod(e.getMethod());
                // ZipOutputStream needs size, compressed size and CRC before a STORED entry is
                // written; for deflated entries it computes them itself.
                if (e.getMethod() == ZipEntry.STORED) {
                    CRC32 crc = new CRC32();
                    crc.update(bytes);
                    n.setSize(bytes.length);
                    n.setCompressedSize(bytes.length);
                    n.setCrc(crc.getValue());
                }
                out.putNextEntry(n);
                out.write(bytes);
                out.closeEntry();
            }
        }
        Files.move(tmp, apk, StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * valueAt points at an 8-byte Res_value: a size, a reserved byte, dataType at +3 and the
     * 32-bit data at +4. Only the reference and attribute types and their dynamic forms (0x01,
     * 0x02, 0x07, 0x08) carry resource ids, so only those are swapped.
     */
    static void swapValue(ByteBuffer b, int valueAt) {
        int dataType = b.get(valueAt + 3) & 0xff;
        if (dataType == 0x01 || dataType == 0x02 || dataType == 0x07 || dataType == 0x08) {
            b.putInt(valueAt + 4, swapId(b.getInt(valueAt + 4)));
        }
    }

    static void swapInTable(ByteBuffer b) {
        // Chunks are walked from the end of the table header up to the total size, each step
        // adding the chunk's own size, read at +4.
        int tableHeader = b.getShort(2) & 0xffff;
        int end = b.getInt(4);
        for (int chunk = tableHeader; chunk < end; chunk += b.getInt(chunk + 4)) {
            if (b.getShort(chunk) != 0x0200) continue;   // package
            int pkgHeader = b.getShort(chunk + 2) & 0xffff;
            int pkgEnd = chunk + b.getInt(chunk + 4);
            // The package header holds an 8-byte chunk header, a 4-byte id and a 256-byte name
            // before the offset of the type string pool, which is relative to the package chunk.
            int typeStrings = chunk + b.getInt(chunk + 8 + 4 + 256);
            // The string offset array starts right after the pool's header, whose size is read at
            // +2.
            int offsets = typeStrings + (b.getShort(typeStrings + 2) & 0xffff);
            int first = b.getInt(offsets);
            // Type names are looked up at index id - 1, so swapping the first two offsets renames
            // types 1 and 2 to match their swapped ids.
            b.putInt(offsets, b.getInt(offsets + 4));
            b.putInt(offsets + 4, first);
            for (int c = chunk + pkgHeader; c < pkgEnd; c += b.getInt(c + 4)) {
                int type = b.getShort(c) & 0xffff;
                // Type spec (0x0202) and type (0x0201) chunks both carry their type id byte at +8;
                // 3 - id maps 1 to 2 and 2 to 1.
                if (type == 0x0202 || type == 0x0201) {
                    int id = b.get(c + 8) & 0xff;
                    if (id == 1 || id == 2) b.put(c + 8, (byte) (3 - id));
                }
                if (type != 0x0201) continue;
                int header = b.getShort(c + 2) & 0xffff;
                // The entry count sits at +12 and the start of the entry data, relative to the
                // chunk, at +16; the offset table follows the chunk header.
                int count = b.getInt(c + 12);
                int entries = c + b.getInt(c + 16);
                for (int i = 0; i < count; i++) {
                    int off = b.getInt(c + header + 4 * i);
                    // -1 marks an entry that has no value in this configuration.
                    if (off == -1) continue;
                    int entry = entries + off;
                    int size = b.getShort(entry) & 0xffff;
                    int flags = b.getShort(entry + 2) & 0xffff;
                    // Flag 0x0001 marks a map entry such as a style: its parent is at +8 and its
                    // map count at +12, and the 12-byte maps, each a 4-byte attribute id and an
                    // 8-byte value, start size bytes into the entry.
                    if ((flags & 0x0001) != 0) {
                        b.putInt(entry + 8, swapId(b.getInt(entry + 8)));   // parent
                        int maps = b.getInt(entry + 12);
                        for (int k = 0; k < maps; k++) {
                            int map = entry + size + 12 * k;
                            b.putInt(map, swapId(b.getInt(map)));           // key (attribute)
                            swapValue(b, map + 4);
                        }
                    } else {
                        // A simple entry's single value follows its header of size bytes.
                        swapValue(b, entry + size);
                    }
                }
            }
        }
    }

    static void swapInXml(ByteBuffer b) {
        int end = b.getInt(4);
        // Starts after the XML file header and steps chunk by chunk up to the total size.
        for (int c = b.getShort(2) & 0xffff; c < end; c += b.getInt(c + 4)) {
            int type = b.getShort(c) & 0xffff;
            int header = b.getShort(c + 2) & 0xffff;
            if (type == 0x0180) {   // resource map
                // Every 4-byte word after the map header is an attribute id, up to the chunk's
                // end.
                for (int i = c + header; i < c + b.getInt(c + 4); i += 4) b.putInt(i, swapId(b.getInt(i)));
            } else if (type == 0x0102) {   // start element
                // The attribute extension follows the node header, with attributeStart at +8,
                // attributeSize at +10 and attributeCount at +12; each attribute's typed value
                // lies 12 bytes into it.
                int ext = c + header;
                int start = b.getShort(ext + 8) & 0xffff;
                int size = b.getShort(ext + 10) & 0xffff;
                int count = b.getShort(ext + 12) & 0xffff;
                for (int i = 0; i < count; i++) swapValue(b, ext + start + i * size + 12);
            } else if (type == 0x0104) {   // cdata
                // A CDATA node has a 4-byte data string index before its typed value.
                swapValue(b, c + header + 4);
            }
        }
    }
}
