package com.app.bloggerstreamapp;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

/** Test data for the stand-in server: a copy of stubs/data whose blog a test can rewrite. */
public final class Fixtures {

    private Fixtures() {
    }

    public static Path copyOfSampleData() throws IOException {
        Path from = Path.of("stubs/data").toAbsolutePath();
        Path to = Files.createTempDirectory("stub-data");
        try (Stream<Path> files = Files.walk(from)) {
            for (Path p : (Iterable<Path>) files::iterator) {
                Path t = to.resolve(from.relativize(p).toString());
                if (Files.isDirectory(p)) Files.createDirectories(t); else Files.copy(p, t);
            }
        }
        return to;
    }

    /** Writes blog 1000 (API key "good-key") with the given posts (JSON objects, see post()). */
    public static void writeBlog(Path data, List<String> posts) throws IOException {
        Files.writeString(data.resolve("blogger/1000.json"),
                "{\"keys\": [\"good-key\"], \"posts\": [" + String.join(",", posts) + "]}");
    }

    /** A post; published is a day of December 2026 so that a higher n is newer. */
    public static String post(int n, String title, String content, String label) {
        return String.format("{\"id\": \"%d\", \"title\": \"%s\", \"published\": \"2026-12-%02dT%02d:%02d:00-05:00\","
                        + " \"labels\": [\"%s\"], \"content\": \"%s\"}",
                n, title, 1 + n / 600, n / 60 % 10, n % 60, label, content.replace("\"", "\\\""));
    }
}
