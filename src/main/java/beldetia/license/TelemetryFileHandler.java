package beldetia.license;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;

/**
 * The lines of the local audit log file. Every access locks this handler, which both file
 * repositories share, so their reads and writes never interleave.
 */
class TelemetryFileHandler {
    private final Path file;

    /**
     * The file name in the folder path. The folder is created on the first write.
     */
    TelemetryFileHandler(String path, String name) {
        this.file = Paths.get(path, name);
    }

    /**
     * A missing file has no lines.
     */
    synchronized List<String> readLines() throws IOException {
        return Files.exists(file) ? Files.readAllLines(file, StandardCharsets.UTF_8) : new ArrayList<>();
    }

    synchronized void appendLine(String line) throws IOException {
        Files.createDirectories(file.getParent());
        Files.write(file, List.of(line), StandardCharsets.UTF_8,
            StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    /**
     * Replaces the lines by the changed ones, with no other access in between.
     */
    synchronized void update(UnaryOperator<List<String>> change) throws IOException {
        List<String> lines = change.apply(readLines());
        Files.createDirectories(file.getParent());
        Files.write(file, lines, StandardCharsets.UTF_8);
    }
}
