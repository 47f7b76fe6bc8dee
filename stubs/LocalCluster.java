/*
 * A local stand-in for an HDFS cluster with Kerberos, to try the connector against. It hands on to
 * hadoop-minicluster's MiniDFSCluster (a real NameNode and DataNode) and hadoop-minikdc's MiniKdc
 * (a real KDC), from the jars that `mvn -B package` copies to target/test-lib.
 *
 *   java -cp 'target/test-lib/*' stubs/LocalCluster.java WORK_FOLDER LOCAL_FOLDER [PORT]
 *
 * It puts LOCAL_FOLDER into HDFS as /data, makes a principal svc whose keytab it writes into
 * WORK_FOLDER, lets svc impersonate any user, writes a core-site.xml for the keytab modes, and runs
 * until stopped.
 */
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hdfs.MiniDFSCluster;
import org.apache.hadoop.minikdc.MiniKdc;
import org.apache.log4j.Level;
import org.apache.log4j.LogManager;

public class LocalCluster {
    public static void main(String[] args) throws Exception {
        LogManager.getRootLogger().setLevel(Level.WARN);
        File work = new File(args[0]).getAbsoluteFile();
        int port = args.length > 2 ? Integer.parseInt(args[2]) : 9000;
        String uri = "hdfs://localhost:" + port;

        File kdcFolder = new File(work, "kdc");
        kdcFolder.mkdirs();
        MiniKdc kdc = new MiniKdc(MiniKdc.createConf(), kdcFolder);
        kdc.start();
        File keytab = new File(work, "svc.keytab");
        kdc.createPrincipal(keytab, "svc");

        Configuration conf = new Configuration();
        conf.set("hadoop.proxyuser.svc.hosts", "*");
        conf.set("hadoop.proxyuser.svc.groups", "*");
        conf.set(MiniDFSCluster.HDFS_MINIDFS_BASEDIR, new File(work, "dfs").getPath());
        MiniDFSCluster cluster = new MiniDFSCluster.Builder(conf).nameNodePort(port).build();
        cluster.getFileSystem().copyFromLocalFile(new Path(new File(args[1]).getAbsolutePath()), new Path("/data"));

        Configuration coreSite = new Configuration(false);
        coreSite.set("fs.defaultFS", uri);
        coreSite.set("hadoop.security.authentication", "kerberos");
        coreSite.set("ipc.client.fallback-to-simple-auth-allowed", "true");
        File coreSiteFile = new File(work, "core-site.xml");
        try (OutputStream out = new FileOutputStream(coreSiteFile)) {
            coreSite.writeXml(out);
        }

        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            cluster.shutdown();
            kdc.stop();
        }));
        System.out.println("HDFS:       " + uri);
        System.out.println("principal:  svc@" + kdc.getRealm());
        System.out.println("keytab:     " + keytab);
        System.out.println("krb5.conf:  " + kdc.getKrb5conf());
        System.out.println("core-site:  " + coreSiteFile);
        Thread.currentThread().join();
    }
}
