/*
 * Integration test that starts an embedded Elasticsearch node on loopback, indexes five titles
 * into master_titles and runs MissingContentRequest against it through an ElasticSearchConnection.
 * The node and connection are shared static state, set up once in startNode and closed in
 * stopNode, so every test sees the same five documents. Only four of them carry a missingContent
 * field, and the tests expect just those to come back, ordered by licensing window start.
 */
package com.ericsson.jreport.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.nio.file.Files;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.transport.InetSocketTransportAddress;
import org.elasticsearch.node.Node;
import org.elasticsearch.node.NodeBuilder;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class MissingContentRequestTest {

    private static final DateFormat DAY = new SimpleDateFormat("yyyy-MM-dd");
    private static Node node;
    private static ElasticSearchConnection connection;

    @BeforeClass
    public static void startNode() throws Exception
    {
        // A fresh temporary home directory keeps each run's data apart, and the transport port is
        // taken from a range rather than fixed, so the actual port has to be looked up afterwards.
        Settings settings = Settings.settingsBuilder()
                .put("path.home", Files.createTempDirectory("es").toString())
                .put("http.enabled", false)
                .put("network.host", "127.0.0.1")
                .put("transport.tcp.port", "9500-9600").build();
        node = NodeBuilder.nodeBuilder().clusterName("jreport-test").settings(settings).node();
        // Reads the bound port from the single node's publish address, which the client must use
        // to reach it.
        int port = ((InetSocketTransportAddress) node.client().admin().cluster().prepareNodesInfo().get()
                .getNodes()[0].getTransport().getAddress().publishAddress()).address().getPort();
        connection = new ElasticSearchConnection("jreport-test", "127.0.0.1", port, 10000);
        // Titles are indexed out of start-date order so that the results show the request sorts
        // them; t5 lies inside the tested window but lacks missingContent.
        index("t4", "2016-04-01", "p1", true);
        index("t2", "2016-02-01", "p1", true);
        index("t5", "2016-02-15", "p1", false);
        index("t3", "2016-03-01", "p2", true);
        index("t1", "2016-01-01", "p1", true);
        // Without a refresh the new documents may not yet be searchable when the tests run.
        node.client().admin().indices().prepareRefresh().get();
    }

    /** Indexes a title; t2 has no title brief. */
    private static void index(String id, String start, String providerId, boolean missingContent)
    {
        Map<String, Object> doc = new HashMap<String, Object>();
        doc.put("/PACKAGE/Fields/AssetName", "Asset " + id);
        doc.put("/PACKAGE/Fields/Identifier/Id", "asset-" + id);
        doc.put("/PACKAGE/TITLE/Fields/Rights/LicensingWindowStart", start + "T00:00:00.000");
        doc.put("/PACKAGE/TITLE/Fields/Rights/LicensingWindowEnd", "2017-01-01T00:00:00.000");
        if(!id.equals("t2")) {
            doc.put("/PACKAGE/TITLE/Fields/Title/DisplayTitle/Value", "Brief " + id);
        }
        doc.put("/PACKAGE/Fields/ProviderInfo/Identifier/Id", providerId);
        doc.put("/PACKAGE/Fields/ProviderInfo/Name", "Provider " + providerId);
        if(missingContent) {
            doc.put("missingContent", "video");
        }
        node.client().prepareIndex("master_titles", "title", id).setSource(doc).get();
    }

    @AfterClass
    public static void stopNode()
    {
        connection.getTransportClient().close();
        node.close();
    }

    /** Runs a request and lists the title ids of all its rows. */
    private static List<String> titleIds(String from, String to, String providerId) throws Exception
    {
        MissingContentRequest request = new MissingContentRequest(connection);
        request.setFromDate(from == null ? null : DAY.parse(from));
        request.setToDate(to == null ? null : DAY.parse(to));
        request.setProviderId(providerId);
        request.execute();
        List<String> ids = new ArrayList<String>();
        while(request.next()) {
            ids.add(request.getTitleId());
        }
        return ids;
    }

    @Test
    public void pagesThroughAllTitlesWithMissingContentInStartOrder() throws Exception
    {
        MissingContentRequest request = new MissingContentRequest(connection);
        // With a page size of 2 and four matching titles, reading all four rows needs more than
        // one page.
        request.setPageSize(2);
        request.execute();
        assertEquals(4, request.getTotalHits());
        List<String> ids = new ArrayList<String>();
        while(request.next()) {
            ids.add(request.getTitleId());
            if(ids.size() == 1) {
                assertEquals("Asset t1", request.getAssetName());
                assertEquals("asset-t1", request.getAssetId());
                assertEquals("Brief t1", request.getTitleBrief());
                assertEquals(DAY.parse("2016-01-01"), request.getLicensingStartDate());
                assertEquals(DAY.parse("2017-01-01"), request.getLicensingEndDate());
                assertEquals("p1", request.getProviderId());
                assertEquals("Provider p1", request.getProviderName());
            }
            if(ids.size() == 2) {
                // The second row is t2, indexed without a title brief, so the getter gives null.
                assertNull(request.getTitleBrief());
            }
        }
        assertEquals(Arrays.asList("t1", "t2", "t3", "t4"), ids);
    }

    @Test
    public void narrowsByInclusiveStartWindowAndProviderId() throws Exception
    {
        // Both bounds are inclusive: t2 starts on the from date and t3 on the to date, while t5 at
        // 2016-02-15 is dropped for lacking missingContent.
        assertEquals(Arrays.asList("t2", "t3"), titleIds("2016-02-01", "2016-03-01", null));
        // The upper-case P1 still matches the stored p1, and t3 belongs to p2, so only t2 remains.
        assertEquals(Arrays.asList("t2"), titleIds("2016-02-01", "2016-03-01", "P1"));
    }

    @Test
    public void nextBeforeExecuteAnswersFalse()
    {
        assertFalse(new MissingContentRequest(connection).next());
    }
}
