package standin;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.bson.BinData;
import de.bwaldvogel.mongo.bson.Document;
import de.bwaldvogel.mongo.bson.ObjectId;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import io.netty.channel.Channel;

import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for a MongoDB server: mongo-java-server's in-memory backend, plus the logins it lacks
 * (saslStart/saslContinue with SCRAM-SHA-1 and PLAIN, checked against a user table; a wrong
 * password fails with "Authentication failed.", code 18, as on a real server) and the collection
 * commands (insert, find, count, getMore, killCursors) on the admin database.
 * The data folder holds users.txt (user TAB password a line; an empty user is allowed) and
 * &lt;database&gt;.&lt;collection&gt;.json files (one JSON document a line), loaded at the start.
 *
 * Usage: MongoStandIn [port [dataFolder]] (defaults 27018 and stubs/data/mongodb)
 */
public class MongoStandIn extends MemoryBackend {
    private static final List<String> ADMIN_COLLECTION_COMMANDS = Arrays.asList("insert", "find", "count", "getMore", "killCursors");
    private static final int ITERATIONS = 4096;

    private final Map<String, String> users = new HashMap<String, String>();
    /**
     * Per connection: the SCRAM exchange in progress (user, client-first-bare, server-first), then
     * (user) once the proof is checked, until the client's last message.
     */
    private final Map<Channel, String[]> conversations = new ConcurrentHashMap<Channel, String[]>();

    public MongoStandIn(File folder) throws Exception {
        for (String line : Files.readAllLines(new File(folder, "users.txt").toPath(), StandardCharsets.UTF_8)) {
            String[] fields = line.split("\t", 2);
            if (fields.length == 2) {
                users.put(fields[0], fields[1]);
            }
        }
        File[] files = folder.listFiles((dir, name) -> name.endsWith(".json") && name.indexOf('.') < name.length() - 5);
        for (File file : files == null ? new File[0] : files) {
            String name = file.getName().substring(0, file.getName().length() - 5);
            List<Document> documents = new ArrayList<Document>();
            for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                if (line.trim().length() > 0) {
                    Document document = new Document("_id", new ObjectId());
                    document.putAll(org.bson.Document.parse(line));
                    documents.add(document);
                }
            }
            resolveDatabase(name.substring(0, name.indexOf('.'))).createCollectionOrThrowIfExists(name.substring(name.indexOf('.') + 1)).insertDocuments(documents);
        }
    }

    /** Starts a server on 127.0.0.1 and the port with the data of the folder. */
    public static MongoServer start(int port, File folder) throws Exception {
        MongoServer server = new MongoServer(new MongoStandIn(folder));
        server.bind("127.0.0.1", port);
        return server;
    }

    @Override
    public Document handleCommand(Channel channel, String database, String command, Document query) {
        if (command.equalsIgnoreCase("saslStart")) {
            return saslStart(channel, query);
        }
        if (command.equalsIgnoreCase("saslContinue")) {
            return saslContinue(channel, query);
        }
        if (database.equals("admin") && ADMIN_COLLECTION_COMMANDS.contains(command)) {
            return resolveDatabase(database).handleCommand(channel, command, query, this::resolveDatabase, oplog);
        }
        return super.handleCommand(channel, database, command, query);
    }

    private Document saslStart(Channel channel, Document query) {
        String mechanism = String.valueOf(query.get("mechanism"));
        String payload = payload(query);
        if (mechanism.equals("PLAIN")) {
            String[] fields = payload.split("\u0000", -1);
            if (fields.length != 3 || !fields[2].equals(users.get(fields[1]))) {
                return failed();
            }
            return reply(true, "");
        }
        if (!mechanism.equals("SCRAM-SHA-1") || !payload.startsWith("n,")) {
            return new Document("ok", 0.0).append("errmsg", "Received authentication for mechanism " + mechanism + " which is not enabled")
                    .append("code", 334).append("codeName", "MechanismUnavailable");
        }
        String clientFirstBare = payload.substring(payload.indexOf(',', 2) + 1);
        String user = attribute(clientFirstBare, "n").replace("=2C", ",").replace("=3D", "=");
        if (!users.containsKey(user)) {
            return failed();
        }
        byte[] salt = new byte[16];
        byte[] nonce = new byte[18];
        SecureRandom random = new SecureRandom();
        random.nextBytes(salt);
        random.nextBytes(nonce);
        String serverFirst = "r=" + attribute(clientFirstBare, "r") + Base64.getEncoder().encodeToString(nonce)
                + ",s=" + Base64.getEncoder().encodeToString(salt) + ",i=" + ITERATIONS;
        conversations.put(channel, new String[]{user, clientFirstBare, serverFirst});
        return reply(false, serverFirst);
    }

    private Document saslContinue(Channel channel, Document query) {
        String[] conversation = conversations.remove(channel);
        String payload = payload(query);
        if (conversation == null) {
            return failed();
        }
        if (conversation.length == 1) {
            return reply(true, "");
        }
        try {
            String withoutProof = payload.substring(0, payload.indexOf(",p="));
            if (!attribute(withoutProof, "r").equals(attribute(conversation[2], "r"))) {
                return failed();
            }
            String authMessage = conversation[1] + "," + conversation[2] + "," + withoutProof;
            byte[] saltedPassword = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(new PBEKeySpec(
                    md5Hex(conversation[0] + ":mongo:" + users.get(conversation[0])).toCharArray(),
                    Base64.getDecoder().decode(attribute(conversation[2], "s")), ITERATIONS, 160)).getEncoded();
            byte[] storedKey = MessageDigest.getInstance("SHA-1").digest(hmac(saltedPassword, "Client Key"));
            byte[] clientKey = Base64.getDecoder().decode(attribute(payload, "p"));
            byte[] signature = hmac(storedKey, authMessage);
            for (int i = 0; i < clientKey.length && i < signature.length; i++) {
                clientKey[i] ^= signature[i];
            }
            if (!MessageDigest.isEqual(MessageDigest.getInstance("SHA-1").digest(clientKey), storedKey)) {
                return failed();
            }
            conversations.put(channel, new String[]{conversation[0]});
            return reply(false, "v=" + Base64.getEncoder().encodeToString(hmac(hmac(saltedPassword, "Server Key"), authMessage)));
        } catch (Exception e) {
            return failed();
        }
    }

    /** The reply of a real server to a failed login. */
    private static Document failed() {
        return new Document("ok", 0.0).append("errmsg", "Authentication failed.").append("code", 18).append("codeName", "AuthenticationFailed");
    }

    private static Document reply(boolean done, String payload) {
        return new Document("conversationId", 1).append("done", done)
                .append("payload", new BinData(payload.getBytes(StandardCharsets.UTF_8))).append("ok", 1.0);
    }

    private static String payload(Document query) {
        Object payload = query.get("payload");
        byte[] bytes = payload instanceof BinData ? ((BinData) payload).getData() : payload instanceof byte[] ? (byte[]) payload : new byte[0];
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /** The value of "name=" in a SCRAM message of comma-separated attributes; "" when absent. */
    private static String attribute(String message, String name) {
        for (String part : message.split(",")) {
            if (part.startsWith(name + "=")) {
                return part.substring(name.length() + 1);
            }
        }
        return "";
    }

    private static byte[] hmac(byte[] key, String text) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(key, "HmacSHA1"));
        return mac.doFinal(text.getBytes(StandardCharsets.UTF_8));
    }

    private static String md5Hex(String text) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 27018;
        start(port, new File(args.length > 1 ? args[1] : "stubs/data/mongodb"));
        System.out.println("MongoDB stand-in on 127.0.0.1:" + port);
        Thread.currentThread().join();
    }
}
