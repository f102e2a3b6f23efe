package com.lanretro.dx.repo;

import com.nimbusds.jose.util.JSONObjectUtils;
import com.nimbusds.jwt.SignedJWT;
import com.lanretro.lib.util.Strings;

import java.text.ParseException;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class to decode JWT tokens
 */
final class TokenDecoder {

    private static final Logger logger = LoggerFactory.getLogger(TokenDecoder.class);

    private TokenDecoder() {
        // Not to be instantiated
    }

    /**
     * Retrieve the username from an authorization string
     * 
     * @param authorization
     *            the Authorization header value to parse
     * @return the username, or null if it cannot be extracted
     */
    static String userName(String authorization) {
        if (!Strings.isEmpty(authorization)) {
            // Any failure, from a malformed token to a missing sub or uri, is logged and ends in a
            // null result.
            try {
                // Extract the sub data from the JWT payload
                SignedJWT jwt = decode(authorization);
                Map<String, Object> payload = jwt.getPayload().toJSONObject();
                // The sub claim holds a JSON string, so it is parsed a second time into a map.
                Map<String, Object> sub = JSONObjectUtils.parse((String) payload.get("sub"));

                // Take what follows the last slash
                String uri = (String) sub.get("uri");
                int pos = uri.lastIndexOf('/');
                // With no slash, pos is -1 and the whole uri is returned; for example "x/y/z"
                // gives "z".
                return uri.substring(pos + 1);
            } catch (Exception e) {
                logger.warn("Unable to extract username from token", e);
            }
        }

        return null;
    }

    /**
     * Decode the JWT token
     * 
     * @param authorization credentials field
     * @return the decoded token as a JWT object
     * @throws ParseException for invalid formatted tokens
     */
    private static SignedJWT decode(String authorization) throws ParseException {
        // Strip the optional Bearer prefix
        if (authorization.startsWith("Bearer ")) {
            // Only the exact, case-sensitive "Bearer " prefix is stripped; anything else is parsed
            // as given.
            return SignedJWT.parse(authorization.substring("Bearer ".length()));
        }
        return SignedJWT.parse(authorization);
    }
}
