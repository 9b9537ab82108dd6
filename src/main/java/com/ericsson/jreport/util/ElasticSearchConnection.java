/*
 * Builds an Elasticsearch transport client for one host and port and keeps it with a read timeout
 * that is only stored here; the client is never closed by this class.
 */
package com.ericsson.jreport.util;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.elasticsearch.client.transport.TransportClient;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.transport.InetSocketTransportAddress;

/**
 * A transport client to one Elasticsearch 2.4 node, with the read timeout for its requests. The
 * caller closes the client.
 */
public class ElasticSearchConnection {

    private TransportClient transportClient;
    private long readTimeoutMs;

    public ElasticSearchConnection(String clusterName, String host, int port, long readTimeoutMs) throws UnknownHostException
    {
        Settings settings = Settings.settingsBuilder().put("cluster.name", clusterName).build();
        // Resolving the host here makes an unknown name fail the constructor with
        // UnknownHostException; the cluster name set above must match the node's.
        this.transportClient = TransportClient.builder().settings(settings).build()
                .addTransportAddress(new InetSocketTransportAddress(InetAddress.getByName(host), port));
        this.readTimeoutMs = readTimeoutMs;
    }

    public TransportClient getTransportClient()
    {
        return transportClient;
    }

    public long getReadTimeoutMs()
    {
        return readTimeoutMs;
    }
}
