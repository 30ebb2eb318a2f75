// Jetifies (android.support.* -> androidx.*) every AAR in a directory whose classes still use the old
// support library, in place, with the jetifier-processor that Android's Gradle plugin uses
// (com.android.tools.build.jetifier:jetifier-processor, on Maven Central). Run as a single-file program:
//   java -cp <jetifier-processor + deps> tools/Jetify.java target/aars
import com.android.tools.build.jetifier.core.config.ConfigParser;
import com.android.tools.build.jetifier.processor.FileMapping;
import com.android.tools.build.jetifier.processor.Processor;

import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.zip.*;

public class Jetify {
    static final byte[] NEEDLE = "android/support/".getBytes(StandardCharsets.US_ASCII);
    static final byte[] ANDROIDX = "androidx/".getBytes(StandardCharsets.US_ASCII);

    public static void main(String[] args) throws Exception {
        File[] aars = new File(args[0]).listFiles((d, n) -> n.endsWith(".aar"));
        if (aars == null) return;
        Set<FileMapping> todo = new LinkedHashSet<>();
        Path tmp = Files.createTempDirectory("jetify");
        for (File aar : aars) {
            if (usesSupportLibrary(aar)) todo.add(new FileMapping(aar, tmp.resolve(aar.getName()).toFile()));
        }
        if (todo.isEmpty()) return;
        // createProcessor3(config, reversedMode, rewritingSupportLib, useFallbackIfTypeIsMissing,
        //                  allowAmbiguousPackages, stripSignatures, dataBindingVersion)
        Processor p = Processor.Companion.createProcessor3(
                ConfigParser.INSTANCE.loadDefaultConfig(), false, false, true, false, true, null);
        p.transform2(todo, true, false);
        for (FileMapping m : todo) {
            Files.move(m.getTo().toPath(), m.getFrom().toPath(), StandardCopyOption.REPLACE_EXISTING);
            System.out.println("jetified " + m.getFrom().getName());
        }
    }

    /** true if the AAR's classes reference android/support/ and nothing in androidx/ (androidx.core etc.
     *  legitimately keep a few android.support.v4 names; Jetifier skips such libraries too). */
    static boolean usesSupportLibrary(File aar) throws IOException {
        boolean support = false;
        try (ZipFile z = new ZipFile(aar)) {
            ZipEntry e = z.getEntry("classes.jar");
            if (e == null) return false;
            try (ZipInputStream in = new ZipInputStream(z.getInputStream(e))) {
                for (ZipEntry c; (c = in.getNextEntry()) != null; ) {
                    if (!c.getName().endsWith(".class")) continue;
                    byte[] b = in.readAllBytes();
                    if (contains(b, ANDROIDX)) return false;
                    support |= contains(b, NEEDLE);
                }
            }
        }
        return support;
    }

    static boolean contains(byte[] h, byte[] n) {
        outer:
        for (int i = 0; i <= h.length - n.length; i++) {
            for (int j = 0; j < n.length; j++) if (h[i + j] != n[j]) continue outer;
            return true;
        }
        return false;
    }
}
