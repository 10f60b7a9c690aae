/*
 * Declares configuration key names and their defaults for short-circuit writes, adding three
 * key/default pairs to those inherited from HdfsClientConfigKeys.
 */
package org.apache.hadoop.hdfs.client;

public interface GpfsClientConfigKeys
        extends HdfsClientConfigKeys {
    String GPFS_SHORT_CIRCUIT_WRITE_ENABLED_KEY ="gpfs.short-circuit-write.enabled";
    boolean GPFS_SHORT_CIRCUIT_WRITE_ENABLED_DEFAULT = true;

    String  GPFS_SHORT_CIRCUIT_WRITE_BUFFER_SIZE_KEY = "gpfs.short-circuit-write.buffer-size";
    /**
     * 1<<20 evaluates to 1,048,576.
     */
    int   GPFS_SHORT_CIRCUIT_WRITE_BUFFER_SIZE_DEFAULT = 1<<20;

    String  GPFS_SHORT_CIRCUIT_WRITE_BUFFER_COUNT_KEY = "gpfs.short-circuit-write.buffer-count";
    int    GPFS_SHORT_CIRCUIT_WRITE_BUFFER_COUNT_DEFAULT = 16;
}
