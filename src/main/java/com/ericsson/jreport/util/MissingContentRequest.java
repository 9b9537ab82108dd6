/*
 * Runs a paged Elasticsearch search for titles that have a missingContent field and serves the
 * results as a forward-only cursor. Callers set the optional filters and the page size, call
 * execute once, then loop on next and read each row through the getters. execute builds the
 * request and loads the first page. next walks that page, and once it is used up, fetchNextPage
 * reruns the same builder at a larger offset. Every row is copied into one shared RowData, so
 * getter values change on each successful next.
 */
package com.ericsson.jreport.util;

import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.log4j.Logger;
import org.elasticsearch.action.search.SearchRequestBuilder;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.client.transport.TransportClient;
import org.elasticsearch.index.query.AndQueryBuilder;
import org.elasticsearch.index.query.ExistsQueryBuilder;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.SearchHitField;
import org.elasticsearch.search.sort.SortOrder;

public class MissingContentRequest {

    private static final Logger log = Logger.getLogger(MissingContentRequest.class);
    private static final String INDEX_MASTER_TITLES = "master_titles";

    private static final String FIELD_ASSET_NAME = "/PACKAGE/Fields/AssetName";
    private static final String FIELD_ASSET_ID = "/PACKAGE/Fields/Identifier/Id";
    private static final String FIELD_LICENSING_START_DATE = "/PACKAGE/TITLE/Fields/Rights/LicensingWindowStart";
    private static final String FIELD_LICENSING_END_DATE = "/PACKAGE/TITLE/Fields/Rights/LicensingWindowEnd";
    private static final String FIELD_TITLE_BRIEF = "/PACKAGE/TITLE/Fields/Title/DisplayTitle/Value";
    private static final String FIELD_PROVIDER_ID = "/PACKAGE/Fields/ProviderInfo/Identifier/Id";
    private static final String FIELD_PROVIDER_NAME = "/PACKAGE/Fields/ProviderInfo/Name";

    /**
     * Held weakly, so the caller must keep the connection alive; if it has been collected, get()
     * yields null and execute or fetchNextPage fails.
     */
    private WeakReference<ElasticSearchConnection> esConnection;
    /**
     * The pattern has no zone part, so the text is read in the formatter's default time zone.
     * SimpleDateFormat keeps state while parsing, so this instance should not be shared across
     * threads.
     */
    private DateFormat esDateFormat= new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");

    // Paging
    private int pageSize = 100;
    /**
     * The from offset of the page now held in hits; fetchNextPage advances it by pageSize.
     */
    private int pageStart = 0;
    
    // Input parameters    
    private Date pFromDate;
    private Date pToDate;
    private String pProviderId;

    // Search request
    private SearchRequestBuilder searchRequest;
    
    // Page data
    private int totalHits;
    private SearchHit[] hits;
    private int currentIndex = 0;
    
    // Current record data
    RowData rowData = new RowData();
    
    public MissingContentRequest(ElasticSearchConnection con)
    {
        this.esConnection = new WeakReference<ElasticSearchConnection>(con);
    }
    
    /**
     * Set this before execute: createSearchRequest copies the size into the builder, while
     * fetchNextPage steps the offset by whatever the field holds at that time.
     */
    public void setPageSize(int size)
    {
        this.pageSize = size;
    }
    
    public void setFromDate(Date date)
    {
        this.pFromDate = date;
    }

    public void setToDate(Date date)
    {
        this.pToDate = date;
    }

    public void setProviderId(String providerId)
    {
        this.pProviderId = providerId;
    }
    
    public int getTotalHits()
    {
        return totalHits;
    }
    
    /**
     * Must run before next; until then hits is null and next returns false.
     */
    public void execute()
    {
        searchRequest = createSearchRequest();
        // Blocks for at most the connection's read timeout in milliseconds.
        SearchResponse resp = searchRequest.execute().actionGet(esConnection.get().getReadTimeoutMs());
        // Narrowed to int; fetchNextPage compares this count with the offset to stop paging.
        totalHits = (int)resp.getHits().getTotalHits();
        hits = resp.getHits().getHits();
    }

    public boolean next()
    {
        // First check if data are fetched
        if(hits==null) {
            return false;
        }

        // Check if there are records left in current page  
        if(currentIndex >= hits.length) {
            // Fetch next page
            fetchNextPage();
            // Check if reading next page was successful
            if(hits==null || hits.length==0) {
                // An empty follow-up page ends the iteration.
                return false;
            }
        }
        
        // With pageSize 100, the 101st call finds currentIndex 100 past the page, loads from=100
        // and resets currentIndex to 0 before reading here.
        SearchHit hit = hits[currentIndex];
        currentIndex++;

        rowData.titleId = hit.getId();
        rowData.assetName = getValue(hit.field(FIELD_ASSET_NAME));
        rowData.assetId = getValue(hit.field(FIELD_ASSET_ID));
        rowData.titleBrief = getValue(hit.field(FIELD_TITLE_BRIEF));
        rowData.licensingStartDate = getDateValue(hit.field(FIELD_LICENSING_START_DATE));
        rowData.licensingEndDate = getDateValue(hit.field(FIELD_LICENSING_END_DATE));
        rowData.providerId = getValue(hit.field(FIELD_PROVIDER_ID));
        rowData.providerName = getValue(hit.field(FIELD_PROVIDER_NAME));
        return true;
    }
    
    /**
     * Returns null for an absent field and for text the pattern cannot parse; a parse failure is
     * swallowed and not logged.
     */
    private Date getDateValue(SearchHitField field)
    {
        if(field==null) {
            return null;
        }
        try {
            return esDateFormat.parse(getValue(field));
        }
        catch(Exception ex) {
            // Ignored
        }
        return null;        
    }

    /**
     * Any exception from reading or converting the value is swallowed, so callers cannot tell a
     * failure from a missing field.
     */
    private String getValue(SearchHitField field)
    {
        if(field==null) {
            return null;
        }
        try {
            return field.getValue().toString();
        }
        catch(Exception ex) {
            // Ignored
        }
        return null;
    }
    
    /**
     * Getters return the row loaded by the last successful next; before the first one every value
     * is null.
     */
    public String getTitleId()
    {
        return rowData.titleId;
    }
    
    public String getAssetName()
    {
        return rowData.assetName;
    }

    public String getAssetId()
    {
        return rowData.assetId;
    }

    public String getTitleBrief()
    {
        return rowData.titleBrief;
    }
    
    public Date getLicensingStartDate()
    {
        return rowData.licensingStartDate;
    }

    public Date getLicensingEndDate()
    {
        return rowData.licensingEndDate;
    }

    public String getProviderId()
    {
        return rowData.providerId;
    }
    
    public String getProviderName()
    {
        return rowData.providerName;
    }
    
    private void fetchNextPage()
    {
        // With 250 hits and size 100, pages load from 0, 100 and 200, and the step to 300 ends
        // paging. With exactly 200 hits, 200 is not greater than 200, so one more request runs and
        // returns an empty page.
        pageStart += pageSize;

        // Check if no more data
        if(pageStart > totalHits)
        {
            hits = null;
            return;
        }
        
        // Fetch next page
        searchRequest.setFrom(pageStart);
        SearchResponse resp = searchRequest.execute().actionGet(esConnection.get().getReadTimeoutMs());
        // The total is refreshed on each page, so documents added to or removed from the index can
        // move the stop point.
        totalHits = (int)resp.getHits().getTotalHits();
        hits = resp.getHits().getHits();
        currentIndex = 0;
    }

    private SearchRequestBuilder createSearchRequest()
    {
        // Get client and prepare search
        TransportClient esClient = esConnection.get().getTransportClient();
        SearchRequestBuilder searchRequest = esClient.prepareSearch(INDEX_MASTER_TITLES);
        // With the source turned off, only the stored fields added below come back, read through
        // hit.field.
        searchRequest.setFetchSource(false);
        searchRequest.setSize(pageSize);
        
        searchRequest.addField(FIELD_ASSET_NAME);
        searchRequest.addField(FIELD_ASSET_ID);
        searchRequest.addField(FIELD_LICENSING_START_DATE);
        searchRequest.addField(FIELD_LICENSING_END_DATE);
        searchRequest.addField(FIELD_TITLE_BRIEF);
        searchRequest.addField(FIELD_PROVIDER_ID);
        searchRequest.addField(FIELD_PROVIDER_NAME);
        // Offset paging depends on this order: every page reuses the same ascending sort on
        // licensing start.
        searchRequest.addSort(FIELD_LICENSING_START_DATE, SortOrder.ASC);
        

        // Create query
        QueryBuilder rootFilter;
        ExistsQueryBuilder missingContentQuery = QueryBuilders.existsQuery("missingContent");
        // Without parameters the exists query is used alone; otherwise each given parameter is
        // ANDed with it.
        if(pFromDate == null && pToDate==null && pProviderId==null) {
            rootFilter = missingContentQuery;
        }
        else {
            AndQueryBuilder andFilter = QueryBuilders.andQuery(missingContentQuery);
            if(pFromDate !=null) {
                andFilter.add(FilterUtil.createGreaterThanEqualFilter(FIELD_LICENSING_START_DATE, pFromDate));
            }
            if(pToDate!=null) {
                // Both bounds are inclusive, and both apply to the licensing start date, not the
                // end date.
                andFilter.add(FilterUtil.createLessThanEqualFilter(FIELD_LICENSING_START_DATE, pToDate));
            }
            if(pProviderId!=null) {
                // The id is lowercased because a term query matches its value as given, with no
                // analysis.
                andFilter.add(QueryBuilders.termQuery(FIELD_PROVIDER_ID, pProviderId.toLowerCase()));
            }
            rootFilter = andFilter;
        }
        // Set as a post filter, so it limits both the hits returned and the total hit count.
        searchRequest.setPostFilter(rootFilter);
        return searchRequest;
        
    }
}
