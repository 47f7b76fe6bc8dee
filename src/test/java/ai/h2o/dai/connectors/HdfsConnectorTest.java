/*
 * Tests the connector end to end by starting it as a child JVM, writing JSON request lines to its
 * stdin and parsing the JSON replies, separated by blank lines, from its stdout. startCluster
 * starts one MiniKdc and one MiniDFSCluster for the whole class and shares them through static
 * fields. Each test builds lines with request(), sends them through run(), and checks replies
 * directly, through error(), or, for copies, through the progress file that status() reads. The
 * cluster holds three files of known byte sizes under /data, so tests can assert exact names,
 * sizes and totals.
 */
package ai.h2o.dai.connectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.ProcessBuilder.Redirect;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hdfs.DFSTestUtil;
import org.apache.hadoop.hdfs.MiniDFSCluster;
import org.apache.hadoop.minikdc.MiniKdc;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the connector as its own process against a MiniDFSCluster, with a MiniKdc for the keytab mode.
 */
public class HdfsConnectorTest {

    /**
     * As a class rule the folder already exists when startCluster runs and is deleted only after
     * stopCluster, so the KDC and DFS folders live under it.
     */
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    private static MiniKdc kdc;
    private static MiniDFSCluster cluster;
    /**
     * Has no trailing slash; tests append paths such as "/data/" to it.
     */
    private static String uri;
    private static File keytab;
    private static File otherKeytab;
    /**
     * Turns on Kerberos for the client but allows fallback to simple auth, which the cluster needs
     * because it is built without security settings.
     */
    private static File kerberosCoreSite;
    private static String principal;

    @BeforeClass
    public static void startCluster() throws Exception {
        // The KDC must be running before principals can be created, and its krb5.conf is passed to
        // every child JVM in run().
        kdc = new MiniKdc(MiniKdc.createConf(), tmp.newFolder("kdc"));
        kdc.start();
        keytab = new File(tmp.getRoot(), "svc.keytab");
        otherKeytab = new File(tmp.getRoot(), "other.keytab");
        // The keytab for "other" is later paired with principal svc, so that login fails; this
        // gives the negative case of both keytab tests.
        kdc.createPrincipal(keytab, "svc");
        kdc.createPrincipal(otherKeytab, "other");
        principal = "svc@" + kdc.getRealm();
        kerberosCoreSite = new File(tmp.getRoot(), "kerberos-core-site.xml");
        writeCoreSite(kerberosCoreSite, "hadoop.security.authentication", "kerberos",
            "ipc.client.fallback-to-simple-auth-allowed", "true");
        Configuration conf = new Configuration();
        // Lets svc impersonate any user from any host; no such entry exists for eve, so her
        // impersonation request is refused.
        conf.set("hadoop.proxyuser.svc.hosts", "*");
        conf.set("hadoop.proxyuser.svc.groups", "*");
        conf.set(MiniDFSCluster.HDFS_MINIDFS_BASEDIR, tmp.newFolder("dfs").getPath());
        cluster = new MiniDFSCluster.Builder(conf).build();
        uri = "hdfs://localhost:" + cluster.getNameNodePort();
        // Byte sizes are 10, 6 and 15, so the sub folder totals 21; the tests assert these
        // numbers.
        DFSTestUtil.writeFile(cluster.getFileSystem(), new Path("/data/a.txt"), "first file");
        DFSTestUtil.writeFile(cluster.getFileSystem(), new Path("/data/sub/b.txt"), "second");
        DFSTestUtil.writeFile(cluster.getFileSystem(), new Path("/data/sub/c.txt"), "third file here");
    }

    @AfterClass
    public static void stopCluster() {
        cluster.shutdown();
        kdc.stop();
    }

    @Test
    public void lsListsFilesAndFolders() throws Exception {
        File confFolder = tmp.newFolder();
        writeCoreSite(new File(confFolder, "core-site.xml"), "fs.defaultFS", uri);
        // The second request gives a bare path plus the folder holding core-site.xml, so the
        // connector must resolve it through fs.defaultFS; both forms must yield the same full-URI
        // entries.
        List<JsonObject> replies = run(
            request("ls", "srcPath", uri + "/data/"),
            request("ls", "srcPath", "/data/", "coreSiteXmlPath", confFolder.getPath()));

        assertEquals(2, replies.size());
        for (JsonObject reply : replies) {
            assertTrue(reply.toString(), reply.get("success").getAsBoolean());
            Set<String> entries = new HashSet<>();
            for (var file : reply.getAsJsonObject("payload").getAsJsonArray("fileList")) {
                JsonObject f = file.getAsJsonObject();
                entries.add(f.get("name").getAsString() + " " + f.get("type").getAsString() + " " + f.get("size").getAsString());
            }
            // The listing is one level deep: sub/ shows as type d with size 0 and a trailing
            // slash, and b.txt and c.txt do not appear.
            assertEquals(Set.of(uri + "/data/a.txt f 10", uri + "/data/sub/ d 0"), entries);
        }
    }

    @Test
    public void cpCopiesAFileAndWritesItsProgress() throws Exception {
        File tmpFolder = tmp.newFolder();
        // The key folder is created beforehand because the status file is read from
        // tmpFolder/key/.
        new File(tmpFolder, "k1").mkdir();
        File dst = new File(tmp.getRoot(), "a-copy.txt");
        List<JsonObject> replies = run(request("cp", "srcPath", uri + "/data/a.txt", "dstPath", dst.getPath(),
            "key", "k1", "tmpFolderPath", tmpFolder.getPath()));

        assertEquals(1, replies.size());
        assertTrue(replies.get(0).get("success").getAsBoolean());
        assertEquals("first file", Files.readString(dst.toPath()));
        // 10 is the length of "first file".
        assertEquals(10, status(tmpFolder, "k1").get("totalCurrFileSize").getAsLong());
    }

    @Test
    public void cpCopiesEachFileOfAFolder() throws Exception {
        File tmpFolder = tmp.newFolder();
        new File(tmpFolder, "k2").mkdir();
        new File(tmpFolder, "k2b").mkdir();
        File dst = tmp.newFolder();
        File dstOfPathWithoutSlash = tmp.newFolder();
        // The source is given with and without a trailing slash; both must put b.txt and c.txt
        // directly into their destination, not into a sub folder.
        List<JsonObject> replies = run(request("cp", "srcPath", uri + "/data/sub/", "dstPath", dst.getPath(),
            "key", "k2", "tmpFolderPath", tmpFolder.getPath()),
            request("cp", "srcPath", uri + "/data/sub", "dstPath", dstOfPathWithoutSlash.getPath(),
            "key", "k2b", "tmpFolderPath", tmpFolder.getPath()));

        assertEquals(2, replies.size());
        for (File folder : List.of(dst, dstOfPathWithoutSlash)) {
            assertEquals("second", Files.readString(new File(folder, "b.txt").toPath()));
            assertEquals("third file here", Files.readString(new File(folder, "c.txt").toPath()));
        }
        JsonObject status = status(tmpFolder, "k2");
        // 21 = 6 for b.txt + 15 for c.txt.
        assertEquals(21, status.get("totalCurrFileSize").getAsLong());
        Set<String> perFile = new HashSet<>();
        for (var file : status.getAsJsonArray("listFileStatus")) {
            JsonObject f = file.getAsJsonObject();
            perFile.add(f.get("src").getAsString() + " " + f.get("curFileSize").getAsLong());
        }
        assertEquals(Set.of(uri + "/data/sub/b.txt 6", uri + "/data/sub/c.txt 15"), perFile);
    }

    @Test
    public void errorsAreRepliedAndTheProcessGoesOnUntilQuit() throws Exception {
        File tmpFolder = tmp.newFolder();
        new File(tmpFolder, "k3").mkdir();
        // The null coreSiteXmlPath becomes a JSON null, replacing the blank default. The ls after
        // quit must get no reply, which the count of 6 checks: mv error, syntax error, and two
        // replies for each cp.
        List<JsonObject> replies = run(
            request("mv", "srcPath", uri + "/data/"),
            "not json",
            request("cp", "srcPath", uri + "/data/missing.txt", "dstPath", tmpFolder.getPath() + "/m",
                "key", "k3", "tmpFolderPath", tmpFolder.getPath()),
            request("cp", "srcPath", uri + "/data/a.txt", "dstPath", tmpFolder.getPath() + "/a",
                "key", "k3", "tmpFolderPath", tmpFolder.getPath(), "coreSiteXmlPath", null),
            "quit",
            request("ls", "srcPath", uri + "/data/"));

        assertEquals(6, replies.size());
        JsonObject mv = error(replies.get(0));
        assertEquals("UnsupportedOperationException", mv.get("error_type").getAsString());
        assertEquals("arg mv not supported, please use ls/cp", mv.get("error_message").getAsString());
        assertEquals("JsonSyntaxException", error(replies.get(1)).get("error_type").getAsString());
        // Each cp reply comes as soon as its thread starts; its failure follows as a reply of its own.
        Set<String> cpFailures = new HashSet<>();
        // The two cp requests run on their own threads, so their start and failure replies can
        // interleave in any order; failures are gathered into a set instead of read by index.
        for (JsonObject reply : replies.subList(2, 6)) {
            if (!reply.get("success").getAsBoolean()) {
                cpFailures.add(error(reply).get("error_type").getAsString() + " " + error(reply).get("error_message"));
            }
        }
        assertEquals(2, cpFailures.size());
        assertTrue(cpFailures.toString(), cpFailures.stream().anyMatch(f -> f.startsWith("FileNotFoundException") && f.contains("missing.txt")));
        assertTrue(cpFailures.toString(), cpFailures.stream().anyMatch(f -> f.startsWith("NullPointerException")));
    }

    @Test
    public void keytabLogsInAsItsPrincipal() throws Exception {
        // The first request uses svc's own keytab; the second pairs principal svc with other's
        // keytab and must fail to log in.
        List<JsonObject> replies = run(
            request("ls", "authType", "keytab", "srcPath", uri + "/data/", "appUser", principal,
                "keyTabPath", keytab.getPath(), "coreSiteXmlPath", kerberosCoreSite.getPath()),
            request("ls", "authType", "keytab", "srcPath", uri + "/data/", "appUser", principal,
                "keyTabPath", otherKeytab.getPath(), "coreSiteXmlPath", kerberosCoreSite.getPath()));

        assertEquals(2, replies.size());
        assertTrue(replies.get(0).toString(), replies.get(0).get("success").getAsBoolean());
        assertEquals(2, replies.get(0).getAsJsonObject("payload").getAsJsonArray("fileList").size());
        assertEquals("KerberosAuthException", error(replies.get(1)).get("error_type").getAsString());
    }

    @Test
    public void keytabImpersonationActsForTheUserWhenTheClusterAllowsIt() throws Exception {
        // With no keytab and a blank core-site, the cluster uses simple auth and takes appUser as
        // the real user; svc is an allowed proxy, eve is not.
        List<JsonObject> replies = run(
            request("ls", "authType", "keytabImpersonation", "srcPath", uri + "/data/", "appUser", "svc", "user", "bob"),
            request("ls", "authType", "keytabImpersonation", "srcPath", uri + "/data/", "appUser", "eve", "user", "bob"));

        assertEquals(2, replies.size());
        assertTrue(replies.get(0).toString(), replies.get(0).get("success").getAsBoolean());
        assertEquals(2, replies.get(0).getAsJsonObject("payload").getAsJsonArray("fileList").size());
        assertTrue(error(replies.get(1)).get("error_message").getAsString().contains("not allowed to impersonate"));

        // With Kerberos on, the real user logs in from the keytab.
        replies = run(
            request("ls", "authType", "keytabImpersonation", "srcPath", uri + "/data/", "appUser", principal, "user", "bob",
                "keyTabPath", keytab.getPath(), "coreSiteXmlPath", kerberosCoreSite.getPath()),
            request("ls", "authType", "keytabImpersonation", "srcPath", uri + "/data/", "appUser", principal, "user", "bob",
                "keyTabPath", otherKeytab.getPath(), "coreSiteXmlPath", kerberosCoreSite.getPath()));

        assertEquals(2, replies.size());
        assertTrue(replies.get(0).toString(), replies.get(0).get("success").getAsBoolean());
        assertEquals("KerberosAuthException", error(replies.get(1)).get("error_type").getAsString());
    }

    /** A request line: command, then key-value pairs; authType noauth and a blank coreSiteXmlPath unless given. */
    private static String request(String command, String... keyValues) {
        // The defaults are added first so that later pairs with the same key replace them. A null
        // value becomes a JSON null, and an odd number of keyValues throws.
        JsonObject request = new JsonObject();
        request.addProperty("command", command);
        request.addProperty("authType", "noauth");
        request.addProperty("coreSiteXmlPath", "");
        for (int i = 0; i < keyValues.length; i += 2) {
            request.addProperty(keyValues[i], keyValues[i + 1]);
        }
        return request.toString();
    }

    /** Starts the connector, sends the lines and closes its stdin, checks that it exits 0 and returns its replies. */
    private static List<JsonObject> run(String... lines) throws Exception {
        // The child uses the test's own JDK and classpath and the MiniKdc's krb5.conf. Its stderr
        // is inherited so connector logs appear in test output; stdout stays piped for the
        // replies.
        Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
            "-Djava.security.krb5.conf=" + kdc.getKrb5conf(), "-cp", System.getProperty("java.class.path"),
            HdfsConnector.class.getName()).redirectError(Redirect.INHERIT).start();
        // Closing stdin gives the child end of input; requests without "quit" rely on this to let
        // the process exit.
        try (OutputStream stdin = process.getOutputStream()) {
            stdin.write((String.join("\n", lines) + "\n").getBytes(StandardCharsets.UTF_8));
        }
        // Waits at most 60 seconds, then kills a hung child before the assertion fails so it does
        // not outlive the test.
        boolean exited = process.waitFor(60, TimeUnit.SECONDS);
        if (!exited) {
            process.destroyForcibly();
        }
        assertTrue("exits when its stdin closes", exited);
        assertEquals(0, process.exitValue());
        String stdout = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        List<JsonObject> replies = new ArrayList<>();
        // Each reply is one JSON object followed by a blank line; split drops trailing empty
        // strings, so a final separator adds no empty reply.
        for (String reply : stdout.split("\n\n")) {
            replies.add(JsonParser.parseString(reply).getAsJsonObject());
        }
        return replies;
    }

    /** The error member of a reply that failed. */
    private static JsonObject error(JsonObject reply) {
        // Asserting failure first gives a readable message, including the reply, instead of a null
        // error member.
        assertFalse(reply.toString(), reply.get("success").getAsBoolean());
        return reply.getAsJsonObject("error");
    }

    private static JsonObject status(File tmpFolder, String key) throws IOException {
        // The status file sits at tmpFolder/key/key_download_status.tmp, for example
        // k2/k2_download_status.tmp.
        return JsonParser.parseString(Files.readString(new File(tmpFolder, key + "/" + key + "_download_status.tmp").toPath())).getAsJsonObject();
    }

    private static void writeCoreSite(File file, String... keyValues) throws IOException {
        // false loads no default resources, so the written XML holds only the given pairs.
        Configuration conf = new Configuration(false);
        for (int i = 0; i < keyValues.length; i += 2) {
            conf.set(keyValues[i], keyValues[i + 1]);
        }
        try (OutputStream out = new FileOutputStream(file)) {
            conf.writeXml(out);
        }
    }
}
