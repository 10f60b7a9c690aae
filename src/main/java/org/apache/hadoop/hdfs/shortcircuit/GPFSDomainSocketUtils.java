package org.apache.hadoop.hdfs.shortcircuit;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;

import org.apache.hadoop.hdfs.DFSClient;
import org.apache.hadoop.hdfs.DFSUtilClient;
import org.apache.hadoop.hdfs.client.impl.DfsClientConf;
import org.apache.hadoop.net.unix.DomainSocket;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.google.common.cache.Cache;

public class GPFSDomainSocketUtils {

    public static final Logger LOG = LoggerFactory.getLogger(GPFSDomainSocketUtils.class);

    private final DomainSocketFactory   domainSocketFactory;
    /**
     * The factory's own cache of path states, which it keeps private
     */
    private final Cache<String, DomainSocketFactory.PathState> pathMap;
    /**
     * Shared result for every case where domain sockets cannot be used; the empty path is never
     * opened.
     */
    private static final DomainSocketFactory.PathInfo NOT_CONFIGURED =new DomainSocketFactory.PathInfo("", DomainSocketFactory.PathState.UNUSABLE);

    public GPFSDomainSocketUtils(DFSClient dfsClient) {
        domainSocketFactory = dfsClient.getClientContext().getDomainSocketFactory();
        try {
            Field field = DomainSocketFactory.class.getDeclaredField("pathMap");
            field.setAccessible(true);
            @SuppressWarnings("unchecked")
            Cache<String, DomainSocketFactory.PathState> map = (Cache<String, DomainSocketFactory.PathState>) field.get(domainSocketFactory);
            pathMap = map;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("no path cache in " + domainSocketFactory, e);
        }
    }

    public DomainSocketFactory.PathInfo getPathInfo(InetSocketAddress addr, DfsClientConf.ShortCircuitConf conf) throws IOException {
        // If there is no domain socket path configured, we can't use domain
        // sockets.
        if (conf.getDomainSocketPath().isEmpty()) {
            LOG.trace("domain socket path is empty");
            return NOT_CONFIGURED;
        } // If the native domain socket support can't be loaded, domain
        // sockets are disabled.
        else if (DomainSocket.getLoadingFailureReason() != null) {
            LOG.trace("domain socket loading failure is:" + DomainSocket.getLoadingFailureReason());
            return NOT_CONFIGURED;
        } else if ( !DFSUtilClient.isLocalAddress(addr)){
            return NOT_CONFIGURED;
        }

        // Look up the cached state of the effective path; a path with no
        // cached state is treated as valid.
        String escapedPath = DomainSocket.getEffectivePath(conf.getDomainSocketPath(), addr.getPort());
        // The cache is only read here, never filled, so a path never marked by the factory stays
        // unknown.
        DomainSocketFactory.PathState status = pathMap.getIfPresent(escapedPath);

        if (status == null) {
            // No cached state means no failure was recorded for this path, so it is treated as
            // usable.
            return new DomainSocketFactory.PathInfo(escapedPath, DomainSocketFactory.PathState.VALID);
        } else {
            return new DomainSocketFactory.PathInfo(escapedPath, status);
        }
    }

    /**
     * Delegates to the client context's factory, so sockets and path state are shared with other
     * readers.
     */
    public DomainSocket    createSocket(DomainSocketFactory.PathInfo info, int socketTimeout) {
        return domainSocketFactory.createSocket(info, socketTimeout);
    }
}
