/*
 * A line-driven service reads one JSON request per stdin line and answers each with a JSON object
 * on the original stdout, followed by a blank line. For "ls", main resolves the auth mode, gets a
 * Hadoop FileSystem through getFileSystem and replies with the listing. For "cp", it starts a
 * background thread that calls copyToLocal and replies at once. copyToLocal first writes a JSON
 * progress file under tmpFolderPath/key, then streams each file to local disk, and
 * downloadFileInStream keeps that file's byte counts current through updateProgressFile. UGI login
 * state is process-wide, so every request and every copy thread shares it.
 */
package ai.h2o.dai.connectors;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URI;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.security.UserGroupInformation;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HdfsConnector {

    private static final Logger logger = LoggerFactory.getLogger(HdfsConnector.class);

    /**
     * Keys of the error map built by createErrorMsg and sent as the "error" field of a reply.
     */
    private static final String ERROR_TYPE = "error_type";
    private static final String ERROR_MESSAGE = "error_message";
    private static final String STACK_TRACE = "stack_trace";

    /**
     * Chosen by getAuthType from the request string; each value selects one branch of
     * getFileSystem.
     */
    public enum Auth {
        PRINCIPAL, KEYTAB, KEYTAB_WITH_IMPERSONATION, NOAUTH
    }

    /**
     * When non-null, getConf returns this and ignores its folder argument.
     */
    private Configuration hdfsConf = null;

    /**
     * Ingest data from HDFS.
     * It reads JSON representing input data parameters from standard input (stdin),
     * and writes error information and status information to standard output (stdout).
     *
     * @param args Command-line arguments (not used).
     */
    public static void main(String[] args) {
        Scanner scanner = new Scanner(System.in);
        // System.out is diverted before anything prints, so stray writes never mix into the reply
        // stream; replies go only through the returned console.
        PrintStream console = captureStdout();
        HdfsConnector conn;

        while (true) {
            if (scanner.hasNext()) {
                String line = scanner.nextLine();
                // Only a line reading exactly "quit", or the end of stdin, ends the loop. Every other
                // line is treated as one JSON request.
                if (line.equals("quit")) {
                    break;
                }

                // Each request gets a fresh connector, so no state carries over between requests.
                conn = new HdfsConnector();
                try {
                    String argsJson = line.trim();

                    Gson gson = new Gson();

                    // Parse JSON input.
                    logger.debug(String.format("Received input %s", argsJson));
                    // Request fields arrive as one flat JSON object, e.g.
                    // {"command":"ls","srcPath":"/data/","authType":"noauth","coreSiteXmlPath":""}.
                    HashMap<String, String> jsonObject = gson.fromJson(argsJson, new TypeToken<HashMap<String, Object>>() {}.getType());
                    
                    
                    String coreSiteXMLPath = jsonObject.get("coreSiteXmlPath");
                    String keyTabPath = jsonObject.get("keyTabPath");
                    String argCommand = jsonObject.get("command");
                    String argAuthType = jsonObject.get("authType");
                    String user = jsonObject.get("user");
                    String appUser = jsonObject.get("appUser");
                    String src = jsonObject.get("srcPath");
                    String dst = jsonObject.get("dstPath");
                    // key and tmpFolderPath only locate the progress file for cp; absent ones
                    // default to "".
                    String key = jsonObject.containsKey("key") ? jsonObject.get("key") : "";
                    String tmpFolderPath = jsonObject.containsKey("tmpFolderPath") ? jsonObject.get("tmpFolderPath") : "";
                    // The authType field must be present, since getAuthType lowercases it.
                    Auth authType = conn.getAuthType(argAuthType);
                    
                    Map<String, Object> payload = new HashMap<String, Object>();
                    
                	// based on the command received, perform HDFS commands
                    switch (argCommand) {
                        case "ls":
                            // get list of files based on source path
                            logger.debug("Executing ls: src=" + src);
                        	// The reply payload has the form
                        	// {"fileList":[{"name":...,"type":...,"size":...}]}.
                        	payload.put("fileList", conn.ls(src, authType, user, appUser, coreSiteXMLPath, keyTabPath));
                            conn.printResponse(console, conn.getPayload(true, null, payload));
                            break;
                        case "cp":
                            // copy files/file from source path to destination path
                        	logger.debug(String.format("Executing cp: src=%s dst=%s", src, dst));
                            // The cp reply is sent as soon as the thread starts, before any
                            // byte is copied. A later failure arrives as a separate error
                            // response, and progress is read from the status file.
                            Thread thread = new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    // The thread uses its own connector and shares only the
                                    // console with the main loop.
                                    HdfsConnector conn = new HdfsConnector();
                                    try {
                                        conn.copyToLocal(src, dst, authType, user, appUser, coreSiteXMLPath, keyTabPath, key, tmpFolderPath);
                                    }  catch (HdfsFileNotFoundException|IOException|RuntimeException e) {
                                        conn.printError(console, e);
                                    }
                                }
                            });

                            thread.start();
                            // The main loop goes on reading the next request while this copy runs.
                            conn.printResponse(console, conn.getPayload(true, null, null));
                            break;
                        default:
                            // This lands in the generic handler below, so the reply carries this message.
                            throw new UnsupportedOperationException("arg "+argCommand+" not supported, please use ls/cp");
                    }
                } catch (FileNotFoundException e) {
                    // The specific handlers sit above the IOException one because
                    // FileNotFoundException and UnknownHostException are IOException subclasses;
                    // otherwise they would never be reached.
                    conn.printError(console, "Unable to locate file in the location, please check your URL", e);
                } catch (UnknownHostException e) {
                    conn.printError(console, "Unable to reach URL, please check your hdfs file path or connectivity", e);
                } catch (IllegalArgumentException e) {
                    // Covers malformed paths as well, since URI.create throws
                    // IllegalArgumentException on bad syntax.
                    conn.printError(console, "Unable to reach URL, please check your hdfs file path or connectivity", e);
                } catch (IOException e) {
                    conn.printError(console, e);
                } catch (Exception e) {
                    // Also reports the UnsupportedOperationException from an unknown command,
                    // carrying its own message.
                    conn.printError(console, e);
                }
            } else {
                break;
            }
        }
    }

    /**
     * print error to console
     */
    public final void printError(PrintStream console, Exception e) {
        // The reply message is the exception's own message.
        printError(console, e.getMessage(), e);
    }

    /**
     * print error to console
     */
    public final void printError(PrintStream console, String msg, Exception e) {
        logger.debug(msg, e);
        // The reply has success false, the error map, and no payload.
        printResponse(console, getPayload(false, createErrorMsg(msg, e), null));
    }

    /**
     * print to console
     */
    public void printResponse(PrintStream console, String response) {
        // The lock is on the console, which every caller shares, while System.out is swapped.
        // This keeps replies from the main loop and from cp threads from interleaving. The empty
        // line after each reply separates responses.
        synchronized (console) {
            // System.out is still the capture stream from captureStdout here; it is saved so it
            // can be put back afterwards.
            PrintStream captured = System.out;
            System.setOut(console);
            System.out.println(response);
            System.out.println();
            System.setOut(captured);
        }
    }

    /**
     * map the auth type argument to an Auth value, defaulting to NOAUTH
     */
    public Auth getAuthType(String argAuthType) {
        Auth authType;
        // Matching ignores case, so "KeyTab" gives KEYTAB; any unknown value such as "kerberos"
        // falls back to NOAUTH.
        switch (argAuthType.toLowerCase()) {
            case "principal":
                authType = Auth.PRINCIPAL;
                break;
            case "keytab":
                authType = Auth.KEYTAB;
                break;
            case "keytabimpersonation":
                authType = Auth.KEYTAB_WITH_IMPERSONATION;
                break;
            case "noauth":
                authType = Auth.NOAUTH;
                break;
            default:
                authType = Auth.NOAUTH;
                break;
        }
        return authType;
    }

    /**
     * Create the JSON response with success flag, error and payload
     */
    public String getPayload(Boolean successFlag, Map<String, String>  errorMessage, Map<String, Object> kv) {
        JsonObject jsonObject = new JsonObject();
        JsonElement jsonPayloadElement = null;

        Gson gson = new Gson();
        // With kv null, the payload element stays null.
        if (kv != null) {
        	jsonPayloadElement = gson.toJsonTree(kv);
        }
        jsonObject.addProperty("success", successFlag);
        // errorMessage is null for success replies.
        jsonObject.add("error", gson.toJsonTree(errorMessage));
        jsonObject.add("payload", jsonPayloadElement);

        return gson.toJson(jsonObject);
    }

    /**
     * get hadoop file system handle with kerberos principal
     */
    public FileSystem getFileSystemWithPrincipal(String path, String coreSiteXMLPath) throws IOException {
        // The security settings must reach UGI, which then logs in from the ticket cache of a kinit.
        UserGroupInformation.setConfiguration(getConf(coreSiteXMLPath));
        // getConf is called twice, so UGI and the handle each get a fresh Configuration built from
        // the same files.
        return FileSystem.get(URI.create(path), getConf(coreSiteXMLPath));
    }

    /**
     * get hadoop file system handle with keytab
     */
    public FileSystem getFileSystemWithKeyTab(String path, String principalUser, String coreSiteXMLPath, String keyTabPath) throws IOException {
        UserGroupInformation.setConfiguration(getConf(coreSiteXMLPath));
        // The keytab login replaces the process-wide login user, so later handles in any thread
        // run as this principal.
        UserGroupInformation.loginUserFromKeytab(principalUser, keyTabPath);
        return FileSystem.get(URI.create(path), getConf(coreSiteXMLPath));
    }

    /**
     * get hadoop file system handle with impersonation
     */
    public FileSystem getFileSystemWithImpersonation(String path, String appPrincipal, String user, String coreSiteXMLPath, String keyTabPath) throws IOException {
        UserGroupInformation.setConfiguration(getConf(coreSiteXMLPath));
        // appPrincipal is the real user, logged in from the keytab on a secured cluster, and user is
        // the one impersonated. The proxy becomes the process-wide login user.
        UserGroupInformation ugi = UserGroupInformation.isSecurityEnabled()
            ? UserGroupInformation.loginUserFromKeytabAndReturnUGI(appPrincipal, keyTabPath)
            : UserGroupInformation.createRemoteUser(appPrincipal);
        ugi = UserGroupInformation.createProxyUser(user, ugi);
        UserGroupInformation.setLoginUser(ugi);
        return FileSystem.get(URI.create(path), getConf(coreSiteXMLPath));
    }

    /**
     * get hadoop file system handle in non secured cluster
     */
    public FileSystem getFileSystemWithoutAuth(String path, String coreSiteXMLPath) throws IOException {
        // No login happens here, so the handle runs as whatever UGI user is current.
        return FileSystem.get(URI.create(path), getConf(coreSiteXMLPath));
    }

    /**
     * get hadoop file system handle with specified auth parameters
     */
    public FileSystem getFileSystem(String path, Auth authType, String appUser, String user, String coreSiteXMLPath, String keyTabPath) throws IOException {
        // Callers pass appUser before user. KEYTAB uses appUser as the principal, impersonation
        // uses appUser as the real user and user as the proxy, and PRINCIPAL and NOAUTH ignore
        // both users and the keytab.
        FileSystem fileSystem;
        try {
            switch (authType) {
                case PRINCIPAL:
                    fileSystem = getFileSystemWithPrincipal(path, coreSiteXMLPath);
                    break;
                case KEYTAB:
                    fileSystem = getFileSystemWithKeyTab(path, appUser, coreSiteXMLPath, keyTabPath);
                    break;
                case KEYTAB_WITH_IMPERSONATION:
                    fileSystem = getFileSystemWithImpersonation(path, appUser, user, coreSiteXMLPath, keyTabPath);
                    break;
                case NOAUTH:
                    fileSystem = getFileSystemWithoutAuth(path, coreSiteXMLPath);
                    break;                
                default:
                    fileSystem = null;
                    break;
            }
        } catch (IOException e) {
            // The error is logged here and rethrown, so the caller still reports it.
            logger.error(e.getMessage(), e);
            throw e;
        }
        return fileSystem;
    }

    /**
     * get array list of files/folder in source path
     */
    public ArrayList<Map<String,String>> ls(String path, Auth authType, String user, String appUser, String coreSiteXMLPath, String keyTabPath) throws IOException {
    	ArrayList<Map<String,String>> fileList = new ArrayList<Map<String,String>>();
    	logger.debug("Attempting to get file system");
    	FileSystem fs = getFileSystem(path, authType, appUser, user, coreSiteXMLPath, keyTabPath);
    	logger.debug("Attempting to query hdfs with ls");
    	// "*" is appended to the raw path: "/data/" globs the folder's entries, while "/data" also
    	// matches siblings such as "/data2".
    	FileStatus[] status = fs.globStatus(new Path(path+"*"));
    	logger.debug("HDFS query successful");
    	for (FileStatus statusInstance : status) {
    		Map<String,String> file = new HashMap<String,String>();
    		String fileType;
    		// Directory names get a trailing "/", so a caller can tell them apart by name alone.
    		if (statusInstance.isDirectory()) {
    			fileType = "d";
    			file.put("name", statusInstance.getPath().toString()+"/");
    		} else {
    			fileType = "f";
    			file.put("name", statusInstance.getPath().toString());
    		}
        	file.put("type", fileType);
        	// Size is the length as a decimal string.
        	file.put("size", Long.toString(statusInstance.getLen()));
        	fileList.add(file);
    	}
    	return fileList;
    }

    /**
     * copy files/folders from source to destination
     */
    public Boolean copyToLocal(String src, String dst, Auth authType, String user, String appUser, String coreSiteXMLPath, String keyTabPath, String key, String tmpFolderPath)  throws IOException, HdfsFileNotFoundException{
        // get a hdfs file system based on url, parameters and authentication types
        logger.debug(String.format("Getting a file system for auth type %s", authType.toString()));
        // The handle is resolved from src's URI with the request's auth mode.
        FileSystem fs = getFileSystem(src, authType, appUser, user, coreSiteXMLPath, keyTabPath);
        logger.debug("File system handle received, now querying hdfs");
        
        Path pathSrc = new Path(src);

        // When src is a file, dst is the local target file; when src is a folder, dst is the local
        // folder that receives the entries.
        java.nio.file.Path pathDst = Paths.get(dst);
        // fails early if the source path does not exist; a folder is listed by its entries, as
        // "/data/" and not "/data", which also matches "/data2"
        if (fs.getFileStatus(pathSrc).isDirectory() && !src.endsWith("/")) {
            src = src + "/";
        }

        // create the progress file before downloading
        logger.debug("Creating a progress file");
        // updateProgressFile reads this file, so it must exist before any download starts; a
        // failure here aborts the copy before any byte is written.
        createProgressFile(fs, src, dst, authType, user, appUser, coreSiteXMLPath, keyTabPath, key, tmpFolderPath);

    	
    	if (fs.isFile(pathSrc)) {
    		// check that the file exists
    		if (fs.exists(pathSrc)) {
                downloadFileInStream(fs, src, pathDst, key, tmpFolderPath);
            } else {
                throw new HdfsFileNotFoundException("File "+src+"not found");
            }
    	} else if (fs.isDirectory(pathSrc)) {
    		// download each file/folder from source into destination
    		ArrayList<Map<String,String>> fileList = ls(src, authType, user, appUser, coreSiteXMLPath, keyTabPath);
    		for (Map<String,String> file : fileList) {
    			String fileName = file.get("name");
    			if (fs.exists(new Path(fileName))) {
    				File fo = new File(fileName);
    				// Each file keeps its base name, e.g. "/data/a.csv" copied into dst "/out"
    				// becomes "/out/a.csv".
    				java.nio.file.Path localFilePath = Paths.get(dst, fo.getName());
    				downloadFileInStream(fs, fileName, localFilePath, key, tmpFolderPath);
    	        }
    		}
    	} else {
    		throw new HdfsFileNotFoundException("File "+src+"not found");
    	}
        // Every failure throws, so true is the only return value.
        return true;
    }

    /**
     * Write the initial download progress file with request parameters and file sizes
     */
    private void createProgressFile( FileSystem fs, String src, String dst, Auth authType, String user,
                                     String appUser, String coreSiteXMLPath, String keyTabPath, String key, String tmpFolderPath) throws IOException{
        Path pathSrc = new Path(src);
        Gson gson = new GsonBuilder().create();
        ArrayList listFileStatus = new ArrayList();
        Map<String, Object> progressObject = new HashMap<>();
        // For example, tmpFolderPath "/tmp" and key "abc" give "/tmp/abc/abc_download_status.tmp".
        // The folder tmpFolderPath/key must already exist.
        String statsFilePath = Paths.get(tmpFolderPath, key, key + "_download_status.tmp").toString();
        Long totalFileSize = 0L;
        File statsFile = new File(statsFilePath);
        if (!statsFile.exists()){
            statsFile.createNewFile();
        }
        // FileWriter truncates any earlier content, so a reused key starts from zero.
        try (FileWriter statusFileWriter = new FileWriter(statsFile)) {
            progressObject.put("src", src);
            progressObject.put("dst", dst);
            progressObject.put("authTpe", authType.toString());
            progressObject.put("user", user);
            progressObject.put("appUser", appUser);
            progressObject.put("coreSiteXMLPath", coreSiteXMLPath);
            progressObject.put("keyTabPath", keyTabPath);
            progressObject.put("key", key);
            // Completion is written as 0 here, and updateProgressFile never changes it.
            progressObject.put("Completion", 0);

            if (fs.isFile(pathSrc)) {
                Long fileSize = fs.getFileStatus(pathSrc).getLen();
                progressObject.put("totalFileSize", fileSize);
                progressObject.put("totalCurrFileSize", 0L);
                Map<String, Object> fileStatus = new HashMap<>();
                fileStatus.put("src", src);
                fileStatus.put("fileSize", fileSize);
                fileStatus.put("curFileSize", 0L);
                listFileStatus.add(fileStatus);
                progressObject.put("listFileStatus", listFileStatus);
            } else if (fs.isDirectory(pathSrc)) {
                // This is the same listing copyToLocal downloads from, so each entry's src equals
                // the name later passed to updateProgressFile.
                ArrayList<Map<String, String>> fileList = ls(src, authType, user, appUser, coreSiteXMLPath, keyTabPath);
                for (Map<String, String> file : fileList) {
                    // The total sums lengths from getFileStatus, while each entry's fileSize keeps
                    // the string from ls.
                    Long fileSize = fs.getFileStatus(new Path(file.get("name"))).getLen();
                    totalFileSize += fileSize;
                    Map<String, Object> fileStatus = new HashMap<>();
                    fileStatus.put("src", file.get("name"));
                    fileStatus.put("fileSize", file.get("size"));
                    fileStatus.put("curFileSize", 0L);
                    listFileStatus.add(fileStatus);
                }
                progressObject.put("totalFileSize", totalFileSize);
                progressObject.put("totalCurrFileSize", 0L);
                progressObject.put("listFileStatus", listFileStatus);
            }

            if (!statsFile.exists()){
                statsFile.createNewFile();
            }

            String stringJson = gson.toJson(progressObject);
            statusFileWriter.write(stringJson);

        }catch (IOException e) {
            // The exception is wrapped with the status file path, keeping the cause.
            throw new IOException("IO Exception when creating progress file in path: "+ statsFilePath, e);
        }
    }

    /**
     * Method for updating progress file
     * @param src file src path
     * @param tmpFolderPath path to tmp file
     * @param currFileSize current status
     */
    private void updateProgressFile(String key, String src, String tmpFolderPath, Long currFileSize) throws IOException {
        FileWriter statusFileWriter = null;
        Gson gson = new Gson();
        String statsFilePath = Paths.get(tmpFolderPath, key, key + "_download_status.tmp").toString();

        try {
            File statsFile = new File(statsFilePath);
            // The update is a whole-file read, modify and rewrite.
            byte[] encoded = Files.readAllBytes(Paths.get(statsFilePath));
            String progressText =  new String(encoded);
            Map<String , Object> progressObj =  gson.fromJson(progressText, new TypeToken<HashMap<String, Object>>() {}.getType());

            // Gson reads JSON numbers into an Object map as Double, hence the Number.longValue()
            // conversion.
            Long totalCurrFileSize = ((Number) progressObj.get("totalCurrFileSize")).longValue();
            ArrayList listFileStatus = (ArrayList) progressObj.get("listFileStatus");
            for (Object fileStatusObj: listFileStatus ) {
                Map<String, Object> fileStatus = (Map) fileStatusObj;
                if (fileStatus.get("src").toString().equals(src)){
                    // currFileSize is a delta, not a running total, e.g. curFileSize 4096 plus
                    // 2048 gives 6144.
                    fileStatus.put("curFileSize", ((Number) fileStatus.get("curFileSize")).longValue() + currFileSize);
                    listFileStatus.set(listFileStatus.indexOf(fileStatusObj), fileStatus);
                }
            }

            // The total advances by the delta even when no entry matched src.
            Long newCurrFileSize = totalCurrFileSize+ currFileSize;
            progressObj.put("totalCurrFileSize", newCurrFileSize);
            progressObj.put("listFileStatus", listFileStatus);

            // A non-appending FileWriter replaces the whole file with the updated JSON.
            statusFileWriter = new FileWriter(statsFile);


            statusFileWriter.write(gson.toJson(progressObj));

        } catch (IOException e) {
            // The exception is rethrown naming the status file path.
            throw new IOException("IO Exception when creating progress file in path: " + statsFilePath);
        } finally {
            if (statusFileWriter != null) {
                // The writer is closed in finally, so it is released even when the write fails.
                statusFileWriter.close();
            }

        }
    }



    /**
     * download file in streams
     * @param fs
     * @param src
     * @param dstPath
     * @throws IOException
     */
    private void downloadFileInStream(FileSystem fs, String src, java.nio.file.Path dstPath, String key, String tmpFolderPath) throws IOException {
        Path srcPath = new Path(src);
        OutputStream fso = null;
        Long bytesDownloaded = 0L;
        // Copies in 1 KiB chunks.
        byte[] buf = new byte[1024];
        Integer len = 0;


        // A source that is not a file produces no output file and no progress update.
        if (fs.isFile(srcPath)) {
            try (FSDataInputStream inputStream = fs.open(srcPath)) {
                fso = new BufferedOutputStream(new FileOutputStream(dstPath.toString()));
                long writeOutProgressTime = System.currentTimeMillis();
                while ((len = inputStream.read(buf)) != -1) {
                    // bytesDownloaded counts only the bytes since the last progress update,
                    // matching the delta that updateProgressFile adds.
                    bytesDownloaded += len;
                    fso.write(buf, 0, len);
                    // write progress at most every 500 ms
                    if (System.currentTimeMillis() - writeOutProgressTime >= 500) {
                        writeOutProgressTime = System.currentTimeMillis();
                        updateProgressFile(key, src, tmpFolderPath, bytesDownloaded);
                        bytesDownloaded = 0L;
                    }
                }
                fso.flush();
                // The remainder since the last timed update is recorded after the flush; it may be
                // 0.
                updateProgressFile(key, src, tmpFolderPath, bytesDownloaded);
            } catch (IOException e) {
                throw new IOException("Exception when downloading file: " + srcPath.toString() + " to "
                    + dstPath.toString() + " : Exception Message: " + e.getMessage(), e);
            } finally {
                if (fso != null) {
                    // The local output is closed here, and the HDFS input by try-with-resources.
                    fso.close();
                }
            }
        }

    }

    /**
     * add configurations to file system
     * @param configurationFolderPath
     * @return
     */
    private Configuration getConf(String configurationFolderPath){
    	// A fresh Configuration is built first but is discarded when hdfsConf is set.
    	Configuration conf = new Configuration();
        if(hdfsConf != null){
            return hdfsConf;
        }

        // The argument must be non-null; a blank value yields Hadoop's default configuration only.
        if (configurationFolderPath.trim().equals("")){
            return conf;
        }

        File filePath = new File(configurationFolderPath.trim());
        
        // A path to a single file adds just that file as a resource.
        if(filePath.isFile()){
        	conf.addResource(new Path(configurationFolderPath));
        }
        
        if(filePath.isDirectory()){
        	File[] directoryListing = filePath.listFiles();
            if (directoryListing != null) {
                for (File file : directoryListing) {
                	// Only names ending in ".xml", in any case, are added, e.g. "core-site.xml" or
                	// "HDFS-SITE.XML". A path that is neither a file nor a folder leaves the
                	// defaults.
                	if(file.getPath().toLowerCase().endsWith(".xml")){
                		conf.addResource(new Path(file.getPath()));
                	}
                }
            }
        }
        return conf;
    }


    /**
     * create error message object
     */
    private static Map<String, String> createErrorMsg(String msg, Exception e) {
        // The type is the exception's simple class name, e.g. "UnknownHostException".
        return createErrorMsg(e.getClass().getSimpleName(), msg, e);
    }

    /**
     * create error message objects
     */
    private static Map<String, String> createErrorMsg(String type, String msg, Exception e) {
        Map<String, String> errKv = new HashMap<>();
        errKv.put(ERROR_TYPE, type);
        errKv.put(ERROR_MESSAGE, msg);
        // Without an exception, the map has no stack_trace key.
        if (e != null) {
            StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));
            errKv.put(STACK_TRACE, sw.toString());
        }
        return errKv;
    }

    /**
     * capture stdout, returning the original console stream
     */
    private static PrintStream captureStdout() {
        PrintStream console = System.out;
        // Nothing reads this buffer, so output written to System.out outside printResponse is
        // never emitted.
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        PrintStream captured = new PrintStream(buffer);
        System.setOut(captured);
        return console;
    }
}
