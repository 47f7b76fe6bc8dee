/*
 * Checked exception copyToLocal throws when its HDFS source cannot be found.
 */
package ai.h2o.dai.connectors;

class HdfsFileNotFoundException extends Exception {
    public HdfsFileNotFoundException(String message) {
        super(message);
    }
}
