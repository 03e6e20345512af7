/*
 * Hands out a SORM-3 CSV file once. It picks the named file, or with no name the first .csv file
 * of the directory, reads it as UTF-8 into the response and then deletes it, so a file can be
 * fetched a single time. An IOException while listing, reading or deleting becomes a
 * SystemErrorException.
 */
package org.cyberix.radius.nbi.commander.nbi;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.cyberix.radius.nbi.commander.SimpleCommander;
import org.cyberix.radius.nbi.exception.CyberixException;
import org.cyberix.radius.nbi.exception.SystemErrorException;
import org.cyberix.radius.nbi.object.ErrorCode;
import org.cyberix.radius.nbi.object.request.INbiRequest;
import org.cyberix.radius.nbi.object.response.NbiResponse;
import org.cyberix.radius.nbi.object.response.sorm3.NbiSorm3CsvFileResponse;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * Hands a SORM-3 subscriber update file (CSV) of the directory sorm3.csv.dir to the caller and
 * deletes it: the file NAME, or without a name the first (oldest named) .csv file.
 */
@Component
@Lazy
public class Sorm3GetAndDeleteAbonentsCSVUpdateCommander extends SimpleCommander<NbiSorm3CsvFileResponse> {

    @Value("${sorm3.csv.dir}")
    private String directory;

    @Override
    public NbiSorm3CsvFileResponse handle(INbiRequest request) throws CyberixException {
        String name = request.getStringParam(INbiRequest.NbiRequestKey.NAME, null);
        Path dir = Path.of(directory);
        try {
            Path file;
            // A blank name is treated like a missing one, and the file is picked automatically.
            if (StringUtils.isBlank(name)) {
                Optional<Path> first;
                // Try-with-resources closes the directory stream that Files.list opens.
                try (Stream<Path> files = Files.list(dir)) {
                    // Subdirectories whose names end in .csv are skipped. sorted() uses the
                    // natural order of Path, so the smallest name wins, e.g. a.csv before b.csv.
                    first = files.filter(f -> f.getFileName().toString().endsWith(".csv") && Files.isRegularFile(f))
                            .sorted().findFirst();
                }
                if (first.isEmpty()) {
                    return new NbiSorm3CsvFileResponse(NbiResponse.localized(ErrorCode.DIRECTORY_IS_EMPTY, directory));
                }
                file = first.get();
            } else {
                // normalize collapses "..", so "../x.csv" resolves outside dir and fails the
                // parent check. A name with a subfolder fails too, since the parent must be dir
                // itself.
                file = dir.resolve(name).normalize();
                if (!dir.equals(file.getParent()) || !Files.isRegularFile(file)) {
                    return new NbiSorm3CsvFileResponse(NbiResponse.localized(ErrorCode.INCORRECT_REQUEST_PARAM, name));
                }
            }
            NbiSorm3CsvFileResponse response = new NbiSorm3CsvFileResponse();
            response.setFileName(file.getFileName().toString());
            response.setContent(Files.readString(file, StandardCharsets.UTF_8));
            // The delete comes after the read, so a file that cannot be read stays in place. If
            // the delete throws, the content already read is not returned.
            Files.delete(file);
            return response;
        } catch (IOException e) {
            throw new SystemErrorException(e, "SORM-3 file error: " + e.getMessage());
        }
    }
}
