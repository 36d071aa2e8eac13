/*
 * Creates, reads, refreshes and deletes login tokens kept as properties files, one per token, in a
 * storage directory whose file name is the token itself. The constructor reads TTL, user, remote
 * address, update flag and storage path from a configuration; createToken derives a SHA-1 hex
 * token from user, host, TTL, time and secure random data, and stores it with user, TTL and an
 * expiration of now plus TTL. Every path from a token string to a file goes through getTokenFile,
 * which rejects void tokens and anything that is not a bare file name. Writes go to a temporary
 * file in the same directory which is then renamed onto the token file.
 */
package com.raldanor.server.authorization.eftoken;

import com.raldanor.common.utils.TTL;
import com.raldanor.common.utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Properties;
import java.util.Random;

import lombok.NonNull;

public class Token {
    /**
     * One SecureRandom shared by all instances supplies the random part of each token.
     */
    private static final Random GENERATOR = new SecureRandom();
    /**
     * A NUL character separates the hashed fields, so adjacent values cannot run together into the
     * same input.
     */
    private static final String FIELDSEPARATOR = "\0";

    // user running the server
    private static final String EF_NOBODY = System.getProperty("user.name");

    // variable name in configuration files
    static final String CONF_TTL         = "EFTOKEN_TTL";
    /**
     * Keys read from the configuration passed to the constructor.
     */
    static final String CONF_USER        = "EF_USER";
    static final String CONF_REMOTE_ADDR = "REMOTE_ADDR";
    static final String CONF_UPDATE      = "EFTOKEN_AUTOMATIC_UPDATE";
    static final String CONF_STORAGE     = "EFTOKEN_STORAGE";

    // properties keys
    public static final String KEY_USER       = "user";
    /**
     * Keys written into each token file and read back by EFTokenAuthorizationService.
     */
    public static final String KEY_TTL        = "ttl";
    public static final String KEY_TOKEN      = "token";
    public static final String KEY_EXPIRATION = "expiration";

    private static final String PREFIX      = "eftoken";
    private static final String SUFFIX      = ".tmp";
    // default tokens dir
    public static final String TOKENS = "${EF_ROOT}/plugins/eftoken/tokens";


    private final String user;
    private final String hostAddr;
    private final boolean automaticUpdate;
    private final String storage;
    private final long ttl;

    /**
     * Lombok's NonNull makes a null env throw NullPointerException; absent keys leave user and
     * hostAddr null, automatic update false and storage at the TOKENS default passed through
     * Utils.expand.
     */
    public Token(final @NonNull Properties env) {
        this.automaticUpdate = Boolean.parseBoolean(env.getProperty(CONF_UPDATE, "false"));
        this.ttl = TTL.getTime(env.getProperty(CONF_TTL));
        this.user = env.getProperty(CONF_USER);
        this.hostAddr = env.getProperty(CONF_REMOTE_ADDR);
        this.storage = Utils.expand(env.getProperty(CONF_STORAGE, TOKENS));
    }

    /**
     * Generate a new token, store it and return its properties.
     */
    public Properties createToken() throws NoSuchAlgorithmException, IOException {
        // checkEnv runs before anything is generated, so a missing user or an unusable storage
        // directory throws IllegalArgumentException and no file is written.
        this.checkEnv();
        final Properties tokenProperties = new Properties();
        tokenProperties.setProperty(KEY_USER, this.user);
        tokenProperties.setProperty(KEY_TTL, String.valueOf(this.ttl));
        tokenProperties.setProperty(KEY_TOKEN, this.getRandomToken());
        tokenProperties.setProperty(KEY_EXPIRATION, this.getExpiration());
        if (this.saveToken(tokenProperties)) {
            return tokenProperties;
        }
        throw new IOException("Unable to store token properties");
    }

    /**
     * Update the given token, reset the expiration time, resetting the ttl.
     */
    public Properties updateToken(final String myToken) throws IOException {
        // Keeps the stored token and user and rewrites the same file, replacing only TTL and
        // expiration with values from this instance's configuration.
        if (this.isTokenFile(myToken)) {
            final Properties tokenProperties = this.readToken(myToken);
            tokenProperties.setProperty(KEY_TTL, String.valueOf(this.ttl));
            tokenProperties.setProperty(KEY_EXPIRATION, this.getExpiration());
            if (this.saveToken(tokenProperties)) {
                return tokenProperties;
            }
            throw new IOException("Unable to store token properties");
        }
        throw new IOException("Missing token file");
    }

    /**
     * Remove the token file from the filesystem
     */
    public boolean removeToken(final String myToken) throws IOException {
        // Never returns false: a missing file or a failed delete both throw IOException.
        final File tokenFile = this.getTokenFile(myToken);
        if (tokenFile.exists()) {
            if (tokenFile.delete()) {
                return true;
            }
            throw new IOException("Cannot remove token file");
        }
        throw new IOException("Missing token file");
    }

    /**
     * checkToken here keeps every file lookup inside storage, since a token with a separator or
     * equal to . or .. throws before a File is built.
     */
    private File getTokenFile(final String myToken) {
        checkToken(myToken);
        return new File(this.storage, myToken);
    }

    /**
     * Check if there is a corresponding file in the repository
     */
    public boolean isTokenFile(final String myToken) {
        checkToken(myToken);
        return isFileName(myToken) && this.getTokenFile(myToken).exists();
    }

    public Properties readToken(final String myToken) throws IOException {
        try (final FileInputStream stream = new FileInputStream(this.getTokenFile(myToken))) {
            final Properties tokenProperties = new Properties();
            tokenProperties.load(stream);
            return tokenProperties;
        }
    }

    public boolean isAutomaticUpdateEnabled() {
        return this.automaticUpdate;
    }

    /**
     * Writes the properties to a temporary file and renames it to the token file.
     */
    private boolean saveToken(final Properties tokenProperties) throws IOException {
        // The target file name is taken from the token property, so the file written is always the
        // one readToken will later open for that token.
        final File tokenFile = this.getTokenFile(tokenProperties.getProperty(KEY_TOKEN));
        final File dummyFile = this.getDummyfile();
        try (final FileOutputStream stream = new FileOutputStream(dummyFile)) {
            tokenProperties.store(stream, null);
        }
        return dummyFile.renameTo(tokenFile);
    }

    private File getDummyfile() throws IOException {
        // The temporary file is created inside storage itself, so the later rename stays within
        // one directory.
        return File.createTempFile(PREFIX, SUFFIX, new File(this.storage));
    }

    /**
     * Builds the token string hashing user, host, ttl, time and random data.
     */
    private String getRandomToken() throws NoSuchAlgorithmException {
        // Combines user, host address, TTL, this object's hash code, the current time and a random
        // long, each followed by the separator, and hashes the result.
        final StringBuilder builder = new StringBuilder();
        builder.append(this.user).append( FIELDSEPARATOR )
               .append(this.hostAddr).append( FIELDSEPARATOR )
               .append(this.ttl).append( FIELDSEPARATOR )
               .append(this.hashCode()).append( FIELDSEPARATOR )
               .append(System.currentTimeMillis()).append( FIELDSEPARATOR )
               .append(GENERATOR.nextLong()).append( FIELDSEPARATOR );
        return encode(builder.toString());
    }

    /**
     * Requires a non-void user and a storage path that is an existing writable directory; the
     * error names the server's user.name so the permission problem can be traced.
     */
    private void checkEnv() {
        if (Utils.isVoid(this.user)) {
            throw new IllegalArgumentException("Missing username");
        }
        final File storage = new File(this.storage);
        if (!storage.isDirectory()) {
            throw new IllegalArgumentException(this.storage + " is not a directory");
        }
        if (!storage.canWrite()) {
            throw new IllegalArgumentException("User " + EF_NOBODY + " cannot write inside " + storage);
        }
    }

    /**
     * Returns the lowercase hex SHA-1 digest of the given string.
     *
     * @throws NoSuchAlgorithmException - in case no "SHA-1" algorithm is present on machine.
     */
    private String encode( final String string ) throws NoSuchAlgorithmException {
        // SHA-1 gives 20 bytes, so the result is always 40 lowercase hex characters.
        final MessageDigest md = MessageDigest.getInstance("SHA-1");
        md.update(string.getBytes(StandardCharsets.UTF_8));
        final StringBuilder buf = new StringBuilder();
        for (final byte currentByte : md.digest()) {
           // Each byte yields two characters, high nibble first; the loop runs twice because
           // two_halfs is 0 then 1. For the byte 0xAF the first pass gives 10, written as a, and
           // the second 15, written as f.
           int halfbyte = (currentByte >>> 4) & 0x0F;
           int two_halfs = 0;
           do {
               if (0 <= halfbyte && halfbyte <= 9)
                  buf.append((char) ('0' + halfbyte));
               else
                  buf.append((char) ('a' + (halfbyte - 10)));
               halfbyte = currentByte & 0x0F;
            } while(two_halfs++ < 1);
        }
	return buf.toString();
    }

    /**
     * For a TTL of 3600000 and a current time of 1000 this returns 3601000.
     */
    private String getExpiration() {
        return String.valueOf(System.currentTimeMillis() + this.ttl);
    }

    private void checkToken(final String myToken) {
        if (Utils.isVoid(myToken)) {
            throw new IllegalArgumentException("Missing token string");
        }
        if (!isFileName(myToken)) {
            throw new IllegalArgumentException("Invalid token string");
        }
    }

    /**
     * A token is a file name only if File.getName returns it unchanged: abc passes, while ../x
     * gives x and fails; . and .. are rejected by name because getName returns them unchanged.
     */
    private static boolean isFileName(final String myToken) {
        return !".".equals(myToken) && !"..".equals(myToken) && new File(myToken).getName().equals(myToken);
    }
}
