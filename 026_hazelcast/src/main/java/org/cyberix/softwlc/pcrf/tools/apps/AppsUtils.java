package org.cyberix.softwlc.pcrf.tools.apps;

import io.vertx.core.AsyncResult;
import io.vertx.core.Future;
import io.vertx.core.Handler;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Writes an apps list into a temporary file that is sent to the BRAS and deleted after. */
public final class AppsUtils {

    private AppsUtils() {
    }

    /** One line per entry: a string as it is, an object encoded as JSON. */
    public static void writeToFile(JsonArray apps, String name, Handler<AsyncResult<File>> handler) {
        try {
            File file = File.createTempFile(name + ".", ".apps");
            List<String> lines = new ArrayList<>();
            for (Object o : apps) lines.add(o instanceof JsonObject j ? j.encode() : String.valueOf(o));
            Files.write(file.toPath(), lines, StandardCharsets.UTF_8);
            handler.handle(Future.succeededFuture(file));
        } catch (IOException | RuntimeException e) {
            handler.handle(Future.failedFuture(e));
        }
    }
}
