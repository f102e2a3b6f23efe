package com.lanretro.lib.crypto;

import com.lanretro.lib.util.Files;

import java.io.IOException;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Reads the environment file of a service. The file is read as plain JSON: no cipher or key is
 * defined for it, so nothing is decrypted here and DecryptionException is never thrown.
 */
public final class CryptoHelp {
    private CryptoHelp() {}

    /**
     * Reads a JSON object of variable names to values; each non-null value becomes its text.
     *
     * @throws IOException when the file cannot be read or holds no JSON object
     */
    public static Map<String, String> readEnvFile(Path file) throws IOException, DecryptionException {
        final Object data = Files.readJson(file);
        // A top-level array, scalar or null is rejected rather than read as an empty environment.
        if (!(data instanceof Map)) {
            throw new IOException("Not a JSON object: " + file);
        }
        // A linked map keeps the variables in file order.
        final Map<String, String> env = new LinkedHashMap<>();
        ((Map<?, ?>) data).forEach((name, value) -> {
            // A variable set to JSON null is left out. Numbers and booleans become their text,
            // e.g. 8080 becomes "8080".
            if (value != null) {
                env.put(name.toString(), value.toString());
            }
        });
        return env;
    }
}
